// Stand-in for the app's backend: an HTTP server on the loopback address serving the /api/... paths, pages and an OSS store.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static BackendServer running;
    final State state;
    private final HttpServer http;
    private final Oss oss;
    private final String base;
    final Map<String, Api> api = new LinkedHashMap<>();
    final Set<String> open = new HashSet<>();

    interface Api {
        Object call(Req r) throws Exception;
    }

    /** One API call: query, the decrypted JSON body (or multipart fields), files, and the user its token names. */
    static final class Req {
        String path;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject user;

        String s(String k) {
            return State.s(body, k);
        }

        String uid() {
            return State.s(user, "id");
        }
    }

    /** The running server of this JVM, started on a free port on first call. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    BackendServer(int port) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        state = new State(base);
        Account.register(this);
        Messages.register(this);
        Contacts.register(this);
        Schedules.register(this);
        Reports.register(this);
        Workbench.register(this);
        Mine.register(this);
        Misc.register(this);
        Im.install(state);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        oss = new Oss(state, pool);
        // the OSS SDK needs a host name endpoint (with an IP one it builds broken URLs), so objects are reached by the loopback name
        state.ossBase = "http://" + loopback.getHostName() + ":" + oss.socket.getLocalPort();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public String baseUrl() {
        return base;
    }

    /** The last SMS code sent to a phone (as a test reads it off the phone). */
    public String lastSmsCode(String phone) {
        synchronized (state) {
            return State.s(state.captchas.get(State.phoneKey(phone)), "code");
        }
    }

    public void stop() {
        http.stop(0);
        try {
            oss.socket.close();
        } catch (IOException ignored) {
        }
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (running == null) running = s;
        System.out.println(s.baseUrl());
    }

    void add(String path, Api a) {
        api.put(path, a);
    }

    void addOpen(String path, Api a) {
        api.put(path, a);
        open.add(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = read(ex.getRequestBody());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            Api a = api.get(path);
            if (a != null) {
                send(ex, 200, "application/json;charset=utf-8", callApi(path, a, query, raw, ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8));
            } else if (!Files.handle(this, ex, path, query)) {
                String err = State.o("success", 0, "data", "接口不存在: " + path).toString();
                send(ex, 404, "application/json;charset=utf-8", err.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String callApi(String path, Api a, Map<String, String> query, byte[] raw, String contentType) {
        Req r = new Req();
        r.path = path;
        r.query = query;
        try {
            if (contentType != null && contentType.startsWith("multipart/")) {
                Files.parseMultipart(raw, contentType, r);
            } else if (raw.length > 0) {
                JsonElement e = JsonParser.parseString(Crypto.dec(new String(raw, StandardCharsets.UTF_8)));
                r.body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
        } catch (Exception e) {
            return State.o("success", 0, "data", "请求数据无法解密").toString();
        }
        JsonObject data;
        synchronized (state) {
            r.user = state.userByToken(query.get("access_token"));
            try {
                if (r.user == null && !open.contains(path)) throw new State.Biz(-1, "登录已失效，请重新登录");
                Object out = a.call(r);
                data = out instanceof JsonObject ? (JsonObject) out : new JsonObject();
                data.addProperty("code", 1);
                if (!data.has("message")) data.addProperty("message", "操作成功");
            } catch (State.Biz b) {
                data = State.o("code", b.code, "message", b.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return State.o("success", 0, "data", "服务器内部错误").toString();
            }
        }
        return State.o("success", 1, "data", data).toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            else if (!kv.isEmpty()) q.put(kv, "");
        }
        return q;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
