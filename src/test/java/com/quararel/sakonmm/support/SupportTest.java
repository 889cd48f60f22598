/*
 * Exercises the support screens with a signed-in user: each test starts a screen with the intent
 * extras its callers build, taps visible views by their text, and checks what the screen on top
 * describes, which activity opens next, and the tickets, files and ticket-file links StandIns
 * stores. The helpers share one cycle: tap finds a view by exact text, in a showing dialog first
 * and then in the activity, clicks it and settles; fileRequest types a description on MDMOther,
 * taps Submit and returns the last stored ticket; fields joins chosen ticket fields with "|" so
 * one assertEquals checks several. The qualifier fixes a 360 by 760 dp screen. Network loss and
 * server errors are simulated with networkDown and failNext, and the network is always switched
 * back on in finally.
 */
package com.quararel.sakonmm.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InternationalPlan1;
import com.quararel.sakonmm.activities.MDMDetails;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.activities.MDMSupport;
import com.quararel.sakonmm.activities.MoreRequests;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.activities.SendSMS;
import com.quararel.sakonmm.activities.Support;
import com.quararel.sakonmm.activities.TalkToUs;
import com.quararel.sakonmm.activities.WirelessSupport;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppHost;
import stubs.StandIns;

/**
 * Jobs 18-21: support for a line, wireless and MDM support, device details, and requests. On a
 * phone-sized screen, where MDMSupport's list has room beside its five buttons.
 */
@Config(qualifiers = "w360dp-h760dp")
public class SupportTest extends AppTest {

    /** User 1001 of organization 12: personal line 5555550123 with the MDM device 7001. */
    private static final String DANA = "dana.reyes@acme.example";

    @Test
    public void supportListsTheLineRequestTypesAndFilesOne() throws Exception {
        // Every test signs in first, since the screens load their data with the saved session.
        signIn(DANA);
        // As DashboardA2's line row, Cost and ServiceDetails open it.
        AppHost host = AppHost.start(new Intent(app(), Support.class).putExtra("PhNo", "5555550123"));
        // The organization's line request types show; the wireless and device ones do not.
        assertSees(host, "Support: (555) 555-0123");
        // The first argument is the type that must be absent; the rest must all show.
        assertRequestTypes(host, "Question", "Request Wireless Feature", "Add International plan");
        // Device request types stay off the line's screen, with nothing else required to show.
        assertRequestTypes(host, "Device Activation");

        // The international plan button opens InternationalPlan1 instead of a request form.
        tap(host, "Add International plan");
        assertEquals(InternationalPlan1.class, host.current().getClass());
        // The line number is passed on formatted: "5555550123" becomes "(555) 555-0123".
        assertEquals("(555) 555-0123", host.current().getIntent().getStringExtra("PhNo"));
        // back presses Back and settles, so the next tap finds Support again.
        back(host);

        tap(host, "Request Wireless Feature");
        assertEquals("Request Wireless Feature", title(host));
        // The ids are those of the request type the organization lists, 252 and 1852, not the 1830
        // that assertRequestFiled expects of the fixed buttons.
        assertEquals("Request Wireless Feature|252|1852",
                fields(fileRequest(host, "Please enable Wi-Fi calling."), "Summary", "CategoryId", "SubCategoryId"));
    }

    @Test
    public void supportButtonsFileTheirRequestsAndTheFooterReachesSupport() throws Exception {
        signIn(DANA);
        AppHost host = AppHost.start(new Intent(app(), Support.class).putExtra("PhNo", "5555550123"));
        // Each pair is the button's label and the Summary its filed ticket must carry.
        fileFromEach(host, new String[][]{{"Change a feature", "Change Feature"}, {"Transfer the line", "Transfer Out"},
                {"Change the phone number", "Number Change"}, {"Change the plan", "Change Plan"},
                {"Disconnect the line", "Disconnect"}, {"Suspend the line", "Suspend"}});

        // The footer buttons open other screens; each is left with Back before the next.
        tap(host, "Add an international plan");
        assertEquals(InternationalPlan1.class, host.current().getClass());
        back(host);
        tap(host, "SMS");
        assertEquals(SendSMS.class, host.current().getClass());
        back(host);
        tap(host, "Talk");
        assertEquals(TalkToUs.class, host.current().getClass());
        back(host);
        tap(host, "Email");
        // Email opens a mail chooser to the specialist address in the user's preferences.
        assertMailTo(host, user(DANA).getAsJsonObject("Preferences").get("SpecialistEmail").getAsString());
    }

    @Test
    public void wirelessSupportFilesDeviceRequests() throws Exception {
        signIn(DANA);
        // As DashboardA2's device row opens it: no extras.
        AppHost host = AppHost.start(new Intent(app(), WirelessSupport.class));
        // Incident must not show; the other two must.
        assertRequestTypes(host, "Incident", "Lost-Stolen Device", "Question");
        // The wireless buttons file through the same form and ids as the line's buttons.
        fileFromEach(host, new String[][]{{"My device is lost", "Device Lost"}, {"My device was stolen", "Device Stolen"},
                {"Replace my device", "Replace Device"}, {"Switch to another device", "Switch Device"}});
    }

    @Test
    public void mdmSupportListsDeviceRequestsAndConfirmsEachAction() throws Exception {
        signIn(DANA);
        // As DashboardA2's MDM device row opens it for a personal device.
        AppHost host = AppHost.start(new Intent(app(), MDMSupport.class).putExtra("DevType", 2));
        // Device Activation, hidden on the line screen, shows here along with BYOD Enrollment and
        // Request Stipend.
        assertRequestTypes(host, "Device Activation", "BYOD Enrollment", "Request Stipend");

        String[][] actions = {{"Lock device", "Lock Device"}, {"Unenroll device", "Unenroll Device"},
                {"Clear passcode", "Clear Passcode"}, {"Wipe device", "Wipe Device"}};
        // Each action opens MoreRequests titled with its label and asks for confirmation; Yes
        // submits, the confirmation uses the second name, and Close returns to MDMSupport.
        for (String[] action : actions) {
            tap(host, action[0]);
            assertEquals(MoreRequests.class, host.current().getClass());
            assertEquals(action[0], title(host));
            tap(host, "Yes");
            assertSees(host, "Your " + action[1] + " request has been submitted.");
            tap(host, "Close");
            assertEquals(MDMSupport.class, host.current().getClass());
        }
        tap(host, "Other Request");
        // Other Request files through MDMOther; assertRequestFiled expects the plural title "Other
        // Requests".
        assertRequestFiled(host, "Other Request");
    }

    @Test
    public void mdmDetailsShowsAnMdmDeviceAndSharesIt() throws Exception {
        signIn(DANA);
        // Storage permissions are granted up front so Share can write its attachment without a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From 3 the intent carries "a" placeholders, so the details shown must come from the
        // server's device record.
        AppHost host = AppHost.start(detailsOf(3));
        // Each text must be a whole line; the carrier name comes from MDMDetails.lookupCarrierName
        // so it follows that lookup rather than a fixed string.
        assertShown(host, "Device Details", "iPhone 13", "Apple", "F2LXK1ABCD12", "00008110-000A1C2E0E91801E",
                "356789104512345", "(555) 555-0123", MDMDetails.lookupCarrierName("1642"), "Smartphone", "iOS", "17.2", "Personal");

        tap(host, "Share");
        Intent mail = assertMailTo(host, user(DANA).getAsJsonObject("Preferences").get("SpecialistEmail").getAsString());
        // The mail attaches a file through EXTRA_STREAM, and that file must exist with content.
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        tap(host, "Support");
        assertEquals(MDMSupport.class, host.current().getClass());
        // Support from an MDM device opens MDMSupport with DevType 2 carried through.
        assertEquals(2, host.current().getIntent().getIntExtra("DevType", -1));
    }

    @Test
    public void mdmDetailsShowsAWirelessLine() throws Exception {
        signIn(DANA);
        // From 2 the screen shows the line's details, with the phone number on its own line after
        // its label.
        AppHost host = AppHost.start(detailsOf(2));
        assertShown(host, "Wireless Details", "iPhone 13", "Phone No:", "(555) 555-0123", "Apple",
                MDMDetails.lookupCarrierName("1642"), "00008110-000A1C2E0E91801E", "Smartphone", "iOS", "17.2", "Personal");
        tap(host, "Support");
        // Support from a line's device opens WirelessSupport, not MDMSupport.
        assertEquals(WirelessSupport.class, host.current().getClass());

        // Without the list's OS version, the server's shows.
        Intent withoutVersion = detailsOf(2);
        withoutVersion.removeExtra("DOS");
        // With the DOS extra removed, "17.2" must still show, taken from the server's record.
        assertShown(AppHost.start(withoutVersion), "17.2");
    }

    @Test
    public void mdmDetailsRetriesAfterANetworkErrorAndSendsAnExpiredSessionToRegister() throws Exception {
        signIn(DANA);
        AppHost host;
        // The network is down only while the screen first loads; finally turns it back on even if
        // start throws.
        networkDown(true);
        try {
            host = AppHost.start(detailsOf(3));
        } finally {
            networkDown(false);
        }
        // The failed load shows the network error with a retry control instead of the details.
        assertShown(host, MyConsts.NETWORK_ERROR_MESSAGE, "Tap to retry");
        tap(host, "Tap to retry");
        assertShown(host, "iPhone 13");
        // describe covers the whole screen, so a retry prompt left over anywhere fails this.
        assertFalse(host.describe().contains("Tap to retry"));

        // A token the server rejects sends a freshly started details screen to Register.
        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, "expired-token");
        assertEquals(Register.class, AppHost.start(detailsOf(3)).current().getClass());
    }

    @Test
    public void requestFromTheMainPageButtonReachesTheFeed() throws Exception {
        signIn(DANA);
        // As MainPage's "create ticket" button opens it.
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("MAINPAGE", 2).putExtra("DISPLAYNAME", "Other Request"));
        // This entry point titles the form "Other Requests".
        assertEquals("Other Requests", title(host));
        // mdmo_submit stays hidden without a recording; the permission test shows it only after
        // stop.
        assertNotEquals(View.VISIBLE, host.current().findViewById(R.id.mdmo_submit).getVisibility());
        JsonObject ticket = fileRequest(host, "My headset is broken.");
        // Apart from the summary and description, the ticket carries fixed component, category,
        // subcategory and status ids, and ReportedById 1001, the signed-in user's id.
        assertEquals("Other Request|15|252|1830|My headset is broken.|40|1001", fields(ticket, "Summary", "ComponentId",
                "CategoryId", "SubCategoryId", "Description", "StatusId", "ReportedById"));
        assertSees(host, "Your Other Request has been submitted.");
        MyDao dao = appDb().getMyDao();
        // The newest feed entry is this ticket's: title "Other Request" and content the ticket id.
        FeedsI feed = dao.getAllFeeds().get(dao.getAllFeeds().size() - 1);
        assertEquals("Other Request " + ticket.get("Id").getAsString(), feed.getTitle() + " " + feed.getContent());
        assertTrue(feed.getHeader().startsWith("Your Other Request has been submitted"));
        // The local status for the ticket id is "40", the StatusId it was filed with.
        assertEquals("40", dao.getInvoiceStatus(ticket.get("Id").getAsString()));
        // The saved feed count rises by one per filed request: 1 here, 2 after the Hardware
        // request.
        assertEquals(1, prefs().getInt(MyConsts.KEY_FEED_COUNT));
        tap(host, "Close");
        // Close finishes the form, and with nothing under it no activity is left on top.
        assertEquals(null, host.current());

        // As the Assistant's Hardware topic opens it.
        host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("DISPLAYNAME", "Hardware").putExtra("assist", 9999)
                .putExtra("MAINPAGE", 2).putExtra("Id", 13));
        // With a DISPLAYNAME other than "Other Request" the title becomes that name plus "
        // Request".
        assertEquals("Hardware Request", title(host));
        // The Summary is the display name alone, with the usual 252 and 1830 ids.
        assertEquals("Hardware|252|1830", fields(fileRequest(host, "The screen flickers."), "Summary", "CategoryId", "SubCategoryId"));
        assertSees(host, "Your Hardware request has been submitted.");
        assertEquals(2, prefs().getInt(MyConsts.KEY_FEED_COUNT));
    }

    @Test
    public void voiceNoteIsUploadedAndAttachedToTheTicket() throws Exception {
        signIn(DANA);
        // Both permissions are granted first, so recording starts without prompts.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As MainPage's "request" deep link opens it.
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("MAINPAGE", 3));
        byte[] voice = "a few seconds of voice".getBytes(StandardCharsets.UTF_8);
        // record leaves these bytes where the form reads the voice note from.
        record(host, voice);

        tap(host, "Submit");
        host.settle(3000);
        // last returns the newest record of the named StandIns collection, here the ticket just
        // filed.
        JsonObject ticket = last("tickets");
        // A voice-note request from this entry point files under 269 and 1944 rather than 252 and
        // 1830.
        assertEquals("Other Request|269|1944", fields(ticket, "Summary", "CategoryId", "SubCategoryId"));
        assertTrue(ticket.get("Description").getAsString().startsWith("Attached audio file."));
        JsonObject file = last("files");
        // The uploaded file's Content is the recorded bytes in Base64.
        assertEquals(Base64.getEncoder().encodeToString(voice), file.get("Content").getAsString());
        // The link record ties this ticket's Id to this file's Id.
        assertEquals(fields(ticket, "Id") + "|" + fields(file, "Id"), fields(last("ticketFiles"), "TicketId", "FileId"));
        assertSees(host, "Your General request has been submitted.");
    }

    @Test
    public void aVoiceNotePlaysAgainAfterAFailedRequestAndAFailedUploadKeepsTheRequestOpen() throws Exception {
        signIn(DANA);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("MAINPAGE", 3));
        File voice = record(host, "a few seconds of voice".getBytes(StandardCharsets.UTF_8));
        // Robolectric's media player needs media info for the data source before it can prepare
        // it: a 5000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Tapping the recording's row starts playback before the failed submit.
        host.current().findViewById(R.id.recordedLL).performClick();
        networkDown(true);
        try {
            tap(host, "Submit");
        } finally {
            networkDown(false);
        }
        // The failed submit shows the network error and stays on the form.
        assertSees(host, MyConsts.NETWORK_ERROR_MESSAGE);
        host.current().findViewById(R.id.recordedLL).performClick();
        // The playback toggle still responds after the failure: the pause label shows.
        assertSees(host, "Pause recording");

        // The ticket is filed, but the server fails to store the voice note.
        StandIns.failNext("POST odata/Files", 500);
        tap(host, "Submit");
        // With the ticket filed but the file upload failed, the form stays open instead of
        // confirming.
        assertEquals(MDMOther.class, host.current().getClass());
    }

    @Test
    public void requestTypesFileUnderTheirOwnCategoryAndSummary() throws Exception {
        signIn(DANA);
        // As SupportAdapter opens an organization's request types.
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("SUBCATID", "1829")
                .putExtra("CATID", "269").putExtra("DISPLAYNAME", "Incident"));
        // The stored SubCategoryId differs from the SUBCATID extra: 1829 goes in, 1943 is stored,
        // with ComponentId 3.
        assertEquals("Incident|269|1943|3", fields(fileRequest(host, "No signal at the depot."), "Summary",
                "CategoryId", "SubCategoryId", "ComponentId"));
        host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("SUBCATID", "1950")
                .putExtra("CATID", "252").putExtra("DISPLAYNAME", "Remove Stipend"));
        // The Summary is the DISPLAYNAME extra as given.
        assertEquals("Remove Stipend", fields(fileRequest(host, "Please end my stipend."), "Summary"));
    }

    @Test
    public void recordingAsksForPermissionsAndCanBeDeleted() throws Exception {
        signIn(DANA);
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class).putExtra("MAINPAGE", 3));
        // The activity is held so later clicks reach the same screen while permission prompts are
        // up.
        Activity screen = host.current();
        // The first tap on record asks for the microphone before anything else.
        screen.findViewById(R.id.mdmo_rec).performClick();
        host.settle(500);
        assertSees(host, "Need Audio Recording permission to proceed");
        // Refusing the microphone shows the please-enable message and starts no recording.
        answerPermission(host, Manifest.permission.RECORD_AUDIO, false);
        assertSees(host, "Please enable the permission");
        screen.findViewById(R.id.mdmo_rec).performClick();
        // After the microphone is granted, storage is asked for next.
        answerPermission(host, Manifest.permission.RECORD_AUDIO, true);
        assertSees(host, "Need Storage permission to proceed");
        answerPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Stopping a recording makes mdmo_submit visible.
        screen.findViewById(R.id.mdmo_stop).performClick();
        host.settle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mdmo_submit).getVisibility());

        tap(host, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertSees(host, "Are you sure you want to remove the recording?");
        // Confirming removes the file row and brings back the record button, with submit hidden
        // again.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(500);
        assertEquals(View.GONE, screen.findViewById(R.id.mdmo_file).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mdmo_rec).getVisibility());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.mdmo_submit).getVisibility());
    }

    @Test
    public void blankRequestIsRefusedAndAnExpiredSessionGoesBackToRegister() throws Exception {
        signIn(DANA);
        // The newest ticket's Id is kept to prove later that no ticket was filed.
        JsonElement lastTicketId = last("tickets").get("Id");
        // As MainPage opens it for a stored "request" link: no extras.
        AppHost host = AppHost.start(new Intent(app(), MDMOther.class));
        assertEquals("Other Requests", title(host));
        // Whitespace only counts as blank, so no request is sent.
        fileRequest(host, "   ");
        assertSees(host, MyConsts.EMPTY_DESCRIPTION_MESSAGE);

        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, "expired-token");
        fileRequest(host, "Please call me back.");
        // The rejected token sends the user to Register and, as the next assert checks, files no
        // ticket.
        assertEquals(Register.class, host.current().getClass());
        assertEquals(lastTicketId, last("tickets").get("Id"));
        assertEquals("N/A", prefs().getString("EE"));
        // From then on the request screen sends the user to Register at once.
        assertEquals(Register.class, AppHost.start(new Intent(app(), MDMOther.class)).current().getClass());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Records a voice note on MDMOther: the microphone is played by leaving the bytes at the
     * recorder's output path (the file name shown, in external storage). Returns the file.
     */
    private static File record(AppHost host, byte[] voice) throws Exception {
        host.current().findViewById(R.id.mdmo_rec).performClick();
        // Waits 3 s for recording to start; the recording indicator must then be visible.
        host.settle(3000);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.mdmo_recording).getVisibility());
        host.current().findViewById(R.id.mdmo_stop).performClick();
        host.settle(500);
        // The microphone is let go once the recording stops.
        MediaRecorder recorder = ReflectionHelpers.getField(host.current(), "recorder");
        // The recorder's shadow must be in the released state, not only stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        String name = ((TextView) host.current().findViewById(R.id.mdmo_filename)).getText().toString();
        // Robolectric's recorder writes no audio, so the bytes are written to external storage as
        // the shown name plus ".3gp"; the upload test finds these same bytes in the stored file.
        File file = new File(Environment.getExternalStorageDirectory(), name + ".3gp");
        Files.write(file.toPath(), voice);
        return file;
    }

    /**
     * The intent DashboardA2's rows build for MDMDetails on Dana's iPhone: from 3 for the MDM device
     * row ("a" takes the server's value), from 2 for the line's device row.
     */
    private static Intent detailsOf(int from) {
        // These extras are the same for both rows; the zero positions and COSTBOOL false are set
        // for both.
        Intent intent = new Intent(app(), MDMDetails.class).putExtra("DevId", "7001").putExtra("from", from)
                .putExtra("PhNo", "5555550123").putExtra("Carrier", "1642").putExtra("COSTBOOL", false)
                .putExtra("SERIAL", "F2LXK1ABCD12").putExtra("POSTION1", 0).putExtra("POSTION2", 0);
        if (from == 3) {
            // The MDM row sends DevType 2 and "a" in each text field so the screen uses the
            // server's values.
            return intent.putExtra("DevType", 2).putExtra("DevType2", 2).putExtra("DevTypeTestBool", 2)
                    .putExtra("DEVICECLASS", "a").putExtra("DOS", "a").putExtra("OWNER", "a").putExtra("DEVCATCORP", "a")
                    .putExtra("DEVTYPECORP", "a").putExtra("OSNAMECORP", "a");
        }
        // The line row sends full local values, including IMEI, model and OS version.
        return intent.putExtra("IMEI", "356789104512345").putExtra("DevType2", 1).putExtra("MODEL", "iPhone 13")
                .putExtra("DEVICECLASS", "Smartphone").putExtra("DOS", "17.2").putExtra("OWNER", "Personal")
                .putExtra("DEVCATCORP", "Mobile Phone").putExtra("DEVTYPECORP", "Phone").putExtra("OSNAMECORP", "iOS");
    }

    /** Checks that the screen on top (with its dialog) shows each text. */
    private static void assertSees(AppHost host, String... texts) {
        for (String text : texts) {
            // A substring match, so text inside a longer line also passes; assertShown is the
            // whole-line check.
            assertTrue(text + " in " + host.describe(), host.describe().contains(text));
        }
    }

    /** Checks the request types the screen lists from the stand-in: these show, hidden does not. */
    private static void assertRequestTypes(AppHost host, String hidden, String... shown) {
        assertSees(host, shown);
        assertFalse(hidden + " in " + host.describe(), host.describe().contains(hidden));
    }

    /** Taps each button (first of a pair) and files the request it opens (second), back to the screen. */
    private static void fileFromEach(AppHost host, String[][] buttons) {
        // The starting screen's class is kept so each Close can be checked to return there.
        Class<?> screen = host.current().getClass();
        for (String[] button : buttons) {
            tap(host, button[0]);
            assertRequestFiled(host, button[1]);
            assertEquals(screen, host.current().getClass());
        }
    }

    /** The record's fields, joined with "|". */
    private static String fields(JsonObject record, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            // Fields are joined in the order named: Summary "Hardware", CategoryId 252,
            // SubCategoryId 1830 gives "Hardware|252|1830". A missing field makes get return null
            // and fails on getAsString.
            joined.append(joined.length() == 0 ? "" : "|").append(record.get(name).getAsString());
        }
        return joined.toString();
    }

    /** Checks that each text is one whole line of what the screen on top shows. */
    private static void assertShown(AppHost host, String... texts) {
        String screen = host.describe();
        for (String text : texts) {
            // Each described line is newline-delimited and indented two spaces, so only a complete
            // line equal to the text matches.
            assertTrue(text + " in " + screen, screen.contains("\n  " + text + "\n"));
        }
    }

    /** Taps the visible view on top (a dialog's first) that shows exactly this text. */
    private static void tap(AppHost host, String text) {
        View view = null;
        // A showing dialog is searched first, so its buttons win over same-text views behind it.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            view = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = findText(host.current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            // Fails with the whole screen description, so the message shows what could be tapped.
            throw new AssertionError("No \"" + text + "\" on " + host.describe());
        }
        view.performClick();
        // Every tap settles 1.5 s so navigation and server replies land before the next check.
        host.settle(1500);
    }

    private static void back(AppHost host) {
        host.current().onBackPressed();
        host.settle(1000);
    }

    private static String title(AppHost host) {
        // Titles are read from the toolbar's tb_title view.
        return ((TextView) host.current().findViewById(R.id.tb_title)).getText().toString();
    }

    /** Describes the request on MDMOther, submits it and returns the ticket the stand-in stored. */
    private static JsonObject fileRequest(AppHost host, String description) {
        // Only MDMOther has the description field and Submit used here.
        assertEquals(MDMOther.class, host.current().getClass());
        ((EditText) host.current().findViewById(R.id.mdmo_desc)).setText(description);
        tap(host, "Submit");
        // Returns the newest stored ticket whether or not this submit filed one, so callers that
        // need proof compare ids, as the blank-request test does.
        return last("tickets");
    }

    /** Files a request on MDMOther and checks its title, ticket and confirmation, then closes it. */
    private static void assertRequestFiled(AppHost host, String summary) {
        // "Other Request" is the one summary whose title is plural.
        assertEquals(summary.equals("Other Request") ? "Other Requests" : summary, title(host));
        assertEquals(summary + "|252|1830|For my line.", fields(fileRequest(host, "For my line."), "Summary", "CategoryId",
                "SubCategoryId", "Description"));
        // Only the shared ending is checked, since the wording before it varies by request.
        assertSees(host, "request has been submitted");
        tap(host, "Close");
    }

    /** Plays the user's answer to the permission the screen on top asked for last. */
    private static void answerPermission(AppHost host, String permission, boolean grant) {
        // Takes the top activity's last permission request and checks only its first permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.current()).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        if (grant) {
            // Granting in the shadow before delivering the result keeps the app's own permission
            // checks consistent with the answer.
            shadowOf(app()).grantPermissions(permission);
        }
        host.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle(500);
    }

    /** Checks that the last intent sent outside is a chooser for a mail to this address. */
    private static Intent assertMailTo(AppHost host, String address) {
        // The newest intent sent outside the app must be a chooser wrapping the mail in
        // EXTRA_INTENT.
        Intent chooser = host.outside().get(host.outside().size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail's data is "mailto:" followed by the address, with nothing after it.
        assertEquals("mailto:" + address, mail.getDataString());
        return mail;
    }
}
