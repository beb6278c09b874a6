package com.tutk.P2PCam264.DeviceOnCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DELUX.MultiEncryptor;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginPageActivityTest.FranceGeocoder.class)
public class LoginPageActivityTest {
    /** The host's geocoder: every place is in France. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        /**
         * Reports the geocoder as available, so a caller that checks isPresent goes on to
         * getFromLocation instead of skipping the lookup.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the max count and always returns one address with the
         * country name France; that name is what the final assertion expects among the account's
         * notifications.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.FRANCE);
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    /**
     * Spelled out so it matches requestedPermissions[0] exactly and can be handed to
     * grantPermissions.
     */
    private static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Both fields are typed before the click because the button's handler reads them when clicked;
     * the same page comes back so one instance serves several attempts.
     */
    private static Activity logIn(LoginPageActivity page, String email, String password) {
        Flow.type(page, R.id.edit_email, email);
        Flow.type(page, R.id.edit_password, password);
        page.findViewById(R.id.login_btn).performClick();
        return page;
    }

    @Test
    public void logIn() {
        String email = Account.signedUp();
        // The log-in page is built from the intent the start screen's login button really sends,
        // not a hand-made one.
        Activity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.findViewById(R.id.login).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        LoginPageActivity page = Robolectric.buildActivity(LoginPageActivity.class, intent).setup().get();

        logIn(page, email, "");
        assertEquals(page.getString(R.string.tips_all_fileds), Flow.dialog());
        logIn(page, email, "Wrong1234");
        assertEquals(page.getString(R.string.txt_api_tips_not_correct), Flow.dialog());
        // The right password on an account not yet activated opens NotVerificationActivity with
        // the e-mail as an extra; the wait only peeks, so the intent is still there for
        // getNextStartedActivity.
        logIn(page, email, "Secret123");
        Flow.until(() -> shadowOf(page).peekNextStartedActivity() != null, 5000);
        Intent notVerified = shadowOf(page).getNextStartedActivity();
        assertEquals(NotVerificationActivity.class.getName(), notVerified.getComponent().getClassName());
        assertEquals(email, notVerified.getStringExtra("email"));

        // activated through the mail's link; the phone knows where it is
        StandIns.cloud.activate(email);
        // The GPS provider is enabled with a last known fix, so a location is at hand once
        // permission is granted; the shadow geocoder ignores its coordinates anyway.
        LocationManager locations = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // After activation the same credentials succeed: the page asks for fine location, and both
        // stored values read back through MultiEncryptor.decode from the "Login Email"
        // preferences.
        logIn(page, email, "Secret123");
        Flow.until(() -> shadowOf(page).getLastRequestedPermission() != null, 5000);
        assertEquals(LOCATION, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(email, MultiEncryptor.decode(page.getSharedPreferences("Login Email", 0).getString("loginEmail", null)));
        assertEquals("Secret123", MultiEncryptor.decode(page.getSharedPreferences("Login Email", 0).getString("loginPwd", null)));

        // The grant is recorded on the shadow application before the callback is invoked by hand,
        // so a permission check made inside the callback sees it granted.
        shadowOf(page.getApplication()).grantPermissions(LOCATION);
        page.onRequestPermissionsResult(100, new String[] { LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Flow.until(() -> !StandIns.cloud.notifications(email).isEmpty(), 5000);
        assertEquals(Collections.singletonList("France"), StandIns.cloud.notifications(email));

        // the next log-in with this e-mail sends no second notify
        LoginPageActivity again = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        logIn(again, email, "Secret123");
        Flow.until(again::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        Flow.runFor(500);
        assertEquals(1, StandIns.cloud.notifications(email).size());
    }

    @Test
    public void noReplyShowsTheErrorAndStoresNothing() {
        // The property is read after StandIns.startAll, and that value is what finally restores.
        StandIns.startAll();
        String cloud = System.getProperty("vsaas.url");
        // The cloud URL now points at a local port where the request gets no reply; the page must
        // show the generic API error, and the null loginEmail shows that nothing was stored.
        System.setProperty("vsaas.url", "http://127.0.0.1:1");
        try {
            LoginPageActivity page = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
            logIn(page, Account.email(), "Secret123");
            assertEquals(page.getString(R.string.txt_api_tips_err), Flow.dialog());
            assertNull(page.getSharedPreferences("Login Email", 0).getString("loginEmail", null));
        } finally {
            System.setProperty("vsaas.url", cloud);
        }
    }
}
