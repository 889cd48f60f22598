/*
 * Drives the call-scheduling and SMS screens for a signed-in user. Numbers are entered through the
 * PhAlert2 dialog by enterNumber(), and the field then holds "+" followed by the code and the
 * number. Tests check the tickets and SMS records kept in StandIns, the toasts and messages shown,
 * and that closing the final dialog leaves no current activity. Empty and overlong input, a stale
 * auth token and a call permission granted after the request are each covered.
 */
package com.quararel.sakonmm.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.SendSMS;
import com.quararel.sakonmm.activities.TalkToUs;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubs.AppHost;
import stubs.StandIns;

/** Jobs 22 and 23: TalkToUs and SendSMS, opened from a support footer. */
public class TalkAndSmsTest extends AppTest {

    /**
     * Also expected inside the ticket description, so it must match the address passed to signIn.
     */
    static final String EMAIL = "robin.hale@acme.example";

    @Before
    public void signInRobin() throws Exception {
        signIn(EMAIL);
    }

    @Test
    public void schedulesACallAtLeastEightHoursAhead() throws Exception {
        // Taken before the screen opens so that the scheduled time has a lower bound.
        long start = System.currentTimeMillis();
        AppHost host = AppHost.start(new Intent(app(), TalkToUs.class));
        Activity screen = host.current();
        assertTrue(AppHost.visibleText(screen).contains("CALL +1 (555) 555-0199"));
        enterNumber(screen, R.id.ttu_phno, "1", "5555550188");
        assertEquals("+15555550188", text(screen, R.id.ttu_phno));

        screen.findViewById(R.id.ttu_schedule).performClick();
        host.settle(1500);
        JsonObject ticket = last("tickets");
        assertEquals("Schedule a Call Request", ticket.get("Summary").getAsString());
        String description = ticket.get("Description").getAsString();
        assertTrue(description.contains("Phone Number: +15555550188\nEmail: " + EMAIL));
        // 18 is the length of "Call Date & Time: ", so the rest of the description is the date, in
        // the Date.toString pattern parsed below.
        String when = description.substring(description.indexOf("Call Date & Time: ") + 18);
        long at = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(when).getTime();
        // The call must fall eight hours (28,800,000 ms) after start, with one minute allowed
        // before and two after. For a start of 0, that accepts 28,740,000 through 28,919,999 ms.
        assertTrue(when, at >= start + 8 * 3600_000L - 60_000 && at < start + 8 * 3600_000L + 120_000);
        assertEquals(1, prefs().getInt(MyConsts.KEY_FEED_COUNT));

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleText(screen).contains("Request submitted"));
        alert.findViewById(R.id.mdma_close).performClick();
        // A null from settle means no activity is current, so closing the confirmation has ended
        // the screen.
        assertNull(host.settle(500));
    }

    @Test
    public void callsSupportOnceThePhonePermissionIsGranted() {
        AppHost host = AppHost.start(new Intent(app(), TalkToUs.class));
        Activity screen = host.current();
        screen.findViewById(R.id.ttu_call).performClick();
        host.settle(300);
        // The first tap only asks for CALL_PHONE. One intent has already left the app by then,
        // which is why the call intent is expected at index 1.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, host.outside().size());

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is set on the app before the result arrives with request code 123. The call
        // then dials the shown support number with the plus sign, spaces and punctuation removed.
        screen.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle(300);
        Intent call = host.outside().get(1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:15555550199", call.getDataString());
    }

    @Test
    public void refusesAMissingNumberAndShowsTheServersError() throws Exception {
        AppHost host = AppHost.start(new Intent(app(), TalkToUs.class));
        Activity screen = host.current();
        JsonElement lastTicketId = last("tickets").get("Id");
        enterNumber(screen, R.id.ttu_phno, "", "5555550188");
        // An empty country code is refused by a toast. A 16-digit number is refused too and leaves
        // the field empty, so the schedule tap then shows the phone-required message.
        assertEquals(MyConsts.EMPTY_FIELDS_MESSAGE, ShadowToast.getTextOfLatestToast());
        enterNumber(screen, R.id.ttu_phno, "1", "5555550188555555");
        assertEquals("Phone number should be less than 15 digit", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.ttu_phno));
        screen.findViewById(R.id.ttu_schedule).performClick();
        host.settle(300);
        assertTrue(AppHost.visibleText(screen).contains(MyConsts.PHONE_REQUIRED_MSG));

        // With a stale token the request is refused: the session message shows, the newest ticket
        // Id is unchanged and the entered number stays in the field.
        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, "stale");
        enterNumber(screen, R.id.ttu_phno, "1", "5555550188");
        screen.findViewById(R.id.ttu_schedule).performClick();
        host.settle(1500);
        assertTrue(AppHost.visibleText(screen).contains("Your session has expired. Please sign in again."));
        assertEquals(lastTicketId, last("tickets").get("Id"));
        assertEquals("+15555550188", text(screen, R.id.ttu_phno));
    }

    @Test
    public void sendsTheNumberAndMessageToSupportBySmsButNoEmptyField() {
        AppHost host = AppHost.start(new Intent(app(), SendSMS.class));
        Activity screen = host.current();
        // Counted first so the checks compare against the list as it stood when the test began,
        // rather than assuming it is empty.
        int sent = StandIns.sms().size();
        enterNumber(screen, R.id.ss_phno, "1", "5555550188");
        screen.findViewById(R.id.ss_send).performClick();
        host.settle(500);
        // With a number but no message the send is refused and no SMS is added.
        assertTrue(AppHost.visibleText(screen).contains(MyConsts.EMPTY_FIELDS_MESSAGE));
        assertEquals(sent, StandIns.sms().size());

        ((EditText) screen.findViewById(R.id.ss_mymsg)).setText("My line has no signal.");
        screen.findViewById(R.id.ss_send).performClick();
        host.settle(1500);
        assertEquals(sent + 1, StandIns.sms().size());
        // The body joins the entered number and the message with " - ", and it goes to the support
        // number, not to the one entered.
        assertEquals("+15555550188 - My line has no signal.", StandIns.sms().get(sent).body);
        assertEquals("+15555550111", StandIns.sms().get(sent).to);

        ShadowDialog.getLatestDialog().findViewById(R.id.mdma_close).performClick();
        assertNull(host.settle(500));
    }

    /** Taps the phone field and fills PhAlert2 as the user does. */
    static void enterNumber(Activity screen, int field, String code, String number) {
        // The newest dialog after the tap is taken to be the phone dialog, so nothing else may
        // open a dialog in between.
        screen.findViewById(field).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.ph2_code)).setText(code);
        ((EditText) phone.findViewById(R.id.ph2_phno)).setText(number);
        phone.findViewById(R.id.ph2_submit).performClick();
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
