/*
 * Follows the pending surveys from the main page's badge into the list activity and the survey
 * SDK's feedback activity, and back again. Each survey's Status in the StandIns data is read
 * through status(). One survey is opened and abandoned, then answered, and the other is deleted.
 * The badge therefore goes from 2 to 1, and then the survey area disappears. row() and click()
 * reach list rows by position and views by their label.
 */
package com.quararel.sakonmm.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.SurveyMonkeyList;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.AppHost;
import stubs.StandIns;

/** Job 26: the pending surveys, opened from the main page's survey button. */
public class SurveysTest extends AppTest {

    @Test
    public void takesOneSurveyAndRemovesTheOtherWhileTheBadgeFollows() throws Exception {
        signIn("robin.hale@acme.example");
        AppHost host = AppHost.start(new Intent(app(), MainPage.class));
        Activity mainPage = host.current();
        host.settle(1000);
        assertEquals("2", ((TextView) mainPage.findViewById(R.id.survey_counter)).getText().toString());

        mainPage.findViewById(R.id.mp_survey).performClick();
        Activity list = host.settle(1500);
        assertTrue(list instanceof SurveyMonkeyList);
        assertTrue(AppHost.visibleText(list).containsAll(List.of("Mobility support satisfaction", "New device experience")));
        row(list, 0).findViewById(R.id.cosi_name).performClick();
        // Backing out of the opened survey without answering keeps it pending and leaves both rows
        // listed.
        host.settle(1500).onBackPressed();
        assertEquals(list, host.settle(500));
        assertEquals("pending", status("QRM7X2K"));
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.cd_list)).getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.cosi_name).performClick();
        Activity survey = host.settle(1500);
        assertTrue(survey instanceof SMFeedbackActivity);
        assertTrue(AppHost.visibleText(survey).contains("How satisfied are you with the mobility support team?"));
        click(survey.getWindow().getDecorView(), "Satisfied");
        click(survey.getWindow().getDecorView(), "Done");
        assertEquals(list, host.settle(1500));
        assertEquals("completed", status("QRM7X2K"));
        // The stored response's first answer must carry row_id 41012 after "Satisfied" was tapped
        // and Done pressed.
        assertEquals("41012", last("surveyResponses").getAsJsonArray("responses").get(0).getAsJsonObject()
                .getAsJsonArray("answers").get(0).getAsJsonObject().get("row_id").getAsString());
        // Only after the completion alert is dismissed does the list drop to one row.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_alert_tv).performClick();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.cd_list)).getAdapter().getItemCount());
        list.findViewById(R.id.cd_close).performClick();
        assertEquals(mainPage, host.settle(1500));
        assertEquals("1", ((TextView) mainPage.findViewById(R.id.survey_counter)).getText().toString());

        mainPage.findViewById(R.id.mp_survey).performClick();
        list = host.settle(1500);
        // The remove icon opens a dialog whose Delete text must be tapped. Afterwards the status
        // is rejected, the empty-list view shows, and back on the main page the whole survey area
        // is gone.
        row(list, 0).findViewById(R.id.cosi_remove).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        host.settle(1500);
        assertEquals("rejected", status("QRM9B4T"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_survey).getVisibility());
        list.findViewById(R.id.cd_close).performClick();
        assertEquals(mainPage, host.settle(1500));
        assertEquals(View.GONE, mainPage.findViewById(R.id.survey_monkey_rr).getVisibility());
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions, so index 0 is the first row
     * on screen and an index past the last laid-out row gives null.
     */
    static View row(Activity list, int index) {
        return ((RecyclerView) list.findViewById(R.id.cd_list)).getChildAt(index);
    }

    /** Clicks the view under root that shows this text. */
    static void click(View root, String text) {
        // A missing label fails the test with an AssertionError naming the text instead of a
        // NullPointerException.
        View found = findText(root, text);
        if (found == null) {
            throw new AssertionError("Nothing shows " + text);
        }
        found.performClick();
    }

    static String status(String hash) {
        // Scans the surveys array while holding the monitor of the shared data object. Only a
        // record with UserId 1090 and the given SurveyHash matches, and null comes back when none
        // does.
        synchronized (StandIns.data()) {
            for (JsonElement survey : StandIns.data().getAsJsonArray("surveys")) {
                JsonObject record = survey.getAsJsonObject();
                if (record.get("UserId").getAsString().equals("1090") && record.get("SurveyHash").getAsString().equals(hash)) {
                    return record.get("Status").getAsString();
                }
            }
        }
        return null;
    }
}
