/*
 * Wraps each cloud account and device call as one form-encoded HTTP request, built by request,
 * which every public method reaches with its path, an optional bearer token and its name, value
 * pairs. The host is read again on every call, so setting vsaas.url at any time redirects the
 * calls that follow. JWT_Auth and JWT_Auth_Two send the same token request and differ only in what
 * they return when no token comes back. The token they return is what the profile, password and
 * device calls expect, and every call blocks for the whole network round trip.
 */
package general;

import com.tutk.P2PCam264.DELUX.MultiEncryptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud account API. Each call sends one HTTP request to the base address of the vsaas.url
 * setting (default the cloud's own address) and returns the reply's JSON text, or null when no
 * reply came. Replies carry "code" as a string, "1" meaning success; the profile and the device
 * list come in "result". Calls that act for the account take the token of JWT_Auth.
 */
public class VSaaS_JSON_API {
    /** MultiEncryptor's encoding of the cloud's host name. */
    public static final String DOMAIN_NAME = "YmFieWNhbS5leGFtcGxlvraAuw==";

    private static String baseUrl() {
        return System.getProperty("vsaas.url", "https://" + MultiEncryptor.decode(DOMAIN_NAME) + ".com");
    }

    public static String UserAPI_login(String email, String password) {
        return request("POST", "/user/login", null, "email", email, "password", password);
    }

    public static String UserAPI_Signup(String email, String password, String firstName, String lastName, String language) {
        return request("POST", "/user/signup", null, "email", email, "password", password,
                "first_name", firstName, "last_name", lastName, "language", language);
    }

    /** Sends the activation mail again. */
    public static String UserAPI_ACTIVE_EMAIL(String email) {
        return request("POST", "/user/activation", null, "email", email);
    }

    public static String UserAPI_ForgotPassword(String email) {
        return request("POST", "/user/password/forgot", null, "email", email);
    }

    /** "result" holds first_name and last_name. */
    public static String UserAPI_Profile(String token) {
        return request("GET", "/user/profile", token);
    }

    public static String UserAPI_UpdateProfile(String firstName, String lastName, String token) {
        return request("POST", "/user/profile", token, "first_name", firstName, "last_name", lastName);
    }

    public static String UserAPI_ChangePassword(String token, String oldPassword, String newPassword) {
        return request("POST", "/user/password", token, "old_password", oldPassword, "new_password", newPassword);
    }

    public static String UserAPI_SendNotify(String country, String model, String timestamp, String release, String token) {
        return request("POST", "/user/notify", token, "country", country, "model", model,
                "timestamp", timestamp, "release", release);
    }

    /** The token for the account, or null. */
    public static String JWT_Auth(String email, String password) {
        String reply = request("POST", "/auth/token", null, "email", email, "password", password);
        try {
            // A reply that is not JSON, or that has no token field, makes the constructor or
            // getString throw JSONException, so it ends as null, the same as no reply at all.
            return reply == null ? null : new JSONObject(reply).getString("token");
        } catch (JSONException e) {
            return null;
        }
    }

    /** The token; or the cloud's own failure text when it refuses; or null when no reply came. */
    public static String JWT_Auth_Two(String email, String password) {
        String reply = request("POST", "/auth/token", null, "email", email, "password", password);
        if (reply == null)
            return null;
        try {
            JSONObject obj = new JSONObject(reply);
            // A reply with neither token nor detail makes getString throw, and the method returns
            // null. For example {"detail":"x"} returns x, while {"token":"t"} returns t.
            return obj.has("token") ? obj.getString("token") : obj.getString("detail");
        } catch (JSONException e) {
            return null;
        }
    }

    /** "result" holds the devices: uid, nickname, account, password, channel. */
    public static String DevicecAPI_List(String token) {
        return request("GET", "/device/list", token);
    }

    public static String DevicecAPI_Add(String token, String uid, String account, String password, String nickName, String channel) {
        return request("POST", "/device/add", token, "uid", uid, "account", account, "password", password,
                "nickname", nickName, "channel", channel);
    }

    public static String DeviceAPI_Update(String token, String uid, String nickName) {
        return request("POST", "/device/update", token, "uid", uid, "nickname", nickName);
    }

    public static String DeviceAPI_Remove(String token, String uid) {
        return request("POST", "/device/remove", token, "uid", uid);
    }

    public static String DeviceAPI_ChangePwd(String token, String uid, String password) {
        return request("POST", "/device/password", token, "uid", uid, "password", password);
    }

    /** fields are name, value pairs, sent as a form (GET: as the query). */
    private static String request(String method, String path, String token, String... fields) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Walks the fields two at a time. The i + 1 bound drops a trailing name that has no
            // value, so three fields send only the first pair. A null value is sent as empty, so a
            // null nickname sends nickname=.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (form.length() > 0)
                    form.append('&');
                form.append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            // GET carries the form in the query and sends no body. With no fields the ? is left
            // off, so the profile call goes to the base address plus /user/profile exactly.
            String url = baseUrl() + path + (method.equals("GET") && form.length() > 0 ? "?" + form : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting waits at most 15 s and each read at most 30 s. A timeout is an
            // IOException and so ends as null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            // Calls made before login pass a null token and are sent without an Authorization
            // header.
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            // Every other method sends the form as a UTF-8 body. setDoOutput has to come before
            // getOutputStream.
            if (!method.equals("GET")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // Replies with a status of 400 or more are read from the error stream, so the cloud's
            // failure JSON, such as the detail that JWT_Auth_Two reads, reaches the caller instead
            // of an exception. When there is no error stream, the result is null.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4 KB chunks until read returns -1, then decodes the whole body at
            // once, so a multi-byte character split across two chunks still decodes correctly.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            // Every I/O failure, an unreachable host or a timeout included, becomes null, so
            // callers read null as no reply.
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (conn != null)
                conn.disconnect();
        }
    }
}
