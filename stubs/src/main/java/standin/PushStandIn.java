// Stand-in for the push-mapping server (a server that can't be had here) that general.ThreadTPNS
// calls, over HTTP on loopback: records each push token's registration and which camera UIDs are
// mapped to it (POST /register, /map, /unmap), and answers what is mapped (GET /mapped?token=).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushStandIn {
    private final HttpServer server;
    private final Map<String, String> registrations = new HashMap<String, String>();
    private final Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();

    private PushStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = CloudStandIn.form(exchange);
            String token = form.get("token");
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String reply = "{\"result\":\"ok\"}";
            int status = 200;
            synchronized (this) {
                Map<String, String> mapped = token == null ? null : mappings.get(token);
                if (token == null || token.isEmpty()) {
                    status = 400;
                    reply = "{\"result\":\"no token\"}";
                } else if (route.equals("POST /register")) {
                    registrations.put(token, form.get("type") + " " + form.get("app"));
                } else if (route.equals("POST /map")) {
                    if (mapped == null)
                        mappings.put(token, mapped = new LinkedHashMap<String, String>());
                    mapped.put(form.get("uid"), form.get("name"));
                } else if (route.equals("POST /unmap")) {
                    if (mapped != null)
                        mapped.remove(form.get("uid"));
                } else if (route.equals("GET /mapped")) {
                    StringBuilder uids = new StringBuilder();
                    for (String uid : mappedUids(token))
                        uids.append(uids.length() == 0 ? "" : ",").append(CloudStandIn.q(uid));
                    reply = "{\"registered\":" + registrations.containsKey(token) + ",\"uids\":[" + uids + "]}";
                } else {
                    status = 404;
                    reply = "{\"result\":\"not found\"}";
                }
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    public static PushStandIn start(int port) throws IOException {
        return new PushStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PushStandIn push = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("push stand-in on http://127.0.0.1:" + push.getPort());
    }

    public synchronized boolean registered(String token) {
        return registrations.containsKey(token);
    }

    /** The UIDs mapped to the token, in the order they were mapped. */
    public synchronized Set<String> mappedUids(String token) {
        Map<String, String> mapped = mappings.get(token);
        return mapped == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(mapped.keySet());
    }
}
