// Stand-in for the zenitour app's backend server (the real one can't be had):
// the "Me" endpoints: families, children and orders (enrolling and the pay requests included).
package stubs.server;

import static stubs.server.Backend.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubs.server.Backend.ApiError;
import stubs.server.Backend.Request;

final class MeApi {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final String OTHER_TAG = "7";   // "其他": the one family tag several members may share

    private final Backend b;
    private final Store store;

    MeApi(Backend b) {
        this.b = b;
        this.store = b.store;
        b.route("/api/family/front/init", this::familyInit);
        b.route("/api/family/front/edit", this::familyEdit);
        b.route("/api/family/front/invite", this::familyInvite);
        b.route("/api/family/front/joinfamily", this::familyJoin);
        b.route("/api/family/front/delete", this::familyDelete);
        b.route("/api/family/select/tags", r -> store.familyTags);
        b.route("/api/child/front/save", this::childSave);
        b.route("/api/child/front/drop", this::childDrop);
        b.route("/api/order/front/select", this::orderSelect);
        b.route("/api/order/front/selectsingle", this::orderSingle);
        b.route("/api/order/front/save", this::orderSave);
        b.route("/api/alipay/pay", this::alipay);
        b.route("/api/wxpay/pay", this::wxpay);
    }

    // ---- families ----------------------------------------------------------------

    /** The user's place in a family, or null. */
    static Store.FamilyMember membership(Store store, Store.User u) {
        if (u == null) return null;
        for (Store.FamilyMember m : store.families.values()) if (u._id.equals(m.member)) return m;
        return null;
    }

    private List<Store.FamilyMember> family(String familyCode) {
        List<Store.FamilyMember> list = new ArrayList<>();
        for (Store.FamilyMember m : store.families.values()) if (m.familyCode.equals(familyCode)) list.add(m);
        return list;
    }

    private JsonObject familyJson(Store.FamilyMember m) {
        JsonObject o = b.gson.toJsonTree(m).getAsJsonObject();
        o.add("familyTag", b.tagJson(m.familyTag));
        o.add("member", b.brief(m.member));
        return o;
    }

    /** A known tag, and (but for "其他") not yet held by another member of the family. */
    private String checkTag(String tagId, String familyCode, Store.FamilyMember except) throws ApiError {
        if (tagId == null || tagId.isEmpty()) throw fail("请选择与小孩的关系");
        if (b.tagJson(tagId) == null) throw fail("家庭标签不正确");
        if (familyCode != null && !OTHER_TAG.equals(tagId)) {
            for (Store.FamilyMember m : family(familyCode)) {
                if (m != except && m.familyTag.equals(tagId)) throw fail("该家庭标签已有家人，请选择其他标签");
            }
        }
        return tagId;
    }

    private Store.FamilyMember addMember(String familyCode, String userId, String tag, int isManager, String creator) {
        Store.FamilyMember m = new Store.FamilyMember();
        m._id = store.newId();
        m.familyCode = familyCode;
        m.member = userId;
        m.familyTag = tag;
        m.isManager = isManager;
        m.creator = creator;
        m.addDateTime = Store.now();
        m.addDate = m.addDateTime.substring(0, 10);
        store.families.put(m._id, m);
        return m;
    }

    private static void canJoin(Store.User u) throws ApiError {
        if (u.institutionId != null || u.isManager == 1) throw fail("该账号为机构账号，无法加入家庭");
    }

    /** family/front/init: {familyCode, isManager, list: [Family]} of the caller's family, the manager first. */
    private Object familyInit(Request r) throws ApiError {
        Store.FamilyMember mine = membership(store, r.me());
        if (mine == null) throw fail("你未选择任何家庭标签，请先在我的资料中添加小孩并选择与小孩的关系");
        JsonArray list = new JsonArray();
        for (Store.FamilyMember m : family(mine.familyCode)) if (m.isManager == 1) list.add(familyJson(m));
        for (Store.FamilyMember m : family(mine.familyCode)) if (m.isManager != 1) list.add(familyJson(m));
        JsonObject o = new JsonObject();
        o.addProperty("familyCode", mine.familyCode);
        o.addProperty("isManager", mine.isManager);
        o.add("list", list);
        return o;
    }

    /** family/front/edit: modelId, familyTag. The manager edits anyone, a member only themself. */
    private Object familyEdit(Request r) throws ApiError {
        Store.FamilyMember mine = membership(store, r.me());
        Store.FamilyMember m = store.families.get(r.param("modelId"));
        if (m == null || mine == null || !m.familyCode.equals(mine.familyCode)) throw fail("家庭成员不存在");
        if (mine.isManager != 1 && m != mine) throw fail("只有家庭管理员可以编辑家人");
        m.familyTag = checkTag(r.param("familyTag"), m.familyCode, m);
        return familyJson(m);
    }

    /** family/front/invite: familyCode, familyTag, userId. Only the family's manager invites. */
    private Object familyInvite(Request r) throws ApiError {
        Store.FamilyMember mine = membership(store, r.me());
        if (mine == null || !mine.familyCode.equals(r.param("familyCode"))) throw fail("你不是该家庭的成员");
        if (mine.isManager != 1) throw fail("只有家庭管理员可以邀请家人");
        Store.User u = store.userById(r.param("userId"));
        if (u == null) throw fail("用户不存在");
        if (u._id.equals(mine.member)) throw fail("你已经在该家庭中");
        canJoin(u);
        if (membership(store, u) != null) throw fail("对方已加入家庭，无法再次加入家庭");
        String tag = checkTag(r.param("familyTag"), mine.familyCode, null);
        return familyJson(addMember(mine.familyCode, u._id, tag, 0, "1"));
    }

    /**
     * family/front/joinfamily: familyCode, familyTag (optional). Someone the manager invited is already a
     * member (accepting the family group's invitation just confirms it); anyone else joins with a tag.
     */
    private Object familyJoin(Request r) throws ApiError {
        Store.User me = r.me();
        String code = r.require("familyCode", "家庭码不正确");
        Store.FamilyMember mine = membership(store, me);
        if (mine != null) {
            if (mine.familyCode.equals(code)) return familyJson(mine);
            throw fail("你已加入其他家庭，无法再次加入家庭");
        }
        canJoin(me);
        if (family(code).isEmpty()) throw fail("家庭不存在");
        if (r.param("familyTag") == null || r.param("familyTag").isEmpty()) throw fail("你没有被邀请加入该家庭");
        return familyJson(addMember(code, me._id, checkTag(r.param("familyTag"), code, null), 0, "2"));
    }

    /**
     * family/front/delete/{id}: the manager removes a member or, removing themself, dissolves the family
     * (its children go with it); a member may only leave.
     */
    private Object familyDelete(Request r) throws ApiError {
        Store.FamilyMember mine = membership(store, r.me());
        Store.FamilyMember m = store.families.get(r.rest);
        if (m == null || mine == null || !m.familyCode.equals(mine.familyCode)) throw fail("家庭成员不存在");
        if (mine.isManager != 1 && m != mine) throw fail("只有家庭管理员可以删除家人");
        if (m.isManager == 1) {
            store.families.values().removeIf(x -> x.familyCode.equals(m.familyCode));
            store.children.values().removeIf(c -> m.familyCode.equals(c.familyCode));
            return "家庭已解散";
        }
        store.families.remove(m._id);
        return "删除成功";
    }

    // ---- children ----------------------------------------------------------------

    /**
     * child/front/save: childId (edit), name, gender "0"/"1", birthday, familyTag. A user without a family
     * names their relation (familyTag) with the first child, which founds the family with them as manager.
     */
    private Object childSave(Request r) throws ApiError {
        Store.User me = r.me();
        Store.FamilyMember mine = membership(store, me);
        Store.Child c;
        if (r.param("childId") != null && !r.param("childId").isEmpty()) {
            c = store.children.get(r.param("childId"));
            if (c == null || mine == null || !mine.familyCode.equals(c.familyCode)) throw fail("小孩不存在");
        } else {
            c = new Store.Child();
            c.owner = me._id;
        }
        String name = r.require("name", "请输入姓名");
        String gender = r.require("gender", "请选择性别");
        if (!gender.equals("0") && !gender.equals("1")) throw fail("性别不正确");
        String birthday = r.require("birthday", "请选择出生日期");
        if (!DATE.matcher(birthday).matches()) throw fail("出生日期格式不正确");
        if (birthday.compareTo(Store.now()) > 0) throw fail("出生日期不能晚于今天");
        if (mine == null) {
            canJoin(me);
            String tag = checkTag(r.param("familyTag"), null, null);
            String code;
            do code = store.digits(8); while (!family(code).isEmpty());
            mine = addMember(code, me._id, tag, 1, "0");
        }
        c.name = name;
        c.gender = Integer.parseInt(gender);
        c.birthday = birthday;
        c.familyCode = mine.familyCode;
        if (c._id == null) {
            c._id = store.newId();
            store.children.put(c._id, c);
        }
        return c;
    }

    /** child/front/drop/{id}: the family's manager, or whoever added the child. */
    private Object childDrop(Request r) throws ApiError {
        Store.User me = r.me();
        Store.FamilyMember mine = membership(store, me);
        Store.Child c = store.children.get(r.rest);
        if (c == null || mine == null || !mine.familyCode.equals(c.familyCode)) throw fail("小孩不存在");
        if (mine.isManager != 1 && !me._id.equals(c.owner)) throw fail("只有家庭管理员可以删除小孩");
        store.children.remove(c._id);
        return "删除成功";
    }

    // ---- orders ------------------------------------------------------------------

    JsonObject orderJson(Store.Order o) {
        JsonObject j = b.gson.toJsonTree(o).getAsJsonObject();
        Store.Activity a = store.activities.get(o.activityId);
        if (a != null) {
            JsonObject aj = new JsonObject();
            aj.addProperty("_id", a._id);
            aj.addProperty("name", a.name);
            aj.add("headPic", b.gson.toJsonTree(a.headPic));
            aj.addProperty("costStatement", a.costStatement == null ? "" : a.costStatement);
            j.add("activityId", aj);
        }
        Store.Product p = store.products.get(o.product);
        if (p != null) {
            JsonObject pj = new JsonObject();
            pj.addProperty("_id", p._id);
            pj.addProperty("explain", p.explain);
            pj.addProperty("note", p.note);
            pj.addProperty("earnestCost", p.earnestCost);
            j.add("product", pj);
        }
        j.add("institutionId", b.institutionRef(o.institutionId));
        j.remove("userId");
        Store.User buyer = store.userById(o.userId);
        if (buyer != null) {
            JsonObject payMen = new JsonObject();
            payMen.addProperty("_id", buyer._id);
            payMen.addProperty("name", buyer.name != null ? buyer.name : buyer.nickName);
            payMen.addProperty("mobile", buyer.mobile);
            j.add("payMen", payMen);
        }
        return j;
    }

    /** The caller's orders, or for institution staff their institution's orders. */
    private List<Store.Order> visibleOrders(Store.User me) {
        List<Store.Order> list = new ArrayList<>();
        for (Store.Order o : store.orders.values()) {
            boolean staff = me.isManager == 1 && me.institutionId != null;
            if (staff ? me.institutionId.equals(o.institutionId) : me._id.equals(o.userId)) list.add(o);
        }
        return list;
    }

    /** order/front/select: pageSize, pageNo, mobileOrActivity (part of the contact phone or the activity's name). */
    private Object orderSelect(Request r) throws ApiError {
        String key = r.param("mobileOrActivity");
        List<Store.Order> list = new ArrayList<>();
        for (Store.Order o : visibleOrders(r.me())) {
            Store.Activity a = store.activities.get(o.activityId);
            if (key == null || key.isEmpty() || (o.mobile != null && o.mobile.contains(key))
                    || (a != null && a.name.contains(key))) list.add(o);
        }
        return r.page("list", Store.newestFirst(list, o -> o.addDateTime), 10, this::orderJson);
    }

    /** order/front/selectsingle/{id}. */
    private Object orderSingle(Request r) throws ApiError {
        Store.Order o = store.orders.get(r.rest);
        if (o == null || !visibleOrders(r.me()).contains(o)) throw fail("订单不存在");
        return orderJson(o);
    }

    static boolean isFree(Store.Product p) {
        return p.earnestCost == null || p.earnestCost.isEmpty() || new BigDecimal(p.earnestCost).signum() == 0;
    }

    /**
     * order/front/save: activityId, product, name, mobile, remark, payType ("0" none, "1" Alipay, "2" WeChat),
     * productNum. Takes the stock; a paid product's order waits for payment (status 1), a free one is in
     * its group at once (status 2). result = the order, with its orderCode.
     */
    private Object orderSave(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Activity a = store.activities.get(r.param("activityId"));
        if (a == null) throw fail("活动不存在");
        Store.Product p = store.products.get(r.param("product"));
        if (p == null || !a._id.equals(p.activityId)) throw fail("请选择产品");
        if (p.status != 0) throw fail("该产品已下架");
        String name = r.require("name", "请输入联系人姓名");
        String mobile = r.require("mobile", "请输入联系人电话");
        int num = r.intParam("productNum", 1);
        if (num < Math.max(1, p.minBuyNum)) throw fail("最少购买" + Math.max(1, p.minBuyNum) + "份");
        if (p.maxBuyer >= 0 && num > p.maxBuyer) throw fail("最多购买" + p.maxBuyer + "份");
        if (p.surplusNum >= 0 && num > p.surplusNum) throw fail("库存不足，仅剩" + p.surplusNum + "份");
        int payType = r.intParam("payType", 0);
        if (payType < 0 || payType > 2) throw fail("付款方式不正确");
        if (!isFree(p) && payType == 0) throw fail("请选择付款方式");
        if (p.surplusNum >= 0) p.surplusNum -= num;
        Store.Order o = new Store.Order();
        o._id = store.newId();
        o.addDateTime = Store.now();
        o.addDate = o.addDateTime.substring(0, 10);
        o.orderCode = o.addDateTime.replaceAll("\\D", "") + store.digits(6);
        o.activityId = a._id;
        o.product = p._id;
        o.institutionId = a.institutionId;
        Store.Institution i = store.institutions.get(a.institutionId);
        o.instName = i == null ? null : i.name;
        o.userId = me._id;
        o.name = name;
        o.mobile = mobile;
        o.remark = r.param("remark");
        o.productNum = num;
        o.payType = isFree(p) ? 0 : payType;
        o.orderPrice = p.earnestCost;
        o.status = isFree(p) ? 2 : 1;
        store.orders.put(o._id, o);
        return orderJson(o);
    }

    /** The caller's unpaid order with that code (from the path). */
    private Store.Order payable(Request r, int payType) throws ApiError {
        Store.User me = r.me();
        for (Store.Order o : store.orders.values()) {
            if (!o.orderCode.equals(r.rest) || !me._id.equals(o.userId)) continue;
            if (o.status != 1) throw fail("该订单无需支付");
            o.payType = payType;
            return o;
        }
        throw fail("订单不存在");
    }

    private static String total(Store.Order o) {
        return new BigDecimal(o.orderPrice).multiply(BigDecimal.valueOf(o.productNum)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** alipay/pay/{orderCode}: result = the order string the Alipay SDK takes (unsigned here: no merchant key). */
    private Object alipay(Request r) throws ApiError {
        Store.Order o = payable(r, 1);
        Store.Activity a = store.activities.get(o.activityId);
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.orderCode);
        biz.addProperty("total_amount", total(o));
        biz.addProperty("subject", a == null ? "活动报名" : a.name);
        String unsigned = "app_id=2016000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp="
                + Store.now() + "&biz_content=" + b.gson.toJson(biz);
        // The sign here is a keyless SHA-256 digest of the string, while Alipay expects an RSA2
        // signature made with the merchant's private key over the parameters sorted by name, so
        // Alipay would reject this order string.
        return unsigned + "&sign_type=RSA2&sign=" + Store.sha256(unsigned);
    }

    /** wxpay/pay/{orderCode}: result = {appid, mch_id, prepay_id, nonce_str, timeStamp, sign, total_fee}. */
    private Object wxpay(Request r) throws ApiError {
        Store.Order o = payable(r, 2);
        JsonObject j = new JsonObject();
        j.addProperty("appid", "wx0000000000000000");
        j.addProperty("mch_id", "1900000109");
        j.addProperty("prepay_id", "wx" + o.orderCode);
        j.addProperty("nonce_str", store.digits(16));
        j.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        j.addProperty("total_fee", new BigDecimal(total(o)).movePointRight(2).intValue());
        // Fields are joined in insertion order and hashed with a fixed key, while WeChat Pay signs
        // the parameters sorted by name with the merchant's API key, so this sign would not pass
        // WeChat's check.
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : j.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue().getAsString()).append('&');
        j.addProperty("sign", Store.md5(signed + "key=stand-in").toUpperCase());
        return j;
    }
}
