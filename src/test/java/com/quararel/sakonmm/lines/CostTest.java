/*
 * Opens the Cost screen either with the number and line id the dashboard sends or with no extras.
 * It checks the total and its breakdown, one charge group's detail dialog, the history chart and
 * the no-data case. open, assertShows, row, assertScreenshotMailed and assertSupportOpensFor come
 * from LinesBase.
 */
package com.quararel.sakonmm.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Cost;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;
import stubs.StandIns;

public class CostTest extends LinesBase {

    /** The intent the dashboard's line row (DashboardA2) builds for its Cost button. */
    static Intent cost(String number, String lineId) {
        // PhNo carries the ten digits without punctuation, while the screen shows them as (555)
        // 555-0123.
        return new Intent(app(), Cost.class).putExtra("PhNo", number).putExtra("DevId", lineId);
    }

    @Test
    public void showsTheTotalItsBreakdownAndOneHeadersCharges() throws Exception {
        AppHost host = open("dana.reyes@acme.example", cost("5555550123", "5001"));
        Activity screen = host.current();
        assertShows(screen, "Service line Cost: (555) 555-0123", "USD 100.20");

        screen.findViewById(R.id.cos_breakup).performClick();
        host.settle(300);
        // The two groups add up to the total: 92.78 plus 7.42 is 100.20.
        assertShows(screen, "View less", "Monthly Charges", "USD 92.78", "Taxes & Fees", "USD 7.42");
        row((RecyclerView) screen.findViewById(R.id.cos_list), "Monthly Charges").performClick();
        host.settle(300);
        // The detail dialog repeats the group total and lists its items: 65.00 plus 27.78 makes
        // 92.78.
        assertShows(screen, "Monthly Charges", "USD 92.78", "Unlimited Plus", "USD 65.00", "Device Payment", "USD 27.78");
        ShadowDialog.getLatestDialog().findViewById(R.id.cd_close).performClick();

        screen.findViewById(R.id.css_share).performClick();
        assertScreenshotMailed(host);
        assertSupportOpensFor(host, screen, "5555550123");
    }

    @Test
    public void aChargeTappedWhileTheListIsBeingUpdatedOpensNothing() throws Exception {
        AppHost host = open("dana.reyes@acme.example", cost("5555550123", "5001"));
        Activity screen = host.current();
        screen.findViewById(R.id.cos_breakup).performClick();
        host.settle(300);
        RecyclerView list = screen.findViewById(R.id.cos_list);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Called just before the tap, so the row's adapter position is unknown until the next
        // layout; the number of shown dialogs must stay the same.
        list.getAdapter().notifyDataSetChanged();
        row(list, "Monthly Charges").performClick();
        host.settle(300);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theChartDrawsTheHistoryOfThePeriodPicked() throws Exception {
        AppHost host = open("dana.reyes@acme.example", cost("5555550123", "5001"));
        Activity screen = host.current();
        ((Spinner) screen.findViewById(R.id.cos_spinner)).setSelection(2);
        host.settle(500);
        assertShows(screen, "09 Months", "USD 141", "USD 70", "USD 0");

        Canvas canvas = new Canvas();
        screen.findViewById(R.id.cos_lineview).draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        // Collects every text drawn on a fresh canvas in drawing order. The nine month labels come
        // first, then the nine amounts in the same month order, with 141.24 for June and 105.87
        // for October.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertEquals(Arrays.asList("APR 24", "MAY 24", "JUN 24", "JUL 24", "AUG 24", "SEP 24", "OCT 24", "NOV 24", "DEC 24",
                "100.20", "100.20", "141.24", "100.20", "100.20", "100.20", "105.87", "100.20", "100.20"), texts);
    }

    /** Opened as the main page's "cost" link opens it: with no line, the picker chooses one. */
    @Test
    public void withoutANumberTheLinePickerChoosesTheLine() throws Exception {
        AppHost host = open("sam.patel@acme.example", new Intent(app(), Cost.class));
        Activity screen = host.current();
        Spinner lines = screen.findViewById(R.id.tb_title);
        // Item 1 is the second line, while the screen starts on the first line, 0145. No breakdown
        // request with nothing between the parentheses is made while it loads.
        assertEquals("Cost: (555) 555-0146", lines.getAdapter().getItem(1));
        assertShows(screen, "Service line Cost: (555) 555-0145", "USD 95.40");
        assertFalse(AppHost.visibleText(screen).contains("No cost data for this line"));
        assertFalse(StandIns.requests().contains("GET odata/ServiceNumbers()/CostBreakup"));

        // Picking the second line reloads the total for it and points support at its digits.
        lines.setSelection(1);
        host.settle(1000);
        assertShows(screen, "Service line Cost: (555) 555-0146", "USD 21.60");
        assertSupportOpensFor(host, screen, "5555550146");
    }

    @Test
    public void aLineWithoutChargesShowsNoData() throws Exception {
        // The message replaces the figures; no zero total is shown in its place.
        AppHost host = open("casey.lin@acme.example", cost("5555550130", "5030"));
        assertShows(host.current(), "No cost data for this line");
        assertFalse(AppHost.visibleText(host.current()).contains("USD 0.00"));
    }
}
