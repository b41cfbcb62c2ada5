// Stand-in for the app's backend: daily work reports (received/sent/filtered lists with cursors, save, detail, delete).
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Reports {
    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/get-work-report-list", r -> {
            JsonObject q = obj(r.body, "report"), filter = obj(q, "filter");
            int type = n(q, "type"), size = Math.max(1, n(q, "page_size"));
            List<String> authors = strings(arr(filter, "users"));
            String from = s(filter, "start_time"), to = s(filter, "end_time");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject rep : st.reports) {
                JsonObject author = st.user(s(rep, "author"));
                boolean mine = s(rep, "author").equals(r.uid()), received = !mine && recipients(st, rep).contains(r.uid());
                if (type == 1 ? received : type == 2 ? mine : (mine || received) && (authors.isEmpty() || authors.contains(s(author, "wzs_user_id")))
                        && (from.isEmpty() || s(rep, "report_time").compareTo(from.substring(0, Math.min(10, from.length()))) >= 0)
                        && (to.isEmpty() || s(rep, "report_time").compareTo(to.substring(0, Math.min(10, to.length()))) <= 0)) l.add(rep);
            }
            l.sort((x, y) -> s(y, "send_time").equals(s(x, "send_time")) ? n(y, "report_id") - n(x, "report_id") : s(y, "send_time").compareTo(s(x, "send_time")));
            int at = -1;
            for (int i = 0; i < l.size(); i++) if (s(l.get(i), "report_id").equals(s(q, "query_key"))) at = i;
            List<JsonObject> page = s(q, "query_key").isEmpty() ? l.subList(0, Math.min(size, l.size()))
                    : at < 0 ? new ArrayList<>() : n(q, "query_direct") == 1 ? l.subList(Math.max(0, at - size), at) : l.subList(at + 1, Math.min(l.size(), at + 1 + size));
            JsonArray out = new JsonArray();
            for (JsonObject rep : page) out.add(view(st, rep));
            return o("report", o("total_count", l.size(), "list", out));
        });
        srv.add("/api/wzs/save-report", r -> {
            JsonObject in = obj(r.body, "report"), rep;
            if (arr(in, "send_person").size() == 0) throw new Biz(-19, "请选择汇报对象");
            if (n(in, "report_id") > 0) {
                rep = find(st, n(in, "report_id"));
                if (rep == null) throw new Biz(-18, "该汇报已被删除");
                if (!s(rep, "author").equals(r.uid())) throw new Biz(-17, "只能修改自己的汇报");
            } else {
                st.reports.add(rep = o("report_id", st.next("report", 100), "author", r.uid()));
            }
            for (String k : new String[]{"report_time", "content", "images", "send_person"}) if (in.has(k)) rep.add(k, in.get(k));
            rep.addProperty("send_time", now());
            String scheme = s(obj(st.data, "constants"), "REPORT_DETAIL_SCHEME");
            Messages.post(st, "20007", recipients(st, rep), "oa", o("head", o("text", "工作汇报", "bgcolor", "#3F7FBF"),
                    "body", o("title", s(r.user, "name") + "的工作汇报（" + s(rep, "report_time") + "）", "content", s(rep, "content")),
                    "message_url", page(st, rep), "scheme_url", scheme + "?report_id=" + n(rep, "report_id")));
            return o("report_id", n(rep, "report_id"));
        });
        srv.add("/api/wzs/delete-report", r -> {
            for (String id : strings(arr(r.body, "report_ids"))) {
                JsonObject rep = find(st, Integer.parseInt(id));
                if (rep != null && !s(rep, "author").equals(r.uid())) throw new Biz(-17, "只能删除自己的汇报");
                st.reports.remove(rep);
            }
            return null;
        });
        srv.add("/api/wzs/get-report-detail", r -> {
            JsonObject rep = find(st, n(r.body, "report_id"));
            if (rep == null || !s(rep, "author").equals(r.uid()) && !recipients(st, rep).contains(r.uid())) return o();
            return o("detail", view(st, rep));
        });
    }

    static JsonObject find(State st, int id) {
        for (JsonObject rep : st.reports) if (n(rep, "report_id") == id) return rep;
        return null;
    }

    /** Ids of the users a report goes to: the persons named and everyone in the departments named. */
    static List<String> recipients(State st, JsonObject rep) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : arr(rep, "send_person")) {
            JsonObject p = e.getAsJsonObject();
            if (b(p, "is_person")) {
                JsonObject u = st.user(s(p, "user_id"));
                if (u != null && !ids.contains(s(u, "id"))) ids.add(s(u, "id"));
            } else {
                for (JsonObject u : st.users) if (st.inDepts(u, st.subtree(s(p, "dept_id"))) && !ids.contains(s(u, "id"))) ids.add(s(u, "id"));
            }
        }
        ids.remove(s(rep, "author"));
        return ids;
    }

    static String page(State st, JsonObject rep) {
        return st.base + "/" + s(st.tenantOf(st.user(s(rep, "author"))), "id") + "/home/work-report/show?report_id=" + n(rep, "report_id");
    }

    static JsonObject view(State st, JsonObject rep) {
        JsonObject u = st.user(s(rep, "author"));
        return o("report_id", n(rep, "report_id"), "user_id", s(u, "id"), "wzs_user_id", s(u, "wzs_user_id"), "avatar", s(u, "avatar"),
                "name", s(u, "name"), "report_time", s(rep, "report_time"), "send_time", s(rep, "send_time"), "content", s(rep, "content"),
                "is_write", 1, "is_send", 1, "query_key", s(rep, "report_id"), "images", s(rep, "images"), "send_person", arr(rep, "send_person"));
    }
}
