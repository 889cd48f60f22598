/*
 * Robolectric tests of MainPage's Assistant tab. openAssistant signs a user in, starts MainPage,
 * taps the tab and runs 7000 ms of app time. watch steps the clock in 100 ms slices and records
 * each visible text the first time it shows, so appeared keeps texts in order of first appearance.
 * The first test taps the fourth choice, checks that the chat texts arrived in order, then taps
 * each topic and checks the MDMOther intent's extras. The second test checks that the no_ticket
 * view replaces the conversation.
 */
package com.quararel.sakonmm.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.activities.MainPage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

/** Job 25: the Assistant tab of MainPage, its conversation and its request topics. */
public class AssistantTest extends AppTest {

    AppHost host;
    Activity mainPage;
    /**
     * Grows across both watch calls of a test; a repeated text keeps its first position.
     */
    final List<String> appeared = new ArrayList<>();

    void openAssistant(String email) throws Exception {
        signIn(email);
        host = AppHost.start(new Intent(app(), MainPage.class));
        mainPage = host.current();
        mainPage.findViewById(R.id.mp_assistant).performClick();
        watch(7000);
    }

    @Test
    public void talksThroughEverySectionInOrderAndOpensEachTopic() throws Exception {
        openAssistant("robin.hale@acme.example");
        mainPage.findViewById(R.id.as_v4).findViewById(R.id.c3b_four).performClick();
        watch(7000);
        List<String> order = List.of("What can I help you with today?", "Please select from one of the items below...",
                "Please don't make fun of me, I am still only able to handle one request, but I am applying myself and will soon be able to do more for you",
                "Transfer In", "Awesome!", "Though its a complex process, we have a team to take care of it.",
                " To speed things up, what is your request related to?", "Hardware");
        // Each text's first index must exceed the previous one's. A missing text gives indexOf -1,
        // which fails: -1 is not above the starting -1, nor above any earlier index.
        int last = -1;
        for (String text : order) {
            assertTrue(text + " after " + appeared, appeared.indexOf(text) > last);
            last = appeared.indexOf(text);
        }

        String[] topics = {"Hardware", "Software", "Email", "Others"};
        // Paired by position with topics: Hardware 13, Software 14, Email 15, Others 8.
        int[] ids = {13, 14, 15, 8};
        int[] views = {R.id.c3b_one, R.id.c3b_two, R.id.c3b_three, R.id.c3b_four};
        for (int i = 0; i < topics.length; i++) {
            mainPage.findViewById(R.id.as_v23).findViewById(views[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads the one its
            // own click started.
            Intent request = shadowOf(app()).getNextStartedActivity();
            assertEquals(MDMOther.class.getName(), request.getComponent().getClassName());
            assertEquals(topics[i], request.getStringExtra("DISPLAYNAME"));
            assertEquals(ids[i], request.getIntExtra("Id", 0));
            assertEquals(9999, request.getIntExtra("assist", 0));
            assertEquals(2, request.getIntExtra("MAINPAGE", 0));
        }
    }

    @Test
    public void showsNoConversationWhenTheOrganizationOffersNoOtherRequest() throws Exception {
        openAssistant("lee.morgan@northwind.example");
        assertEquals(View.VISIBLE, mainPage.findViewById(R.id.no_ticket).getVisibility());
        assertEquals(View.GONE, mainPage.findViewById(R.id.as_scroll).getVisibility());
    }

    /** Lets the app run for millis of its clock and notes each text as it first shows. */
    void watch(long millis) {
        // 7000 ms gives 70 steps; scanning after each catches texts that a later delayed step
        // hides again.
        for (long t = 0; t < millis; t += 100) {
            host.settle(100);
            for (String text : AppHost.visibleText(mainPage)) {
                if (!appeared.contains(text)) {
                    appeared.add(text);
                }
            }
        }
    }
}
