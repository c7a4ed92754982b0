// Stand-in for the zenitour app's backend server (the real one can't be had):
// a small HTTP service on 127.0.0.1 speaking the app's protocol over an in-memory Store.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.imsdk.IMServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protocol: form POST (or GET when the app sends no params, multipart for uploads), header
 * {@code usertoken}; every answer is HTTP 200 with {@code {"code":"1001","result":...}} on success
 * or another code with a message in {@code result}. Uploaded files are served back under /api/upload/.
 */
public final class Backend {

    static final String OK = "1001";
    static final String FAILED = "1002";
    static final String NOT_LOGGED_IN = "1003";
    static final String NO_SUCH_API = "1004";
    static final String SERVER_ERROR = "1005";

    /** Salt of the app's SMS request signature: secondStr = MD5(salt + firstStr). */
    static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";

    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Store store = Store.fromSeed("/zenitour-seed.json", gson);
    volatile GroupDirectory directory;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService workers;
    private volatile boolean reachable = true;

    // ---- public API ------------------------------------------------------------

    public static Backend start(int port) {
        Backend b = new Backend();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-worker");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.workers);
        b.server.createContext("/", b::exchange);
        // the backend knows the IM groups through the IM stand-in, as the real one does through Tencent IM's REST API
        b.setGroupDirectory(new GroupDirectory() {
            @Override
            public Collection<String> members(String groupId) {
                return IMServer.members(groupId);
            }

            @Override
            public void createGroup(String groupId, String name, String introduction, String owner, List<String> members) {
                IMServer.createGroup(groupId, name, introduction, owner, members);
            }
        });
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** While unreachable, every request is answered 503, as a phone sees a server it cannot reach. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** The last SMS code sent to this phone (whether used or not), or null. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.lastCodes.get(phone);
        }
    }

    /**
     * The IM service as the server sees it: who is in a group, and making a product's group. The real server
     * asks Tencent IM; start() plugs in the IM stand-in.
     */
    public interface GroupDirectory {
        Collection<String> members(String groupId);

        /** Creates the IM group groupId owned by owner with these members (the owner among them). */
        void createGroup(String groupId, String name, String introduction, String owner, List<String> members);
    }

    /**
     * Joins the backend to the IM service, which then holds the seed's groups as the real server made them there:
     * the groups the backend keeps (a product's group with its managers and buyers) and each family's group.
     */
    public void setGroupDirectory(GroupDirectory directory) {
        this.directory = directory;
        synchronized (store) {
            for (Store.Group g : store.groups.values()) {
                JsonObject intro = new JsonObject();
                intro.addProperty("type", g.productId != null ? "activity_goods" : "activity");
                intro.addProperty("createby", g.creator);
                intro.addProperty("desc", g.description);
                intro.addProperty("goods_id", g.productId);
                directory.createGroup(g.groupId, g.groupName, intro.toString(), g.creator, new ArrayList<>(groupMembers(g.groupId)));
            }
            Map<String, List<String>> families = new LinkedHashMap<>();
            Map<String, String> managers = new HashMap<>();
            for (Store.FamilyMember m : store.families.values()) {
                families.computeIfAbsent(m.familyCode, code -> new ArrayList<>()).add(m.member);
                if (m.isManager == 1) managers.put(m.familyCode, m.member);
            }
            for (Map.Entry<String, List<String>> f : families.entrySet()) {
                String owner = managers.getOrDefault(f.getKey(), f.getValue().get(0));
                JsonObject intro = new JsonObject();
                intro.addProperty("type", "family");
                intro.addProperty("familyCode", f.getKey());
                intro.addProperty("createby", owner);
                directory.createGroup("family-" + f.getKey(), store.userById(owner).nickName + "家庭群", intro.toString(), owner, f.getValue());
            }
        }
    }

    /**
     * The members of an IM group as far as the server knows: the IM directory's, and for a product's group
     * (groupId = product id, or a group tied to a product) its buyers and the activity's managers; for a
     * sign-in group whoever was signed in there.
     */
    Set<String> groupMembers(String groupId) {
        Set<String> s = new LinkedHashSet<>(directory.members(groupId));
        Store.Group g = store.groups.get(groupId);
        String productId = g != null && g.productId != null ? g.productId : groupId;
        if (g != null) {
            s.addAll(g.managers);
            if (g.creator != null) s.add(g.creator);
        }
        Store.Product p = store.products.get(productId);
        Store.Activity a = p == null ? null : store.activities.get(p.activityId);
        if (a != null) {
            if (a.manager != null) s.add(a.manager);
            s.addAll(a.signManager);
        }
        for (Store.Order o : store.orders.values()) if (productId.equals(o.product) && o.status != 0) s.add(o.userId);
        for (Store.Sign x : store.signs.values()) if (groupId.equals(x.groupId)) s.add(x.attendUser);
        return s;
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(b.url());
        // the server's dispatcher thread keeps the JVM running
    }

    // ---- routing -----------------------------------------------------------------

    private Backend() {
        route("/api/user/get/register/code", this::sendCode);
        route("/api/user/register/code", this::register);
        route("/api/login/user", this::login);
        route("/api/user/forgetpsw", this::resetPassword);
        route("/api/user/front/selectsingle", this::selectSingle);
        route("/api/user/front/selectbymobile", this::selectByMobile);
        route("/api/user/front/perfect", this::perfect);
        route("/api/upload/image", this::uploadImage);
        route("/api/upload/video", this::uploadVideo);
        route("/api/upload", this::serveUpload);
        new MeApi(this);
        new AlbumApi(this, new ExploreApi(this));
        new SignApi(this);
        route("/api", this::methodApi);
        route("/html", this::servePage);
    }

    interface Handler {
        /** Returns the success result (any Gson-serialisable value, or a {@link Raw} body). */
        Object handle(Request r) throws ApiError;
    }

    /** A route answers its path and every path below it; the rest is {@link Request#rest}. */
    void route(String prefix, Handler h) {
        routes.put(prefix, h);
    }

    private String match(String path) {
        String best = null;
        for (String p : routes.keySet()) {
            if ((path.equals(p) || path.startsWith(p + "/")) && (best == null || p.length() > best.length())) best = p;
        }
        return best;
    }

    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static ApiError fail(String message) {
        return new ApiError(FAILED, message);
    }

    /** A non-JSON answer (served files). */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    final class Request {
        String method;
        String path;
        String rest = "";                       // path below the route, e.g. an id
        String token;
        final Map<String, String> params = new HashMap<>();
        final List<Part> files = new ArrayList<>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? null : v.trim();
        }

        String require(String name, String message) throws ApiError {
            String v = param(name);
            if (v == null || v.isEmpty()) throw fail(message);
            return v;
        }

        /** The uploaded file: the first part that has a file name, whatever the part is called. */
        Part file() {
            return files.isEmpty() ? null : files.get(0);
        }

        Store.User me() throws ApiError {
            Store.User u = store.userByToken(token);
            if (u == null) throw new ApiError(NOT_LOGGED_IN, "请先登录");
            return u;
        }

        /** The caller, or null for a guest. */
        Store.User meOrNull() {
            return store.userByToken(token);
        }

        int intParam(String name, int otherwise) throws ApiError {
            String v = param(name);
            if (v == null || v.isEmpty()) return otherwise;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw fail("参数" + name + "不正确");
            }
        }

        /** A param holding a JSON array of strings, e.g. groupId=["a","b"]; empty when absent. */
        List<String> listParam(String name) throws ApiError {
            List<String> list = new ArrayList<>();
            String v = param(name);
            if (v == null || v.isEmpty()) return list;
            try {
                for (JsonElement e : JsonParser.parseString(v).getAsJsonArray()) list.add(e.getAsString());
            } catch (RuntimeException e) {
                throw fail("参数" + name + "不正确");
            }
            return list;
        }

        /** One page of the list as {list (or key), total, pageNo, pageSize}; pageNo counts from 1. */
        <T> JsonObject page(String key, List<T> all, int defaultSize, Function<T, JsonElement> render) throws ApiError {
            int size = intParam("pageSize", defaultSize), no = intParam("pageNo", 1);
            if (size < 1 || no < 1) throw fail("分页参数不正确");
            JsonArray list = new JsonArray();
            for (int i = (no - 1) * size; i < all.size() && i < no * size; i++) list.add(render.apply(all.get(i)));
            JsonObject o = new JsonObject();
            o.add(key, list);
            o.addProperty("total", all.size());
            o.addProperty("pageNo", no);
            o.addProperty("pageSize", size);
            return o;
        }
    }

    // ---- HTTP --------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            if (!reachable) {
                raw(ex, new Raw(503, "text/plain; charset=utf-8", "unreachable".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String route = match(path);
            if (route == null) {
                if (path.startsWith("/api/")) {
                    System.err.println("Backend: no endpoint for " + ex.getRequestMethod() + " " + path);
                    json(ex, NO_SUCH_API, "接口不存在");
                } else {
                    raw(ex, new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)));
                }
                return;
            }
            Request r = parse(ex, path, route);
            Object result;
            try {
                synchronized (store) {
                    result = routes.get(route).handle(r);
                }
            } catch (ApiError e) {
                json(ex, e.code, e.getMessage());
                return;
            }
            if (result instanceof Raw) raw(ex, (Raw) result);
            else json(ex, OK, result);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            json(ex, SERVER_ERROR, "服务器异常");
        } finally {
            ex.close();
        }
    }

    private Request parse(HttpExchange ex, String path, String route) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = path;
        r.rest = path.length() > route.length() ? path.substring(route.length() + 1) : "";
        String token = ex.getRequestHeaders().getFirst("usertoken");
        r.token = token == null || token.isEmpty() || "null".equals(token) ? null : token;
        parseForm(ex.getRequestURI().getRawQuery(), r.params);

        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Parts with a file name go to r.files, the others to r.params. */
    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter may start the body without a preceding CRLF
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + (body[pos] == '\r' ? delimiter.length : delimiter.length - 2);
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing
            int headersStart = indexOf(body, new byte[]{'\r', '\n'}, start) + 2;
            int headersEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, headersStart);
            if (headersStart < 2 || headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;

            Part part = new Part();
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            for (String line : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (name.equals("content-disposition")) {
                    Matcher m = PART_NAME.matcher(value);
                    if (m.find()) part.name = m.group(1);
                    m = PART_FILENAME.matcher(value);
                    if (m.find()) part.filename = m.group(1);
                } else if (name.equals("content-type")) {
                    part.contentType = value;
                }
            }
            if (part.filename != null) r.files.add(part);
            else if (part.name != null) r.params.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void json(HttpExchange ex, String code, Object result) throws IOException {
        JsonElement tree = result == null ? JsonNull.INSTANCE
                : result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result);
        // written by hand so that a null result stays visible as "result":null
        String text = "{\"code\":\"" + code + "\",\"result\":" + gson.toJson(tree) + "}";
        raw(ex, new Raw(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void raw(HttpExchange ex, Raw raw) throws IOException {
        ex.getResponseHeaders().set("Content-Type", raw.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(raw.status, head || raw.body.length == 0 ? -1 : raw.body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(raw.body);
        }
    }

    // ---- accounts -----------------------------------------------------------------

    /**
     * A user as the app's bean.User, with the family tag, the family's children, the institution and the
     * new-album flag; only the owner sees the session token and IM signature.
     */
    JsonObject userJson(Store.User u, boolean self) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        if (!self) {
            o.remove("token");
            o.remove("usersig");
        }
        o.add("institutionId", institutionRef(u.institutionId));
        Store.FamilyMember m = MeApi.membership(store, u);
        JsonArray children = new JsonArray();
        if (m != null) {
            o.add("familyTag", tagJson(m.familyTag));
            o.addProperty("isFamilyManager", m.isManager);
            for (Store.Child c : store.children.values()) {
                if (!m.familyCode.equals(c.familyCode)) continue;
                JsonObject co = gson.toJsonTree(c).getAsJsonObject();
                co.remove("familyCode");
                co.remove("owner");
                co.addProperty("relation", m.familyTag);   // the child is this user's 儿女 by the user's tag
                co.addProperty("familyTag", Integer.parseInt(m.familyTag));
                children.add(co);
            }
        } else {
            o.addProperty("isFamilyManager", 0);
        }
        o.add("child", children);
        o.addProperty("newPhotoAlbum", AlbumApi.hasNewAlbum(this, u) ? 1 : 0);
        return o;
    }

    /** {_id, nickName, headPic, mobile} of a user, or null. */
    JsonObject brief(String userId) {
        Store.User u = store.userById(userId);
        if (u == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("_id", u._id);
        o.addProperty("nickName", u.nickName);
        o.addProperty("headPic", u.headPic);
        o.addProperty("mobile", u.mobile);
        o.addProperty("name", u.name);
        o.addProperty("account", u.account);
        return o;
    }

    /** {_id, name, address, logo, watermark} of an institution, or null: what the beans' institutionId read. */
    JsonObject institutionRef(String id) {
        Store.Institution i = store.institutions.get(id);
        if (i == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("_id", i._id);
        o.addProperty("name", i.name);
        o.addProperty("address", i.address);
        o.addProperty("logo", i.logo);
        o.addProperty("watermark", i.watermark);
        return o;
    }

    JsonObject tagJson(String tagId) {
        for (Store.Tag t : store.familyTags) if (t._id.equals(tagId)) return gson.toJsonTree(t).getAsJsonObject();
        return null;
    }

    private static String checkPhone(String mobile) throws ApiError {
        if (mobile == null || mobile.isEmpty()) throw fail("请输入手机号码");
        if (!PHONE.matcher(mobile).matches()) throw fail("请输入正确的手机号码");
        return mobile;
    }

    private static String checkPassword(String password) throws ApiError {
        if (password == null || password.isEmpty()) throw fail("请输入密码");
        if (password.length() < 6 || password.length() > 12) throw fail("请输入6-12位密码");
        return password;
    }

    /** Consumes the pending SMS code of this phone if it matches. */
    private void useCode(String mobile, String code) throws ApiError {
        if (code == null || code.isEmpty()) throw fail("请输入验证码");
        Store.SmsCode sent = store.pendingCodes.get(mobile);
        if (sent == null || !sent.code.equals(code)) throw fail("验证码错误");
        if (System.currentTimeMillis() > sent.expires) {
            store.pendingCodes.remove(mobile);
            throw fail("验证码已过期，请重新获取");
        }
        store.pendingCodes.remove(mobile);
    }

    /** api/user/get/register/code: mobile, firstStr, secondStr = MD5(salt + firstStr), imei. */
    private Object sendCode(Request r) throws ApiError {
        String mobile = checkPhone(r.param("mobile"));
        String signed = r.param("firstStr") == null ? mobile : r.param("firstStr");
        String sign = r.param("secondStr");
        if (sign != null && (!signed.equals(mobile) || !sign.equalsIgnoreCase(Store.md5(SIGN_SALT + signed)))) {
            throw fail("请求签名错误");
        }
        String code = store.newCode(mobile);
        System.out.println("SMS to " + mobile + ": code " + code);
        return "验证码已发送";
    }

    /** api/user/register/code: mobile, password, code. */
    private Object register(Request r) throws ApiError {
        String mobile = checkPhone(r.param("mobile"));
        String password = checkPassword(r.param("password"));
        if (store.userByMobile(mobile) != null) throw fail("手机号已注册");
        useCode(mobile, r.param("code"));
        Store.User u = store.addUser(mobile, password);
        store.issueToken(u);
        return userJson(u, true);
    }

    /** api/login/user: account (the phone, or a staff account name; "mobile" also accepted), password. */
    private Object login(Request r) throws ApiError {
        String login = r.param("account") != null ? r.param("account") : r.param("mobile");
        if (login == null || login.isEmpty()) throw fail("请输入账号");
        String password = r.require("password", "请输入密码");
        Store.User u = store.userByLogin(login);
        if (u == null) throw fail("用户不存在");
        if (!store.passwordMatches(u, password)) throw fail("密码错误");
        store.issueToken(u);
        return userJson(u, true);
    }

    /** api/user/forgetpsw: mobile, newPsw, code. */
    private Object resetPassword(Request r) throws ApiError {
        String mobile = checkPhone(r.param("mobile"));
        String password = checkPassword(r.param("newPsw"));
        Store.User u = store.userByMobile(mobile);
        if (u == null) throw fail("用户不存在");
        useCode(mobile, r.param("code"));
        store.setPassword(u, password);
        return "密码重置成功";
    }

    /** api/user/front/selectsingle (the caller) and api/user/front/selectsingle/{id}. */
    private Object selectSingle(Request r) throws ApiError {
        Store.User me = r.me();
        if (r.rest.isEmpty()) return userJson(me, true);
        Store.User u = store.userById(r.rest);
        if (u == null) throw fail("用户不存在");
        return userJson(u, u == me);
    }

    /** api/user/front/selectbymobile: mobile (a phone, or a staff account name). result null when nobody has it. */
    private Object selectByMobile(Request r) throws ApiError {
        Store.User me = r.me();
        Store.User u = store.userByLogin(r.require("mobile", "请输入手机号码"));
        return u == null ? null : userJson(u, u == me);
    }

    /** api/user/front/perfect: any of nickName, gender, headPic, birthday, name, remark. */
    private Object perfect(Request r) throws ApiError {
        Store.User me = r.me();
        boolean changed = false;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String v = e.getValue().trim();
            switch (e.getKey()) {
                case "nickName":
                    if (v.isEmpty()) throw fail("请输入昵称");
                    if (v.length() > 14) throw fail("昵称不能超过14个字");
                    me.nickName = v;
                    break;
                case "gender":
                    if (!v.equals("0") && !v.equals("1")) throw fail("性别不正确");
                    me.gender = v;
                    break;
                case "headPic":
                    if (v.isEmpty()) throw fail("请上传头像");
                    me.headPic = v;
                    break;
                case "birthday":
                    if (!DATE.matcher(v).matches()) throw fail("生日格式不正确");
                    me.birthday = v;
                    break;
                case "name":
                    me.name = v;
                    break;
                case "remark":
                    me.remark = v;
                    break;
                default:
                    continue;
            }
            changed = true;
        }
        if (changed) me.__v++;
        return userJson(me, true);
    }

    // ---- uploads ------------------------------------------------------------------

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("png", "image/png");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("bmp", "image/bmp");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("3gp", "video/3gpp");
        TYPES.put("mov", "video/quicktime");
        TYPES.put("webm", "video/webm");
    }

    /** Stores the request's file; the extension comes from its file name, else from what was asked for. */
    private String store(Request r, String defaultExtension) throws ApiError {
        Part f = r.file();
        if (f == null) throw fail("请选择要上传的文件");
        if (f.data.length == 0) throw fail("上传的文件是空的");
        String ext = defaultExtension;
        int dot = f.filename.lastIndexOf('.');
        if (dot >= 0) {
            String e = f.filename.substring(dot + 1).toLowerCase();
            if (TYPES.containsKey(e)) ext = e;
        }
        return "/upload/" + store.saveUpload(f.data, ext, TYPES.get(ext));
    }

    /** api/upload/image: multipart, any file part (the app uses "upimage"). result = the path. */
    private Object uploadImage(Request r) throws ApiError {
        return store(r, "jpg");
    }

    /**
     * api/upload/video: multipart, file part "upfile". result = {oldVideo, newVideo}: the uploaded
     * video and the one to show as its preview; with no transcoder here both are the upload.
     */
    private Object uploadVideo(Request r) throws ApiError {
        String path = store(r, "mp4");
        Map<String, String> result = new LinkedHashMap<>();
        result.put("oldVideo", path);
        result.put("newVideo", path);
        return result;
    }

    /** GET api/upload/{name}: the stored bytes, else the seed's image of that name (shipped in data/upload/). */
    private Object serveUpload(Request r) {
        Store.Upload up = store.uploads.get(r.rest);
        if (up == null) up = seedImage(r.rest);
        if (up == null) return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        return new Raw(200, up.contentType, up.bytes);
    }

    private static Store.Upload seedImage(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/upload/" + name)) {
            return in == null ? null : new Store.Upload(readAll(in), TYPES.get(name.substring(name.lastIndexOf('.') + 1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the "method" style api and pages ------------------------------------------

    /**
     * POST api with param method, answering {"head":{code (1 = ok), msg}, "body":...} and code 1001:
     * yc.base.uploadimg (multipart userid, file; body = the stored path), yc_option_list (keytype; body.list
     * of {opvalue, opname} from the seed's options).
     */
    private Object methodApi(Request r) throws ApiError {
        if (!r.rest.isEmpty()) {
            System.err.println("Backend: no endpoint for " + r.method + " " + r.path);
            throw new ApiError(NO_SUCH_API, "接口不存在");
        }
        String method = r.param("method") == null ? "" : r.param("method");
        JsonObject head = new JsonObject(), answer = new JsonObject();
        JsonElement body = JsonNull.INSTANCE;
        try {
            switch (method) {
                case "yc.base.uploadimg":
                    if (store.userById(r.param("userid")) == null) throw fail("请先登录");
                    body = new JsonPrimitive(store(r, "jpg"));
                    head.addProperty("msg", "上传成功");
                    break;
                case "yc_option_list":
                    JsonArray list = new JsonArray();
                    List<Store.Option> options = store.options.get(r.require("keytype", "请指定keytype"));
                    if (options != null) for (Store.Option o : options) {
                        JsonObject item = new JsonObject();
                        item.addProperty("opvalue", o.id);
                        item.addProperty("opname", o.name);
                        list.add(item);
                    }
                    JsonObject b = new JsonObject();
                    b.add("list", list);
                    body = b;
                    head.addProperty("msg", "成功");
                    break;
                default:
                    throw fail("未知的方法" + method);
            }
            head.addProperty("code", 1);
            answer.addProperty("code", OK);
        } catch (ApiError e) {
            head.addProperty("code", 0);
            head.addProperty("msg", e.getMessage());
            answer.addProperty("code", FAILED);
            answer.addProperty("result", e.getMessage());
        }
        answer.add("head", head);
        answer.add("body", body);
        return new Raw(200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** GET html/...: the pages shipped with the stand-in (html/bridge.html tries the app's YcClient bridge). */
    private Object servePage(Request r) throws ApiError {
        InputStream in = r.rest.contains("..") ? null : Backend.class.getResourceAsStream("/html/" + r.rest);
        if (in == null) return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        try (InputStream page = in) {
            return new Raw(200, "text/html; charset=utf-8", readAll(page));
        } catch (IOException e) {
            throw new ApiError(SERVER_ERROR, "服务器异常");
        }
    }
}
