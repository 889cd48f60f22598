package com.quararel.sakonmm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.TicketDetail;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.AppHost;
import stubs.StandIns;

public class FeedsAndRequestsTest extends MainTest {

    @Test
    public void feedsShowNewestFirstAndDeletingOneRemovesItAlone() throws Exception {
        signIn("dana.reyes@acme.example");
        MyAppDb db = appDb();
        // As MDMOther files request 30005, InvoiceUpload uploads invoice 30006, the dashboard sees 30005 done.
        db.getMyDao().insertFeed(new FeedsI("Other Request", 0, "30005", "Your Other Request has been submitted."));
        db.getMyDao().insertFeed(new FeedsI("", 9, "30006", MyConsts.FEED_INVOICE_UPLOADED));
        db.getMyDao().insertFeed(new FeedsI("Other Request", 0, "30005", MyConsts.FEED_REQUEST_14));
        AppHost host = openMainPage("dana.reyes@acme.example");
        Activity page = tap(host, R.id.mp_feeds);
        RecyclerView list = page.findViewById(R.id.fe_list);
        // A title joins the feed's type and id with " : ". The invoice feed, whose type is empty,
        // gets its own uploaded-invoice title built from id 30006.
        assertEquals("Other Request : 30005", text(row(list, 0), R.id.fei_title));
        assertEquals(MyConsts.FEED_REQUEST_14, text(row(list, 0), R.id.fei_content));
        assertEquals("Uploaded Invoice Request Id :  30006", text(row(list, 1), R.id.fei_title));
        assertEquals("Your Other Request has been submitted.", text(row(list, 2), R.id.fei_content));

        // The newest feed is deleted, then the tab is left and reopened so the list reloads from
        // the database. Two feeds remain, so deleting one 30005 feed did not remove the other.
        row(list, 0).findViewById(R.id.fei_delete).performClick();
        tap(host, R.id.mp_dashboard);
        tap(host, R.id.mp_feeds);
        list = page.findViewById(R.id.fe_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(MyConsts.FEED_INVOICE_UPLOADED, text(row(list, 0), R.id.fei_content));
        assertEquals("Your Other Request has been submitted.", text(row(list, 1), R.id.fei_content));

        // Both remaining feeds are deleted from row 0, with a settle after each tap so the list
        // has shifted. Once the list is empty, the all-caught-up view shows and the table holds
        // nothing.
        row(list, 0).findViewById(R.id.fei_delete).performClick();
        host.settle(500);
        row(list, 0).findViewById(R.id.fei_delete).performClick();
        host.settle(500);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fe_allcaught).getVisibility());
        assertEquals(0, db.getMyDao().getAllFeeds().size());
        db.close();
    }

    /**
     * Reads the id text of every adapter position, in list order.
     */
    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(text(row(list, i), R.id.tti_id));
        }
        return ids;
    }

    @Test
    public void requestsTabListsOpenAndClosedTicketsAndOpensOne() throws Exception {
        AppHost host = openMainPage("jamie.ortiz@acme.example");
        Activity page = tap(host, R.id.mp_requests);
        RecyclerView list = page.findViewById(R.id.tt_list);
        List<String> open = ids(list);
        // Only membership is checked on the open tab, since it may also hold other open tickets.
        // It must include 29011 and neither closed ticket.
        assertTrue(open.toString(), open.contains("29011") && !open.contains("29012") && !open.contains("29013"));

        TabLayout tabs = page.findViewById(R.id.tt_tabs);
        // Tab 1 must list exactly the two closed tickets in this order, and the first row's title
        // is checked too.
        tabs.getTabAt(1).select();
        host.settle(500);
        assertEquals(Arrays.asList("29012", "29013"), ids(list));
        assertEquals("Lost-Stolen Device", text(row(list, 0), R.id.tti_title));

        tabs.getTabAt(0).select();
        host.settle(500);
        // Back on the open tab, the row is found by its id rather than by position, because that
        // tab's order is not asserted.
        row(list, ids(list).indexOf("29011")).performClick();
        Activity detail = host.settle(1000);
        assertTrue(detail instanceof TicketDetail);
        List<String> shown = AppHost.visibleText(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("29011", "Add Change Domestic Plan",
                "Open - Accepted", "Alex Kim", "Waiting for the carrier's quote.")));
    }

    @Test
    public void aFailedFetchRetriedOnTheOtherTabListsThatTab() throws Exception {
        AppHost host = openMainPage("jamie.ortiz@acme.example");
        Activity page = host.current();
        // The network is down only while the requests tab first loads. The finally block restores
        // it even if the tap throws, so the retry and later tests can reach the server.
        networkDown(true);
        try {
            tap(host, R.id.mp_requests);
        } finally {
            networkDown(false);
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.tt_retry).getVisibility());
        ((TabLayout) page.findViewById(R.id.tt_tabs)).getTabAt(1).select();
        tap(host, R.id.tt_retry);
        assertEquals(Arrays.asList("29012", "29013"), ids(page.findViewById(R.id.tt_list)));
    }

    @Test
    public void aTicketWithoutAReadableDateShowsTheDateAsItCame() throws Exception {
        JsonObject ticket = null;
        // The ticket is looked up under the lock on the shared data. If 29013 were missing, ticket
        // would stay null and the test would fail on the next line.
        synchronized (StandIns.data()) {
            for (JsonElement record : StandIns.data().getAsJsonArray("tickets")) {
                if (record.getAsJsonObject().get("Id").getAsString().equals("29013")) {
                    ticket = record.getAsJsonObject();
                }
            }
        }
        String created = ticket.get("CreatedDate").getAsString();
        // The created date is replaced with text that does not parse as a date, and the row must
        // show it exactly as given.
        ticket.addProperty("CreatedDate", "Pending");
        try {
            AppHost host = openMainPage("jamie.ortiz@acme.example");
            Activity page = tap(host, R.id.mp_requests);
            ((TabLayout) page.findViewById(R.id.tt_tabs)).getTabAt(1).select();
            host.settle(500);
            RecyclerView list = page.findViewById(R.id.tt_list);
            assertEquals("Pending", text(row(list, ids(list).indexOf("29013")), R.id.tti_time));
        } finally {
            // The original date is restored even if an assertion fails, so other tests see the
            // ticket unchanged.
            ticket.addProperty("CreatedDate", created);
        }
    }

    @Test
    public void pullToRefreshShowsATicketFiledElsewhere() throws Exception {
        AppHost host = openMainPage("pat.quinn@northwind.example");
        Activity page = tap(host, R.id.mp_requests);
        // This user starts with no tickets, so the open tab shows the no-open-tickets message.
        assertEquals(MyConsts.NO_OPEN_TICKETS, text(page, R.id.tt_notickets));

        // A new ticket for the user, filed elsewhere (as the web portal would).
        HttpURLConnection connection = (HttpURLConnection) new URL(MyConsts.TICKETS_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("gsg-auth", prefs().getString(MyConsts.KEY_AUTH_TOKEN));
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("Id=-1&Summary=Incident&Description=My+phone+does+not+charge.".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());

        // A finger drawn down the list from its top.
        ViewGroup layout = page.findViewById(R.id.pull_to_refresh);
        // The gesture is a down event at y 10, moves every 50 px from 60 to 1200, and an up event
        // at 1200. Each event's time advances with its y, so the whole drag spans 1300 ms and is
        // long enough to count as a pull.
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // The screen plays the spinner's animation to its end, and the spinner tells the list.
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Any child that holds an animation is taken to be the spinner.
            Animation spinner = layout.getChildAt(i).getAnimation();
            if (spinner != null) {
                // The animation is stepped from its start to 1000 ms later. View's non-public
                // onAnimationEnd is then invoked by reflection, so the layout gets the end
                // callback that starts the reload.
                spinner.getTransformation(now, new Transformation());
                spinner.getTransformation(now + 1000, new Transformation());
                Method ended = View.class.getDeclaredMethod("onAnimationEnd");
                ended.setAccessible(true);
                ended.invoke(layout.getChildAt(i));
            }
        }
        host.settle(1000);
        RecyclerView list = page.findViewById(R.id.tt_list);
        // After the reload, the list holds only the new ticket with its description, and the empty
        // message hides.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("My phone does not charge.", text(row(list, 0), R.id.tti_desc));
        assertEquals(View.GONE, page.findViewById(R.id.tt_notickets).getVisibility());
    }
}
