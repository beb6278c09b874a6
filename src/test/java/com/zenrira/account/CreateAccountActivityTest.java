/*
 * Drives the sign-up screen under Robolectric, with the services that StandIns starts. Each case
 * fills the form through submit, taps create, and then reads either the message dialog that
 * Flow.dialog waits for or the next activity the screen started. The main case walks the
 * validation messages, then a real sign-up, a repeat of the same address, and the hand-off back to
 * the log-in page through results that are passed along by hand. The other cases pin the password
 * and e-mail rules, the cancel and timeout behaviour against a cloud that never answers, and the
 * '#'-joined preference lists.
 */
package com.zenrira.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.tutk.Kalay.Vtech.R;
import com.tutk.P2PCam264.DeviceOnCloud.AccountCreatedActivity;
import com.tutk.P2PCam264.DeviceOnCloud.LoginActivity;
import com.tutk.P2PCam264.DeviceOnCloud.LoginPageActivity;

import general.VSaaS_JSON_API;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import testsupport.Account;
import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
    /** Fills the form and taps create; gives the dialog's text. */
    private static String create(CreateAccountActivity screen, String email, String password, String confirm, boolean terms) {
        submit(screen, email, password, confirm, terms);
        // Flow.dialog waits up to 5 s for a message dialog and dismisses it, so the next call on
        // the same screen starts with no dialog open.
        return Flow.dialog();
    }

    /**
     * Every field is typed on each call, so a value left by an earlier call never decides the
     * message; only the name fields keep fixed, non-empty values.
     */
    private static void submit(CreateAccountActivity screen, String email, String password, String confirm, boolean terms) {
        Flow.type(screen, R.id.first_name, "Bob");
        Flow.type(screen, R.id.last_name, "Ray");
        Flow.type(screen, R.id.create_password, password);
        Flow.type(screen, R.id.create_confirmpw, confirm);
        Flow.type(screen, R.id.create_email, email);
        ((CheckBox) screen.findViewById(R.id.termofuse)).setChecked(terms);
        screen.findViewById(R.id.create_btn).performClick();
    }

    /**
     * A fresh sign-up screen built with no starting intent, for cases that need no log-in screen
     * before it.
     */
    private static CreateAccountActivity screen() {
        return Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
    }

    @Test
    public void createAccount() {
        StandIns.startAll();
        Activity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sign-up screen is built from the intent that the log-in button started, so its
        // result can later be handed back to start under toCreate.
        start.findViewById(R.id.createAccount).performClick();
        Intent toCreate = shadowOf(start).getNextStartedActivity();
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class, toCreate).setup().get();
        // A new address, so this sign-up never collides with an account made by another test in
        // this JVM.
        String email = Account.email();

        // Each call breaks one rule and keeps the ones before it, so the messages also pin the
        // order of the checks: empty field, e-mail format, password rules (lower-case secret123
        // fails them), mismatch, terms.
        assertEquals(screen.getString(R.string.tips_all_fileds), create(screen, "", "Secret123", "Secret123", true));
        assertEquals(screen.getString(R.string.tips_email_format), create(screen, "bob@mail", "Secret123", "Secret123", true));
        assertEquals(screen.getString(R.string.txt_create_pwd_by_rules), create(screen, email, "secret123", "secret123", true));
        assertEquals(screen.getString(R.string.tips_pwd_not_match), create(screen, email, "Secret123", "Secret124", true));
        assertEquals(screen.getString(R.string.agree_terms), create(screen, email, "Secret123", "Secret123", false));

        // The fields still hold the last call's valid values, so checking the box is what lets
        // this tap pass every check.
        Flow.type(screen, R.id.create_confirmpw, "Secret123");
        ((CheckBox) screen.findViewById(R.id.termofuse)).setChecked(true);
        screen.findViewById(R.id.create_btn).performClick();
        // The sign-up reply comes asynchronously, so the main looper is idled until an activity is
        // started, failing after 5 s.
        Flow.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        Intent created = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountCreatedActivity.class.getName(), created.getComponent().getClassName());
        assertEquals(email, created.getStringExtra("email"));
        // If the address was never stored, getStringSet gives the null default and contains
        // throws, which also fails the test.
        assertTrue(screen.getSharedPreferences("data", 0).getStringSet("email", null).contains(email));
        // The cloud must answer a log-in to the new account, which was never activated, with code
        // -5, compared as the raw JSON text.
        assertEquals("{\"code\":\"-5\"}", VSaaS_JSON_API.UserAPI_login(email, "Secret123"));

        // Signing the same address up again, from a fresh screen, must bring the account-exists
        // message.
        assertEquals(screen.getString(R.string.txt_api_tips_acc_existed), create(screen(), email, "Secret123", "Secret123", true));

        // the account-created screen's log-in button leads to the log-in page
        Activity done = Robolectric.buildActivity(AccountCreatedActivity.class, created).setup().get();
        done.findViewById(R.id.sign_btn).performClick();
        // Robolectric does not pass results between screens, so the chain is replayed by hand: the
        // done screen's result code goes to the sign-up screen, then the sign-up screen's goes to
        // the log-in screen, which must then open the log-in page.
        shadowOf(screen).receiveResult(created, shadowOf(done).getResultCode(), null);
        shadowOf(start).receiveResult(toCreate, shadowOf(screen).getResultCode(), null);
        assertTrue(done.isFinishing() && screen.isFinishing());
        assertEquals(LoginPageActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** Against a cloud that never answers: back cancels, and a new sign-up gets its own 90 s. */
    @Test
    public void backCancelsTheSignupAndTheNextOneGetsItsOwnTimeout() throws Exception {
        StandIns.startAll();
        // Port 0 picks a free loopback port; connections are queued (backlog 50) but never read or
        // answered, so every request hangs until the screen's own timeout.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String cloud = System.getProperty("vsaas.url");
        // The cloud address is swapped through the vsaas.url property and restored in finally, so
        // later tests reach the real service again.
        System.setProperty("vsaas.url", "http://127.0.0.1:" + silent.getLocalPort());
        try {
            CreateAccountActivity screen = screen();
            submit(screen, Account.email(), "Secret123", "Secret123", true);
            Flow.pressBack(screen);
            // Back during the request must hide the layoutMask overlay at once.
            assertFalse(Flow.shown(screen, R.id.layoutMask));
            // 60 s of looper time pass after the cancel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // The fields still hold valid values from submit, so a plain tap starts a second
            // sign-up.
            screen.findViewById(R.id.create_btn).performClick();
            // Now 91 s have passed since the first sign-up began; had its 90 s timeout still been
            // pending, it would have fired and hidden the mask.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(Flow.shown(screen, R.id.layoutMask));
            // 91 s into the second sign-up, its own timeout must have hidden the mask.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertFalse(Flow.shown(screen, R.id.layoutMask));
        } finally {
            System.setProperty("vsaas.url", cloud);
            silent.close();
        }
    }

    @Test
    public void passwordRules() {
        // StandIns is never started here; every case is stopped by a validation message before any
        // request is sent.
        CreateAccountActivity screen = screen();
        String rules = screen.getString(R.string.txt_create_pwd_by_rules);
        String next = screen.getString(R.string.tips_pwd_not_match);
        // a password that keeps the rules reaches the next check, the confirmation
        for (String good : new String[] { "Abcdefg1", "ABCDEFG1", "Abc1234567ab" })
            assertEquals(good, next, create(screen, "bob@mail.example", good, "x", true));
        // Rejected: 7 characters, 13 characters, no capital, no digit, and '!' in either place.
        // The accepted set shows 8 to 12 characters, with capitals alone allowed; the first
        // assertEquals argument names the failing password.
        for (String bad : new String[] { "Abcdef1", "Abc1234567abc", "abcdefg1", "Abcdefgh", "Abc1234!", "Abc!1234" })
            assertEquals(bad, rules, create(screen, "bob@mail.example", bad, bad, true));
    }

    @Test
    public void emailRules() {
        CreateAccountActivity screen = screen();
        String format = screen.getString(R.string.tips_email_format);
        // A valid address moves on to the password check, which 'x' fails; dots, plus and hyphen
        // are accepted.
        for (String good : new String[] { "bob@mail.example", "bob.ray+cam@mail-1.example.org" })
            assertEquals(good, screen.getString(R.string.txt_create_pwd_by_rules), create(screen, good, "x", "x", true));
        // Rejected: no dot after the @, nothing after it, nothing before it, a space, and a
        // doubled @.
        for (String bad : new String[] { "bob@mail", "bob@", "@mail.example", "bob ray@mail.example", "bob@@mail.example" })
            assertEquals(bad, format, create(screen, bad, "Secret123", "Secret123", true));
    }

    @Test
    public void preferenceListsAreJoinedWithHashes() {
        CreateAccountActivity screen = screen();
        // With nothing stored, the read gives one empty element, not an empty array.
        assertArrayEquals(new String[] { "" }, screen.getSharedPreference("mails"));
        screen.setSharedPreference("mails", new String[] { "a@x.example", "b@x.example" });
        // Each item is followed by '#', the last one included.
        assertEquals("a@x.example#b@x.example#", screen.getSharedPreferences("data", 0).getString("mails", null));
        assertArrayEquals(new String[] { "a@x.example", "b@x.example" }, screen.getSharedPreference("mails"));
        // Neither an empty array nor null replaces the stored list, as the check below shows.
        screen.setSharedPreference("mails", new String[0]);
        screen.setSharedPreference("mails", null);
        assertArrayEquals(new String[] { "a@x.example", "b@x.example" }, screen.getSharedPreference("mails"));
    }
}
