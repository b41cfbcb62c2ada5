// Stand-in for the Aliyun OSS service the login's OSS settings point the SDK at: one bucket's objects kept in memory.
// Request signatures are NOT checked. It listens on its own loopback port with a plain socket server, because the SDK reads
// response headers by exact name (ETag, x-oss-request-id, Content-Length, x-oss-hash-crc64ecma) and com.sun.net.httpserver
// rewrites header-name case. SDK 2.9.5 treats a non-Aliyun host name as a CNAME, so object URLs are http://host:port/<key>.
package backend;

import static backend.State.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Oss {
    final ServerSocket socket;

    /** One answer: status, headers in the exact case OSS sends them, body (left out for HEAD). */
    static final class Resp {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    Oss(State st, ExecutorService pool) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> serve(st, c));
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-oss");
        t.setDaemon(true);
        t.start();
    }

    static void put(State st, String key, byte[] bytes, String type) {
        st.blobs.put(key, bytes);
        st.kv.put("oss:" + key, o("type", type == null ? "application/octet-stream" : type, "time", System.currentTimeMillis(), "meta", new JsonObject()));
    }

    /** A minimal HTTP/1.1 exchange per connection: Content-Length or chunked bodies, one request, then close. */
    private static void serve(State st, Socket c) {
        try (Socket s = c; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] line = readLine(in).split(" ");
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = readLine(in)).isEmpty(); ) if (l.indexOf(':') > 0) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(n));
                while (!readLine(in).isEmpty()) ;
            } else if (h.containsKey("content-length")) {
                body.write(in.readNBytes(Integer.parseInt(h.get("content-length"))));
            }
            URI uri = new URI(line[1]);
            Resp r;
            synchronized (st) {
                r = handle(st, line[0], uri.getPath(), BackendServer.query(uri.getRawQuery()), h, body.toByteArray());
            }
            r.headers.putIfAbsent("Content-Length", String.valueOf(r.body.length));
            r.headers.put("Date", rfc822(new Date()));
            // Each connection carries a single request and is then closed, whereas OSS keeps
            // HTTP/1.1 connections open for reuse.
            r.headers.put("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : "Error") + "\r\n");
            r.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!line[0].equals("HEAD")) out.write(r.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch; (ch = in.read()) >= 0 && ch != '\n'; ) if (ch != '\r') b.append((char) ch);
        return b.toString();
    }

    static Resp handle(State st, String method, String path, Map<String, String> q, Map<String, String> h, byte[] raw) throws Exception {
        // The bucket in every reply comes from config and the request's host is never read, so any
        // bucket name reaches the same objects; OSS routes by bucket.
        String bucket = s(obj(st.data, "oss"), "bucket"), key = path.replaceFirst("^/+", ""), upload = q.get("uploadId");
        Resp r = new Resp();
        r.headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (key.isEmpty()) return error(r, 400, "InvalidObjectName", "The specified object is not valid.");
        if (method.equals("POST") && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            st.kv.put("upload:" + id, o("key", key, "type", h.getOrDefault("content-type", "")));
            return xml(r, 200, "InitiateMultipartUploadResult", "<Bucket>" + bucket + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + id + "</UploadId>");
        }
        if (upload != null) {
            JsonObject up = st.kv.get("upload:" + upload);
            if (up == null || !s(up, "key").equals(key)) return error(r, 404, "NoSuchUpload", "The specified upload does not exist.");
            TreeMap<Integer, byte[]> parts = new TreeMap<>();
            for (Map.Entry<String, byte[]> e : st.blobs.entrySet())
                if (e.getKey().startsWith("part:" + upload + ":")) parts.put(Integer.parseInt(e.getKey().substring(e.getKey().lastIndexOf(':') + 1)), e.getValue());
            if (method.equals("PUT")) {
                st.blobs.put("part:" + upload + ":" + Integer.parseInt(q.get("partNumber")), raw);
                return object(r, raw, false);
            }
            if (method.equals("GET")) {
                StringBuilder x = new StringBuilder("<Bucket>" + bucket + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + upload + "</UploadId><IsTruncated>false</IsTruncated>");
                for (Map.Entry<Integer, byte[]> p : parts.entrySet())
                    x.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><LastModified>").append(iso(new Date()))
                            .append("</LastModified><ETag>\"").append(Crypto.md5(p.getValue()).toUpperCase()).append("\"</ETag><Size>").append(p.getValue().length).append("</Size></Part>");
                return xml(r, 200, "ListPartsResult", x.toString());
            }
            // The upload and its parts are dropped before the part list is checked, so a
            // completion that fails with InvalidPart also loses the upload; OSS keeps it until
            // completion or abort.
            st.kv.remove("upload:" + upload);
            st.blobs.keySet().removeIf(k -> k.startsWith("part:" + upload + ":"));
            if (method.equals("DELETE")) return status(r, 204);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // Only part numbers are read from the completion body; the listed ETags and their
            // order go unchecked, unlike OSS.
            Matcher m = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(raw, StandardCharsets.UTF_8));
            while (m.find()) {
                byte[] p = parts.get(Integer.parseInt(m.group(1)));
                if (p == null) return error(r, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                all.write(p);
            }
            put(st, key, all.toByteArray(), s(up, "type"));
            r.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(Crypto.crc64(all.toByteArray())));
            // This ETag is the MD5 of the joined bytes; OSS gives multipart objects an ETag that
            // is not their content MD5.
            return xml(r, 200, "CompleteMultipartUploadResult", "<Location>" + st.ossBase + "/" + esc(key) + "</Location><Bucket>" + bucket
                    + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + Crypto.md5(all.toByteArray()).toUpperCase() + "\"</ETag>");
        }
        switch (method) {
            case "PUT":
                put(st, key, raw, h.get("content-type"));
                for (Map.Entry<String, String> e : h.entrySet())
                    if (e.getKey().startsWith("x-oss-meta-")) obj(st.kv.get("oss:" + key), "meta").addProperty(e.getKey(), e.getValue());
                return object(r, raw, false);
            case "DELETE":
                st.blobs.remove(key);
                st.kv.remove("oss:" + key);
                return status(r, 204);
            case "GET":
            case "HEAD": {
                byte[] b = st.blobs.get(key);
                JsonObject meta = st.kv.get("oss:" + key);
                if (b == null || meta == null) return error(r, 404, "NoSuchKey", "The specified key does not exist.");
                r.headers.put("Content-Type", s(meta, "type"));
                r.headers.put("Last-Modified", rfc822(new Date(meta.get("time").getAsLong())));
                for (Map.Entry<String, JsonElement> e : obj(meta, "meta").entrySet()) r.headers.put(e.getKey(), e.getValue().getAsString());
                // Only bytes=N- and bytes=N-M match; a suffix range such as bytes=-100 returns the
                // whole object, while OSS serves the last bytes.
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(h.getOrDefault("range", ""));
                if (range.matches()) {
                    int from = Integer.parseInt(range.group(1)), to = range.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(range.group(2)));
                    // A start past the end gives 416 here; OSS by default ignores such a range and
                    // returns the whole object with 200.
                    if (from >= b.length) return error(r, 416, "InvalidRange", "The requested range cannot be satisfied.");
                    r.status = 206;
                    r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                    r.headers.put("ETag", "\"" + Crypto.md5(b).toUpperCase() + "\"");
                    r.body = java.util.Arrays.copyOfRange(b, from, to + 1);
                    return r;
                }
                return object(r, b, true);
            }
            default:
                // POST without uploads is refused, so appends and form uploads that OSS accepts
                // are not served.
                return error(r, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** An object's ETag, CRC64, MD5 and length; the body only when it is sent back. */
    private static Resp object(Resp r, byte[] b, boolean body) throws Exception {
        r.headers.put("ETag", "\"" + Crypto.md5(b).toUpperCase() + "\"");
        r.headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(Crypto.crc64(b)));
        r.headers.put("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(b)));
        r.headers.put("Content-Length", String.valueOf(body ? b.length : 0));
        if (body) r.body = b;
        return r;
    }

    private static Resp status(Resp r, int status) {
        r.status = status;
        return r;
    }

    private static Resp xml(Resp r, int status, String root, String inner) {
        r.status = status;
        r.headers.put("Content-Type", "application/xml");
        r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + inner + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Resp error(Resp r, int status, String code, String message) {
        return xml(r, status, "Error", "<Code>" + code + "</Code><Message>" + message + "</Message><RequestId>" + r.headers.get("x-oss-request-id") + "</RequestId>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String rfc822(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }
}
