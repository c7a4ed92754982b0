// Stand-in for the zenitour app's backend server (the real one can't be had):
// the album endpoints ("空间"): albums, their items, likes and comments, and who may see what was published.
package stubs.server;

import static stubs.server.Backend.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Backend.ApiError;
import stubs.server.Backend.Request;

final class AlbumApi {

    private final Backend b;
    private final Store store;

    AlbumApi(Backend b, ExploreApi explore) {
        this.b = b;
        this.store = b.store;
        b.route("/api/photoalbum/front/select", this::select);
        b.route("/api/photoalbum/front/selectmine", this::selectMine);
        b.route("/api/photoalbum/front/save", this::save);
        b.route("/api/photoalbum/front/public", this::publish);
        b.route("/api/photoalbum/front/delete", this::delete);
        b.route("/api/photoalbum/front/selectimage", this::selectImage);
        b.route("/api/imagetext/front/save", this::saveItem);
        b.route("/api/imagetext/front/delete", this::deleteItem);
        b.route("/api/imagetext/front/best", this::like);
        b.route("/api/imagetext/front/selectbestuser", r -> likers(seenItem(r, r.rest)));
        b.route("/api/imagecomment/front/allcomment", this::comments);
        Backend.Handler comment = r -> explore.review(r, "imagetext", seenItem(r, r.param("imageTextId"))._id);
        b.route("/api/imagecomment/front/commentsave", comment);
        b.route("/api/imagecomment/front/save", comment);
        b.route("/api/imagecomment/front/replysave", r -> explore.answer(r, "imagetext", r.param("imageCommentId")));
    }

    // ---- who sees an album ---------------------------------------------------------

    /**
     * The owner always; others once it is published to them: to an IM group they are in (an album published
     * to groups reaches the owner's family too, whose family group is one of them), to an activity they
     * enrolled in or manage, to an institution they follow, bought from or work for.
     */
    static boolean canSee(Backend b, Store.Album a, Store.User v) {
        if (v == null) return false;
        if (v._id.equals(a.userId)) return true;
        if (a.status != 1) return false;
        Store store = b.store;
        for (String g : a.groups) if (b.groupMembers(g).contains(v._id)) return true;
        Store.FamilyMember mine = MeApi.membership(store, v), owners = MeApi.membership(store, store.userById(a.userId));
        if (!a.groups.isEmpty() && mine != null && owners != null && mine.familyCode.equals(owners.familyCode)) return true;
        for (String id : a.activities) {
            Store.Activity act = store.activities.get(id);
            if (act != null && (Store.manages(v, act) || store.hasOrder(v, o -> id.equals(o.activityId)))) return true;
        }
        for (String id : a.institutions) {
            Store.Institution i = store.institutions.get(id);
            if (i != null && (i.concernPepole.contains(v._id) || Store.worksFor(v, i) || store.hasOrder(v, o -> id.equals(o.institutionId)))) return true;
        }
        return false;
    }

    /** Whether someone else published an album this user may see since they last opened the Space tab. */
    static boolean hasNewAlbum(Backend b, Store.User u) {
        for (Store.Album a : b.store.albums.values()) {
            if (a.status == 1 && a.published > u.spaceSeen && !u._id.equals(a.userId) && canSee(b, a, u)) return true;
        }
        return false;
    }

    // ---- rendering -----------------------------------------------------------------

    private List<Store.Item> items(Store.Album a) {
        List<Store.Item> list = new ArrayList<>();
        for (Store.Item i : store.items.values()) if (a._id.equals(i.photoAlbumId)) list.add(i);
        return Store.newestFirst(list, i -> i.addDateTime);
    }

    private List<Store.Comment> comments(Store.Item i) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) if ("imagetext".equals(c.kind) && i._id.equals(c.targetId)) list.add(c);
        return Store.newestFirst(list, c -> c.addDateTime);
    }

    private JsonArray likers(Store.Item i) {
        JsonArray a = new JsonArray();
        for (String id : i.best) {
            Store.User u = store.userById(id);
            if (u == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("_id", u._id);
            o.addProperty("headPic", u.headPic);
            a.add(o);
        }
        return a;
    }

    /** An item as bean.PhotoAlbum, with its like and comment counts. */
    private JsonObject itemJson(Store.Item i) {
        JsonObject o = b.gson.toJsonTree(i).getAsJsonObject();
        o.remove("best");
        o.remove("userId");
        o.add("bestUser", likers(i));
        o.addProperty("bestCount", i.best.size());
        o.addProperty("commentCount", comments(i).size());
        return o;
    }

    /** An album as bean.Space: its author, the author's institution (watermark) and its items. */
    private JsonObject albumJson(Store.Album a) {
        JsonObject o = b.gson.toJsonTree(a).getAsJsonObject();
        o.remove("groups");
        o.remove("activities");
        o.remove("institutions");
        Store.User u = store.userById(a.userId);
        JsonObject author = b.brief(a.userId);
        if (author != null) {
            author.addProperty("gender", u.gender);
            author.addProperty("isManager", u.isManager);
        }
        o.add("userId", author);
        if (u != null) o.add("institutionId", b.institutionRef(u.institutionId));
        JsonArray list = new JsonArray();
        for (Store.Item i : items(a)) list.add(itemJson(i));
        o.add("photoAlbum", list);
        return o;
    }

    private Store.Album mine(Request r, String id) throws ApiError {
        Store.Album a = store.albums.get(id);
        if (a == null || !a.userId.equals(r.me()._id)) throw fail("相册不存在");
        return a;
    }

    /** An item the caller may see. */
    private Store.Item seenItem(Request r, String id) throws ApiError {
        Store.Item i = store.items.get(id);
        Store.Album a = i == null ? null : store.albums.get(i.photoAlbumId);
        if (a == null || !canSee(b, a, r.me())) throw fail("内容不存在");
        return i;
    }

    // ---- albums --------------------------------------------------------------------

    /** photoalbum/front/select: pageSize, pageNo. The published albums the caller may see, newest first. */
    private Object select(Request r) throws ApiError {
        Store.User me = r.me();
        List<Store.Album> list = new ArrayList<>();
        for (Store.Album a : store.albums.values()) if (a.status == 1 && canSee(b, a, me)) list.add(a);
        list = Store.newestFirst(list, a -> a.publishDateTime);
        if (r.intParam("pageNo", 1) == 1) me.spaceSeen = store.publications;
        return r.page("list", list, 10, this::albumJson);
    }

    /** photoalbum/front/selectmine: pageSize, pageNo. The caller's albums, drafts (status 0) and published. */
    private Object selectMine(Request r) throws ApiError {
        Store.User me = r.me();
        List<Store.Album> list = new ArrayList<>();
        for (Store.Album a : store.albums.values()) if (me._id.equals(a.userId)) list.add(a);
        return r.page("list", Store.newestFirst(list, a -> a.addDateTime), 10, this::albumJson);
    }

    private static boolean isVideo(String path) {
        String p = path == null ? "" : path.toLowerCase();
        return p.endsWith(".mp4") || p.endsWith(".3gp") || p.endsWith(".mov") || p.endsWith(".webm") || p.endsWith(".gif");
    }

    /** photoalbum/front/save: photoAlbumId (absent = a new draft), title (at most 20), headPic, location. */
    private Object save(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Album a;
        String id = r.param("photoAlbumId");
        if (id != null && !id.isEmpty()) {
            a = mine(r, id);
        } else {
            a = new Store.Album();
            a._id = store.newId();
            a.userId = me._id;
            a.addDateTime = Store.now();
            a.addDate = a.addDateTime.substring(0, 10);
            store.albums.put(a._id, a);
        }
        String title = r.param("title");
        if (title != null) {
            if (title.length() > 20) throw fail("标题不能超过20个字");
            a.title = title;
        }
        if (r.param("headPic") != null && !r.param("headPic").isEmpty()) {
            a.headPic = r.param("headPic");
            a.isVideo = isVideo(a.headPic) ? 1 : 0;
        }
        if (r.param("location") != null) a.location = r.param("location");
        return albumJson(a);
    }

    /**
     * photoalbum/front/public: photoAlbumId, groupId, activityId, institutionId (JSON arrays of ids). Activities
     * and institutions only the caller manages; at least one item first.
     */
    private Object publish(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Album a = mine(r, r.param("photoAlbumId"));
        if (items(a).isEmpty()) throw fail("请先添加内容再发布");
        List<String> activities = r.listParam("activityId"), institutions = r.listParam("institutionId");
        for (String id : activities) {
            Store.Activity act = store.activities.get(id);
            if (act == null || !Store.manages(me, act)) throw fail("无权发布到该活动");
        }
        for (String id : institutions) {
            Store.Institution i = store.institutions.get(id);
            if (i == null || !Store.worksFor(me, i)) throw fail("无权发布到该机构");
        }
        a.groups = r.listParam("groupId");
        a.activities = activities;
        a.institutions = institutions;
        a.status = 1;
        a.publishDateTime = Store.now();
        a.published = ++store.publications;
        return albumJson(a);
    }

    private void removeItem(Store.Item i) {
        store.items.remove(i._id);
        store.comments.values().removeIf(c -> "imagetext".equals(c.kind) && i._id.equals(c.targetId));
    }

    /** photoalbum/front/delete/{id}: the owner's, with its items and their comments. */
    private Object delete(Request r) throws ApiError {
        Store.Album a = mine(r, r.rest);
        for (Store.Item i : items(a)) removeItem(i);
        store.albums.remove(a._id);
        return "删除成功";
    }

    /** photoalbum/front/selectimage: photoAlbumId, pageSize, pageNo. Its items, newest first; others' first page counts a read. */
    private Object selectImage(Request r) throws ApiError {
        Store.User me = r.me();
        Store.Album a = store.albums.get(r.param("photoAlbumId"));
        if (a == null || !canSee(b, a, me)) throw fail("相册不存在");
        if (!me._id.equals(a.userId) && r.intParam("pageNo", 1) == 1) a.readCount++;
        return r.page("list", items(a), 50, this::itemJson);
    }

    // ---- items ---------------------------------------------------------------------

    /**
     * imagetext/front/save: photoAlbumId, imageTextId (edit), text, location, and the medium: image, or
     * videoUrl, or newVideo + oldVideo. A new item needs some content; the first picture becomes the cover.
     */
    private Object saveItem(Request r) throws ApiError {
        Store.Album a = mine(r, r.param("photoAlbumId"));
        Store.Item i;
        String id = r.param("imageTextId");
        if (id != null && !id.isEmpty()) {
            i = store.items.get(id);
            if (i == null || !a._id.equals(i.photoAlbumId)) throw fail("内容不存在");
        } else {
            i = new Store.Item();
        }
        String image = r.param("image"), videoUrl = r.param("videoUrl"), newVideo = r.param("newVideo"), oldVideo = r.param("oldVideo");
        if (r.param("text") != null) i.text = r.param("text");
        if (r.param("location") != null) i.location = r.param("location");
        if (image != null && !image.isEmpty()) {
            i.image = image;
            i.videoUrl = null;
            i.video = null;
        } else if (videoUrl != null && !videoUrl.isEmpty()) {
            i.videoUrl = videoUrl;
            i.image = null;
            i.video = null;
        } else if (oldVideo != null && !oldVideo.isEmpty()) {
            i.video = new Store.Video();
            i.video.oldVideo = oldVideo;
            i.video.newVideo = newVideo == null || newVideo.isEmpty() ? oldVideo : newVideo;
            i.image = null;
            i.videoUrl = null;
        }
        if ((i.text == null || i.text.isEmpty()) && i.image == null && i.videoUrl == null && i.video == null) throw fail("请添加内容");
        if (i._id == null) {
            i._id = store.newId();
            i.photoAlbumId = a._id;
            i.userId = a.userId;
            i.addDateTime = Store.now();
            i.addDate = i.addDateTime.substring(0, 10);
            store.items.put(i._id, i);
        }
        if (a.headPic == null || a.headPic.isEmpty()) {
            a.headPic = i.image != null ? i.image : i.video != null ? i.video.newVideo : null;
            a.isVideo = i.video != null ? 1 : 0;
        }
        return itemJson(i);
    }

    /** imagetext/front/delete/{id}: an item of the caller's album. */
    private Object deleteItem(Request r) throws ApiError {
        Store.Item i = store.items.get(r.rest);
        if (i == null) throw fail("内容不存在");
        mine(r, i.photoAlbumId);
        removeItem(i);
        return "删除成功";
    }

    /** imagetext/front/best/{id}: a like, once per user. */
    private Object like(Request r) throws ApiError {
        Store.Item i = seenItem(r, r.rest);
        String me = r.me()._id;
        if (i.best.contains(me)) throw fail("您已经点过赞了");
        i.best.add(me);
        return i.best.size();
    }

    /** imagecomment/front/allcomment: imageTextId, pageSize, pageNo. Comments as bean.Comment with their replies. */
    private Object comments(Request r) throws ApiError {
        Store.Item i = seenItem(r, r.param("imageTextId"));
        return r.page("list", comments(i), 10, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("_id", c._id);
            o.addProperty("comment", c.content);
            o.addProperty("commentDateTime", c.addDateTime);
            o.add("commentUserId", b.brief(c.user));
            o.add("picture", b.gson.toJsonTree(c.picture));
            JsonArray replies = new JsonArray();
            for (Store.Reply a : c.answer) {
                JsonObject j = new JsonObject();
                j.addProperty("_id", a._id);
                j.addProperty("reply", a.content);
                j.addProperty("replyDateTime", a.addDateTime);
                j.add("replyUserId", b.brief(a.user));
                replies.add(j);
            }
            o.add("reply", replies);
            return o;
        });
    }
}
