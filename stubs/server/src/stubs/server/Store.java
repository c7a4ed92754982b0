// Stand-in for the zenitour app's backend server (the real one can't be had):
// the in-memory store behind Backend, started from the seed file the stand-in ships.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Accounts, SMS codes, uploaded files, and the app's documents (institutions, activities, products, orders,
 * comments, families, children, albums, sign-in records). Not thread-safe: Backend serialises access.
 * Documents keep the app's JSON keys; a reference (institutionId, userId, manager...) holds the other
 * document's _id, which the endpoints replace by the object the app reads.
 */
final class Store {

    static final long CODE_TTL_MS = 10 * 60 * 1000L;

    /** An account. Field names are those of the app's bean.User, i.e. the JSON keys it reads. */
    static final class User {
        String _id;
        String account;          // login name of institution staff; null for ordinary users
        String mobile;
        String nickName;
        String name;
        String gender;           // "0" male, "1" female, null unset
        String birthday;
        String headPic;          // relative path, e.g. "/upload/<id>.jpg"
        String remark;
        String addDate;
        String addDateTime;
        String token;
        String usersig;
        String notificationId;
        String deviceId;
        int status;
        int isManager;
        int isFamilyManager;
        int institutionManager;
        int newPhotoAlbum;
        int __v;
        String institutionId;    // the institution staff works for
        transient String salt;
        transient String passwordHash;
        transient long spaceSeen;        // Store.published when the user last opened the Space tab
    }

    static final class Position {
        double latitude;
        double longitude;
    }

    static final class Institution {
        String _id, name, logo, watermark, note, introduction, phone, country, province, city, address;
        String addDate, addDateTime, manager;
        List<String> type = new ArrayList<>(), publicityImage = new ArrayList<>();
        List<Integer> subject = new ArrayList<>();
        List<String> concernPepole = new ArrayList<>();   // followers' ids
        int isChina = 1, status, minRange, maxRange;
        Position position;
    }

    static final class Activity {
        String _id, name, institutionId, manager, phone, country, province, city, address, introduction;
        String conditions, schedule, applyForm, notice, costStatement = "", activityPreferential = "2";
        String beginDate, endDate, addDate, addDateTime;
        List<String> headPic = new ArrayList<>(), actionTime = new ArrayList<>(), signManager = new ArrayList<>();
        List<Integer> subject = new ArrayList<>();
        List<String> concernPepole = new ArrayList<>();
        int type, status, minRange, maxRange, isChina = 1;
        Position position;
    }

    /** A product of an activity; earnestCost is what is paid now, in yuan ("0" = free). */
    static final class Product {
        String _id, activityId, explain, note, activityCost, earnestCost = "0", costType, unitPrice;
        int minBuyNum = 1, maxBuyer = -1, surplusNum = -1, status;   // -1 = unlimited; status 0 = on sale
    }

    static final class Order {
        String _id, orderCode, activityId, product, institutionId, userId, instName, name, mobile, remark;
        String orderPrice, addDate, addDateTime;
        int productNum, payType, status;   // status ids of CommonData.getStatusList()
    }

    /** A review of an activity or institution, or a comment on an album item (kind). */
    static final class Comment {
        String _id, kind, targetId, user, content, address, addDateTime;
        double score;
        List<String> picture = new ArrayList<>();
        List<Reply> answer = new ArrayList<>();
    }

    static final class Reply {
        String _id, user, content, addDateTime;
    }

    /** One member of a family; the members sharing a familyCode are the family. */
    static final class FamilyMember {
        String _id, familyCode, member, familyTag, creator, addDate, addDateTime;
        int isManager, status;
    }

    static final class Tag {
        String _id, name;
    }

    static final class Child {
        String _id, familyCode, owner, name, birthday;
        int gender;
    }

    /** An album (the app's Space); its items are Items. */
    static final class Album {
        String _id, userId, title, headPic, location, addDate, addDateTime, publishDateTime;
        int status, readCount, isVideo;
        List<String> groups = new ArrayList<>(), activities = new ArrayList<>(), institutions = new ArrayList<>();
        transient long published;        // the count of publications when this one was published
    }

    static final class Video {
        String oldVideo, newVideo;
    }

    /** An album item (the app's PhotoAlbum). */
    static final class Item {
        String _id, photoAlbumId, userId, image, text, location, videoUrl, addDate, addDateTime;
        Video video;
        List<String> best = new ArrayList<>();   // likers' ids
    }

    /** An IM group the server knows: a product's group (groupId = product id) or a sign-in group. */
    static final class Group {
        String groupId, groupName, description, productId, activityId, creator;
        List<String> managers = new ArrayList<>();
    }

    static final class Sign {
        String _id, groupId, groupName, attendUser, child, manager, addDate, addDateTime;
        List<SignDetail> signDetail = new ArrayList<>();
    }

    static final class SignDetail {
        String signBeginDate, signEndDate;
    }

    /** A filter option: id and name; age options also carry their range. */
    static final class Option {
        String id, name;
        int min, max;
    }

    static final class SmsCode {
        final String code;
        final long expires;

        SmsCode(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    static final class Upload {
        final byte[] bytes;
        final String contentType;

        Upload(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();     // by _id
    final Map<String, SmsCode> pendingCodes = new HashMap<>(); // by phone, until used or expired
    final Map<String, String> lastCodes = new HashMap<>();     // by phone, every code ever sent
    final Map<String, Upload> uploads = new HashMap<>();       // by file name
    final Map<String, Institution> institutions = new LinkedHashMap<>();
    final Map<String, Activity> activities = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, FamilyMember> families = new LinkedHashMap<>();
    final Map<String, Child> children = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();   // by groupId
    final Map<String, Sign> signs = new LinkedHashMap<>();
    final List<Tag> familyTags = new ArrayList<>();
    final Map<String, List<Option>> options = new LinkedHashMap<>();   // type, subject, actionTime, ageSize, countryPosition
    long publications;                                         // albums published so far

    private final SecureRandom random = new SecureRandom();
    private final String machine = hex(bytes(5));
    private int counter = random.nextInt(0xffffff);

    // ---- seed ----------------------------------------------------------------

    static Store fromSeed(String resource, Gson gson) {
        InputStream in = Store.class.getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException("seed " + resource + " not found on the classpath");
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read seed " + resource, e);
        }
        Store store = new Store();
        JsonArray users = seed.has("users") ? seed.getAsJsonArray("users") : new JsonArray();
        for (JsonElement e : users) {
            JsonObject o = e.getAsJsonObject();
            User u = gson.fromJson(o, User.class);
            if (u._id == null) u._id = store.newId();
            if (u.addDateTime == null) u.addDateTime = now();
            if (u.addDate == null) u.addDate = u.addDateTime.substring(0, 10);
            store.setPassword(u, o.get("password").getAsString());
            store.users.put(u._id, u);
        }
        store.load(gson, seed, "institutions", Institution.class, store.institutions, x -> x._id);
        store.load(gson, seed, "activities", Activity.class, store.activities, x -> x._id);
        store.load(gson, seed, "products", Product.class, store.products, x -> x._id);
        store.load(gson, seed, "orders", Order.class, store.orders, x -> x._id);
        store.load(gson, seed, "comments", Comment.class, store.comments, x -> x._id);
        store.load(gson, seed, "families", FamilyMember.class, store.families, x -> x._id);
        store.load(gson, seed, "children", Child.class, store.children, x -> x._id);
        store.load(gson, seed, "albums", Album.class, store.albums, x -> x._id);
        store.load(gson, seed, "items", Item.class, store.items, x -> x._id);
        store.load(gson, seed, "groups", Group.class, store.groups, x -> x.groupId);
        store.load(gson, seed, "signs", Sign.class, store.signs, x -> x._id);
        for (JsonElement e : seed.getAsJsonArray("familyTags")) store.familyTags.add(gson.fromJson(e, Tag.class));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("options").entrySet()) {
            List<Option> list = new ArrayList<>();
            for (JsonElement o : e.getValue().getAsJsonArray()) list.add(gson.fromJson(o, Option.class));
            store.options.put(e.getKey(), list);
        }
        // seed documents without a time are dated one minute apart, the first one the newest
        int age = 0;
        for (Activity a : store.activities.values()) {
            if (a.addDateTime == null) a.addDateTime = ago(++age * 60);
            if (a.addDate == null) a.addDate = a.addDateTime.substring(0, 10);
            Institution i = store.institutions.get(a.institutionId);   // where and whom, unless the seed says
            if (a.city == null) { a.country = i.country; a.province = i.province; a.city = i.city; a.isChina = i.isChina; }
            if (a.address == null) a.address = i.address;
            if (a.position == null) a.position = i.position;
            if (a.phone == null) a.phone = i.phone;
            if (a.manager == null) a.manager = i.manager;
        }
        for (Album a : store.albums.values()) if (a.status == 1) a.published = ++store.publications;
        for (Institution i : store.institutions.values()) {
            if (i.addDateTime == null) i.addDateTime = ago(++age * 60);
            if (i.addDate == null) i.addDate = i.addDateTime.substring(0, 10);
        }
        return store;
    }

    interface Key<T> {
        String of(T t);
    }

    private <T> void load(Gson gson, JsonObject seed, String name, Class<T> type, Map<String, T> into, Key<T> key) {
        if (!seed.has(name)) return;
        for (JsonElement e : seed.getAsJsonArray(name)) {
            T t = gson.fromJson(e, type);
            into.put(key.of(t), t);
        }
    }

    // ---- accounts ------------------------------------------------------------

    User userById(String id) {
        return id == null ? null : users.get(id);
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile != null && u.mobile.equals(mobile)) return u;
        return null;
    }

    /** Users log in with their phone number; institution staff may also use their account name. */
    User userByLogin(String login) {
        User u = userByMobile(login);
        if (u != null) return u;
        for (User x : users.values()) if (x.account != null && x.account.equals(login)) return x;
        return null;
    }

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    User addUser(String mobile, String password) {
        User u = new User();
        u._id = newId();
        u.mobile = mobile;
        u.nickName = mobile;
        u.addDateTime = now();
        u.addDate = u.addDateTime.substring(0, 10);
        setPassword(u, password);
        users.put(u._id, u);
        return u;
    }

    void setPassword(User u, String password) {
        u.salt = hex(bytes(8));
        u.passwordHash = sha256(u.salt + password);
    }

    boolean passwordMatches(User u, String password) {
        return u.passwordHash != null && u.passwordHash.equals(sha256(u.salt + password));
    }

    /** A fresh session: the previous token stops working. */
    void issueToken(User u) {
        u.token = hex(bytes(16));
        u.usersig = hex(bytes(32));
    }

    // ---- who may do what ------------------------------------------------------

    /** The activity's manager, one of its sign-in managers, or staff of its institution. */
    static boolean manages(User u, Activity a) {
        return u._id.equals(a.manager) || a.signManager.contains(u._id) || a.institutionId.equals(u.institutionId);
    }

    /** The institution's manager or staff. */
    static boolean worksFor(User u, Institution i) {
        return u._id.equals(i.manager) || i._id.equals(u.institutionId);
    }

    /** Whether the user has an order (not cancelled) that matches. */
    boolean hasOrder(User u, Predicate<Order> which) {
        for (Order o : orders.values()) if (u._id.equals(o.userId) && o.status != 0 && which.test(o)) return true;
        return false;
    }

    // ---- SMS codes -----------------------------------------------------------

    String newCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(phone, new SmsCode(code, System.currentTimeMillis() + CODE_TTL_MS));
        lastCodes.put(phone, code);
        return code;
    }

    // ---- uploads -------------------------------------------------------------

    String saveUpload(byte[] bytes, String extension, String contentType) {
        String name = newId() + "." + extension;
        uploads.put(name, new Upload(bytes, contentType));
        return name;
    }

    // ---- ids, time, hashing --------------------------------------------------

    /** A MongoDB-style ObjectId: seconds, machine, counter; 24 hex digits. */
    String newId() {
        counter = (counter + 1) & 0xffffff;
        return String.format("%08x", System.currentTimeMillis() / 1000) + machine + String.format("%06x", counter);
    }

    static String now() {
        return ago(0);
    }

    /** The time so many seconds ago, as the app shows times. */
    static String ago(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    /** A copy, the newest (by time, then by insertion) first. */
    static <T> List<T> newestFirst(Collection<T> all, Key<T> time) {
        List<T> list = new ArrayList<>(all);
        Collections.reverse(list);
        list.sort((a, b) -> String.valueOf(time.of(b)).compareTo(String.valueOf(time.of(a))));
        return list;
    }

    /** A number-only code (order numbers, family codes). */
    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String sha256(String s) {
        return digest("SHA-256", s);
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
