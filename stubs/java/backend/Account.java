// Stand-in for the app's backend: login, session, SMS codes, passwords, phone binding, login protection and devices.
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Account {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.addOpen("/api/wzs/login", r -> login(st, r));
        srv.add("/api/wzs/get-user-info", r -> {
            if (st.set("removed-devices:" + r.uid()).contains(r.s("device_id"))) {
                st.sessions.remove(r.uid() + "|" + r.s("device_id"));
                throw new Biz(-2, "当前设备已被移除，请重新登录");
            }
            if (b(r.user, "disabled")) throw new Biz(-3, "账号已停用");
            return o("user_info", userInfo(st, r.user, true));
        });
        srv.add("/api/wzs/logoff", r -> {
            st.sessions.remove(r.uid() + "|" + r.s("device_id"));
            return null;
        });
        srv.add("/api/wzs/verify-password", r -> {
            boolean account = n(r.body, "login_type") == st.loginAccount;
            String user = r.s("user_code"), pw = account ? s(r.user, "password") : s(r.user, "tel_password");
            if (account ? !user.equalsIgnoreCase(s(r.user, "erp_user_code")) : !phoneKey(user).equals(phoneKey(s(r.user, "phone"))))
                throw new Biz(-4, "账号不存在");
            if (pw.isEmpty() || !pw.equals(r.s("password"))) throw new Biz(-2, "密码错误");
            return null;
        });
        srv.add("/api/wzs/set-password", r -> {
            if (r.s("password").isEmpty()) throw new Biz(-11, "密码不能为空");
            r.user.addProperty(n(r.body, "password_type") == 1 ? "password" : "tel_password", r.s("password"));
            return null;
        });
        srv.addOpen("/api/wzs/get-captcha", r -> {
            String phone = r.s("phone");
            if (r.user == null && st.usersByPhone(phone).isEmpty()) throw new Biz(-4, "该手机号未注册");
            st.issueCaptcha(phone);
            return o("expire", n(obj(st.data, "captcha"), "ttl_seconds"));
        });
        srv.addOpen("/api/wzs/check-phone", r -> {
            String phone = r.s("phone");
            int type = n(r.body, "type");
            List<JsonObject> owners = st.usersByPhone(phone);
            if (type == st.captchaBind) {
                if (r.user == null) throw new Biz(-1, "登录已失效，请重新登录");
                for (JsonObject u : owners) if (u != r.user) throw new Biz(-9, "该手机号已被其他账号绑定");
            } else if (type == st.captchaVerify) {
                if (r.user == null || !owners.contains(r.user)) throw new Biz(-9, "手机号与绑定的手机号不一致");
            } else if (owners.isEmpty()) {
                throw new Biz(-4, "该手机号未注册");
            }
            return null;
        });
        srv.add("/api/wzs/verify-captcha", r -> {
            st.checkCaptcha(r.s("phone"), r.s("captcha"), true);
            if (n(r.body, "action") == 1) addDevice(r.user, r.body);
            return null;
        });
        srv.add("/api/wzs/bind-phone", r -> {
            String phone = r.s("phone");
            for (JsonObject u : st.usersByPhone(phone)) if (u != r.user) throw new Biz(-9, "该手机号已被其他账号绑定");
            st.checkCaptcha(phone, r.s("password"), true);
            r.user.addProperty("phone", fullPhone(phone));
            r.user.addProperty("protected", true);
            return o("user_info", userInfo(st, r.user, true));
        });
        srv.add("/api/wzs/unbind-phone", r -> {
            if (b(r.user, "forced_protected")) throw new Biz(-10, "企业要求开启登录保护，不能解绑手机号");
            r.user.addProperty("phone", "");
            r.user.addProperty("protected", false);
            return null;
        });
        srv.add("/api/wzs/set-account-protect-status", r -> {
            boolean on = b(r.body, "protected");
            if (on && s(r.user, "phone").isEmpty()) throw new Biz(-10, "请先绑定手机号");
            if (!on && b(r.user, "forced_protected")) throw new Biz(-10, "企业要求开启登录保护");
            r.user.addProperty("protected", on);
            return null;
        });
        srv.add("/api/wzs/get-device-list", r -> o("devices", arr(r.user, "devices")));
        srv.add("/api/wzs/update-device", r -> {
            JsonObject d = device(r.user, r.s("device_id"));
            if (d == null) throw new Biz(-12, "设备不存在");
            d.addProperty("device_name", r.s("device_name"));
            return null;
        });
        srv.add("/api/wzs/del-device", r -> {
            JsonObject d = device(r.user, r.s("device_id"));
            if (d == null) throw new Biz(-12, "设备不存在");
            arr(r.user, "devices").remove(d);
            st.set("removed-devices:" + r.uid()).add(r.s("device_id"));
            return null;
        });
        srv.add("/api/wzs/update-device-token", r -> {
            JsonObject d = device(r.user, r.s("device_id"));
            if (d != null) for (String k : new String[]{"device_token", "push_channel"}) d.addProperty(k, r.s(k));
            return null;
        });
    }

    private static Object login(State st, BackendServer.Req r) {
        int type = n(r.body, "login_type");
        String code = r.s("user_code"), pw = r.s("password"), tenantCode = r.s("tenant_code");
        JsonObject tenant = tenantCode.isEmpty() ? null : st.tenantByCode(tenantCode);
        if (!tenantCode.isEmpty() && tenant == null) throw new Biz(-3, "企业号不存在");
        JsonObject u = null;
        if (type == st.loginAccount) {
            if (tenant == null) throw new Biz(-3, "请输入企业号");
            for (JsonObject x : st.users)
                if (s(x, "tenant_id").equals(s(tenant, "id")) && code.trim().equalsIgnoreCase(s(x, "erp_user_code"))) u = x;
            if (u == null) throw new Biz(-4, "账号不存在");
            if (!pw.equals(s(u, "password"))) throw new Biz(-2, "账号或密码错误");
        } else if (type == st.loginPhone || type == st.loginCaptcha) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : st.usersByPhone(code)) if (tenant == null || s(x, "tenant_id").equals(s(tenant, "id"))) found.add(x);
            if (found.isEmpty()) throw new Biz(-4, "该手机号未注册");
            if (type == st.loginCaptcha) st.checkCaptcha(code, pw, false);
            if (found.size() > 1) throw new Biz(-5, "该手机号已加入多个企业，请输入企业号");
            u = found.get(0);
            if (type == st.loginPhone) {
                if (s(u, "tel_password").isEmpty()) throw new Biz(-2, "尚未设置登录密码，请使用验证码登录");
                if (!pw.equals(s(u, "tel_password"))) throw new Biz(-2, "密码错误");
            } else {
                st.checkCaptcha(code, pw, true);
            }
        } else {
            throw new Biz(-4, "不支持的登录方式");
        }
        if (b(u, "disabled")) throw new Biz(-3, "账号已停用");
        Im.accounts(st);
        st.sessions.add(s(u, "id") + "|" + r.s("device_id"));
        st.set("removed-devices:" + s(u, "id")).remove(r.s("device_id"));
        boolean known = device(u, r.s("device_id")) != null;
        if (!b(u, "protected") || type == st.loginCaptcha) addDevice(u, r.body);
        return o("user_info", userInfo(st, u, known || !b(u, "protected") || type == st.loginCaptcha));
    }

    static JsonObject device(JsonObject u, String id) {
        for (JsonElement e : arr(u, "devices")) if (s(e.getAsJsonObject(), "device_id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static void addDevice(JsonObject u, JsonObject body) {
        if (s(body, "device_id").isEmpty()) return;
        JsonObject d = device(u, s(body, "device_id"));
        if (d == null) arr(u, "devices").add(d = o("device_id", s(body, "device_id")));
        for (String k : new String[]{"device_name", "os_version", "device_token", "push_channel"})
            if (!s(body, k).isEmpty()) d.addProperty(k, s(body, k));
    }

    /** The gesture pattern as the app keeps it (AES text), "" when none is set. */
    static String cypher(JsonObject lock) {
        return s(lock, "password").isEmpty() ? "" : Crypto.enc(s(lock, "password"));
    }

    /** The user_info block LoginUtil.parseLoginResponse and GetUserInfoService.parseUserInfo read. */
    static JsonObject userInfo(State st, JsonObject u, boolean oftenDevice) {
        JsonObject t = st.tenantOf(u), lock = st.rec("pattern:" + s(u, "id")), oss = obj(st.data, "oss");
        JsonArray belong = new JsonArray();
        for (String id : strings(arr(u, "depts"))) {
            JsonObject d = st.dept(id);
            if (d != null) belong.add(o("id", id, "dept_name", s(d, "name"), "yzs_order_hierarchy_code", s(d, "code")));
        }
        String bucket = s(oss, "bucket");
        return o("id", s(u, "id"), "wzs_user_id", s(u, "wzs_user_id"), "name", s(u, "name"), "avatar", s(u, "avatar"), "sex", n(u, "sex"),
                "protected", b(u, "protected"), "setting_tel_password", !s(u, "tel_password").isEmpty(), "often_device", oftenDevice,
                "erp_user_code", s(u, "erp_user_code"), "phone", s(u, "phone"), "tenant_id", s(t, "id"), "tenant_name", s(t, "name"),
                "tenant_code", s(t, "code"), "tab_index", 0, "page_code", s(u, "page_code"),
                "forced_gesture", b(u, "forced_gesture"), "forced_protected", b(u, "forced_protected"),
                "gesture_password", cypher(lock), "gesture_enable", b(lock, "enable"), "gesture_time_interval", 30,
                "im", o("token", Crypto.md5((s(u, "im_user_id") + "#" + s(u, "im_password")).getBytes()), "enable", !s(u, "im_user_id").isEmpty(),
                        "im_user_id", s(u, "im_user_id"), "im_user_password", Crypto.enc(s(u, "im_password")), "discussion_type_enable", true,
                        "associate_work_enable", false, "associate_work_link", ""),
                "belong_dept", belong, "address_enable", !u.has("address_enable") || b(u, "address_enable"),
                "can_change_account_password", b(u, "can_change_account_password"), "change_account_password_tip", "",
                "change_account_password_url", "",
                "cloud", o("host", st.base, "yzs_app_publish_url", st.base + "/h5/"),
                "tenant_logo_url", s(t, "logo"),
                "aliconf_oss", o("oss_bucket", bucket, "oss_access_url", st.ossBase, "oss_host", st.ossBase,
                        "oss_access_key_id", Crypto.enc(s(oss, "access_key_id")), "oss_access_key_secret", Crypto.enc(s(oss, "access_key_secret"))));
    }
}
