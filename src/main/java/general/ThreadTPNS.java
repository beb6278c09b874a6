/*
 * Each instance is one job. The constructors capture the mode and either a UID and name or, for
 * modes 3 and 4, a copy of the UIDs taken at construction. start draws a ticket, and run waits
 * until every earlier ticket is done before work posts form requests. Every request carries the
 * token as its first field, and post skips the request entirely when the token is empty.
 */
package general;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tutk.P2PCam264.DELUX.InitCamActivity;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;
import com.tutk.P2PCam264.DeviceInfo;
import com.tutk.P2PCam264.MyCamera;
import com.zenrira.general.DatabaseManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps this phone's entries on the push server (the tpns.url setting) under its push token,
 * DatabaseManager.s_GCM_token: (Context) registers the token; mode 1 unmaps a UID, which stays in
 * remove_list until the server confirms, so that InitCamActivity.check_remove_list retries it;
 * mode 2 maps a UID with its name so that its events reach this phone; mode 3 unmaps the
 * account's devices at log out; mode 4 unmaps the listed cameras before they are mapped again.
 * The threads' requests go out one at a time, in the order the threads were started.
 */
public class ThreadTPNS extends Thread {
    /**
     * Chooses the type sent on registration: "baidu" when true, "gcm" otherwise.
     */
    public static boolean mSupportBaidu = false;

    private static final Object ORDER = new Object();
    /**
     * started hands out tickets in start order, and turn is the ticket allowed to run next; both
     * change only under ORDER.
     */
    private static long started = 0, turn = 0;
    private long ticket;

    private final Context context;
    private final int mode;
    private final String uid, nickName;
    private final List<String> uids = new ArrayList<String>();

    /** Registers the push token. */
    public ThreadTPNS(Context context) {
        this(context, null, null, 0);
    }

    /** Modes 3 and 4. */
    public ThreadTPNS(Context context, int mode) {
        this(context, null, null, mode);
        // Mode 3 copies the UIDs from DeviceList under its lock; mode 4 copies CameraList first
        // and reads the copy. The UIDs are fixed now, so later list changes do not affect the job.
        if (mode == 3) {
            synchronized (InitCamActivity.DeviceList) {
                for (DeviceInfo device : InitCamActivity.DeviceList)
                    uids.add(device.UID);
            }
        } else if (mode == 4) {
            for (MyCamera camera : new ArrayList<MyCamera>(InitCamActivity.CameraList))
                uids.add(camera.getUID());
        }
    }

    public ThreadTPNS(Context context, String uid, int mode) {
        this(context, uid, "", mode);
    }

    public ThreadTPNS(Context context, String uid, String nickName, int mode) {
        // Keeps the application context, so the thread holds no reference to the activity that
        // created it.
        this.context = context.getApplicationContext();
        this.uid = uid;
        this.nickName = nickName;
        this.mode = mode;
    }

    @Override
    public synchronized void start() {
        synchronized (ORDER) {
            // The ticket is taken in start, so the order follows the start calls, not
            // construction. For example, threads started as A then B get tickets 0 and 1, and B
            // waits until A's finally sets turn to 1.
            ticket = started++;
        }
        super.start();
    }

    @Override
    public void run() {
        synchronized (ORDER) {
            // An interrupt is swallowed and the wait resumes, so the thread keeps its place in
            // line.
            while (turn != ticket) {
                try {
                    ORDER.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        try {
            work();
        } finally {
            synchronized (ORDER) {
                turn++;
                ORDER.notifyAll();
            }
        }
    }

    private void work() {
        // The token is read when the job runs, not when the thread was made, so a token set after
        // start is still used.
        String token = DatabaseManager.s_GCM_token;
        switch (mode) {
            case 0:
                post("/register", "token", token, "type", mSupportBaidu ? "baidu" : "gcm", "app", context.getPackageName());
                break;
            case 1:
                // Mode 1 replaces any old remove_list row for the UID with one new row before
                // posting. That row is deleted only on HTTP 200, so a failed unmap stays queued.
                DatabaseManager db = new DatabaseManager(context);
                SQLiteDatabase sql = db.getWritableDatabase();
                sql.delete("remove_list", "uid = ?", new String[] { uid });
                ContentValues row = new ContentValues();
                row.put("uid", uid);
                sql.insert("remove_list", null, row);
                sql.close();
                if (post("/unmap", "token", token, "uid", uid))
                    db.delete_remove_list(uid);
                break;
            case 2:
                post("/map", "token", token, "uid", uid, "name", nickName);
                break;
            case 3:
            case 4:
                // Modes 3 and 4 do not check each result, and nothing is queued in remove_list for
                // them.
                for (String each : uids)
                    post("/unmap", "token", token, "uid", each);
                break;
            default:
                break;
        }
    }

    /** True when the push server took the request. Nothing is sent without a push token. */
    private static boolean post(String path, String... fields) {
        // fields[1] is the token value, because every caller passes "token" first.
        if (fields[1] == null || fields[1].length() == 0)
            return false;
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs become name=value joined by &, with URL-encoded values and null sent as empty.
            // For example, token "t" and uid "A B" give token=t&uid=A+B.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (form.length() > 0)
                    form.append('&');
                form.append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            // The system property tpns.url, when set, replaces the default base, and the path is
            // appended to it.
            String base = System.getProperty("tpns.url",
                    "https://" + MultiEncryptor.decode(VSaaS_JSON_API.DOMAIN_NAME) + ".com/tpns");
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Only HTTP 200 counts as taken; any other status or an IOException gives false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            // The connection is released on every path, including failures.
            if (conn != null)
                conn.disconnect();
        }
    }
}
