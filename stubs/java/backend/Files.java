// Stand-in for the app's backend: web pages, push-message links, report pages, offline app zips, the upgrade apk, attachments and images.
package backend;

import static backend.State.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Files {
    static boolean handle(BackendServer srv, HttpExchange ex, String path, Map<String, String> q) throws IOException {
        State st = srv.state;
        byte[] body;
        String type = "text/html;charset=utf-8";
        Matcher m;
        synchronized (st) {
            JsonObject page = obj(obj(st.data, "pages"), path);
            if (path.equals("/api/sso/open")) {
                String url = messageUrl(st, String.valueOf(q.get("sn")));
                if (url.isEmpty()) return html(ex, 404, "消息不存在", "该消息已不存在。");
                ex.getResponseHeaders().set("Location", url);
                BackendServer.send(ex, 302, null, new byte[0]);
                return true;
            } else if (page.size() > 0) {
                return html(ex, 200, s(page, "title"), s(page, "body"));
            } else if ((m = Pattern.compile("/([^/]+)/home/work-report/show").matcher(path)).matches()) {
                JsonObject rep = Reports.find(st, Integer.parseInt(q.getOrDefault("report_id", "0").replaceAll("\\D", "0")));
                if (rep == null || !m.group(1).equals(s(st.tenantOf(st.user(s(rep, "author"))), "id"))) return html(ex, 404, "工作汇报", "该汇报已被删除。");
                JsonObject v = Reports.view(st, rep);
                return html(ex, 200, s(v, "name") + "的工作汇报", s(v, "report_time") + "<br>" + esc(s(v, "content")).replace("\n", "<br>"));
            } else if ((m = Pattern.compile("/offline/(\\w+)-(.+)\\.zip").matcher(path)).matches() && st.app(m.group(1)) != null) {
                JsonObject app = st.app(m.group(1));
                if (!s(app, "app_version").equals(m.group(2))) return false;
                JsonObject files = obj(app, "files");
                if (files.size() == 0) files = o("index.html", page(s(app, "app_name"), s(app, "app_description")));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    for (Map.Entry<String, JsonElement> f : files.entrySet()) entry(zip, f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                }
                body = out.toByteArray();
                type = "application/zip";
            } else if (path.equals("/download/app-" + n(obj(st.data, "upgrade"), "version_code") + ".apk")) {
                body = apk(st);
                type = "application/vnd.android.package-archive";
            } else if (obj(st.data, "attachments").has(path)) {
                body = s(obj(st.data, "attachments"), path).getBytes(StandardCharsets.UTF_8);
                type = "application/octet-stream";
            } else if (path.matches("/images/.+\\.(png|jpg)")) {
                JsonObject img = obj(obj(st.data, "images"), path);
                Color c = img.has("color") ? Color.decode(s(img, "color")) : Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
                BufferedImage bi = new BufferedImage(img.has("w") ? n(img, "w") : 96, img.has("h") ? n(img, "h") : 96, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = bi.getGraphics();
                g.setColor(c);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(bi, path.endsWith("png") ? "png" : "jpg", out);
                body = out.toByteArray();
                type = path.endsWith("png") ? "image/png" : "image/jpeg";
            } else {
                return false;
            }
        }
        BackendServer.send(ex, 200, type, body);
        return true;
    }

    /** The page a push message's serial number opens: its link, its first article's link, or its app's page. */
    static String messageUrl(State st, String sn) {
        for (JsonObject msg : st.messages) {
            if (!s(msg, "msg_id").equals(sn)) continue;
            JsonObject c = obj(msg, "msg_content");
            if (!s(c, "message_url").isEmpty()) return s(c, "message_url");
            if (arr(c, "articles").size() > 0) return s(arr(c, "articles").get(0).getAsJsonObject(), "url");
            return s(st.app(s(msg, "app_code")), "open_url");
        }
        return "";
    }

    /** The upgrade package: a small zip whose MD5 the upgrade answer carries. */
    static byte[] apk(State st) throws IOException {
        if (!st.blobs.containsKey("apk")) {
            JsonObject up = obj(st.data, "upgrade");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                entry(zip, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n".getBytes(StandardCharsets.UTF_8));
                entry(zip, "assets/version.txt", (s(up, "version") + " (" + n(up, "version_code") + ")\n" + s(up, "remark")).getBytes(StandardCharsets.UTF_8));
            }
            st.blobs.put("apk", out.toByteArray());
        }
        return st.blobs.get("apk");
    }

    private static void entry(ZipOutputStream zip, String name, byte[] b) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(b);
        zip.closeEntry();
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1><div>" + body + "</div></body></html>";
    }

    private static boolean html(HttpExchange ex, int status, String title, String body) throws IOException {
        BackendServer.send(ex, status, "text/html;charset=utf-8", page(title, body).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** multipart/form-data: text parts become body fields, file parts become files keyed by field and file name. */
    static void parseMultipart(byte[] raw, String contentType, BackendServer.Req r) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) r.files.put(name.group(1) + "/" + file.group(1), bytes);
            else r.body.addProperty(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
