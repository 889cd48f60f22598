/*
 * Tests ChangePassword through change(), which fills the three fields, taps the button and polls
 * until the progress dialog closes. It then returns the screen's visible text for the test to
 * search. One test makes a successful change and checks the stored password, the move to Register
 * and the cleared login flag. The other goes through refused attempts, none of which may touch the
 * stored password or the session.
 */
package com.quararel.sakonmm.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.ChangePassword;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.StandIns;

/** Job 8: change the password (ChangePassword, opened from Settings). */
public class ChangePasswordTest extends AppTest {

    /**
     * The account both tests sign in as; its current password is read from the user data before
     * each change.
     */
    static final String EMAIL = "avery.quinn@company.example";

    /** Fills the three fields, taps "change password" and returns what the screen shows once the call is done. */
    static String change(AppHost host, String current, String password, String confirm) {
        ((TextView) host.current().findViewById(R.id.cp_opass)).setText(current);
        ((TextView) host.current().findViewById(R.id.cp_npass)).setText(password);
        ((TextView) host.current().findViewById(R.id.cp_cpass)).setText(confirm);
        // Some refusals show no progress dialog at all, so the loop below also stops when none is
        // showing.
        host.current().findViewById(R.id.cp_chngpass).performClick();
        Dialog progress;
        int waited = 0;
        // Polls in 200 ms steps until the latest dialog is gone or hidden, or after 50 rounds (10
        // seconds of app time), so a stuck dialog cannot hang the test.
        do {
            host.settle(200);
            progress = ShadowDialog.getLatestDialog();
        } while (progress != null && progress.isShowing() && ++waited < 50);
        return AppHost.visibleText(host.current()).toString();
    }

    @Test
    public void rightCurrentPasswordChangesItAndReturnsToRegisterLoggedOut() throws Exception {
        signIn(EMAIL);
        String old = user(EMAIL).get("Password").getAsString();
        AppHost host = AppHost.start(new Intent(app(), ChangePassword.class));
        assertTrue(change(host, old, "Changed#2024", "Changed#2024").contains("Your password has been changed successfully"));
        assertTrue(host.settle(3000) instanceof Register);
        assertFalse(prefs().getBoolean(MyConsts.KEY_LOGGED_IN));
        // Locks the shared user data while the new password is checked and the old one put back,
        // so later tests can still sign in with it.
        synchronized (StandIns.data()) {
            assertEquals("Changed#2024", user(EMAIL).get("Password").getAsString());
            user(EMAIL).addProperty("Password", old);
        }
    }

    @Test
    public void emptyFieldsDifferentPasswordsAWrongCurrentOneAndNoNetworkAreRefused() throws Exception {
        signIn(EMAIL);
        String old = user(EMAIL).get("Password").getAsString();
        AppHost host = AppHost.start(new Intent(app(), ChangePassword.class));
        // The first two cases are refused on the device before any call; the third is refused by
        // the server's password check.
        assertTrue(change(host, old, "", "Changed#2024").contains(MyConsts.EMPTY_FIELDS_MESSAGE));
        assertTrue(change(host, old, "Changed#2024", "Changed#2025").contains(MyConsts.PASSWORDS_DONT_MATCH));
        assertTrue(change(host, "Wrong#0000", "Changed#2024", "Changed#2024").contains("The current password is incorrect."));
        // The network is restored in finally, so a failed assertion cannot leave later calls
        // offline.
        networkDown(true);
        try {
            assertTrue(change(host, old, "Changed#2024", "Changed#2024").contains(MyConsts.NETWORK_ERROR_MESSAGE));
        } finally {
            networkDown(false);
        }
        // A gateway error without a body ends the call too.
        StandIns.failNext("POST auth/changepassword", 502);
        change(host, old, "Changed#2024", "Changed#2024");
        // After the 502 the progress dialog must be closed and the screen must stay put, with the
        // password unchanged and the user still logged in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.settle(3000) instanceof ChangePassword);
        assertEquals(old, user(EMAIL).get("Password").getAsString());
        assertTrue(prefs().getBoolean(MyConsts.KEY_LOGGED_IN));
    }
}
