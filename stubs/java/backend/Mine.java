// Stand-in for the app's backend: profile edit, notification settings, gesture lock, start page and app upgrade.
package backend;

import static backend.State.*;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

final class Mine {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/edit", r -> {
            if (r.s("name").trim().isEmpty()) throw new Biz(-21, "姓名不能为空");
            r.user.addProperty("name", r.s("name").trim());
            if (r.body.has("sex")) r.user.addProperty("sex", n(r.body, "sex"));
            String avatar = r.s("avatar");
            if (!avatar.isEmpty()) {
                String key = "avatar/" + r.uid() + "/" + st.next("avatar", 1) + ".jpg";
                Oss.put(st, key, Base64.getMimeDecoder().decode(avatar.substring(avatar.indexOf(',') + 1)), "image/jpeg");
                r.user.addProperty("avatar", st.ossBase + "/" + key);
            }
            return o("user_info", Account.userInfo(st, r.user, true));
        });
        srv.add("/api/wzs/get-message-notification-config", r -> o("config", notify(st, r.uid())));
        srv.add("/api/wzs/set-message-notification-config", r -> {
            JsonObject c = notify(st, r.uid());
            for (String k : new String[]{"can_receive_msg", "msg_freed", "show_msg_detail"}) if (r.body.has(k)) c.addProperty(k, n(r.body, k));
            return null;
        });
        srv.add("/api/wzs/get-pattern-lock", r -> {
            JsonObject lock = st.rec("pattern:" + r.uid());
            return o("config", o("password", Account.cypher(lock), "enable", b(lock, "enable")));
        });
        srv.add("/api/wzs/set-pattern-lock", r -> {
            JsonObject lock = st.rec("pattern:" + r.uid());
            lock.addProperty("password", r.s("password"));
            lock.addProperty("enable", b(r.body, "enable"));
            return null;
        });
        srv.add("/api/wzs/set-main-page", r -> {
            String code = r.s("page_code");
            if (!Arrays.asList("200100", "200101", "200200", "200300", "200400").contains(code) && st.app(code) == null && Workbench.module(st, code) == null)
                throw new Biz(-1, "该应用已不可用，请重新选择首页");
            r.user.addProperty("page_code", code);
            return null;
        });
        srv.addOpen("/api/wzs/upgrade", r -> {
            JsonObject up = obj(st.data, "upgrade");
            byte[] apk = Files.apk(st);
            return o("upgrade", o("downloadurl", st.base + "/download/app-" + n(up, "version_code") + ".apk",
                    "remark", s(up, "remark"), "version", s(up, "version"), "md5", Crypto.md5(apk), "version_code", n(up, "version_code"),
                    "force_update", n(up, "force_update"), "can_update", n(r.body, "version_code") < n(up, "version_code") ? 1 : 0));
        });
    }

    static JsonObject notify(State st, String uid) {
        JsonObject c = st.rec("notify:" + uid);
        if (c.size() == 0) for (Map.Entry<String, com.google.gson.JsonElement> e : obj(st.data, "notification_config").entrySet()) c.add(e.getKey(), e.getValue());
        return c;
    }
}
