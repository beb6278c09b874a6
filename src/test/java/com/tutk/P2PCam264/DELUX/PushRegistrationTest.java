/*
 * Checks push registration and the remove_list retry table. removedEarlier maps a new UID to a
 * token with ThreadTPNS and then adds a remove_list row for it, the state an unmapping that did
 * not get through leaves behind. The tests then expect start-up, or
 * InitCamActivity.check_remove_list, to unmap such UIDs and delete their rows once the push server
 * confirms.
 */
package com.tutk.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.iid.InstanceID;
import com.zenrira.general.DatabaseManager;

import general.ThreadTPNS;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Account.reset();
    }

    /** Maps the UID to the push token and puts it in remove_list, as an unmapping that did not get through. */
    private String removedEarlier(String token) throws InterruptedException {
        // The nanoTime suffix gives each call a UID that no earlier mapping or row can share.
        String uid = "OLD" + System.nanoTime();
        DatabaseManager.s_GCM_token = token;
        ThreadTPNS map = new ThreadTPNS(app, uid, "Old", 2);
        map.start();
        // join makes sure the mapping exists before the row is written and before the caller goes
        // on.
        map.join();
        ContentValues row = new ContentValues();
        row.put("uid", uid);
        new DatabaseManager(app).getWritableDatabase().insert("remove_list", null, row);
        return uid;
    }

    private int removeListRows(String uid) {
        Cursor rows = new DatabaseManager(app).getReadableDatabase().query("remove_list", null, "uid = ?", new String[] { uid }, null, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void startUpRegistersAndMaps() throws Exception {
        String uid = Account.loggedIn().addCamera("Hall", "VC921").uid;
        String push = InstanceID.getInstance(app).getToken("sender", "GCM");
        String old = removedEarlier(push);
        // Clearing the token means start-up must fetch and register it again itself.
        DatabaseManager.s_GCM_token = "";

        Robolectric.buildActivity(MultiViewActivity.class).setup();
        // The mapped set must be exactly the account's camera, so the old UID has been unmapped
        // and the camera mapped.
        Flow.until(() -> StandIns.push.registered(push) && StandIns.push.mappedUids(push).equals(Collections.singleton(uid)), 10000);
        Flow.until(() -> removeListRows(old) == 0, 5000);
    }

    @Test
    public void unmappingIsRetriedUntilThePushServerConfirms() throws Exception {
        StandIns.startAll();
        String push = "push" + System.nanoTime();
        String old = removedEarlier(push);
        String server = System.getProperty("tpns.url");
        // With nothing answering at tpns.url the unmapping fails, so its row must stay and the
        // mapping must remain on the server; finally restores the URL.
        System.setProperty("tpns.url", "http://127.0.0.1:1");
        try {
            ThreadTPNS unmap = new ThreadTPNS(app, old, 1);
            unmap.start();
            unmap.join();
        } finally {
            System.setProperty("tpns.url", server);
        }
        assertEquals(1, removeListRows(old));
        assertTrue(StandIns.push.mappedUids(push).contains(old));

        // With the server reachable again, check_remove_list retries the unmapping and must delete
        // the row once it succeeds.
        InitCamActivity.check_remove_list(app);
        Flow.until(() -> removeListRows(old) == 0 && StandIns.push.mappedUids(push).isEmpty(), 5000);
    }
}
