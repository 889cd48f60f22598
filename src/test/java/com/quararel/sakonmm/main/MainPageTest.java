/*
 * Exercises MainPage through AppHost, whose settle(ms) runs the app for that long and returns the
 * activity then on top. The tests check which fragment sits in the R.id.mp_dummy container after
 * tab taps, and which activity each link path opens. They also check that a cleared logged-in flag
 * or a replaced auth token sends the user to Register. Each test signs in first, so preferences
 * already hold a session when MainPage starts.
 */
package com.quararel.sakonmm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Cost;
import com.quararel.sakonmm.activities.InternationalPlan1;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.fragments.Assistant;
import com.quararel.sakonmm.fragments.Dashboard;
import com.quararel.sakonmm.fragments.Feeds;
import com.quararel.sakonmm.fragments.Settings;
import com.quararel.sakonmm.fragments.Tickets;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Test;

import stubs.AppHost;

public class MainPageTest extends MainTest {

    /**
     * The fragment now placed in the page's content container; the cast holds only while MainPage
     * is a FragmentActivity.
     */
    private static Fragment shown(Activity page) {
        return ((FragmentActivity) page).getSupportFragmentManager().findFragmentById(R.id.mp_dummy);
    }

    /**
     * Starts MainPage with a bare path as its data Uri, as an incoming link reaches it; the caller
     * settles to see where the page routes.
     */
    private static AppHost openLink(String link) {
        return AppHost.start(new Intent(app(), MainPage.class).setData(Uri.parse(link)));
    }

    @Test
    public void tabsShowTheirScreensAndTheSurveyBadgeCounts() throws Exception {
        AppHost host = openMainPage("dana.reyes@acme.example");
        Activity page = host.current();
        assertTrue(shown(page) instanceof Dashboard);
        assertEquals(View.VISIBLE, page.findViewById(R.id.survey_monkey_rr).getVisibility());
        assertEquals("2", text(page, R.id.survey_counter));

        // tabs and screens are parallel arrays: tapping tabs[i] must show screens[i] and copy that
        // tab's label into the title subtitle. Dashboard comes last, so the loop ends back on the
        // start tab.
        int[] tabs = {R.id.mp_assistant, R.id.mp_feeds, R.id.mp_settings, R.id.mp_requests, R.id.mp_dashboard};
        Class<?>[] screens = {Assistant.class, Feeds.class, Settings.class, Tickets.class, Dashboard.class};
        for (int i = 0; i < tabs.length; i++) {
            tap(host, tabs[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(page)));
            assertEquals(text(page, tabs[i]), text(page.findViewById(R.id.mp_title), R.id.ti_subtitle));
        }
        // The create-ticket button asks for MDMOther with MAINPAGE 2, while the "request" link
        // below passes 3.
        opens(MDMOther.class, page.findViewById(R.id.mp_createticket), "MAINPAGE", "2", "DISPLAYNAME", "Other Request");
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        signIn("dana.reyes@acme.example");
        Activity request = openLink("request").settle(3000);
        assertTrue(request instanceof MDMOther);
        // getIntExtra falls back to 0 when the extra is absent, so this fails both on a missing
        // extra and on a wrong one.
        assertEquals(3, request.getIntent().getIntExtra("MAINPAGE", 0));
        assertTrue(openLink("cost").settle(3000) instanceof Cost);
        assertTrue(openLink("internationalplan").settle(3000) instanceof InternationalPlan1);
        // The "tickets" link keeps MainPage on top and swaps in the Tickets fragment, so the check
        // reads the shown fragment.
        assertTrue(shown(openLink("tickets").settle(1000)) instanceof Tickets);
    }

    @Test
    public void internationalPlanLinkNeedsTheRequestType() throws Exception {
        signIn("lee.morgan@northwind.example");
        Activity page = openLink("internationalplan").settle(3000);
        // For this user the page stays on MainPage and shows a message instead of opening
        // InternationalPlan1.
        assertTrue(page instanceof MainPage);
        assertTrue(AppHost.visibleText(page).contains("Add International Request ticket is not enabled for the user"));
    }

    @Test
    public void loggedOutOpensRegisterOnce() throws Exception {
        signIn("sam.patel@acme.example");
        // Only the flag is cleared after signIn; the rest of the session stays, so just the
        // logged-in check fails.
        prefs().saveBoolean(MyConsts.KEY_LOGGED_IN, false);
        AppHost host = AppHost.start(new Intent(app(), MainPage.class));
        Activity top = host.settle(1000);
        assertTrue(top instanceof Register);
        assertEquals(2, top.getIntent().getIntExtra("FromFP", 0));
        top.finish();
        // Once Register finishes, MainPage is back on top and has not opened a second Register.
        assertTrue(host.settle(500) instanceof MainPage);
    }

    @Test
    public void expiredSessionOpensRegister() throws Exception {
        signIn("sam.patel@acme.example");
        // The token matches no signed-in session, so the session check fails and MainPage moves on
        // to Register even though the logged-in flag stays true.
        prefs().saveString(MyConsts.KEY_AUTH_TOKEN, "issued-to-nobody");
        assertTrue(AppHost.start(new Intent(app(), MainPage.class)).settle(2000) instanceof Register);
    }
}
