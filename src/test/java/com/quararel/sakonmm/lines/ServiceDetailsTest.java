package com.quararel.sakonmm.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.activities.ServiceDetails;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.StandIns;

public class ServiceDetailsTest extends LinesBase {

    /** The intent the dashboard's line row (Dashboard2) builds for its View button. */
    static Intent details(String number) {
        // The number goes in as bare digits and the screen formats it, so 5555550123 is expected
        // back as (555) 555-0123 while the Support screen still receives the bare digits.
        return new Intent(app(), ServiceDetails.class).putExtra("PhNo", number).putExtra("DevType", 1)
                .putExtra("Model", "iPhone 13").putExtra("COSTBOOL", true).putExtra("SERIAL", "F2LXK1ABCD12");
    }

    @Test
    public void showsTheLineAndSharesItsScreenshotWithSupport() throws Exception {
        AppHost host = open("dana.reyes@acme.example", details("5555550123"));
        Activity screen = host.current();
        // Apart from the formatted number and the model taken from the intent, these texts are
        // fields of the line's record that the screen loads once it opens.
        assertShows(screen, "(555) 555-0123", "iPhone 13", "89014103211118510720", "IL", "YES", "Billing",
                "Active", "2023-03-01", "2025-02-28");

        // The storage permissions are granted before the share tap, because the screenshot is
        // written to a file and assertScreenshotMailed fails if that file is empty.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.css_share).performClick();
        assertScreenshotMailed(host);

        screen.findViewById(R.id.css_cost).performClick();
        // Cost opens on top of the details screen. Its back button and the settle that follows
        // bring the details screen back on top before its Support button is checked.
        assertShows(host.settle(1000), "Service line Cost: (555) 555-0123", "USD 100.20");
        host.current().findViewById(R.id.tb_back).performClick();
        host.settle(300);
        assertSupportOpensFor(host, screen, "5555550123");
    }

    @Test
    public void anExpiredSessionOpensRegisterAndRetryLoadsTheLine() throws Exception {
        signIn("dana.reyes@acme.example");
        // The working token is kept so it can be restored after Register has been reached.
        String token = prefs().getString(MyConsts.KEY_AUTH_TOKEN);
        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, "expired-token");
        AppHost host = AppHost.start(details("5555550123"));
        assertEquals(Register.class, host.current().getClass());

        // Signed in again (the token Register saves) and back on the line's screen.
        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, token);
        // Finishing Register returns to the details screen. Its first load failed, so it shows the
        // retry prompt, and the restored token lets the retry succeed.
        host.current().finish();
        Activity screen = host.settle(300);
        assertShows(screen, "Tap to retry");
        screen.findViewById(R.id.sd_retry).performClick();
        host.settle(1000);
        assertShows(screen, "(555) 555-0123", "Active");
    }

    @Test
    public void aLineWithoutAnUpgradeDateIsEligible() throws Exception {
        JsonObject line = StandIns.data().getAsJsonArray("lines").get(0).getAsJsonObject();
        JsonElement date;
        // The remove and the add happen under the lock on the shared data object, as the restore
        // below does. The old value is kept so it can be put back.
        synchronized (StandIns.data()) {
            date = line.remove("UpgradeEligibilityDate");
            line.add("UpgradeEligibilityDate", JsonNull.INSTANCE);
        }
        // The finally block puts the original date back even when an assertion fails, so other
        // tests still see the dated record.
        try {
            AppHost host = open("dana.reyes@acme.example", details("5555550123"));
            assertShows(host.current(), "(555) 555-0123", "YES");
        } finally {
            synchronized (StandIns.data()) {
                line.add("UpgradeEligibilityDate", date);
            }
        }
    }

    @Test
    public void aNumberNotOnTheAccountShowsNoDetails() throws Exception {
        // A number that is not among the account's lines shows a message on the screen instead of
        // details, and the latest dialog must not be left showing over it.
        AppHost host = open("dana.reyes@acme.example", details("5555550145"));
        assertShows(host.current(), "No details found for this line");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
