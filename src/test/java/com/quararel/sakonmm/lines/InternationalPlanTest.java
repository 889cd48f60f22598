/*
 * Walks the international plan request through its steps. The first screen names the line,
 * Countries searches and picks, the next screen takes the dates, and the last takes a description
 * and an optional voice note. Submitting makes a ticket, an attached audio file when one was
 * recorded, and a feed entry. Tests may start at any step by passing the extras the step before
 * would send. find() reads back the tickets, ticket files and files the submission leaves in the
 * StandIns data.
 */
package com.quararel.sakonmm.lines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Countries;
import com.quararel.sakonmm.activities.InternationalPlan1;
import com.quararel.sakonmm.activities.InternationalPlan2;
import com.quararel.sakonmm.activities.InternationalPlan3;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Support;
import com.quararel.sakonmm.items.CountryI;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyAppDb;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import stubs.AppHost;
import stubs.StandIns;

public class InternationalPlanTest extends LinesBase {

    /**
     * Written by record() as the recorded file; the first test compares the uploaded file's Base64
     * content with exactly these bytes.
     */
    static final byte[] VOICE = {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 1, 2, 3, 4};

    @Test
    public void requestsAPlanForTheLineWithAVoiceNote() throws Exception {
        // As Support's "Add an international plan" opens it; MainPage's link flag is not set.
        MainPage.internationalPlanPending = false;
        AppHost host = open("dana.reyes@acme.example", new Intent(app(), InternationalPlan1.class)
                .putExtra("PhNo", "(555) 555-0123").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertShows(host.current(), "You are adding an international plan to the line (555) 555-0123.");
        host.current().findViewById(R.id.ip_selectcountry).performClick();
        Activity countries = host.settle(500);
        ((EditText) countries.findViewById(R.id.cou_search)).setText("ger");
        host.settle(300);
        pick(host, countries, R.id.cou_list, "Germany");
        countries.findViewById(R.id.cou_done).performClick();
        Activity dates = host.settle(500);
        assertShows(dates, "Your plan will cover 1 country: Germany.");

        // The from date keeps the year the picker shows and the to date is one year later, which
        // the expected description repeats with the same month and day.
        pickDate(host, dates, R.id.ip_fromdate, 0);
        pickDate(host, dates, R.id.ip_todate, 1);
        dates.findViewById(R.id.ip_proceed).performClick();
        Activity last = host.settle(500);
        ((EditText) last.findViewById(R.id.ip_desc)).setText("Site visit in Munich");
        File voice = record(host, last);
        last.findViewById(R.id.ip_proceed).performClick();
        host.settle(2000);
        String ticketId = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mdma_number)).getText().toString();

        // Reads are made under the monitor of the shared data object, since find() itself takes no
        // lock.
        synchronized (StandIns.data()) {
            JsonObject ticket = find("tickets", "Id", ticketId);
            assertEquals("1839", ticket.get("SubCategoryId").getAsString());
            Calendar today = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the plus one. For example, month index 2 and
            // day 7 give "-03-07", so the description runs from year-03-07 to the next year's
            // -03-07.
            String day = String.format("-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
            int year = today.get(Calendar.YEAR);
            // Only a recorded note adds the "Attached audio file. " prefix; the test that deletes
            // its note expects the description to begin at "From Date".
            assertEquals("Attached audio file. Site visit in Munich\nFrom Date " + year + day + " To Date " + (year + 1) + day
                    + "\nSelected Countries: Germany\n", ticket.get("Description").getAsString());
            // The ticket reaches its file through the ticketFiles link, and the file's Content
            // must be the Base64 of exactly the bytes record() wrote.
            String fileId = find("ticketFiles", "TicketId", ticketId).get("FileId").getAsString();
            assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(voice.toPath())),
                    find("files", "Id", fileId).get("Content").getAsString());
        }
        // The first feed in the app's local database holds the ticket number; the database is
        // closed after the read.
        MyAppDb db = appDb();
        FeedsI feed = db.getMyDao().getAllFeeds().get(0);
        assertEquals(ticketId, feed.getContent());
        db.close();

        ShadowDialog.getLatestDialog().findViewById(R.id.mdma_close).performClick();
        // Closing the dialog leads to Support for the same line.
        Activity support = host.settle(1000);
        assertEquals(Support.class, support.getClass());
        assertShows(support, "Support: (555) 555-0123");
    }

    @Test
    public void aVoiceNotePlayedThenDeletedIsNotSent() throws Exception {
        AppHost host = open("dana.reyes@acme.example", lastStep());
        Activity screen = host.current();
        File voice = record(host, screen);
        // The player is told the file lasts 2000 ms, so playback ends within the 2500 ms settle
        // and the label returns to Play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        screen.findViewById(R.id.mdmo_play).performClick();
        assertShows(screen, "Pause recording");
        host.settle(2500);
        assertShows(screen, "Play recording");

        screen.findViewById(R.id.mdmo_delete).performClick();
        assertShows(screen, "Are you sure you want to remove the recording?");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertFalse(AppHost.visibleText(screen).contains(voice.getName().replace(".3gp", "")));
        screen.findViewById(R.id.ip_proceed).performClick();
        host.settle(2000);
        String ticketId = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mdma_number)).getText().toString();
        synchronized (StandIns.data()) {
            assertEquals("From Date 2027-03-01 To Date 2027-03-09\nSelected Countries: Japan\n",
                    find("tickets", "Id", ticketId).get("Description").getAsString());
            assertNull(find("ticketFiles", "TicketId", ticketId));
        }
    }

    @Test
    public void aVoiceNoteAsksForBothPermissionsAndPlaysAgainAfterAFailedRequest() throws Exception {
        AppHost host = open("dana.reyes@acme.example", lastStep());
        Activity screen = host.current();
        // The microphone alone is allowed: storage is asked for too.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The tap asks for both permissions together even though only storage is missing.
        screen.findViewById(R.id.mdmo_rec).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        File voice = record(host, screen);
        // A 5000 ms duration keeps the note playing while the submission fails with the network
        // down; finally restores the network even if the tap throws.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.findViewById(R.id.mdmo_play).performClick();
        networkDown(true);
        try {
            screen.findViewById(R.id.ip_proceed).performClick();
            host.settle(1500);
        } finally {
            networkDown(false);
        }
        // After the failed request, playback can start again, as the Pause label shows.
        screen.findViewById(R.id.mdmo_play).performClick();
        assertShows(screen, "Pause recording");
    }

    @Test
    public void aSavedDateOpensAsItWasPicked() throws Exception {
        // A date of a later month whose day the current month's bounds would refuse.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The saved day is 1 unless today is the 1st, in which case it is 31, so it never equals
        // today. For example, on the 15th the saved day is 1 of the next year.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1 ? 1 : 31;
        prefs().saveInt("Year", year);
        prefs().saveInt("Month", 1);
        prefs().saveInt("Day", day);
        // As Countries opens the dates.
        AppHost host = open("dana.reyes@acme.example", new Intent(app(), InternationalPlan2.class).putExtra("PhNo", "5555550123")
                .putExtra("Countries", "Japan").putExtra("SelectedCountries", new ArrayList<>(List.of(new CountryI("Japan")))));
        // The picker must open on the saved year, month and day rather than on today's date.
        host.current().findViewById(R.id.ip_fromdate).performClick();
        host.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(year, ((NumberPicker) picker.findViewById(R.id.year_picker)).getValue());
        assertEquals(1, ((NumberPicker) picker.findViewById(R.id.month_picker)).getValue());
        assertEquals(day, ((NumberPicker) picker.findViewById(R.id.day_picker)).getValue());
    }

    @Test
    public void withoutANumberTheLinePickedGoesOn() throws Exception {
        // As MainPage's "internationalplan" link opens it.
        AppHost host = open("sam.patel@acme.example", new Intent(app(), InternationalPlan1.class));
        Activity screen = host.current();
        assertShows(screen, "You are adding an international plan to the line (555) 555-0145.");
        // The drop arrow opens a list dialog of the user's lines; item 1 is the second line.
        screen.findViewById(R.id.drop_iv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertShows(screen, "You are adding an international plan to the line (555) 555-0146.");
        screen.findViewById(R.id.ip_selectcountry).performClick();
        // Countries receives the picked line in PhNo as bare digits.
        assertEquals("5555550146", host.settle(500).getIntent().getStringExtra("PhNo"));
    }

    @Test
    public void countriesAreSearchedPickedAndRemoved() throws Exception {
        AppHost host = open("dana.reyes@acme.example", new Intent(app(), Countries.class).putExtra("PhNo", "5555550123"));
        Activity screen = host.current();
        EditText search = screen.findViewById(R.id.cou_search);
        search.setText("united");
        host.settle(300);
        assertShows(screen, "United Arab Emirates", "United Kingdom", "United States");
        pick(host, screen, R.id.cou_list, "United States");
        // After United States is picked and the search cleared, the same search shows two rows, so
        // a picked country is left out of the results.
        screen.findViewById(R.id.cou_clear).performClick();
        search.setText("united");
        host.settle(300);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.cou_list)).getChildCount());

        // Removing the only picked country hides Done.
        row((RecyclerView) screen.findViewById(R.id.cou_selectedlist), "United States").findViewById(R.id.cosi_remove).performClick();
        host.settle(300);
        assertFalse(AppHost.visibleText(screen).contains("Done"));
        // The country removed can be picked again from the list searched.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.cou_list)).getChildCount());
        search.setText("ch");
        host.settle(300);
        pick(host, screen, R.id.cou_list, "Chad");
        pick(host, screen, R.id.cou_list, "Chile");
        screen.findViewById(R.id.cou_done).performClick();
        // Two picks are counted in the plural and joined with "&".
        assertShows(host.settle(500), "Your plan will cover 2 countries: Chad & Chile.");
    }

    /** The last step as InternationalPlan2 opens it. */
    static Intent lastStep() {
        // From and To are given as yyyy-MM-dd, and the deletion test expects them in the
        // description unchanged.
        return new Intent(app(), InternationalPlan3.class).putExtra("PhNo", "(555) 555-0123")
                .putExtra("From", "2027-03-01").putExtra("To", "2027-03-09").putExtra("Countries", "Japan");
    }

    /** Opens the DatePicker from the date field and picks the shown date moved by some years. */
    static void pickDate(AppHost host, Activity screen, int field, int years) {
        screen.findViewById(field).performClick();
        host.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker year = picker.findViewById(R.id.year_picker);
        // Shifts the year by the given count from the value shown, then confirms with the dialog's
        // OK button.
        year.setValue(year.getValue() + years);
        picker.findViewById(R.id.dialogOK).performClick();
    }

    /**
     * Records a voice note: the microphone is played by leaving bytes at the path the recorder
     * writes to (the file name shown, in external storage). Returns the file.
     */
    static File record(AppHost host, Activity screen) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.mdmo_rec).performClick();
        host.settle(2000);
        screen.findViewById(R.id.mdmo_stop).performClick();
        // The microphone is let go once the recording stops.
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        String name = ((TextView) screen.findViewById(R.id.mdmo_filename)).getText().toString();
        // Built from the external storage directory, the name shown on screen and .3gp; the
        // playback tests register their media info for this same path.
        File voice = new File(Environment.getExternalStorageDirectory(), name + ".3gp");
        Files.write(voice.toPath(), VOICE);
        return voice;
    }

    static void pick(AppHost host, Activity screen, int list, String name) {
        row((RecyclerView) screen.findViewById(list), name).performClick();
        // 1200 ms lets the list update after each pick before the next row is looked up.
        host.settle(1200);
    }

    /** The stand-in's record of the list whose field has the value, or null. */
    static JsonObject find(String list, String field, String value) {
        // Returns the first record whose field, read as a string, equals value. Every record in
        // the list needs that field, and callers hold the lock on StandIns.data() around the call.
        for (JsonElement item : StandIns.data().getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(field).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
