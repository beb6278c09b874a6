package com.tutk.P2PCam264.zenrira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;
import testsupport.Account;
import testsupport.Flow;
import testsupport.Idle;

@RunWith(RobolectricTestRunner.class)
public class SleepModeSettingActivityTest {
    @After
    public void tearDown() {
        Flow.reset();
    }

    private int checkedRow(ListView list) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.iv_check).getVisibility() == View.VISIBLE)
                return i;
        return -1;
    }

    @Test
    public void showsTheCamerasSleepModeAndATapSetsIt() {
        CameraStandIn.Cam cam = Account.loggedIn(RuntimeEnvironment.getApplication()).addCamera("Nursery", "VC9511");
        cam.sleepMode = 1;
        Activity settings = Flow.settings(Flow.main(), 0);
        settings.findViewById(R.id.layoutSleepMode).performClick();
        Activity sleep = Flow.next(settings);
        ListView list = sleep.findViewById(R.id.lvTimeZone);
        Idle.until(() -> checkedRow(list) == 1, 5000);
        assertEquals("Night only", Flow.row(list, 1, R.id.ssid_tv));

        shadowOf(list).performItemClick(2);
        Idle.until(() -> checkedRow(list) == 2, 5000);
        assertEquals(2, cam.sleepMode);
    }
}
