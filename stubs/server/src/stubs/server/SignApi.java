// Stand-in for the zenitour app's backend server (the real one can't be had):
// sign-in: a manager signs attendees' children in and out of an activity group; everyone reads the records.
package stubs.server;

import static stubs.server.Backend.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Backend.ApiError;
import stubs.server.Backend.Request;

final class SignApi {

    private final Backend b;
    private final Store store;

    SignApi(Backend b) {
        this.b = b;
        this.store = b.store;
        b.route("/api/signin/front/select", this::select);
        b.route("/api/signin/front/signingroup", this::groups);
        b.route("/api/signin/app/updategroup", this::rename);
        b.route("/api/signin/app/sign", this::sign);
    }

    private JsonObject signJson(Store.Sign s) {
        JsonObject o = b.gson.toJsonTree(s).getAsJsonObject();
        o.remove("manager");
        o.add("attendUser", b.brief(s.attendUser));
        Store.Child c = store.children.get(s.child);
        JsonObject child = new JsonObject();
        child.addProperty("_id", s.child);
        child.addProperty("name", c == null ? "" : c.name);
        o.add("child", child);
        Store.FamilyMember m = MeApi.membership(store, store.userById(s.attendUser));
        if (m != null) o.add("familyTag", b.tagJson(m.familyTag));
        Store.SignDetail first = s.signDetail.isEmpty() ? null : s.signDetail.get(0), last = open(s);
        if (first != null) o.addProperty("signBeginDate", first.signBeginDate);
        if (!s.signDetail.isEmpty()) o.addProperty("signEndDate", s.signDetail.get(s.signDetail.size() - 1).signEndDate);
        o.addProperty("status", last != null ? 1 : 2);   // 1 signed in, 2 signed out
        return o;
    }

    /** The session still open (signed in, not out), or null. */
    private static Store.SignDetail open(Store.Sign s) {
        Store.SignDetail d = s.signDetail.isEmpty() ? null : s.signDetail.get(s.signDetail.size() - 1);
        return d != null && (d.signEndDate == null || d.signEndDate.isEmpty()) ? d : null;
    }

    /**
     * signin/front/select: groupId, pageSize, pageNo, user. The group's records, newest day first; someone who
     * is not a manager sees only their own.
     */
    private Object select(Request r) throws ApiError {
        Store.User me = r.me();
        String groupId = r.require("groupId", "参数groupId不正确");
        String user = me.isManager == 1 ? r.param("user") : me._id;
        List<Store.Sign> list = new ArrayList<>();
        for (Store.Sign s : store.signs.values()) {
            if (groupId.equals(s.groupId) && (user == null || user.isEmpty() || user.equals(s.attendUser))) list.add(s);
        }
        return r.page("list", Store.newestFirst(list, s -> s.addDateTime), 10, this::signJson);
    }

    /** signin/front/signingroup: array of {groupId, groupName, description}: the sign-in groups the caller is in. */
    private Object groups(Request r) throws ApiError {
        Store.User me = r.me();
        JsonArray list = new JsonArray();
        List<String> ids = new ArrayList<>(store.groups.keySet());
        for (Store.Sign s : store.signs.values()) if (!ids.contains(s.groupId)) ids.add(s.groupId);
        for (String id : ids) {
            if (!b.groupMembers(id).contains(me._id)) continue;
            Store.Group g = store.groups.get(id);
            JsonObject o = new JsonObject();
            o.addProperty("groupId", id);
            String name = g != null ? g.groupName : null;
            for (Store.Sign s : store.signs.values()) if (name == null && id.equals(s.groupId)) name = s.groupName;
            o.addProperty("groupName", name);
            o.addProperty("description", g != null ? g.description : null);
            list.add(o);
        }
        return list;
    }

    /** The group, known from now on; a product's group only its activity's managers run. */
    private Store.Group managed(Request r, String groupId, String groupName) throws ApiError {
        Store.User me = r.me();
        if (me.isManager != 1) throw fail("只有机构管理员可以管理签到");
        Store.Group g = store.groups.get(groupId);
        if (g == null) {
            g = new Store.Group();
            g.groupId = groupId;
            g.groupName = groupName;
            g.creator = me._id;
            g.managers.add(me._id);
            store.groups.put(groupId, g);
        }
        Store.Product p = store.products.get(g.productId != null ? g.productId : groupId);
        Store.Activity a = p == null ? null : store.activities.get(p.activityId);
        if (a != null && !Store.manages(me, a)) {
            throw fail("你不是该活动的管理员");
        }
        return g;
    }

    /** signin/app/updategroup: groupId, groupName. */
    private Object rename(Request r) throws ApiError {
        String name = r.require("groupName", "请输入群名称");
        Store.Group g = managed(r, r.require("groupId", "参数groupId不正确"), name);
        g.groupName = name;
        for (Store.Sign s : store.signs.values()) if (g.groupId.equals(s.groupId)) s.groupName = name;
        return g;
    }

    /**
     * signin/app/sign: groupId, groupName, userId (the attendee, from their QR code), childId (one child;
     * absent = each child of the attendee's family), type ("1" in, "2" out; absent = the other of the last).
     * A child has one record a day, group and attendee, holding each session. result = {type, message, list}.
     */
    private Object sign(Request r) throws ApiError {
        String groupId = r.require("groupId", "参数groupId不正确");
        Store.Group g = managed(r, groupId, r.param("groupName"));
        Store.User manager = r.me(), attendee = store.userById(r.param("userId"));
        if (attendee == null) throw fail("用户不存在");
        if (attendee == manager) throw fail("不能给自己签到");
        Store.FamilyMember m = MeApi.membership(store, attendee);
        List<Store.Child> kids = new ArrayList<>();
        for (Store.Child c : store.children.values()) {
            if (m != null && m.familyCode.equals(c.familyCode) && (r.param("childId") == null || c._id.equals(r.param("childId")))) kids.add(c);
        }
        if (kids.isEmpty()) throw fail(r.param("childId") == null ? "该用户还没有添加小孩" : "小孩不存在");
        String now = Store.now(), today = now.substring(0, 10);
        List<Store.Sign> records = new ArrayList<>();
        for (Store.Child c : kids) {
            Store.Sign rec = null;
            for (Store.Sign s : store.signs.values()) if (groupId.equals(s.groupId) && c._id.equals(s.child) && attendee._id.equals(s.attendUser) && today.equals(s.addDate)) rec = s;
            if (rec == null) {
                rec = new Store.Sign();
                rec._id = store.newId();
                rec.groupId = groupId;
                rec.attendUser = attendee._id;
                rec.child = c._id;
                rec.addDate = today;
                rec.addDateTime = now;
            }
            records.add(rec);
        }
        String type = r.param("type");
        if (type == null || type.isEmpty()) type = open(records.get(0)) != null ? "2" : "1";
        if (!type.equals("1") && !type.equals("2")) throw fail("签到类型不正确");
        for (Store.Sign rec : records) {
            if (type.equals("1") && open(rec) != null) throw fail(store.children.get(rec.child).name + "已签到，请先签退");
            if (type.equals("2") && open(rec) == null) throw fail(store.children.get(rec.child).name + "还没有签到");
        }
        JsonArray list = new JsonArray();
        for (Store.Sign rec : records) {
            if (type.equals("1")) {
                Store.SignDetail d = new Store.SignDetail();
                d.signBeginDate = now;
                d.signEndDate = "";
                rec.signDetail.add(d);
            } else {
                open(rec).signEndDate = now;
            }
            rec.groupName = g.groupName;
            rec.manager = manager._id;
            store.signs.put(rec._id, rec);
            list.add(signJson(rec));
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("message", type.equals("1") ? "签到成功" : "签退成功");
        o.add("list", list);
        return o;
    }
}
