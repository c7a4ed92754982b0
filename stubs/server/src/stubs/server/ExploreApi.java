// Stand-in for the zenitour app's backend server (the real one can't be had):
// the Explore endpoints: activities and institutions (filters, options, follows), reviews with photos and answers.
package stubs.server;

import static stubs.server.Backend.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import stubs.server.Backend.ApiError;
import stubs.server.Backend.Request;

final class ExploreApi {

    /** The filters a list is narrowed by; "countryPosition" is the request's positionType in the lists. */
    private static final List<String> ACTIVITY_FILTERS = Arrays.asList("type", "subject", "ageSize", "actionTime", "countryPosition");
    private static final List<String> INSTITUTION_FILTERS = Arrays.asList("type", "subject", "ageSize", "countryPosition");

    private final Backend b;
    private final Store store;

    ExploreApi(Backend b) {
        this.b = b;
        this.store = b.store;
        for (String kind : new String[]{"activity", "institution"}) {
            String p = "/api/" + kind;
            b.route(p + "/front/select", r -> select(r, kind));
            b.route(p + "/app/options", r -> options(r, kind));
            b.route(p + "/front/selectsingle", r -> single(r, kind));
            b.route(p + "/front/attention", r -> follow(r, kind, true));
            b.route(p + "/front/cancel/attention", r -> follow(r, kind, false));
            b.route(p + "/front/select/attention", r -> followed(r, kind));
            b.route(p + "/front/select/comment", r -> r.page("list", reviews(kind, r.require(kind + "Id", "参数不正确")), 10, this::reviewJson));
            b.route(p + "/front/select/comment/picture", r -> r.page("commentPic", pictures(kind, r.require(kind + "Id", "参数不正确")), 10, e -> e));
            b.route(p + "/front/comment", r -> review(r, kind, r.param(kind + "Id")));
            b.route(p + "/front/answer", r -> answer(r, kind, r.param(kind.equals("activity") ? "actionCommentId" : "instCommentId")));
        }
        b.route("/api/activity/front/selectmyactivity", this::myActivities);
        b.route("/api/institution/front/selectmyinstitution", this::myInstitutions);
        b.route("/api/activity/front/create/group", this::createGroup);
        b.route("/api/activity/app/product/group", this::productGroup);
        b.route("/api/institution/app/friendinst", this::friendInstitution);
    }

    // ---- rendering -----------------------------------------------------------------

    /** {_id, nickName, headPic, name, account} of a user, as the beans' ManagerBean and CommentUser. */
    private JsonObject person(String userId) {
        JsonObject o = b.brief(userId);
        if (o != null) o.remove("mobile");
        return o;
    }

    private List<Store.Product> products(Store.Activity a) {
        List<Store.Product> list = new ArrayList<>();
        for (Store.Product p : store.products.values()) if (a._id.equals(p.activityId)) list.add(p);
        return list;
    }

    /** An activity as bean.ActivityBean, with its products, follower state and latest review photos. */
    JsonObject activityJson(Store.Activity a, Store.User viewer) {
        JsonObject o = b.gson.toJsonTree(a).getAsJsonObject();
        o.add("institutionId", b.institutionRef(a.institutionId));
        o.add("manager", person(a.manager));
        JsonArray signManagers = new JsonArray();
        for (String id : a.signManager) if (person(id) != null) signManagers.add(person(id));
        o.add("signManager", signManagers);
        List<Store.Product> products = products(a);
        o.add("product", b.gson.toJsonTree(products));
        String price = null;   // the lowest price on sale
        for (Store.Product p : products) {
            String cost = p.activityCost != null ? p.activityCost : p.earnestCost;
            if (p.status == 0 && cost != null && (price == null || new BigDecimal(cost).compareTo(new BigDecimal(price)) < 0)) price = cost;
        }
        if (price != null) o.addProperty("productPrice", price);
        o.addProperty("isConcern", viewer != null && a.concernPepole.contains(viewer._id) ? 1 : 0);
        o.add("commentPic", limit(pictures("activity", a._id), 3));
        return o;
    }

    /** An institution as bean.Institution; score is its reviews' average, commentPic the latest three photos. */
    JsonObject institutionJson(Store.Institution i, Store.User viewer) {
        JsonObject o = b.gson.toJsonTree(i).getAsJsonObject();
        o.add("manager", person(i.manager));
        o.addProperty("isConcern", viewer != null && i.concernPepole.contains(viewer._id) ? 1 : 0);
        double sum = 0;
        List<Store.Comment> reviews = reviews("institution", i._id);
        for (Store.Comment c : reviews) sum += c.score;
        o.addProperty("score", reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0);
        o.add("commentPic", limit(pictures("institution", i._id), 3));
        return o;
    }

    private static JsonArray limit(List<JsonElement> list, int n) {
        JsonArray a = new JsonArray();
        for (int k = 0; k < list.size() && k < n; k++) a.add(list.get(k));
        return a;
    }

    /** Reviews of one activity or institution, newest first. */
    private List<Store.Comment> reviews(String kind, String targetId) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) if (kind.equals(c.kind) && c.targetId.equals(targetId)) list.add(c);
        return Store.newestFirst(list, c -> c.addDateTime);
    }

    private JsonObject reviewJson(Store.Comment c) {
        JsonObject o = b.gson.toJsonTree(c).getAsJsonObject();
        o.remove("kind");
        o.remove("targetId");
        o.add("user", person(c.user));
        JsonArray answers = new JsonArray();
        for (Store.Reply a : c.answer) {
            JsonObject aj = b.gson.toJsonTree(a).getAsJsonObject();
            aj.add("user", person(a.user));
            answers.add(aj);
        }
        o.add("answer", answers);
        return o;
    }

    /** Every photo of the reviews as bean.CommentPic, newest review first. */
    private List<JsonElement> pictures(String kind, String targetId) {
        List<JsonElement> list = new ArrayList<>();
        for (Store.Comment c : reviews(kind, targetId)) {
            for (String pic : c.picture) {
                JsonObject o = new JsonObject();
                o.addProperty("picture", pic);
                o.addProperty("content", c.content);
                o.add("user", person(c.user));
                o.addProperty("address", c.address);
                o.addProperty("addDateTime", c.addDateTime);
                o.addProperty("score", (int) Math.round(c.score));
                list.add(o);
            }
        }
        return list;
    }

    // ---- lists, filters and options ------------------------------------------------

    /** What the filters look at, the same for activities and institutions. */
    private static final class Doc {
        final Object source;
        List<String> type = new ArrayList<>(), actionTime;
        List<Integer> subject;
        int minRange, maxRange, isChina, followers;
        String city, time;
        Store.Position position;

        Doc(Object source) {
            this.source = source;
        }
    }

    private List<Doc> docs(String kind) {
        List<Doc> list = new ArrayList<>();
        if (kind.equals("activity")) {
            for (Store.Activity a : store.activities.values()) {
                Doc d = new Doc(a);
                d.type.add(String.valueOf(a.type));
                d.actionTime = a.actionTime;
                d.subject = a.subject;
                d.minRange = a.minRange;
                d.maxRange = a.maxRange;
                d.isChina = a.isChina;
                d.city = a.city;
                d.position = a.position;
                d.followers = a.concernPepole.size();
                d.time = a.addDateTime;
                list.add(d);
            }
        } else {
            for (Store.Institution i : store.institutions.values()) {
                Doc d = new Doc(i);
                d.type = i.type;
                d.subject = i.subject;
                d.minRange = i.minRange;
                d.maxRange = i.maxRange;
                d.isChina = i.isChina;
                d.city = i.city;
                d.position = i.position;
                d.followers = i.concernPepole.size();
                d.time = i.addDateTime;
                list.add(d);
            }
        }
        return list;
    }

    /** Whether the document has the option; countryPosition "1" = the given city, "2" = in China, "3" = abroad. */
    private boolean has(Doc d, String filter, String id, String city) {
        switch (filter) {
            case "type":
                return d.type.contains(id);
            case "subject":
                return d.subject != null && d.subject.contains(toInt(id));
            case "actionTime":
                return d.actionTime == null || d.actionTime.contains(id);
            case "ageSize":
                for (Store.Option o : store.options.get("ageSize")) {
                    if (o.id.equals(id)) return d.minRange <= o.max && d.maxRange >= o.min;
                }
                return false;
            case "countryPosition":
                return id.equals("1") ? city != null && city.equals(d.city) : id.equals("2") ? d.isChina == 1 : !id.equals("3") || d.isChina == 0;
            default:
                return true;
        }
    }

    private static Integer toInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The selected filters of the request (param name countryPosition, or positionType in the lists). */
    private static Map<String, String> filters(Request r, List<String> names) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String n : names) {
            String v = r.param(n);
            if (n.equals("countryPosition") && r.param("positionType") != null) v = r.param("positionType");
            if (v != null && !v.isEmpty()) f.put(n, v);
        }
        return f;
    }

    private boolean matches(Doc d, Map<String, String> filters, String skip, String city) {
        for (Map.Entry<String, String> e : filters.entrySet()) {
            if (!e.getKey().equals(skip) && !has(d, e.getKey(), e.getValue(), city)) return false;
        }
        return true;
    }

    /** Distance in km between two points on the earth. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /**
     * activity|institution/front/select: pageSize, pageNo, filters (type, subject, ageSize, actionTime,
     * positionType with city when "1"), institutionId (activities of one institution), sortType ("0" newest,
     * "1" most followed, "2" nearest to longitude/latitude).
     */
    private Object select(Request r, String kind) throws ApiError {
        List<String> names = kind.equals("activity") ? ACTIVITY_FILTERS : INSTITUTION_FILTERS;
        Map<String, String> f = filters(r, names);
        String city = r.param("city");
        if ("1".equals(f.get("countryPosition")) && (city == null || city.isEmpty())) throw fail("无法获取您所在的城市");
        String inst = r.param("institutionId");
        List<Doc> list = new ArrayList<>();
        for (Doc d : docs(kind)) {
            if (inst != null && !inst.isEmpty() && !(d.source instanceof Store.Activity && inst.equals(((Store.Activity) d.source).institutionId))) continue;
            if (matches(d, f, null, city)) list.add(d);
        }
        Collections.reverse(list);   // equal keys: the first in the store first
        list.sort(Comparator.comparing((Doc d) -> d.time).reversed());
        String sort = r.param("sortType") == null ? "0" : r.param("sortType");
        if (sort.equals("1")) list.sort(Comparator.comparingInt((Doc d) -> d.followers).reversed());
        if (sort.equals("2")) {
            Double lat = parse(r.param("latitude")), lon = parse(r.param("longitude"));
            if (lat == null || lon == null) throw fail("无法获取您的位置");
            list.sort(Comparator.comparingDouble((Doc d) -> d.position == null ? Double.MAX_VALUE : km(lat, lon, d.position.latitude, d.position.longitude)));
        }
        Store.User viewer = r.meOrNull();
        return r.page("list", list, 20, d -> render(d.source, viewer));
    }

    private JsonObject render(Object doc, Store.User viewer) {
        return doc instanceof Store.Activity ? activityJson((Store.Activity) doc, viewer) : institutionJson((Store.Institution) doc, viewer);
    }

    private static Double parse(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * activity|institution/app/options: city (the located one), and the filters already chosen. result = for
     * each filter the seed's options as {id, name, choose}: choose "1" when picking it (with the others chosen)
     * still leaves something to show, "0" when the list would be empty.
     */
    private Object options(Request r, String kind) {
        List<String> names = kind.equals("activity") ? ACTIVITY_FILTERS : Arrays.asList("type", "subject", "countryPosition");
        Map<String, String> f = filters(r, names);
        String city = r.param("city");
        List<Doc> docs = docs(kind);
        JsonObject result = new JsonObject();
        for (String n : names) {
            JsonArray arr = new JsonArray();
            for (Store.Option o : store.options.get(n)) {
                boolean any = false;
                for (Doc d : docs) any |= matches(d, f, n, city) && has(d, n, o.id, city);
                JsonObject j = new JsonObject();
                j.addProperty("id", o.id);
                j.addProperty("name", o.name);
                j.addProperty("choose", any ? "1" : "0");
                arr.add(j);
            }
            result.add(n, arr);
        }
        return result;
    }

    // ---- one activity or institution, follows --------------------------------------

    private Object find(String kind, String id) throws ApiError {
        Object doc = kind.equals("activity") ? store.activities.get(id) : store.institutions.get(id);
        if (doc == null) throw fail(kind.equals("activity") ? "活动不存在" : "机构不存在");
        return doc;
    }

    private static List<String> followers(Object doc) {
        return doc instanceof Store.Activity ? ((Store.Activity) doc).concernPepole : ((Store.Institution) doc).concernPepole;
    }

    /** activity|institution/front/selectsingle/{id}. */
    private Object single(Request r, String kind) throws ApiError {
        return render(find(kind, r.rest), r.meOrNull());
    }

    /** activity|institution/front/attention/{id} and cancel/attention/{id}. */
    private Object follow(Request r, String kind, boolean on) throws ApiError {
        Store.User me = r.me();
        List<String> followers = followers(find(kind, r.rest));
        if (on && followers.contains(me._id)) throw fail("您已经关注过了");
        if (!on && !followers.remove(me._id)) throw fail("您还没有关注");
        if (on) followers.add(me._id);
        return on ? "关注成功" : "已取消关注";
    }

    /** activity|institution/front/select/attention: pageSize, pageNo. What the caller follows. */
    private Object followed(Request r, String kind) throws ApiError {
        Store.User me = r.me();
        List<Object> list = new ArrayList<>();
        for (Doc d : docs(kind)) if (followers(d.source).contains(me._id)) list.add(d.source);
        return r.page("list", list, 10, doc -> render(doc, me));
    }

    /** activity/front/selectmyactivity: array of the activities the caller manages or signs in. */
    private Object myActivities(Request r) throws ApiError {
        Store.User me = r.me();
        JsonArray list = new JsonArray();
        for (Store.Activity a : store.activities.values()) {
            if (Store.manages(me, a)) list.add(activityJson(a, me));
        }
        return list;
    }

    /** institution/front/selectmyinstitution: array of the institutions the caller works for. */
    private Object myInstitutions(Request r) throws ApiError {
        Store.User me = r.me();
        JsonArray list = new JsonArray();
        for (Store.Institution i : store.institutions.values()) {
            if (Store.worksFor(me, i)) list.add(institutionJson(i, me));
        }
        return list;
    }

    // ---- reviews and answers -------------------------------------------------------

    /**
     * activity|institution/front/comment and imagecomment/front/commentsave: score (1-5, reviews only),
     * content or comment, address, picture (JSON array of uploaded paths, at most 9).
     */
    Object review(Request r, String kind, String targetId) throws ApiError {
        Store.User me = r.me();
        if (targetId == null || targetId.isEmpty()) throw fail("参数不正确");
        Store.Comment c = new Store.Comment();
        c.picture = r.listParam("picture");
        c.content = r.param("content") == null || r.param("content").isEmpty() ? r.param("comment") : r.param("content");
        if ((c.content == null || c.content.isEmpty()) && c.picture.isEmpty()) throw fail("请输入评论内容");
        if (c.picture.size() > 9) throw fail("最多上传9张图片");
        int score = r.intParam("score", 0);
        if (!kind.equals("imagetext") && (score < 1 || score > 5)) throw fail("请给出1-5星的评分");
        if (!kind.equals("imagetext")) find(kind, targetId);
        c._id = store.newId();
        c.kind = kind;
        c.targetId = targetId;
        c.user = me._id;
        c.score = score;
        c.address = r.param("address");
        c.addDateTime = Store.now();
        store.comments.put(c._id, c);
        return "评论成功";
    }

    /** activity/front/answer (actionCommentId), institution/front/answer (instCommentId), imagecomment/front/replysave. */
    Object answer(Request r, String kind, String commentId) throws ApiError {
        Store.User me = r.me();
        Store.Comment c = store.comments.get(commentId);
        if (c == null || !kind.equals(c.kind)) throw fail("评论不存在");
        Store.Reply a = new Store.Reply();
        a.content = r.param("content") == null || r.param("content").isEmpty() ? r.param("reply") : r.param("content");
        if (a.content == null || a.content.isEmpty()) throw fail("请输入回复内容");
        a._id = store.newId();
        a.user = me._id;
        a.addDateTime = Store.now();
        c.answer.add(a);
        return "回复成功";
    }

    // ---- product groups and institution friends --------------------------------------

    private boolean boughtOrManages(Store.User me, Store.Product p) {
        Store.Activity a = store.activities.get(p.activityId);
        return (a != null && Store.manages(me, a)) || store.hasOrder(me, o -> p._id.equals(o.product));
    }

    /**
     * activity/front/create/group: product, groupname, introduction (JSON, its desc), managerList (JSON array).
     * Makes the product's IM group (groupId = the product's id) for a buyer or a manager of it, the caller in it.
     */
    private Object createGroup(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Product p = store.products.get(r.param("product"));
        if (p == null) throw fail("产品不存在");
        if (!boughtOrManages(me, p)) throw fail("请先报名该产品");
        Store.Group g = store.groups.get(p._id);
        if (g != null) return g;
        g = new Store.Group();
        g.groupId = p._id;
        g.productId = p._id;
        g.activityId = p.activityId;
        g.creator = me._id;
        g.groupName = r.param("groupname") == null || r.param("groupname").isEmpty() ? p.explain : r.param("groupname");
        try {
            JsonElement intro = JsonParser.parseString(r.param("introduction") == null ? "{}" : r.param("introduction"));
            if (intro.isJsonObject() && intro.getAsJsonObject().has("desc")) g.description = intro.getAsJsonObject().get("desc").getAsString();
        } catch (RuntimeException e) {
            throw fail("参数introduction不正确");
        }
        g.managers = r.listParam("managerList");
        store.groups.put(g.groupId, g);
        List<String> members = new ArrayList<>(new LinkedHashSet<>(g.managers));
        if (!members.contains(me._id)) members.add(0, me._id);
        b.directory.createGroup(g.groupId, g.groupName, r.param("introduction"), me._id, members);
        return g;
    }

    /** activity/app/product/group: groupId, productId. Ties an existing IM group to the product. */
    private Object productGroup(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Product p = store.products.get(r.param("productId"));
        if (p == null) throw fail("产品不存在");
        if (!boughtOrManages(me, p)) throw fail("请先报名该产品");
        String id = r.require("groupId", "参数groupId不正确");
        Store.Group g = store.groups.computeIfAbsent(id, k -> new Store.Group());
        g.groupId = id;
        g.productId = p._id;
        g.activityId = p.activityId;
        if (g.groupName == null) g.groupName = p.explain;
        return g;
    }

    /**
     * institution/app/friendinst: firstId (who asked), secondId (the caller, who accepted). When one of them
     * works for an institution, the other now follows that institution.
     */
    private Object friendInstitution(Request r) throws ApiError {
        Store.User me = r.me();
        Store.User other = store.userById(r.param("firstId"));
        if (other == null || !me._id.equals(r.param("secondId"))) throw fail("参数不正确");
        for (Store.User[] pair : new Store.User[][]{{me, other}, {other, me}}) {
            Store.Institution i = store.institutions.get(pair[0].institutionId);
            if (i != null && pair[1].institutionId == null && !i.concernPepole.contains(pair[1]._id)) i.concernPepole.add(pair[1]._id);
        }
        return "ok";
    }
}
