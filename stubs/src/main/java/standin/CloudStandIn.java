// Stand-in for the cloud account service (a server that can't be had here): the API that
// general.VSaaS_JSON_API calls, over HTTP on loopback, doing the work in memory. Accounts are
// signed up inactive; the activation mail's link (GET /user/activate?key=...) or activate(email)
// activates them. Tokens come from e-mail and password; its failure texts are the app's
// res_unable_auth and res_account_disable. A camera UID can be added to an account only when it
// is known (knownUid / knownUids, which StandIns wires to the camera stand-in).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class CloudStandIn {
    public static final String UNABLE_AUTH = "Unable to login with provided credentials.";
    public static final String ACCOUNT_DISABLED = "User account is disabled.";

    private static class Account {
        String email, password, firstName, lastName, language, activationKey;
        boolean active, blocked;
        final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
        final List<String> notifyCountries = new ArrayList<String>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Set<String> knownUids = new HashSet<String>();
    private Predicate<String> uidCheck;

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String reply;
            int status = 200;
            try {
                Map<String, String> form = form(exchange);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                synchronized (this) {
                    Account user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                    reply = handle(route, form);
                    if (reply == null && (user == null || user.blocked)) {
                        status = 401;
                        reply = "{\"code\":\"-3\",\"detail\":\"Invalid token.\"}";
                    } else if (reply == null && (reply = handle(route, form, user)) == null) {
                        status = 404;
                        reply = "{\"code\":\"-99\",\"detail\":\"Not found.\"}";
                    }
                }
            } catch (RuntimeException e) {
                status = 500;
                reply = "{\"code\":\"-99\",\"detail\":" + q(String.valueOf(e)) + "}";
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

    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud stand-in on http://127.0.0.1:" + cloud.getPort());
    }

    /** Does what the activation mail's link does. */
    public synchronized void activate(String email) {
        Account account = accounts.get(email);
        if (account != null) {
            account.active = true;
            account.activationKey = null;
        }
    }

    /** Blocks the account: no token, no log-in, no activation mail. */
    public synchronized void block(String email) {
        Account account = accounts.get(email);
        if (account != null)
            account.blocked = true;
    }

    /** Makes a camera UID known, so that an account may add it. */
    public synchronized CloudStandIn knownUid(String uid) {
        knownUids.add(uid);
        return this;
    }

    /** Also takes as known each UID this check accepts. */
    public synchronized void knownUids(Predicate<String> check) {
        uidCheck = check;
    }

    /** The countries of the account's notify calls, in order. */
    public synchronized List<String> notifications(String email) {
        Account account = accounts.get(email);
        return account == null ? new ArrayList<String>() : new ArrayList<String>(account.notifyCountries);
    }

    /** The reply's JSON text to a call made without a token; null: no such call. */
    private String handle(String route, Map<String, String> form) {
        String email = form.get("email");
        Account account = email == null ? null : accounts.get(email);
        switch (route) {
            case "POST /user/signup":
                if (account != null)
                    return code("-4");
                account = new Account();
                account.email = email;
                account.password = form.get("password");
                account.firstName = form.get("first_name");
                account.lastName = form.get("last_name");
                account.language = form.get("language");
                accounts.put(email, account);
                mail(account);
                return code("1");
            case "POST /user/activation":
                if (account == null)
                    return code("-1");
                if (account.blocked)
                    return code("-8");
                if (account.active)
                    return code("-7");
                mail(account);
                return code("1");
            case "GET /user/activate":
                for (Account each : accounts.values()) {
                    if (each.activationKey != null && each.activationKey.equals(form.get("key"))) {
                        each.active = true;
                        each.activationKey = null;
                        return code("1");
                    }
                }
                return code("-1");
            case "POST /user/login":
                if (account == null || !account.password.equals(form.get("password")))
                    return code("-2");
                if (account.blocked)
                    return code("-8");
                return code(account.active ? "1" : "-5");
            case "POST /auth/token":
                if (account == null || !account.password.equals(form.get("password")))
                    return "{\"code\":\"-2\",\"detail\":" + q(UNABLE_AUTH) + "}";
                if (account.blocked || !account.active)
                    return "{\"code\":\"-2\",\"detail\":" + q(ACCOUNT_DISABLED) + "}";
                String token = UUID.randomUUID().toString();
                tokens.put(token, account);
                return "{\"code\":\"1\",\"token\":" + q(token) + "}";
            case "POST /user/password/forgot":
                return code(account == null ? "-1" : "1");
            default:
                return null;
        }
    }

    /** The reply's JSON text to a call made for the account; null: no such call. */
    private String handle(String route, Map<String, String> form, Account user) {
        String uid = form.get("uid");
        Map<String, String> device = uid == null ? null : user.devices.get(uid);
        switch (route) {
            case "GET /user/profile":
                return "{\"code\":\"1\",\"result\":{\"email\":" + q(user.email) + ",\"first_name\":" + q(user.firstName)
                        + ",\"last_name\":" + q(user.lastName) + "}}";
            case "POST /user/profile":
                user.firstName = form.get("first_name");
                user.lastName = form.get("last_name");
                return code("1");
            case "POST /user/password":
                if (!user.password.equals(form.get("old_password")))
                    return code("-2");
                user.password = form.get("new_password");
                return code("1");
            case "POST /user/notify":
                user.notifyCountries.add(form.get("country"));
                return code("1");
            case "GET /device/list":
                StringBuilder list = new StringBuilder();
                for (Map<String, String> each : user.devices.values()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"uid\":").append(q(each.get("uid")))
                            .append(",\"nickname\":").append(q(each.get("nickname")))
                            .append(",\"account\":").append(q(each.get("account")))
                            .append(",\"password\":").append(q(each.get("password")))
                            .append(",\"channel\":").append(Integer.parseInt(each.get("channel"))).append('}');
                }
                return "{\"code\":\"1\",\"result\":[" + list + "]}";
            case "POST /device/add":
                if (uid == null || !(knownUids.contains(uid) || (uidCheck != null && uidCheck.test(uid))))
                    return code("-2");
                device = new HashMap<String, String>();
                device.put("uid", uid);
                device.put("account", form.get("account"));
                device.put("password", form.get("password"));
                device.put("nickname", form.get("nickname"));
                device.put("channel", String.valueOf(Integer.parseInt(form.get("channel"))));
                user.devices.put(uid, device);
                return code("1");
            case "POST /device/update":
                if (device == null)
                    return code("-1");
                device.put("nickname", form.get("nickname"));
                return code("1");
            case "POST /device/remove":
                return code(user.devices.remove(uid) == null ? "-1" : "1");
            case "POST /device/password":
                if (device == null)
                    return code("-1");
                device.put("password", form.get("password"));
                return code("1");
            default:
                return null;
        }
    }

    /** "Sends" the activation mail: a new link, printed. */
    private void mail(Account account) {
        account.activationKey = UUID.randomUUID().toString();
        System.out.println("activation mail to " + account.email + ": http://127.0.0.1:" + getPort()
                + "/user/activate?key=" + account.activationKey);
    }

    private static String code(String code) {
        return "{\"code\":\"" + code + "\"}";
    }

    /** A JSON string. */
    static String q(String text) {
        if (text == null)
            return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    /** The query's and the form body's fields. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            body.write(buf, 0, n);
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[] { query, body.toString("UTF-8") }) {
            if (text == null || text.isEmpty())
                continue;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
