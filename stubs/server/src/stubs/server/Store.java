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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Accounts, SMS codes and uploaded files. Not thread-safe: Backend serialises access. */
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
        transient String salt;
        transient String passwordHash;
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
        return store;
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
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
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
