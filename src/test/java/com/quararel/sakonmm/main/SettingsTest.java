/*
 * Drives MainPage's Settings tab and the screens it opens: the dark switch and theme picker,
 * profile details, About, FAQ, logout and the LinkedIn connect dialog. Every test reaches Settings
 * through openSettings. It then taps views with the inherited tap helper, which returns the
 * activity on top after the app runs, so each return value shows where a tap led. Preferences are
 * read afterwards to confirm what the app saved, such as the logged-in flag and the profile
 * picture URL.
 */
package com.quararel.sakonmm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.Checkable;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.About;
import com.quararel.sakonmm.activities.ChangeThemeActivity;
import com.quararel.sakonmm.activities.FAQ;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.activities.UserDetails;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.squareup.picasso.PicassoProvider;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;

public class SettingsTest extends MainTest {

    /** Signs in, opens the main page and its Settings tab. */
    private static AppHost openSettings(String email) throws Exception {
        // openMainPage signs in and waits for the page; the tab tap then swaps in the Settings
        // fragment.
        AppHost host = openMainPage(email);
        tap(host, R.id.mp_settings);
        return host;
    }

    /** The main page shows Settings with the dark switch on, in night mode. */
    private static void assertDarkSettings(Activity page) {
        assertTrue(page instanceof MainPage);
        // The subtitle shows the current tab's label, so "Settings" proves the restarted page
        // reopened on this tab and not on Dashboard.
        assertEquals("Settings", text(page.findViewById(R.id.mp_title), R.id.ti_subtitle));
        assertTrue(((Checkable) page.findViewById(R.id.darkSwitch)).isChecked());
        // uiMode packs several fields; masking with UI_MODE_NIGHT_MASK keeps only the night bits,
        // which must equal UI_MODE_NIGHT_YES.
        int night = page.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night);
    }

    @Test
    public void darkSwitchRestartsTheMainPageInDarkMode() throws Exception {
        AppHost host = openSettings("sam.patel@acme.example");
        Activity page = host.current();
        // Toggling the switch recreates the page, so tap returns a new activity while the old one
        // is finishing.
        Activity restarted = tap(host, R.id.darkSwitch);
        assertNotSame(page, restarted);
        assertTrue(page.isFinishing());
        assertDarkSettings(restarted);
    }

    @Test
    public void themeChoiceIsKeptAndApplied() throws Exception {
        AppHost host = openSettings("sam.patel@acme.example");
        assertTrue(tap(host, R.id.tvSelectTheme) instanceof ChangeThemeActivity);
        // Tapping the dark row keeps ChangeThemeActivity on top and moves the check marks.
        Activity themes = tap(host, R.id.darkRL);
        assertTrue(themes instanceof ChangeThemeActivity);
        ImageView dark = themes.findViewById(R.id.imgDarkCheck), light = themes.findViewById(R.id.imgLightCheck);
        // getCreatedFromResId tells which drawable resource each image was loaded from, so the
        // dark row must show cb_checked and the light row cb_unchecked.
        assertEquals(R.drawable.cb_checked, shadowOf(dark.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.cb_unchecked, shadowOf(light.getDrawable()).getCreatedFromResId());

        // Going back from the theme screen lands on a main page that is already dark and on the
        // Settings tab.
        assertDarkSettings(tap(host, R.id.tb_back));
    }

    @Test
    public void profileDetailsShowTheSavedProfile() throws Exception {
        signIn("lee.morgan@northwind.example");
        // The rest of the profile, each field under its own name as Register saves it at sign-in.
        for (Map.Entry<String, JsonElement> field : user("lee.morgan@northwind.example").entrySet()) {
            // saveString takes only primitives, so the profile's nested objects and arrays are
            // skipped.
            if (field.getValue().isJsonPrimitive()) {
                prefs().saveString(field.getKey(), field.getValue().getAsString());
            }
        }
        AppHost host = openSettings("lee.morgan@northwind.example");
        // The designation comes from the fields saved above, which Settings reads when it is
        // built.
        assertEquals("Analyst", text(host.current(), R.id.se_designation));
        Activity details = tap(host, R.id.se_details);
        assertTrue(details instanceof UserDetails);
        assertEquals("Lee Morgan", text(details.findViewById(R.id.ud_toolbar), R.id.tb_title));
        assertEquals("N2001", text(details, R.id.ud_empid));
        assertEquals("+1 (555) 555-0177", text(details, R.id.ud_mobileno));
        // The desktop number and the cost center are expected as the placeholder texts the details
        // screen shows for this profile.
        assertEquals("N/A", text(details, R.id.ud_desktopno));
        assertEquals("Non - HR", text(details, R.id.ud_emptype));
        assertEquals("Active", text(details, R.id.ud_status));
        assertEquals("-", text(details, R.id.ud_costcenter));
    }

    @Test
    public void aboutAndFaqsOpenAndQuestionsExpandAndCollapse() throws Exception {
        // The second half opens a fresh main page because the first host is left on the About
        // screen.
        Activity about = tap(openSettings("sam.patel@acme.example"), R.id.se_about);
        assertTrue(about instanceof About);
        assertEquals("About", text(about.findViewById(R.id.ab_toolbar), R.id.tb_title));

        AppHost host = openSettings("sam.patel@acme.example");
        Activity faq = tap(host, R.id.se_faq);
        assertTrue(faq instanceof FAQ);
        RecyclerView questions = faq.findViewById(R.id.fa_list);
        // The FAQ starts with four question rows; tapping a question inserts its answer as a row
        // right after it (five rows), and tapping it again removes that row (four).
        assertEquals(4, questions.getAdapter().getItemCount());
        row(questions, 0).performClick();
        // settle lets the adapter change and the new row be laid out before row() asks for its
        // view holder, which exists only for laid-out rows.
        host.settle(300);
        assertEquals(5, questions.getAdapter().getItemCount());
        assertTrue(text(row(questions, 1), R.id.faqi_ex).startsWith("Using Acme Connect app you can register"));
        row(questions, 0).performClick();
        host.settle(300);
        assertEquals(4, questions.getAdapter().getItemCount());
    }

    @Test
    public void logoutReturnsToRegister() throws Exception {
        AppHost host = openSettings("sam.patel@acme.example");
        Activity page = host.current();
        // Logout must open Register, finish the main page and clear the logged-in flag.
        assertTrue(tap(host, R.id.se_logout) instanceof Register);
        assertTrue(page.isFinishing());
        assertFalse(prefs().getBoolean(MyConsts.KEY_LOGGED_IN));
    }

    @Test
    public void linkedInConnectShowsTheAccountWithItsPicture() throws Exception {
        // The phone starts the manifest's content providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AppHost host = openSettings("sam.patel@acme.example");
        tap(host, R.id.se_linkedinconnect);
        // The dialog's connect button starts the account link; settling 2000 ms lets it finish and
        // return to MainPage.
        ShadowDialog.getLatestDialog().findViewById(R.id.la_connect).performClick();
        Activity page = host.settle(2000);
        assertTrue(page instanceof MainPage);

        // The picture URL saved in preferences is fetched with ImageIO, so one pixel of the served
        // image can be compared with the bitmap Picasso put into se_dp.
        BufferedImage served = ImageIO.read(new URL(prefs().getString(MyConsts.PROFILE_PICTURE)));
        ImageView picture = page.findViewById(R.id.se_dp);
        assertEquals(served.getRGB(5, 5), ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5));
        // Once connected, the same row shows the dialog with the connected message and the button
        // relabelled as reconnect.
        tap(host, R.id.se_linkedinconnect);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.lin_connected), text(alert.getWindow().getDecorView(), R.id.la_msg));
        assertEquals(page.getString(R.string.reconnect), text(alert.getWindow().getDecorView(), R.id.la_connect));
        alert.dismiss();

        // The details screen then shows the linked account's email, which differs from the sign-in
        // address.
        assertEquals("sam.patel@mail.example", text(tap(host, R.id.se_details), R.id.ud_emailadd));
    }
}
