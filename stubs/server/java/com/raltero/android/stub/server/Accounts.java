/*
 * Stand-in for the app's account and licence service (not the real one): accounts are created,
 * verified by the link "mailed" to <state>/outbox/<userId>.txt and checked for real, kept in
 * <state>/accounts.json. Paid products are never active and purchase verification always refuses.
 */
package com.raltero.android.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class Accounts {
    /** The key SigninUserTaskFacebook puts into its hash. */
    static final String FACEBOOK_SIGNIN_KEY = "YOUR_FACEBOOK_SIGNIN_KEY";

    static final class Account {
        String userId, email, userName, locale, sha256, sha1, verifyCode, lastDevice, fbId;
        boolean verified;
    }

    private final StubServer server;
    private final Path file;
    private final Map<String, Account> byId;

    Accounts(StubServer server) throws IOException {
        this.server = server;
        file = server.state.resolve("accounts.json");
        Map<String, Account> loaded = Files.exists(file)
                ? StubServer.GSON.fromJson(Files.readString(file), new TypeToken<LinkedHashMap<String, Account>>() { }.getType())
                : null;
        byId = loaded != null ? loaded : new LinkedHashMap<>();
    }

    private void save() throws IOException {
        Files.writeString(file, StubServer.GSON.toJson(byId));
    }

    private Account byEmail(String email) {
        for (Account a : byId.values()) {
            if (email != null && email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    /** CreateAccount -> RegisterResult: 0 created (unverified), 1 email taken, 2 bad email, 3 bad password, 4 no language code. */
    synchronized JsonObject create(JsonObject o) throws IOException {
        String email = StubServer.str(o, "email");
        String password = StubServer.str(o, "password");
        String locale = StubServer.str(o, "locale");
        JsonObject r = new JsonObject();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            r.addProperty("status", 2);
            r.addProperty("errorMessage", "Invalid email address");
        } else if (password == null || password.length() < 4) {
            r.addProperty("status", 3);
            r.addProperty("errorMessage", "The password must have at least 4 characters");
        } else if (locale == null || !locale.matches("[a-z]{2}")) {
            r.addProperty("status", 4);
            r.addProperty("errorMessage", "No language for the registration e-mail");
        } else if (byEmail(email) != null) {
            r.addProperty("status", 1);
            r.addProperty("errorMessage", "An account with this email already exists");
        } else {
            Account a = new Account();
            a.userId = UUID.randomUUID().toString();
            a.email = email;
            a.userName = StubServer.str(o, "userName");
            a.locale = locale;
            a.sha256 = StubServer.hex(password, "SHA-256");
            a.sha1 = StubServer.hex(password, "SHA-1");
            a.verifyCode = UUID.randomUUID().toString();
            byId.put(a.userId, a);
            save();
            mail(a);
            r.addProperty("status", 0);
            r.addProperty("userId", a.userId);
        }
        return r;
    }

    private void mail(Account a) throws IOException {
        Path outbox = Files.createDirectories(server.state.resolve("outbox"));
        String link = server.base + "/account/verify?userId=" + URLEncoder.encode(a.userId, StandardCharsets.UTF_8)
                + "&code=" + URLEncoder.encode(a.verifyCode, StandardCharsets.UTF_8);
        Files.writeString(outbox.resolve(a.userId + ".txt"),
                "To: " + a.email + "\nSubject: Verify your account\n\n" + link + "\n");
    }

    /** The link of the registration mail. */
    synchronized StubServer.Reply verifyEmail(Map<String, String> q) throws IOException {
        Account a = byId.get(q.get("userId"));
        if (a == null || a.verifyCode == null || !a.verifyCode.equals(q.get("code"))) {
            return StubServer.Reply.error(404, "Unknown verification link");
        }
        a.verified = true;
        save();
        return new StubServer.Reply(200, "text/plain; charset=UTF-8",
                ("Account " + a.email + " verified\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SigninUser -> Products. With a password hash: by username (email) and hash; without: by
     * userId (saved login), which is refused from a device other than the account's last one (3,
     * or 5 while not verified). 0 ok, 1 unknown user or wrong password, 3 device not active, 5 not
     * verified.
     */
    synchronized JsonObject signin(JsonObject o) throws IOException {
        String userId = StubServer.str(o, "userId");
        String username = StubServer.str(o, "username");
        String sha256 = StubServer.str(o, "passwordSha256");
        String sha1 = StubServer.str(o, "passwordSha1");
        String deviceId = StubServer.str(o, "deviceId");
        Account a;
        int status;
        if (sha256 != null || sha1 != null) {
            a = byEmail(username);
            boolean ok = a != null && (sha256 != null ? sha256.equalsIgnoreCase(a.sha256) : sha1.equalsIgnoreCase(a.sha1));
            status = !ok ? 1 : !a.verified ? 5 : 0;
        } else {
            a = userId == null ? null : byId.get(userId);
            // A new account works at once on the device that signs in with it first; another
            // device needs the verified e-mail (5) and is otherwise not the active one (3).
            boolean other = a != null && a.lastDevice != null && !a.lastDevice.equals(deviceId);
            status = a == null ? 1 : other ? (a.verified ? 3 : 5) : 0;
        }
        if (status == 0) {
            a.lastDevice = deviceId;
            save();
        }
        return products(status, status == 1 ? null : a);
    }

    /** SigninUserFacebook -> Products: the hash must match; the Facebook id finds or makes a verified account. */
    synchronized JsonObject signinFacebook(JsonObject o) throws IOException {
        String username = StubServer.str(o, "username");
        String rndKey = StubServer.str(o, "rndKey");
        String fbId = StubServer.str(o, "userId");
        String hash = StubServer.str(o, "hash");
        if (fbId == null || hash == null || !hash.equalsIgnoreCase(StubServer.hex(fbId + username + FACEBOOK_SIGNIN_KEY + rndKey, "SHA-256"))) {
            return products(1, null);
        }
        Account a = null;
        for (Account x : byId.values()) {
            if (fbId.equals(x.fbId)) a = x;
        }
        if (a == null) a = byEmail(username);
        if (a == null) {
            a = new Account();
            a.userId = UUID.randomUUID().toString();
            a.email = username;
            byId.put(a.userId, a);
        }
        a.fbId = fbId;
        a.verified = true;
        a.lastDevice = StubServer.str(o, "deviceId");
        save();
        return products(0, a);
    }

    /** VerifyPurchase -> Products: always refused (1 unknown user, 2 purchase not accepted). */
    synchronized JsonObject verifyPurchase(JsonObject o) throws IOException {
        Account a = byId.get(StubServer.str(o, "userId"));
        Files.writeString(server.state.resolve("refused-purchases.log"), o + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return a == null ? products(1, null) : products(2, a);
    }

    /** PingReq -> PingRes by the account's last device: 0 this device, else 5 not verified, 3 another one; 1 unknown. */
    synchronized JsonObject ping(JsonObject o) {
        Account a = byId.get(StubServer.str(o, "userId"));
        String device = StubServer.str(o, "deviceId");
        JsonObject r = new JsonObject();
        boolean here = a != null && a.lastDevice != null && a.lastDevice.equals(device);
        int status = a == null ? 1 : here ? 0 : !a.verified ? 5 : a.lastDevice != null ? 3 : 0;
        r.addProperty("status", status);
        if (status == 1) r.addProperty("errorMessage", "Unknown user");
        if (status == 3) r.addProperty("errorMessage", "The account is active on another device");
        return r;
    }

    /** AnalyticsReq -> AnalyticsRes: the event is appended to <state>/analytics.log. */
    synchronized JsonObject analytics(JsonObject o) throws IOException {
        JsonObject r = new JsonObject();
        if (StubServer.str(o, "category") == null || StubServer.str(o, "action") == null) {
            r.addProperty("status", 1);
            r.addProperty("errorMessage", "category and action are required");
            return r;
        }
        Files.writeString(server.state.resolve("analytics.log"), o + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        r.addProperty("status", 0);
        return r;
    }

    /** Products: status, the account and (signed in only) the catalogue with absolute URLs. */
    private JsonObject products(int status, Account a) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        JsonArray list = new JsonArray();
        if (a != null) {
            r.addProperty("userId", a.userId);
            r.addProperty("username", a.email);
            if (status == 0 || status == 2) {
                JsonObject catalogue = JsonParser.parseString(Files.readString(server.data.resolve("products.json"))).getAsJsonObject();
                for (JsonElement e : catalogue.getAsJsonArray("products")) {
                    JsonObject p = e.getAsJsonObject();
                    boolean free = p.has("tags") && p.getAsJsonArray("tags").toString().contains("\"FREE\"");
                    if (!free) p.addProperty("purchaseState", "NOT_PURCHASED");
                    String url = StubServer.str(p, "url");
                    if (url != null && !url.contains("://")) p.addProperty("url", server.base + "/" + url);
                    list.add(p);
                }
            }
        }
        r.add("products", list);
        return r;
    }
}
