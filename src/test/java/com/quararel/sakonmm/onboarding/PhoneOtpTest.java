/*
 * Covers phone verification in Walkthrough2. chatToPhoneAlert answers the scripted chat until
 * PhNoAlert shows, and submitPhone fills the dialog and submits it. lastCode reads the four-digit
 * code from the last SMS the gateway took, and typeCode enters it in the OTP dialog. idle advances
 * the main looper's clock, so the chat's delays and the resend countdown pass without real
 * waiting. The tests cover right and wrong codes, the chat rows' logos, refused numbers, a changed
 * number and a resend after a failed send.
 */
package com.quararel.sakonmm.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Congratulations;
import com.quararel.sakonmm.activities.Walkthrough2;
import com.quararel.sakonmm.dialogs.OTP;
import com.quararel.sakonmm.dialogs.PhNoAlert;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.AppHost;
import stubs.StandIns;

/** Job 5: Walkthrough2's script, the phone number (PhNoAlert), the SMS gateway and the code (OTP). */
public class PhoneOtpTest extends AppTest {

    /** Runs Walkthrough2's script as the user answers it, up to the phone number dialog. */
    static AppHost chatToPhoneAlert() throws Exception {
        signIn("dana.reyes@acme.example");
        AppHost host = AppHost.start(new Intent(app(), Walkthrough2.class));
        // Each idle lets the next scripted messages and answer buttons appear; the first answer is
        // picked twice to reach the phone prompt.
        idle(8);
        host.current().findViewById(R.id.bo_one).performClick();
        idle(4);
        host.current().findViewById(R.id.bo_one).performClick();
        idle(8);
        assertTrue(AppHost.visibleText(host.current()).contains("Please enter it below."));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhNoAlert);
        return host;
    }

    /** Runs the main looper this many seconds ahead (the chat's and the countdown's delays). */
    static void idle(int seconds) {
        // idleFor runs, in order, the main looper's tasks that fall due within this time, so
        // delayed messages and timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Types a country code and number into the shown PhNoAlert and submits them. */
    static void submitPhone(AppHost host, String code, String number) {
        Dialog alert = ShadowDialog.getLatestDialog();
        ((TextView) alert.findViewById(R.id.ph_code)).setText(code);
        ((TextView) alert.findViewById(R.id.ph_phno)).setText(number);
        // Settling after submit lets the SMS request finish and the OTP dialog open.
        alert.findViewById(R.id.ph_submit).performClick();
        host.settle(1000);
    }

    /** Types the four digits into the shown OTP dialog (the check runs on the fourth). */
    static void typeCode(String code) {
        Dialog otp = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.otp_one, R.id.otp_two, R.id.otp_three, R.id.otp_four};
        // Each digit goes into its own field; code needs at least four characters, or substring
        // throws.
        for (int i = 0; i < 4; i++) {
            ((TextView) otp.findViewById(fields[i])).setText(code.substring(i, i + 1));
        }
    }

    /** The code in the last SMS the gateway took, checking it went to this number. */
    static String lastCode(String to) {
        List<ApiServer.Sms> sms = StandIns.sms();
        // Takes the newest SMS, so the list must not be empty.
        ApiServer.Sms last = sms.get(sms.size() - 1);
        assertEquals(to, last.to);
        // The body must be exactly "OTP: " plus four digits, so substring(5) leaves just the code;
        // the body doubles as the failure message.
        assertTrue(last.body, last.body.matches("OTP: \\d{4}"));
        return last.body.substring(5);
    }

    @Test
    public void phoneNumberAndRightCodeOpenCongratulations() throws Exception {
        AppHost host = chatToPhoneAlert();
        submitPhone(host, "1", "5555550123");
        String code = lastCode("+15555550123");
        // The saved number joins the country code and the number without the plus sign the SMS was
        // sent to.
        assertEquals("15555550123", prefs().getString(MyConsts.PHONE_NUMBER_KEY));
        Dialog otp = ShadowDialog.getLatestDialog();
        assertTrue(otp instanceof OTP);
        assertTrue(AppHost.visibleText(host.current()).contains("Enter the 4-digit code we sent to +15555550123"));

        // The wrong code adds one modulo 10000 and pads to four digits, so 0427 becomes 0428 and
        // 9999 becomes 0000, never equal to the right code.
        typeCode(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        // A wrong code starts an animation on the fields and leaves the dialog open.
        assertNotNull(otp.findViewById(R.id.otp_fields).getAnimation());
        assertTrue(otp.isShowing());

        typeCode(code);
        assertFalse(otp.isShowing());
        assertTrue(host.settle(1000) instanceof Congratulations);
    }

    @Test
    public void aChatRowShownAgainForAnotherMessageShowsOnlyThatMessagesLogo() throws Exception {
        signIn("dana.reyes@acme.example");
        AppHost host = AppHost.start(new Intent(app(), Walkthrough2.class));
        idle(2);
        // The greeting is the app's own message; the welcome after it is not.
        ListView chat = host.current().findViewById(R.id.wt_list);
        // getView is called by hand to reuse row 0's view for row 1, as a ListView recycles rows;
        // the greeting's logo must be hidden again on the reused view.
        View row = chat.getAdapter().getView(0, null, chat);
        assertEquals(View.VISIBLE, row.findViewById(R.id.c1_logo).getVisibility());
        row = chat.getAdapter().getView(1, row, chat);
        assertEquals(View.GONE, row.findViewById(R.id.c1_logo).getVisibility());
    }

    @Test
    public void emptyAndTooLongNumbersAreRefused() throws Exception {
        AppHost host = chatToPhoneAlert();
        // Refused numbers must send no SMS, so the count before is compared with the count after.
        int sent = StandIns.sms().size();
        submitPhone(host, "", "5555550123");
        assertEquals(MyConsts.EMPTY_FIELDS_MESSAGE, ShadowToast.getTextOfLatestToast());
        submitPhone(host, "1", "5555550123456789");
        // A 16-digit number is refused with the length message.
        assertEquals("Phone number should be less than 15 digit", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, StandIns.sms().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeNumberAsksAgainAndResendAfterCountdownSendsANewCode() throws Exception {
        AppHost host = chatToPhoneAlert();
        submitPhone(host, "1", "5555550123");
        // The change-number link brings back PhNoAlert so another number can be entered.
        ShadowDialog.getLatestDialog().findViewById(R.id.otp_chngno).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhNoAlert);
        submitPhone(host, "44", "7700900123");
        String first = lastCode("+447700900123");

        Dialog otp = ShadowDialog.getLatestDialog();
        View resend = otp.findViewById(R.id.otp_resend);
        // Resend stays hidden during the countdown; 31 seconds take the clock past its end.
        assertEquals(View.GONE, resend.getVisibility());
        idle(31);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // Without a network the resend fails and offers retry, which sends once it is back.
        networkDown(true);
        try {
            resend.performClick();
            host.settle(1000);
        } finally {
            networkDown(false);
        }
        // A failed resend hides the code entry and offers retry; a successful retry shows the
        // entry again and restarts the countdown, which hides resend.
        assertEquals(View.GONE, otp.findViewById(R.id.otp_lay).getVisibility());
        otp.findViewById(R.id.otp_retry).performClick();
        host.settle(1000);
        assertEquals("OTP is sent", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.otp_lay).getVisibility());
        assertEquals(View.GONE, resend.getVisibility());
        String second = lastCode("+447700900123");
        // When the resend produced a new code, the first one must no longer close the dialog.
        if (!second.equals(first)) {
            typeCode(first);
            assertTrue(otp.isShowing());
        }
        typeCode(second);
        assertTrue(host.settle(1000) instanceof Congratulations);
    }
}
