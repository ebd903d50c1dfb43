/*
 * The tests' scorer and diagnostics server on loopback: it answers each path with the replies a
 * test queued for it (a status and a body), else 200 {}, and keeps
 * every request. Loading it points dreams.scorer and dreams.reports at it, so a test class loads
 * it before the app's classes.
 */
package us.sysanor.dreamsscorer;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

final class Loopback {
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static final Map<String, Queue<Object[]>> replies = new ConcurrentHashMap<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("Cookie") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
                Queue<Object[]> q = replies.get(path.startsWith("/api/scorer/live/") ? "/api/scorer/live/" : path);
                Object[] r = q == null ? null : q.poll();
                if (r != null && (int) r[0] == 0) { ex.close(); return; }
                byte[] out = (r == null ? "{}" : (String) r[1]).getBytes(UTF_8);
                ex.sendResponseHeaders(r == null ? 200 : (int) r[0], out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("dreams.scorer", base);
            System.setProperty("dreams.reports", base + "/reports");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The next request to path, and the one retry that Java's HTTP client makes of it, find the
     *  connection closed with no answer. */
    static void drop(String path) { reply(path, 0, ""); reply(path, 0, ""); }

    static void reset() { requests.clear(); replies.clear(); }

    static void reply(String path, int status, String body) {
        replies.computeIfAbsent(path, k -> new ConcurrentLinkedQueue<>()).add(new Object[]{status, body});
    }

    /** The requests whose method and path start with prefix, e.g. "POST /api/scorer/op". */
    static List<String> to(String prefix) {
        List<String> l = new ArrayList<>();
        synchronized (requests) { for (String r : requests) if (r.startsWith(prefix)) l.add(r); }
        return l;
    }
}
