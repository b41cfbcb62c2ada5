// Stand-in for the app's backend: workbench groups and apps, often-used modules, offline app versions and favourites.
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Workbench {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/get-tenants-v4", r -> {
            JsonArray groups = new JsonArray();
            for (JsonElement e : arr(st.data, "workbench")) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                if (g.has("apps")) {
                    JsonArray items = new JsonArray();
                    for (String code : strings(g.remove("apps").getAsJsonArray())) if (st.app(code) != null) items.add(appItem(st, st.app(code)));
                    g.add("items", items);
                } else if (s(g, "group_type").equals("often")) {
                    g.add("items", a(often(st, r.uid())));
                }
                groups.add(g);
            }
            return o("group", groups);
        });
        srv.add("/api/wzs/get-my-often-used", r -> o("modules", a(often(st, r.uid()))));
        srv.add("/api/wzs/get-all-often-used", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject app : st.apps)
                if (arr(app, "modules").size() > 0) out.add(o("app_code", s(app, "app_code"), "app_name", s(app, "app_name"), "modules", a(modules(st, app))));
            return o("apps", out);
        });
        srv.add("/api/wzs/set-my-often-used", r -> {
            List<String> ids = strings(arr(r.body, "modules"));
            for (String id : ids) if (module(st, id) == null) throw new Biz(-20, "应用模块不存在");
            st.rec("often:" + r.uid()).add("ids", a(ids));
            return null;
        });
        srv.add("/api/wzs/get-offline-app-last-open-version", r -> {
            JsonArray out = new JsonArray();
            for (String code : strings(arr(r.body, "app_code_list"))) {
                JsonObject app = st.app(code);
                if (app != null && n(app, "app_type") == 2)
                    out.add(o("app_code", code, "app_version", s(app, "app_version"), "download_url", zipUrl(st, app), "force_update", b(app, "force_update")));
            }
            return o("data", out);
        });
        srv.add("/api/wzs/get-collections", r -> {
            int cursor = n(r.body, "collect_id"), size = n(r.body, "page_size") <= 0 ? 100 : n(r.body, "page_size");
            String k = r.s("keyword").toLowerCase();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject c : st.collections)
                if (s(c, "owner").equals(r.uid()) && (cursor <= 0 || n(c, "collect_id") < cursor) && s(c, "keyword").toLowerCase().contains(k)) l.add(c);
            l.sort((x, y) -> n(y, "collect_id") - n(x, "collect_id"));
            JsonArray out = new JsonArray();
            for (JsonObject c : l.subList(0, Math.min(size, l.size()))) {
                JsonObject v = c.deepCopy();
                v.remove("owner");
                out.add(v);
            }
            return o("list", out);
        });
        srv.add("/api/wzs/save-collection", r -> {
            JsonObject in = obj(r.body, "collect"), content = obj(in, "content");
            String key = (content.size() > 0 ? s(content, "title") : s(in, "content")) + " " + s(in, "source");
            int id = st.next("collect", 100);
            st.collections.add(o("collect_id", id, "owner", r.uid(), "type", n(in, "type"), "share_type", n(in, "share_type"), "source", s(in, "source"),
                    "content", s(in, "content"), "keyword", key.trim(), "create_time", now()));
            return o("collect_id", id);
        });
        srv.add("/api/wzs/delete-collections", r -> {
            List<String> ids = strings(arr(r.body, "collect_ids"));
            st.collections.removeIf(c -> s(c, "owner").equals(r.uid()) && ids.contains(s(c, "collect_id")));
            return null;
        });
    }

    static String zipUrl(State st, JsonObject app) {
        return st.base + "/offline/" + s(app, "app_code") + "-" + s(app, "app_version") + ".zip";
    }

    /** One app of a grid group, as MicroAppHttpService.parseAppBean reads it. */
    static JsonObject appItem(State st, JsonObject app) {
        JsonObject v = o("app_code", s(app, "app_code"), "app_name", s(app, "app_name"), "app_description", s(app, "app_description"),
                "app_icon_url", s(app, "app_icon_url"), "open_url", s(app, "open_url"), "app_type", n(app, "app_type"), "is_app", n(app, "is_app"),
                "item_type", 1, "module_id", "", "app_secret", s(app, "app_secret"), "suite_id", "", "suite_name", "");
        if (n(app, "app_type") == 2) {
            v.addProperty("download_url", zipUrl(st, app));
            v.addProperty("app_version", s(app, "app_version"));
            v.addProperty("force_update", b(app, "force_update") ? 1 : 0);
        }
        if (app.has("native")) v.add("native", app.get("native"));
        return v;
    }

    static List<JsonObject> modules(State st, JsonObject app) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(app, "modules")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("app_code", s(app, "app_code"));
            if (!m.has("icon_url")) m.addProperty("icon_url", s(app, "app_icon_url"));
            l.add(m);
        }
        return l;
    }

    static JsonObject module(State st, String id) {
        for (JsonObject app : st.apps) for (JsonObject m : modules(st, app)) if (s(m, "id").equals(id)) return m;
        return null;
    }

    static List<JsonObject> often(State st, String uid) {
        JsonObject rec = st.rec("often:" + uid);
        List<JsonObject> l = new ArrayList<>();
        for (String id : strings(rec.has("ids") ? arr(rec, "ids") : arr(st.data, "often_used"))) if (module(st, id) != null) l.add(module(st, id));
        return l;
    }
}
