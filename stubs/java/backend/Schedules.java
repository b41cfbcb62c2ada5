// Stand-in for the app's backend: a user's schedules (list by range, save, detail, delete one occurrence / the rest / all).
package backend;

import static backend.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class Schedules {
    static final String[] FIELDS = {"is_select_all_day", "content", "start_time", "end_time", "notice_type", "app_code", "repeat_type",
            "repeat_interval", "repeat_freq", "open_url"};

    static void register(BackendServer srv) {
        State st = srv.state;
        srv.add("/api/wzs/get-all-schedule", r -> {
            String from = r.s("start_time"), to = r.s("end_time");
            JsonArray out = new JsonArray();
            for (JsonObject sc : st.schedules) {
                if (!s(sc, "owner").equals(r.uid()) || s(sc, "start_time").compareTo(to) > 0) continue;
                boolean repeats = n(sc, "repeat_type") != 0;
                String until = s(sc, "repeat_until_time");
                if (repeats ? until.isEmpty() || until.compareTo(from) >= 0 : s(sc, "end_time").compareTo(from) >= 0) out.add(view(sc));
            }
            return o("schedules", out);
        });
        srv.add("/api/wzs/save-schedule", r -> {
            JsonObject in = obj(r.body, "schedule"), sc;
            if (n(in, "id") > 0) {
                sc = own(st, r.uid(), n(in, "id"));
            } else {
                sc = o("id", st.next("schedule", 100), "owner", r.uid(), "repeat_delete", "", "repeat_until_time", "", "repeat_count", 0, "repeat_limit_type", 0);
                st.schedules.add(sc);
            }
            for (String k : FIELDS) if (in.has(k)) sc.add(k, in.get(k));
            if (s(sc, "start_time").isEmpty() || s(sc, "end_time").compareTo(s(sc, "start_time")) < 0) {
                if (n(in, "id") <= 0) st.schedules.remove(sc);
                throw new Biz(-16, "结束时间不能早于开始时间");
            }
            return o("id", n(sc, "id"));
        });
        srv.add("/api/wzs/delete-schedule", r -> {
            List<String> ids = strings(arr(r.body, "id"));
            for (String id : ids) own(st, r.uid(), Integer.parseInt(id));
            st.schedules.removeIf(sc -> ids.contains(s(sc, "id")));
            return null;
        });
        srv.add("/api/wzs/delete-repeat-schedule", r -> {
            JsonObject in = obj(r.body, "schedule"), sc = own(st, r.uid(), n(in, "id"));
            String time = s(in, "time");
            int type = n(in, "type");
            if (type == 0 || type == 1) {
                String del = s(sc, "repeat_delete");
                sc.addProperty("repeat_delete", del.isEmpty() ? time : del + "," + time);
                if (type == 1) sc.addProperty("repeat_until_time", time);
            } else {
                st.schedules.remove(sc);
            }
            return null;
        });
        srv.add("/api/wzs/get-schedule-detail", r -> {
            JsonObject sc = null;
            for (JsonObject x : st.schedules) if (n(x, "id") == n(r.body, "schedule_id") && s(x, "owner").equals(r.uid())) sc = x;
            if (sc == null) throw new Biz(0, "该日程已被删除");
            JsonObject v = view(sc);
            long begin = r.body.has("begin_time") ? r.body.get("begin_time").getAsLong() : 0;
            if (begin > 0 && n(sc, "repeat_type") != 0) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date start = f.parse(s(sc, "start_time")), end = f.parse(s(sc, "end_time"));
                v.addProperty("start_time", f.format(new Date(begin * 1000)));
                v.addProperty("end_time", f.format(new Date(begin * 1000 + end.getTime() - start.getTime())));
            }
            return o("schedule", v);
        });
        srv.add("/api/wzs/get-schedule-config", r -> o("config", obj(st.data, "schedule_config")));
    }

    static JsonObject own(State st, String uid, int id) {
        for (Iterator<JsonObject> it = st.schedules.iterator(); it.hasNext(); ) {
            JsonObject sc = it.next();
            if (n(sc, "id") == id) {
                if (!s(sc, "owner").equals(uid)) throw new Biz(-17, "无权操作该日程");
                return sc;
            }
        }
        throw new Biz(0, "该日程已被删除");
    }

    static JsonObject view(JsonObject sc) {
        JsonObject v = sc.deepCopy();
        v.remove("owner");
        return v;
    }
}
