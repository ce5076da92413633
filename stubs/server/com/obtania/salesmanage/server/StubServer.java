// Stand-in for the app's server: answers http://<app domain>/index.php?r=app/<action>&... in the app's envelope
// {"result":0,"message":"...","data":...}, computed from the in-memory Store, and serves uploaded files back.
// The app reaches it as an HTTP proxy: start() it, then useAsProxy(port) sets http.proxyHost=127.0.0.1 and
// http.proxyPort=<port>, so HttpURLConnection (Volley, Glide) sends "GET http://sale.alpha.example/index.php?... HTTP/1.1".
// A small HTTP/1.1 reader on a ServerSocket (not com.sun.net.httpserver, which rejects request lines holding the raw
// UTF-8 and spaces the app sends unencoded). Areas register their actions in the constructor.
package com.obtania.salesmanage.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The constructor registers every area's actions, binds the socket on the loopback address and
 * starts acceptLoop on a pool of daemon threads, which runs each connection on its own thread.
 * handle is synchronized, so requests reach the single Store one at a time. A request for a host
 * not in the settings' domains gets a 404. A path other than /index.php is looked up among the
 * uploads. run wraps each action's result in the envelope: an unknown action gives result 1, a
 * missing or unknown token gives -1, a Call.Fail gives its own code, and any other exception gives
 * 500. start() creates only one instance; store() and reset() read that instance, so they rely on
 * start() having been called.
 */
public class StubServer {
    private static StubServer running;
    private static final String JSON = "application/json; charset=utf-8";

    private final Map<String, Call.Action> actions = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private Store store = new Store();

    private StubServer(int port) throws IOException {
        AccountActions.register(this);
        ManagerActions.register(this);
        MemberActions.register(this);
        MineActions.register(this);
        ContactActions.register(this);
        VisitActions.register(this);
        MapActions.register(this);
        ReportActions.register(this);
        MeetingActions.register(this);
        CustomerActions.register(this);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    /** Starts the server once on 127.0.0.1:port (0 = a free port); returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        if (running == null) running = new StubServer(port);
        return running.socket.getLocalPort();
    }

    public static int start() throws IOException {
        return start(0);
    }

    public static synchronized void stop() {
        if (running == null) return;
        try { running.socket.close(); } catch (IOException ignored) { }
        running.pool.shutdownNow();
        running = null;
    }

    /** Fresh data from seed.json, no sessions, no uploads; the server keeps its port. */
    public static synchronized void reset() {
        synchronized (running) { running.store = new Store(); }
    }

    /** The live data, for tests to read back what the app stored. */
    public static Store store() {
        return running.store;
    }

    /** Sends this JVM's plain-HTTP traffic (HttpURLConnection, default ProxySelector) to the stand-in on port. */
    public static void useAsProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
    }

    /** Registers an action, matched case-insensitively; open = callable without a token. */
    public void on(String name, boolean open, Call.Action a) {
        String k = name.toLowerCase(Locale.ROOT);
        if (actions.put(k, a) != null) throw new IllegalStateException("action registered twice: " + name);
        if (open) this.open.add(k);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (Exception ignored) { }
        }
    }

    /** One keep-alive connection: request line (target may hold raw spaces/UTF-8), headers, body, reply. */
    private void serve(Socket s) {
        try (Socket so = s) {
            InputStream in = new BufferedInputStream(so.getInputStream());
            OutputStream out = new BufferedOutputStream(so.getOutputStream());
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                Map<String, String> h = new HashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                byte[] body = readBody(in, h);
                int sp = line.indexOf(' '), end = line.lastIndexOf(' ');
                if (sp < 0) break;
                String target = end > sp && line.startsWith("HTTP/", end + 1) ? line.substring(sp + 1, end) : line.substring(sp + 1);
                Reply r;
                try {
                    r = handle(target, h, body);
                } catch (Exception e) {
                    r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
                }
                out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                        + "\r\nContent-Length: " + r.body.length + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(r.body);
                out.flush();
                if ("close".equalsIgnoreCase(h.get("connection")) || line.endsWith("HTTP/1.0")) break;
            }
        } catch (IOException ignored) { }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') b.write(c);
        if (c < 0 && b.size() == 0) return null;
        String s = b.toString(UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
            for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) { }
            return b.toByteArray();
        }
        String cl = h.get("content-length");
        return cl == null ? new byte[0] : in.readNBytes(Integer.parseInt(cl.trim()));
    }

    private synchronized Reply handle(String target, Map<String, String> h, byte[] body) {
        String host = h.getOrDefault("host", "");
        if (target.regionMatches(true, 0, "http://", 0, 7)) {
            String rest = target.substring(7);
            int i = 0;
            while (i < rest.length() && rest.charAt(i) != '/' && rest.charAt(i) != '?') i++;
            host = rest.substring(0, i);
            target = i < rest.length() && rest.charAt(i) == '?' ? "/" + rest.substring(i) : rest.substring(i);
        }
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        boolean ours = false;
        for (JsonElement d : store.settings().getAsJsonArray("domains")) ours |= d.getAsString().equals(host);
        if (!ours) return new Reply(404, "text/plain", ("not an app domain: " + host).getBytes(UTF_8));
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (!path.equalsIgnoreCase("/index.php")) {
            Store.Upload u = store.files.get(path);
            return u == null ? new Reply(404, "text/plain", ("no file " + path).getBytes(UTF_8)) : new Reply(200, u.type, u.bytes);
        }
        Call c = new Call(store);
        form(q < 0 ? "" : target.substring(q + 1), c::add);
        c.action = c.p("r", "").replaceFirst("(?i)^app/", "").toLowerCase(Locale.ROOT);
        String ct = h.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) multipart(c, body, h.get("content-type"));
        else if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), c::add);
        JsonObject env = run(c);
        if (Boolean.getBoolean("stubserver.log")) System.err.println("[stub-server] " + c.action + " " + c.params.keySet() + " -> " + env.get("result"));
        return new Reply(200, JSON, gson.toJson(env).getBytes(UTF_8));
    }

    private JsonObject run(Call c) {
        JsonObject env = new JsonObject();
        try {
            Call.Action a = actions.get(c.action);
            if (a == null) throw new Call.Fail(1, "接口不存在: " + c.action);
            if (!open.contains(c.action)) {
                c.user = store.user(store.uidOf(c.p("token")));
                if (c.user == null) throw new Call.Fail(-1, "请重新登录");
            }
            Object data = a.run(c);
            env.addProperty("result", 0);
            env.addProperty("message", c.message);
            env.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
            for (Map.Entry<String, JsonElement> e : c.top.entrySet()) env.add(e.getKey(), e.getValue());
        } catch (Call.Fail f) {
            env.addProperty("result", f.code);
            env.addProperty("message", f.getMessage());
            env.addProperty("msg", f.getMessage());
        } catch (Exception e) {
            env.addProperty("result", 500);
            env.addProperty("message", "服务器错误: " + e);
            env.addProperty("msg", "服务器错误: " + e);
        }
        return env;
    }

    /** k=v&k=v, values decoded leniently (raw UTF-8, spaces, stray '%' kept). */
    private static void form(String s, BiConsumer<String, String> to) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            to.accept(urldecode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : urldecode(kv.substring(e + 1)));
        }
    }

    /** %XX and '+' decoding that leaves anything else (raw UTF-8, bad escapes) as it is. */
    public static String urldecode(String s) {
        byte[] b = s.getBytes(UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int hi = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (b[i] == '%' && lo >= 0) {
                o.write(hi * 16 + lo);
                i += 2;
            } else o.write(b[i] == '+' ? ' ' : b[i]);
        }
        return o.toString(UTF_8);
    }

    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(.+)$");

    private static void multipart(Call c, byte[] body, String contentType) {
        String b = contentType.replaceFirst("(?i).*boundary=", "").replaceFirst(";.*", "").replace("\"", "").trim();
        byte[] delim = ("--" + b).getBytes(ISO_8859_1);
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start), he = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || he < 0 || he > next) break;
            String head = new String(body, start, he - start, UTF_8);
            byte[] content = Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (name != null && file == null) c.add(name, new String(content, UTF_8));
            else if (name != null) {
                Matcher m = PART_TYPE.matcher(head);
                c.files.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(new Store.Upload(file, m.find() ? m.group(1).trim() : "application/octet-stream", content));
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
