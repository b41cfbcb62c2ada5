// Stand-in for the app's backend: app message streams (list, detail, read state, delete, remove, mute, custom menus).
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Messages {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/get-message-list", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject app : st.apps) {
                List<JsonObject> msgs = visible(st, r.user, s(app, "app_code"));
                if (msgs.isEmpty() || n(msgs.get(msgs.size() - 1), "seq") <= n(st.rec("removed:" + r.uid()), s(app, "app_code"))) continue;
                JsonObject last = msgs.get(msgs.size() - 1);
                int unread = 0;
                for (JsonObject m : msgs) if (!st.set("read:" + r.uid()).contains(s(m, "msg_id"))) unread++;
                JsonObject item = o("app_code", s(app, "app_code"), "app_secret", s(app, "app_secret"), "app_logo_url", s(app, "app_icon_url"),
                        "app_name", s(app, "app_name"), "last_msg_content", summary(last), "last_msg_time", s(last, "msg_time"),
                        "last_msg_type", s(last, "msg_type"), "openurl", s(app, "open_url"), "tenant_id", s(r.user, "tenant_id"),
                        "new_msg_count", unread, "msg_mode", n(app, "msg_mode"), "is_app", n(app, "is_app"), "mark", arr(app, "mark"),
                        "is_avoid_disturbing", avoid(st, r.uid(), s(app, "app_code")), "app_type", n(app, "app_type"));
                if (app.has("native")) item.add("native", app.get("native"));
                list.add(item);
            }
            List<JsonElement> sorted = new ArrayList<>();
            list.forEach(sorted::add);
            sorted.sort(Comparator.comparing((JsonElement e) -> s(e.getAsJsonObject(), "last_msg_time")).reversed());
            JsonObject todo = obj(st.data, "todo_center");
            int todoCount = 0;
            for (JsonObject m : visible(st, r.user, s(todo, "app_code"))) if (!st.set("read:" + r.uid()).contains(s(m, "msg_id"))) todoCount++;
            JsonObject out = o("message_list", a(sorted), "extra", o("todo_center", o("enable", b(todo, "enable"), "new_msg_count", todoCount, "open_url", s(todo, "open_url"))));
            if (st.data.has("tip")) out.add("tip", st.data.get("tip"));
            return out;
        });
        srv.add("/api/wzs/get-message-detail", r -> {
            List<JsonObject> msgs = visible(st, r.user, r.s("app_code"));
            String id = r.s("query_id");
            int count = n(r.body, "query_count"), at = -1;
            for (int i = 0; i < msgs.size(); i++) if (s(msgs.get(i), "msg_id").equals(id)) at = i;
            List<JsonObject> page;
            if (id.isEmpty()) page = msgs.subList(count < 0 ? 0 : Math.max(0, msgs.size() - count), msgs.size());
            else if (at < 0) page = new ArrayList<>();
            else if (n(r.body, "query_direct") == 1) page = msgs.subList(at + 1, count < 0 ? msgs.size() : Math.min(msgs.size(), at + 1 + count));
            else page = msgs.subList(count < 0 ? 0 : Math.max(0, at - count), at);
            JsonArray out = new JsonArray();
            for (JsonObject m : page) {
                st.set("read:" + r.uid()).add(s(m, "msg_id"));
                out.add(view(m));
            }
            return o("message_list", out);
        });
        srv.add("/api/wzs/get-single-message-detail", r -> {
            JsonObject m = find(st, r.user, r.s("msg_id"));
            if (m == null) throw new Biz(-13, "消息不存在或已删除");
            st.set("read:" + r.uid()).add(s(m, "msg_id"));
            return o("detail", view(m));
        });
        srv.add("/api/wzs/delete-message-detail", r -> {
            if (find(st, r.user, r.s("msg_id")) == null) throw new Biz(-13, "消息不存在或已删除");
            st.set("deleted:" + r.uid()).add(r.s("msg_id"));
            return null;
        });
        srv.add("/api/wzs/remove-message", r -> {
            List<JsonObject> msgs = visible(st, r.user, r.s("app_code"));
            st.rec("removed:" + r.uid()).addProperty(r.s("app_code"), msgs.isEmpty() ? 0 : n(msgs.get(msgs.size() - 1), "seq"));
            for (JsonObject m : msgs) st.set("read:" + r.uid()).add(s(m, "msg_id"));
            return null;
        });
        srv.add("/api/wzs/get-app-config", r -> o("config", o("is_avoid_disturbing", avoid(st, r.uid(), r.s("app_code")))));
        srv.add("/api/wzs/set-app-config", r -> {
            st.rec("avoid:" + r.uid()).addProperty(r.s("app_code"), n(obj(r.body, "config"), "is_avoid_disturbing"));
            return null;
        });
        srv.add("/api/wzs/get-custom-menu", r -> o("list", arr(obj(st.data, "custom_menus"), r.s("app_code"))));
    }

    static int avoid(State st, String uid, String app) {
        JsonObject c = st.rec("avoid:" + uid);
        return c.has(app) ? n(c, app) : 0;
    }

    /** The messages of one app a user may see and has not deleted, oldest first. */
    static List<JsonObject> visible(State st, JsonObject u, String app) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : st.messages)
            if (s(m, "app_code").equals(app) && addressed(m, u) && !st.set("deleted:" + s(u, "id")).contains(s(m, "msg_id"))) l.add(m);
        l.sort(Comparator.comparing((JsonObject m) -> s(m, "msg_time")).thenComparingInt(m -> n(m, "seq")));
        return l;
    }

    static boolean addressed(JsonObject m, JsonObject u) {
        List<String> to = strings(arr(m, "to"));
        return to.contains("all") || to.contains(s(u, "id"));
    }

    static JsonObject find(State st, JsonObject u, String id) {
        for (JsonObject m : st.messages)
            if (s(m, "msg_id").equals(id) && addressed(m, u) && !st.set("deleted:" + s(u, "id")).contains(id)) return m;
        return null;
    }

    static JsonObject view(JsonObject m) {
        JsonObject v = o("msg_id", s(m, "msg_id"), "msg_time", s(m, "msg_time"), "msg_type", s(m, "msg_type"), "share_type", m.has("share_type") ? n(m, "share_type") : 1);
        v.add("msg_content", obj(m, "msg_content"));
        return v;
    }

    static String summary(JsonObject m) {
        JsonObject c = obj(m, "msg_content");
        switch (s(m, "msg_type")) {
            case "news":
                return s(arr(c, "articles").size() > 0 ? arr(c, "articles").get(0).getAsJsonObject() : null, "title");
            case "oa":
                return s(obj(c, "body"), "title").isEmpty() ? s(obj(c, "head"), "text") : s(obj(c, "body"), "title");
            default:
                return s(c, "content");
        }
    }

    /** A new message from an app to some users, as the server's own notifications are. */
    static void post(State st, String app, List<String> to, String type, JsonObject content) {
        JsonObject m = o("msg_id", "m" + st.next("msg", 1000), "app_code", app, "to", a(to), "msg_time", now(), "msg_type", type);
        m.add("msg_content", content);
        m.addProperty("seq", ++st.seq);
        st.messages.add(m);
    }
}
