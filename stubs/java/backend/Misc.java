// Stand-in for the app's backend: gray flags, launch/activity/tenant config, analytics, feedback, article likes and FIDO UAF.
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Misc {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/gray-function", r -> o("functions", arr(obj(st.data, "gray_functions"), s(r.user, "tenant_id"))));
        srv.add("/api/wzs/get-yzs-launch-config", r -> obj(st.data, "launch_config").deepCopy());
        srv.add("/api/wzs/get-activity-config", r -> obj(st.data, "activity_config").deepCopy());
        srv.add("/api/wzs/get-tenant-config", r -> o("config", obj(st.data, "tenant_config")));
        srv.addOpen("/api/wzs/pv", r -> {
            st.events.add(o("type", "pv", "user", obj(r.body, "user_info"), "device", obj(r.body, "device_info"), "time", now()));
            return null;
        });
        srv.addOpen("/api/wzs/upload-events", r -> {
            for (JsonElement e : arr(r.body, "events")) st.events.add(e.getAsJsonObject());
            return o("count", arr(r.body, "events").size());
        });
        srv.add("/api/wzs/feedback", r -> {
            JsonObject f = obj(r.body, "feedback");
            if (s(f, "description").trim().isEmpty() && arr(f, "pics").size() == 0) throw new Biz(-22, "请填写反馈内容");
            return feedback(st, r.user, o("content", s(f, "description"), "pics", arr(f, "pics")));
        });
        srv.add("/api/feedback/store", r -> {
            if (r.s("content").trim().isEmpty()) throw new Biz(-22, "请输入意见反馈");
            JsonObject f = r.body.deepCopy();
            JsonArray files = new JsonArray();
            int id = st.feedbacks.size() + 1;
            for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
                String key = "feedback/" + id + "/" + e.getKey().replaceAll("[^\\w.\\-]", "_");
                Oss.put(st, key, e.getValue(), "application/octet-stream");
                files.add(st.ossBase + "/" + key);
            }
            f.add("files", files);
            return feedback(st, r.user, f);
        });
        srv.add("/api/wzs/get-dcyjy-article-tj", r -> {
            JsonObject a = st.rec("article:" + r.s("url"));
            a.addProperty("read_num", n(a, "read_num") + 1);
            return o("info", o("read_num", n(a, "read_num"), "praise_num", obj(a, "praise").size(), "is_praise", obj(a, "praise").has(r.uid()) ? 1 : 0));
        });
        srv.add("/api/wzs/dcyjy-praise", r -> {
            JsonObject a = st.rec("article:" + r.s("url"));
            if (!a.has("praise")) a.add("praise", new JsonObject());
            if (n(r.body, "operate") == 1) a.getAsJsonObject("praise").addProperty(r.uid(), now());
            else a.getAsJsonObject("praise").remove(r.uid());
            return null;
        });
        srv.add("/api/wzs/fido", r -> o("response", o("result", fido(st, r).toString())));
    }

    private static JsonObject feedback(State st, JsonObject u, JsonObject f) {
        f.addProperty("user_id", s(u, "id"));
        f.addProperty("time", now());
        st.feedbacks.add(f);
        Messages.post(st, "20001", List.of(s(u, "id")), "text", o("content", "您的反馈已收到，我们会尽快处理：" + s(f, "content")));
        return o("feedback_id", st.feedbacks.size());
    }

    /** A small FIDO UAF server: Reg/Auth/Dereg with one-time challenges; keeps each registered public key and checks signatures and counters. */
    private static JsonObject fido(State st, BackendServer.Req r) throws Exception {
        JsonObject in = obj(r.body, "request");
        String api = r.s("api"), key = r.uid() + "|" + s(in, "deviceID") + "|";
        switch (api) {
            case "regReq":
            case "authReq": {
                List<String> keyIds = new ArrayList<>();
                for (Map.Entry<String, JsonObject> e : st.fido.entrySet())
                    if (e.getKey().startsWith(key + (in.has("userverification") ? n(in, "userverification") : ""))) keyIds.add(s(e.getValue(), "keyID"));
                boolean reg = api.equals("regReq");
                if (!reg && keyIds.isEmpty()) return o("statusCode", 1500, "description", "尚未开启生物认证");
                JsonObject rule = o("userVerification", n(in, "userverification"));
                if (!reg) rule.add("keyIDs", a(keyIds));
                return o("statusCode", 1200, "uafRequest", a(List.of(request(st, reg ? "Reg" : "Auth", key + n(in, "userverification"), in, rule))).toString());
            }
            case "regResp":
            case "authResp": {
                JsonObject resp = JsonParser.parseString(s(in, "uafResponse")).getAsJsonArray().get(0).getAsJsonObject();
                String serverData = s(obj(resp, "header"), "serverData"), fc = s(resp, "fcParams");
                JsonObject pending = st.kv.remove("fido-challenge:" + serverData);
                String challenge = s(JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fc), StandardCharsets.UTF_8)).getAsJsonObject(), "challenge");
                if (pending == null || !s(pending, "user").equals(r.uid()) || !s(pending, "challenge").equals(challenge))
                    return o("statusCode", 1491, "description", "认证请求已失效，请重试");
                byte[] assertion = Base64.getUrlDecoder().decode(s(arr(resp, "assertions").get(0).getAsJsonObject(), "assertion"));
                Map<Integer, byte[]> top = tlv(value(assertion)), data = tlv(value(top.getOrDefault(api.equals("regResp") ? 0x3E03 : 0x3E04, new byte[4])));
                byte[] signed = top.get(api.equals("regResp") ? 0x3E03 : 0x3E04), att = top.containsKey(0x3E08) ? top.get(0x3E08) : top.get(0x3E07);
                byte[] sig = api.equals("regResp") ? (att == null ? null : tlv(value(att)).get(0x2E06)) : top.get(0x2E06);
                if (signed == null || sig == null || !Arrays.equals(value(data.get(0x2E0A)), MessageDigest.getInstance("SHA-256").digest(fc.getBytes(StandardCharsets.UTF_8))))
                    return o("statusCode", 1498, "description", "认证数据无效");
                String keyID = Base64.getUrlEncoder().withoutPadding().encodeToString(value(data.get(0x2E09)));
                long counter = ByteBuffer.wrap(value(data.get(0x2E0D))).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                if (api.equals("regResp")) {
                    byte[] pub = value(data.get(0x2E0C));
                    if (!verify(pub, signed, value(sig))) return o("statusCode", 1498, "description", "注册签名无效");
                    st.fido.put(s(pending, "key"), o("keyID", keyID, "publicKey", Base64.getEncoder().encodeToString(pub), "counter", counter));
                    return o("statusCode", 1200);
                }
                JsonObject reg = null;
                for (Map.Entry<String, JsonObject> e : st.fido.entrySet())
                    if (e.getKey().startsWith(r.uid() + "|") && s(e.getValue(), "keyID").equals(keyID)) reg = e.getValue();
                if (reg == null) return o("statusCode", 1452, "description", "认证器未注册");
                if (!verify(Base64.getDecoder().decode(s(reg, "publicKey")), signed, value(sig))) return o("statusCode", 1498, "description", "签名校验失败");
                if (counter <= reg.get("counter").getAsLong()) return o("statusCode", 1498, "description", "签名计数异常");
                reg.addProperty("counter", counter);
                return o("statusCode", 1200, "base64content", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(fc.getBytes(StandardCharsets.UTF_8))));
            }
            case "deregReq": {
                JsonObject reg = st.fido.remove(key + n(in, "userverification"));
                JsonArray auths = new JsonArray();
                if (reg != null) auths.add(o("aaid", "", "keyID", s(reg, "keyID")));
                JsonObject header = o("upv", o("major", 1, "minor", 0), "op", "Dereg", "appID", st.base + "/fido/facets");
                return o("statusCode", 1200, "uafRequest", a(List.of(o("header", header, "authenticators", auths))).toString());
            }
            default:
                return o("statusCode", 1400, "description", "不支持的操作: " + api);
        }
    }

    /** UAF TLV items (tag and length little-endian 16 bit), each kept whole, by tag. */
    private static Map<Integer, byte[]> tlv(byte[] b) {
        Map<Integer, byte[]> m = new HashMap<>();
        for (int i = 0; i + 4 <= b.length; i += 4 + ((b[i + 2] & 0xFF) | (b[i + 3] & 0xFF) << 8))
            m.put((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8, Arrays.copyOfRange(b, i, Math.min(b.length, i + 4 + ((b[i + 2] & 0xFF) | (b[i + 3] & 0xFF) << 8))));
        return m;
    }

    private static byte[] value(byte[] item) {
        return item == null ? new byte[0] : Arrays.copyOfRange(item, 4, item.length);
    }

    /** Checks an authenticator signature over data with its X.509-encoded RSA or EC public key. */
    private static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            PublicKey key;
            try {
                key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            } catch (Exception notRsa) {
                key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            }
            Signature v = Signature.getInstance(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA");
            v.initVerify(key);
            v.update(data);
            return v.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject request(State st, String op, String regKey, JsonObject in, JsonObject rule) {
        byte[] raw = new byte[32];
        st.random.nextBytes(raw);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(raw), serverData = op + "." + st.next("fido", 1);
        st.kv.put("fido-challenge:" + serverData, o("challenge", challenge, "key", regKey, "user", regKey.substring(0, regKey.indexOf('|'))));
        JsonObject header = o("upv", o("major", 1, "minor", 0), "op", op, "appID", st.base + "/fido/facets", "serverData", serverData);
        return o("header", header, "challenge", challenge, "username", s(in, "userName"), "policy", o("accepted", a(List.of(a(List.of(rule))))));
    }
}
