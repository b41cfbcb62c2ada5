// Stand-in for the app's backend: address book, contact detail, favourite/recent people, search, IM users and discussion groups.
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Contacts {
    static final int PAGE = 20;

    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/get-root-address", r -> {
            JsonObject t = st.tenantOf(r.user);
            JsonArray org = new JsonArray();
            List<String> mine = strings(arr(r.user, "depts"));
            for (JsonObject d : st.deptChain(r.user))
                org.add(o("id", s(d, "id"), "name", s(d, "name"), "pid", s(d, "pid"), "is_final_dept", mine.contains(s(d, "id"))));
            return o("address", a(List.of(o("tenant_id", s(t, "id"), "org_id", s(t, "org_id"), "org", org))));
        });
        srv.add("/api/wzs/get-sub-address", r -> {
            String pid = r.s("pid"), orgId = r.s("org_id");
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject d : st.depts)
                if (s(d, "org_id").equals(orgId) && s(d, "pid").equals(pid))
                    all.add(o("id", s(d, "id"), "name", s(d, "name"), "pid", pid, "org_id", orgId, "is_person", false,
                            "yzs_order_hierarchy_code", s(d, "code"), "count", count(st, s(d, "id"))));
            for (JsonObject u : st.users) if (strings(arr(u, "depts")).contains(pid) && !b(u, "disabled")) all.add(contact(st, u));
            int from = Math.min(all.size(), n(r.body, "page_index") * PAGE);
            return o("total_count", all.size(), "yzs_order_hierarchy_code", s(st.dept(pid), "code"), "org", a(all.subList(from, Math.min(all.size(), from + PAGE))));
        });
        srv.add("/api/wzs/get-user-can-see-dept-user-num", r -> o("data", o("total_num", count(st, r.s("pid")))));
        srv.add("/api/wzs/get-addressbook-auth-setting", r -> {
            JsonObject auth = obj(st.data, "addressbook_auth").deepCopy();
            auth.addProperty("org_id", s(st.tenantOf(r.user), "org_id"));
            return o("auth_list", auth);
        });
        srv.add("/api/wzs/get-contact-detail", r -> {
            String id = r.s("contact_user_id").isEmpty() ? r.s("contact_wzs_user_id") : r.s("contact_user_id");
            JsonObject u = st.user(id.isEmpty() ? r.s("contact_org_user_id") : id);
            if (u == null) throw new Biz(-15, "联系人不存在");
            if (u != r.user) st.rec("fav:" + r.uid() + ":1").addProperty(s(u, "id"), now());
            JsonObject t = st.tenantOf(u), d = contact(st, u);
            JsonArray org = new JsonArray();
            List<String> own = strings(arr(u, "depts"));
            for (JsonObject x : st.deptChain(u))
                org.add(o("id", s(x, "id"), "name", s(x, "name"), "pid", s(x, "pid"), "yzs_order_hierarchy_code", s(x, "code"), "is_final_dept", own.contains(s(x, "id"))));
            d.add("org", org);
            d.addProperty("is_favorite", st.rec("fav:" + r.uid() + ":2").has(s(u, "id")));
            for (String k : new String[]{"email", "post"}) d.addProperty(k, s(u, k));
            d.addProperty("sex", u.has("sex") ? n(u, "sex") : -1);
            d.addProperty("tenant_id", s(t, "id"));
            d.addProperty("tenant_name", s(t, "name"));
            d.addProperty("org_name", s(t, "name"));
            d.addProperty("user_code", s(u, "erp_user_code"));
            d.addProperty("yzs_user_code", s(u, "wzs_user_id"));
            d.addProperty("qy_wx_user_id", "");
            d.add("custom_fields", arr(u, "custom_fields"));
            return o("details", a(List.of(d)));
        });
        srv.add("/api/wzs/get-favorite-people", r -> {
            List<Map.Entry<String, JsonElement>> l = new ArrayList<>(st.rec("fav:" + r.uid() + ":" + n(r.body, "type")).entrySet());
            l.sort((x, y) -> y.getValue().getAsString().compareTo(x.getValue().getAsString()));
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonElement> e : l) {
                JsonObject c = contact(st, st.user(e.getKey()));
                c.addProperty("update_time", e.getValue().getAsString());
                out.add(c);
            }
            return o("contacts", out);
        });
        srv.add("/api/wzs/add-favorite-people", r -> {
            JsonObject u = st.user(r.s("favorite_user_id"));
            if (u == null) throw new Biz(-15, "联系人不存在");
            st.rec("fav:" + r.uid() + ":" + n(r.body, "type")).addProperty(s(u, "id"), now());
            return null;
        });
        srv.add("/api/wzs/remove-favorite-people", r -> {
            JsonObject u = st.user(r.s("favorite_user_id"));
            if (u != null) st.rec("fav:" + r.uid() + ":" + n(r.body, "type")).remove(s(u, "id"));
            return null;
        });
        srv.add("/api/wzs/search-contact", r -> {
            JsonObject t = st.tenantOf(r.user);
            if (!r.s("group_id").isEmpty() && !r.s("group_id").equals(s(t, "org_id"))) return o("group", new JsonArray());
            List<JsonObject> found = search(st, r.user, r.s("keyword"));
            JsonArray cs = new JsonArray();
            found.forEach(u -> cs.add(contact(st, u)));
            JsonArray groups = new JsonArray();
            if (!found.isEmpty()) groups.add(o("group_name", s(t, "name"), "group_id", s(t, "org_id"), "org_id", s(t, "org_id"), "total_count", found.size(), "contacts", cs));
            return o("group", groups);
        });
        srv.add("/api/wzs/voice-search", r -> voiceSearch(st, r));
        srv.add("/api/wzs/get-im-user-info-v2", r -> {
            JsonArray out = new JsonArray();
            for (String im : strings(arr(r.body, "im_user_id"))) {
                JsonObject u = st.userByIm(im);
                if (u != null) out.add(o("im_user_id", im, "user_id", s(u, "id"), "name", s(u, "name"), "avatar", s(u, "avatar"), "wzs_user_id", s(u, "wzs_user_id")));
            }
            return o("im_user_info", out);
        });
        registerGroups(srv, st);
    }

    static int count(State st, String deptId) {
        Set<String> ids = st.subtree(deptId);
        int c = 0;
        for (JsonObject u : st.users) if (st.inDepts(u, ids) && !b(u, "disabled")) c++;
        return c;
    }

    /** A person the way the address-book callers read one; the phone is AES-wrapped as they decrypt it. */
    static JsonObject contact(State st, JsonObject u) {
        JsonArray belong = new JsonArray();
        List<String> names = new ArrayList<>();
        for (String id : strings(arr(u, "depts"))) {
            JsonObject d = st.dept(id);
            if (d == null) continue;
            belong.add(o("dept_name", s(d, "name"), "yzs_order_hierarchy_code", s(d, "code")));
            names.add(s(d, "name"));
        }
        List<String> depts = strings(arr(u, "depts"));
        return o("id", s(u, "id"), "name", s(u, "name"), "pid", depts.isEmpty() ? "" : depts.get(0), "org_id", s(st.tenantOf(u), "org_id"),
                "org_user_id", s(u, "id"), "is_person", true, "phone", Crypto.enc(s(u, "phone")), "wzs_user_id", s(u, "wzs_user_id"),
                "avatar", s(u, "avatar"), "im", o("im_user_id", s(u, "im_user_id")), "belong_dept", belong, "dept", String.join("/", names));
    }

    static List<JsonObject> search(State st, JsonObject me, String keyword) {
        List<JsonObject> l = new ArrayList<>();
        String k = keyword.trim().toLowerCase();
        if (k.isEmpty()) return l;
        for (JsonObject u : st.users)
            if (s(u, "tenant_id").equals(s(me, "tenant_id")) && !b(u, "disabled")
                    && (s(u, "name").contains(k) || k.contains(s(u, "name")) || s(u, "erp_user_code").toLowerCase().contains(k)
                    || (k.matches("\\d{3,}") && s(u, "phone").contains(k)))) l.add(u);
        return l;
    }

    private static JsonObject voiceSearch(State st, BackendServer.Req r) {
        String k = r.s("keyword"), group = r.s("group_id");
        JsonObject t = st.tenantOf(r.user);
        List<JsonObject> people = search(st, r.user, k);
        JsonArray records = new JsonArray(), per = new JsonArray(), apps = new JsonArray();
        for (JsonObject u : people) {
            records.add(contact(st, u));
            if (k.contains(s(u, "name"))) per.add(o("ne", "PER", "item", s(u, "name")));
        }
        JsonArray contacts = new JsonArray();
        if (records.size() > 0 && (group.isEmpty() || group.equals(s(t, "org_id"))))
            contacts.add(o("group_id", s(t, "org_id"), "org_id", s(t, "org_id"), "group_name", s(t, "name"), "total_count", records.size(), "records", records));
        for (JsonObject app : st.apps) {
            if (!group.isEmpty() && !group.equals(s(app, "app_code"))) continue;
            JsonArray hits = new JsonArray();
            for (JsonObject m : Messages.visible(st, r.user, s(app, "app_code"))) {
                String title = Messages.summary(m);
                if (!k.isEmpty() && (title.contains(k) || k.contains(s(app, "app_name"))))
                    hits.add(o("title", title, "description", s(m, "msg_time"), "open_url", s(app, "open_url"), "icon", s(app, "app_icon_url")));
            }
            if (hits.size() == 0) continue;
            JsonObject g = o("group_id", s(app, "app_code"), "group_name", s(app, "app_name"), "total_count", hits.size(), "app_code", n(app, "app_code"),
                    "app_name", s(app, "app_name"), "app_type", n(app, "app_type"), "app_logo_url", s(app, "app_icon_url"), "share_type", 1,
                    "app_secret", s(app, "app_secret"), "records", hits);
            if (app.has("native")) g.add("native", app.get("native"));
            apps.add(g);
        }
        return o("fenci", o("items", per), "contacts", contacts, "apps", apps);
    }

    // ---- discussion groups (the IM groups the app creates through the backend)
    private static void registerGroups(BackendServer srv, State st) {
        srv.add("/api/wzs/get-group-type-list", r -> o("list", arr(st.data, "group_types")));
        srv.add("/api/wzs/create-discussion-group", r -> {
            JsonObject in = obj(r.body, "group");
            List<String> members = new ArrayList<>();
            String owner = s(in, "owner").isEmpty() ? s(r.user, "im_user_id") : s(in, "owner");
            members.add(owner);
            for (String m : strings(arr(in, "members"))) if (!members.contains(m)) members.add(m);
            Object im = Im.call("createGroup", owner, s(in, "group_name"), s(in, "desc"), Im.array(members.subList(1, members.size())));
            String id = im != null ? (String) im : "g" + st.next("group", 1001);
            JsonObject g = o("discussion_group_id", id, "name", s(in, "group_name"), "desc", s(in, "desc"), "owner", owner,
                    "creator", s(r.user, "im_user_id"), "public", b(in, "public"), "max_users", n(in, "max_users"), "approval", b(in, "approval"),
                    "joined_member", a(members), "member_from", "any", "business_id", "", "app_code", "20000");
            st.groups.add(g);
            return o("group_id", id);
        });
        srv.add("/api/wzs/add-members-to-group", r -> {
            JsonObject in = obj(r.body, "group"), g = group(st, s(in, "group_id"));
            for (String m : strings(arr(in, "members"))) if (!strings(arr(g, "joined_member")).contains(m)) arr(g, "joined_member").add(m);
            Im.call("addMembers", s(g, "discussion_group_id"), Im.array(strings(arr(in, "members"))));
            return null;
        });
        srv.add("/api/wzs/get-discussion-group-info", r -> {
            JsonObject g = group(st, r.s("discussion_group_id")).deepCopy();
            for (JsonElement t : arr(st.data, "group_types"))
                if (n(t.getAsJsonObject(), "group_type_id") == n(g, "group_type_id")) g.addProperty("group_type_name", s(t.getAsJsonObject(), "group_type_name"));
            return o("discussion_group_info", g);
        });
        srv.add("/api/wzs/set-discussion-group-info", r -> {
            JsonObject in = obj(r.body, "discussion_group_info"), g = group(st, s(in, "discussion_group_id"));
            for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                if (e.getKey().equals("discussion_group_id") || e.getValue().isJsonNull()) continue;
                if (e.getKey().equals("joined_member")) {
                    JsonArray ids = new JsonArray();
                    for (JsonElement m : e.getValue().getAsJsonArray()) ids.add(m.isJsonObject() ? s(m.getAsJsonObject(), "im_user_id") : m.getAsString());
                    g.add("joined_member", ids);
                } else {
                    g.add(e.getKey(), e.getValue());
                }
            }
            return null;
        });
        srv.add("/api/wzs/get-all-discussions", r -> {
            String im = r.s("im_user_id").isEmpty() ? s(r.user, "im_user_id") : r.s("im_user_id"), biz = r.s("business_id");
            JsonArray out = new JsonArray();
            for (JsonObject g : st.groups)
                if (strings(arr(g, "joined_member")).contains(im) && (biz.isEmpty() || biz.equals(s(g, "business_id")))) out.add(g);
            return o("discussion_group_info", out);
        });
        srv.add("/api/wzs/change-discussion-group-owner", r -> {
            JsonObject g = group(st, r.s("discussion_group_id"));
            if (!strings(arr(g, "joined_member")).contains(r.s("new_owner"))) throw new Biz(-14, "新群主不是群成员");
            g.addProperty("owner", r.s("new_owner"));
            Im.call("changeOwner", s(g, "discussion_group_id"), r.s("new_owner"));
            return null;
        });
        srv.add("/api/wzs/delete-discussion-group", r -> {
            JsonObject g = group(st, r.s("discussion_group_id"));
            if (!s(g, "owner").equals(s(r.user, "im_user_id"))) throw new Biz(-14, "只有群主可以解散群组");
            st.groups.remove(g);
            Im.call("destroyGroup", s(g, "discussion_group_id"));
            return null;
        });
    }

    static JsonObject group(State st, String id) {
        for (JsonObject g : st.groups) if (s(g, "discussion_group_id").equals(id)) return g;
        throw new Biz(-14, "群组不存在");
    }
}
