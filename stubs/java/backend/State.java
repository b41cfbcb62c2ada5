// Stand-in for the app's backend: the data file and everything later calls wrote, in memory per server.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {
    static final Gson G = new Gson();
    final String base;
    String ossBase;
    final JsonObject data;
    final List<JsonObject> tenants, users, depts, apps, messages, schedules, reports, collections, groups = new ArrayList<>(),
            feedbacks = new ArrayList<>(), events = new ArrayList<>();
    /** Logged-in "user id|device id" pairs. */
    final Set<String> sessions = new HashSet<>();
    final Map<String, JsonObject> captchas = new HashMap<>(), fido = new HashMap<>(), kv = new HashMap<>();
    final Map<String, Integer> counters = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Map<String, Set<String>> sets = new HashMap<>();
    final Random random = new Random();
    final int loginAccount, loginPhone, loginCaptcha, captchaLogin, captchaBind, captchaVerify;
    int seq;

    State(String base) throws Exception {
        this.base = base;
        String text;
        try (InputStream in = State.class.getResourceAsStream("/backend/data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            text = out.toString("UTF-8").replace("{base}", base);
        }
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
            m.appendReplacement(sb, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        }
        data = JsonParser.parseString(m.appendTail(sb).toString()).getAsJsonObject();
        tenants = list("tenants");
        users = list("users");
        depts = list("depts");
        apps = list("apps");
        messages = list("messages");
        schedules = list("schedules");
        reports = list("reports");
        collections = list("collections");
        for (JsonObject msg : messages) msg.addProperty("seq", ++seq);
        JsonObject c = data.getAsJsonObject("constants");
        loginAccount = n(c, "LOGIN_TYPE_ACCOUNT");
        loginPhone = n(c, "LOGIN_TYPE_PHONE");
        loginCaptcha = n(c, "LOGIN_TYPE_CAPTCHA");
        captchaLogin = n(c, "CAPTCHA_LOGIN");
        captchaBind = n(c, "CAPTCHA_BIND");
        captchaVerify = n(c, "CAPTCHA_VERIFY");
        for (JsonObject u : users) if (!u.has("devices")) u.add("devices", new JsonArray());
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (data.has(key)) for (JsonElement e : data.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    // ---- JSON helpers
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return j;
    }

    static JsonArray a(Iterable<?> items) {
        JsonArray j = new JsonArray();
        for (Object x : items) j.add(x instanceof JsonElement ? (JsonElement) x : G.toJsonTree(x));
        return j;
    }

    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString();
    }

    static int n(JsonObject o, String k) {
        try {
            return o == null || !o.has(k) || o.get(k).isJsonNull() ? 0 : o.get(k).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean b(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static List<String> strings(JsonArray arr) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : arr) l.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return l;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return now().substring(0, 10);
    }

    int next(String counter, int start) {
        int v = counters.containsKey(counter) ? counters.get(counter) + 1 : start;
        counters.put(counter, v);
        return v;
    }

    Set<String> set(String name) {
        return sets.computeIfAbsent(name, k -> new HashSet<>());
    }

    /** Per-key JSON record (settings, configs) created empty on first use. */
    JsonObject rec(String key) {
        return kv.computeIfAbsent(key, k -> new JsonObject());
    }

    // ---- lookups
    JsonObject user(String id) {
        for (JsonObject u : users) if (!id.isEmpty() && (id.equals(s(u, "id")) || id.equals(s(u, "wzs_user_id")))) return u;
        return null;
    }

    JsonObject userByIm(String im) {
        for (JsonObject u : users) if (im.equals(s(u, "im_user_id"))) return u;
        return null;
    }

    static String phoneKey(String p) {
        p = p.replace(" ", "");
        return p.startsWith("+86") ? p.substring(3) : p;
    }

    static String fullPhone(String p) {
        p = p.replace(" ", "");
        return p.isEmpty() || p.startsWith("+") ? p : "+86" + p;
    }

    List<JsonObject> usersByPhone(String phone) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject u : users) if (!phone.isEmpty() && !s(u, "phone").isEmpty() && phoneKey(s(u, "phone")).equals(phoneKey(phone))) l.add(u);
        return l;
    }

    JsonObject tenant(String id) {
        for (JsonObject t : tenants) if (s(t, "id").equals(id)) return t;
        return null;
    }

    JsonObject tenantByCode(String code) {
        for (JsonObject t : tenants) if (s(t, "code").equalsIgnoreCase(code.trim())) return t;
        return null;
    }

    JsonObject tenantOf(JsonObject u) {
        return tenant(s(u, "tenant_id"));
    }

    JsonObject dept(String id) {
        for (JsonObject d : depts) if (s(d, "id").equals(id)) return d;
        return null;
    }

    JsonObject app(String code) {
        for (JsonObject x : apps) if (s(x, "app_code").equals(code)) return x;
        return null;
    }

    /** The departments of a user and all their ancestors, root first. */
    List<JsonObject> deptChain(JsonObject u) {
        List<JsonObject> l = new ArrayList<>();
        for (String id : strings(arr(u, "depts")))
            for (JsonObject d = dept(id); d != null && !l.contains(d); d = dept(s(d, "pid"))) l.add(0, d);
        return l;
    }

    /** Ids of a department and every department under it. */
    Set<String> subtree(String deptId) {
        Set<String> ids = new HashSet<>();
        ids.add(deptId);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonObject d : depts) if (ids.contains(s(d, "pid")) && ids.add(s(d, "id"))) grew = true;
        }
        return ids;
    }

    boolean inDepts(JsonObject u, Set<String> deptIds) {
        for (String d : strings(arr(u, "depts"))) if (deptIds.contains(d)) return true;
        return false;
    }

    /** The user an access token made by MysoftAesCrypt.generateAccessToken(user id, tenant id) names, if signed right and logged in. */
    JsonObject userByToken(String token) {
        String[] p = token == null ? null : Crypto.tokenParts(token);
        JsonObject u = p == null ? null : user(p[0]);
        if (u == null || sessions.stream().noneMatch(x -> x.startsWith(s(u, "id") + "|"))) return null;
        return Crypto.sign(p[0] + "#" + s(u, "tenant_id") + "#" + p[2]).equals(p[1]) ? u : null;
    }

    // ---- SMS codes
    String issueCaptcha(String phone) {
        JsonObject rule = obj(data, "captcha");
        String dayKey = "sms:" + phoneKey(phone) + ":" + today();
        int sent = counters.getOrDefault(dayKey, 0);
        if (sent >= n(rule, "daily_limit")) throw new Biz(-6, "今日获取验证码次数已达上限");
        counters.put(dayKey, sent + 1);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < n(rule, "length"); i++) code.append(random.nextInt(10));
        captchas.put(phoneKey(phone), o("code", code.toString(), "expires", System.currentTimeMillis() + n(rule, "ttl_seconds") * 1000L, "attempts", 0));
        System.out.println("[backend] SMS to " + fullPhone(phone) + ": " + code);
        return code.toString();
    }

    /** Checks an SMS code; a wrong one counts, and too many wrong ones void the code. */
    void checkCaptcha(String phone, String code, boolean consume) {
        JsonObject c = captchas.get(phoneKey(phone));
        if (c == null || c.get("expires").getAsLong() < System.currentTimeMillis()) throw new Biz(-7, "验证码已失效，请重新获取");
        if (!s(c, "code").equals(code.trim())) {
            c.addProperty("attempts", n(c, "attempts") + 1);
            if (n(c, "attempts") >= n(obj(data, "captcha"), "max_attempts")) captchas.remove(phoneKey(phone));
            throw new Biz(-8, "验证码错误");
        }
        if (consume) captchas.remove(phoneKey(phone));
    }

    /** A business error: the app gets success 1 with data.code and data.message. */
    static final class Biz extends RuntimeException {
        final int code;

        Biz(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
