package com.quararel.sakonmm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Cost;
import com.quararel.sakonmm.activities.Dashboard2;
import com.quararel.sakonmm.activities.InvoiceUpload;
import com.quararel.sakonmm.activities.MDMDetails;
import com.quararel.sakonmm.activities.MDMSupport;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.ServiceDetails;
import com.quararel.sakonmm.activities.Support;
import com.quararel.sakonmm.activities.WirelessSupport;
import com.quararel.sakonmm.adapters.DashboardA;
import com.quararel.sakonmm.adapters.DashboardA2;
import com.quararel.sakonmm.items.DashboardI;
import com.quararel.sakonmm.items.DetailsI;
import com.quararel.sakonmm.items.InvoiceI;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StandIns;

public class DashboardTest extends MainTest {

    @Test
    public void statusChangesAtTheServerBecomeFeeds() throws Exception {
        signIn("dana.reyes@acme.example");
        prefs().saveString(MyConsts.KEY_STATUS_ID, "138"); // the profile's status, as sign-in saves it
        MyAppDb db = appDb();
        // As MDMOther keeps a request it filed, and as InvoiceUpload keeps an uploaded invoice.
        db.getMyDao().insertInvoice(new InvoiceI("", "30002", "", "", "41", "", "", null, ""));
        // These are two stored records whose status the server now reports differently. Loading
        // the page turns each one into a feed, so the counter below reads 2, one per record.
        db.getMyDao().insertInvoice(new InvoiceI("29004", "7001", "5555550123", "Apple", "40", "", "", null, "14"));
        AppHost host = AppHost.start(new Intent(app(), MainPage.class));
        Activity page = host.settle(2000);
        assertEquals("2", text(page, R.id.mp_counter));

        // Opening the feeds tab marks the feeds as seen, so the counter hides while both feeds
        // show.
        tap(host, R.id.mp_feeds);
        assertEquals(View.GONE, page.findViewById(R.id.mp_counter).getVisibility());
        List<String> feeds = AppHost.visibleText(page);
        assertTrue(feeds.toString(), feeds.containsAll(Arrays.asList("Incident : 30002", MyConsts.FEED_REQUEST_14,
                "Approved Invoice Request Id :  29004", MyConsts.FEED_INVOICE_14)));

        // Loaded again with nothing changed at the server: no new feed.
        tap(host, R.id.mp_dashboard);
        // Returning to the dashboard loads again from the server. The feed table still holds only
        // the two feeds, so a status already turned into a feed must not add a second one.
        assertEquals(View.GONE, page.findViewById(R.id.mp_counter).getVisibility());
        assertEquals(2, db.getMyDao().getAllFeeds().size());
        // The test's database handle is closed once its last read is done.
        db.close();
        // The requests' statuses leave the user's own status as it was.
        tap(host, R.id.mp_settings);
        // tap returns the screen the tap leads to, so the user's own status is read from the
        // details screen opened from Settings.
        assertEquals("Active", text(tap(host, R.id.se_details), R.id.ud_status));
    }

    @Test
    public void corporateTilesOpenTheirLineDeviceAndMdmRows() throws Exception {
        AppHost host = openMainPage("sam.patel@acme.example");
        List<String> tiles = AppHost.visibleText(host.current());
        // A corporate tile's count text must sit directly before its service title in the visible
        // text, which is an index difference of exactly one.
        assertEquals(tiles.toString(), 1, tiles.indexOf("Corporate WiFi Service") - tiles.indexOf("1/3"));
        assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("Samsung\nGalaxy S23", "(555) 555-0145",
                "Apple\niPad Air", "(555) 555-0146")));

        // Tapping tile 1 opens Dashboard2, whose list holds three rows for that tile: the line,
        // the device and the MDM record, in that order.
        row(host.current().<RecyclerView>findViewById(R.id.da_list), 1).performClick();
        Activity details = host.settle(2000);
        assertTrue(details instanceof Dashboard2);
        RecyclerView rows = details.findViewById(R.id.da2_list);
        assertEquals(3, rows.getAdapter().getItemCount());
        View line = row(rows, 0), device = row(rows, 1), mdm = row(rows, 2);
        ImageView carrier = line.findViewById(R.id.dei1_carrier);
        // The carrier logo is identified by the resource id its drawable was created from, since a
        // drawable cannot be compared by its pixels here.
        assertEquals(R.drawable.carrier_verizon, shadowOf(carrier.getDrawable()).getCreatedFromResId());

        // Each button leads to its own screen with the named extras. The line's View and Support
        // buttons carry the number, while Cost carries the device id.
        opens(ServiceDetails.class, line.findViewById(R.id.dei1_view), "PhNo", "5555550145");
        opens(Support.class, line.findViewById(R.id.dei1_support), "PhNo", "5555550145");
        opens(Cost.class, line.findViewById(R.id.dei1_cost), "DevId", "5002");
        opens(MDMDetails.class, device.findViewById(R.id.dei2_view),
                "Carrier", "1652", "DEVICECLASS", "Smartphone", "OSNAMECORP", "Android");
        // The device's Support button is checked only for the screen it opens, not for any extras.
        opens(WirelessSupport.class, device.findViewById(R.id.dei2_support));
        opens(MDMDetails.class, mdm.findViewById(R.id.dei3_view), "DevId", "7003", "Carrier", "1652", "OSNAMECORP", "a");
        opens(MDMSupport.class, mdm.findViewById(R.id.dei3_support), "DevType", "1");
    }

    @Test
    public void personalAndStipendTiles() throws Exception {
        AppHost host = openMainPage("dana.reyes@acme.example");
        RecyclerView tiles = host.current().findViewById(R.id.da_list);
        // This account has two tiles, the personal one and the stipend one. The stipend tile's
        // upload button opens invoice upload with a Count of 1.
        assertEquals(2, tiles.getAdapter().getItemCount());
        assertTrue(AppHost.visibleText(host.current()).containsAll(Arrays.asList(
                "BYO:\nDevice + Service", "Apple\niPhone 13", "BYO Stipend:\nDevice + Service")));
        opens(InvoiceUpload.class, row(tiles, 1).findViewById(R.id.di3_upload), "Count", "1");

        // In the personal tile's list, the first row uses the device-row ids (dei2) with View
        // hidden, and the second row is the MDM row, whose View passes the carrier.
        row(tiles, 0).performClick();
        RecyclerView rows = host.settle(2000).findViewById(R.id.da2_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.dei2_view).getVisibility());
        opens(MDMDetails.class, row(rows, 1).findViewById(R.id.dei3_view), "Carrier", "1642");
    }

    @Test
    public void aDeviceTheMdmNoLongerListsStillShowsItsLineAndAnAnswerWithoutValuesOffersRetry() throws Exception {
        signIn("sam.patel@acme.example");
        // As the Galaxy S23's tile opens it, once the MDM has dropped the device.
        Intent tile = new Intent(app(), Dashboard2.class).putExtra("DevType", 1).putExtra("DevId", "7999")
                .putExtra("IMEI", "354432118765432").putExtra("PhNo", "5555550145").putExtra("DevName", "Galaxy S23")
                .putExtra("Carrier", "1652").putExtra("Title", "2/3 Corporate Wireless Service").putExtra("POSITION", 1);
        // The tile names device 7999, which the MDM no longer lists. The list still fills with two
        // rows instead of failing.
        RecyclerView rows = AppHost.start(tile).settle(2000).findViewById(R.id.da2_list);
        assertEquals(2, rows.getChildCount());

        // The next device fetch answers 200 without values. The second start of the same tile must
        // offer retry and must not leave the latest dialog showing.
        StandIns.failNext("GET odata/WirelessDevices", 200);
        Activity details = AppHost.start(tile).settle(2000);
        assertEquals(View.VISIBLE, details.findViewById(R.id.da2_retry).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowsBoundAgainForAnotherItemShowOnlyThatItemsState() throws Exception {
        // The adapters below are built by hand on the open page, so a row can be bound to chosen
        // items without any scrolling.
        MyActivity page = (MyActivity) openMainPage("dana.reyes@acme.example").current();
        RecyclerView list = page.findViewById(R.id.da_list);
        // Tiles as the dashboard builds them: a corporate line without and with a carrier, then
        // the stipend not taken with its upload cancelled, uploaded, and not taken again.
        DashboardA tiles = new DashboardA(new ArrayList<>(Arrays.asList(
                new DashboardI(1, "Corporate Wireless Service", "Apple", "7001", "iPhone 13", "356789104512345", "5555550123", "Intune", "0", 0),
                new DashboardI(1, "Corporate Wireless Service", "Apple", "7001", "iPhone 13", "356789104512345", "5555550123", "Intune", "1642", 0),
                new DashboardI(3, "BYO Stipend: Device + Service", "Apple", "1642", 1, false, "40"),
                new DashboardI(3, "BYO Stipend: Device + Service", "Apple", "1642", 1, true, "14"),
                new DashboardI(3, "BYO Stipend: Device + Service", "Apple", "1642", 1, false, "40"))), page);
        // A row made for the line with carrier "0" is rebound to the line with carrier 1642, so
        // the not-available mark must hide again. The next call does the reverse, and the logo
        // must hide.
        View line = bind(tiles, list, 0, 1).itemView;
        assertEquals(View.GONE, line.findViewById(R.id.di1_carrierna).getVisibility());
        line = bind(tiles, list, 1, 0).itemView;
        assertEquals(View.GONE, line.findViewById(R.id.di1_carrier).getVisibility());

        // CANCEL_UPLOAD is set only while item 2 binds, standing for a cancelled upload. It is
        // cleared before the same holder binds item 3.
        prefs().saveBoolean("CANCEL_UPLOAD", true);
        RecyclerView.ViewHolder stipend = bind(tiles, list, 2);
        prefs().saveBoolean("CANCEL_UPLOAD", false);
        TextView upload = bind(tiles, stipend, 3).itemView.findViewById(R.id.di3_upload);
        // After the cancelled item, the uploaded item's button must come back visible, enabled and
        // fully opaque (alpha 1).
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertTrue(upload.isEnabled());
        assertEquals(1f, upload.getAlpha(), 0f);
        // Binding the not-taken item again must clear the left icons that the uploaded item set on
        // steps rb1 and rb3 (index 0 is the left drawable).
        bind(tiles, stipend, 4);
        for (int step : new int[]{R.id.di3_rb1, R.id.di3_rb3}) {
            assertNull(((TextView) stipend.itemView.findViewById(step)).getCompoundDrawables()[0]);
        }

        // Dashboard2's rows: a line without devices, then with; a device row of a line, then of a device.
        DashboardA2 rows = new DashboardA2(page, new ArrayList<>(Arrays.asList(
                new DetailsI(1, "5001", "5555550123", "iPhone 13", "", "", "0", "", 1, "", false, "a", "a", "a", "a", "a", "a"),
                new DetailsI(1, "5001", "5555550123", "iPhone 13", "", "", "1642", "", 1, "", true, "a", "a", "a", "a", "a", "a"),
                new DetailsI(2, "7001", "5555550123", "iPhone 13", "F2LXK1ABCD12", "", "1642", "", 1, "Mobile Phone", true, "a", "a", "a", "a", "a", "a"),
                new DetailsI(2, "7001", "5555550123", "iPhone 13", "F2LXK1ABCD12", "", "1642", "", 1, "Mobile Phone", false, "a", "a", "a", "a", "a", "a"))), 1, 0);
        // The line row is made for the line without devices and rebound to the one with devices
        // and carrier 1642, so Cost shows and the not-available mark hides.
        line = bind(rows, list, 0, 1).itemView;
        assertEquals(View.VISIBLE, line.findViewById(R.id.dei1_cost).getVisibility());
        assertEquals(View.GONE, line.findViewById(R.id.dei1_carrierna).getVisibility());
        // The device row is made for item 2 and rebound to item 3, and both View and Support must
        // be visible again afterwards.
        View device = bind(rows, list, 2, 3).itemView;
        assertEquals(View.VISIBLE, device.findViewById(R.id.dei2_view).getVisibility());
        assertEquals(View.VISIBLE, device.findViewById(R.id.dei2_support).getVisibility());
    }

    /** A row the adapter makes for the first position and binds to each position in turn, as scrolling recycles it. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, RecyclerView list, int first, int... then) {
        // The holder is created with the first position's view type, so every later position
        // reuses a holder of that type, as recycling would. Callers therefore pass positions of
        // one type only.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(first));
        adapter.bindViewHolder(row, first);
        for (int position : then) {
            // The positions are bound in the order given, each one over whatever state the
            // previous binding left.
            bind(adapter, row, position);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, RecyclerView.ViewHolder row, int position) {
        // The adapter is given an existing holder, so any view it does not reset keeps the
        // previous item's state.
        adapter.bindViewHolder(row, position);
        return row;
    }

    @Test
    public void enrollmentMailGoesOnlyToAGoodAddressAtTheCompanysDomain() throws Exception {
        AppHost host = openMainPage("sam.patel@acme.example");
        Activity page = host.current();
        // The mail and toast counts are read first, because earlier tests and other screens may
        // already have sent some.
        int mails = StandIns.mail().length;
        int toasts = ShadowToast.shownToastCount();
        // An address without a domain keeps the dialog open and raises exactly one toast.
        Dialog alert = resend(page, "sam.patel@");
        assertTrue(alert.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        alert.dismiss();
        // An address at another company's domain gets the notice that its organization has not
        // enabled email, and no mail is sent.
        resend(page, "lee.morgan@northwind.example");
        host.settle(500);
        assertTrue(AppHost.visibleText(page).contains("Your organization has not enabled email communications on Acme Mobility App."));

        // The good address closes the dialog. The test then waits up to 10000 ms for the mail
        // count to reach one past its starting value.
        assertFalse(resend(page, "sam.patel@acme.example").isShowing());
        assertTrue(StandIns.waitForMail(mails + 1, 10000));
        host.settle(500);
        assertTrue(AppHost.visibleText(page).contains("Mail successfully sent to sam.patel@acme.example"));
        // Only the good address got the enrollment mail (other screens' mail may arrive meanwhile).
        List<String> to = new ArrayList<>();
        // Only messages sent after the starting count that carry the enrollment subject are
        // collected, so the list must hold the good address alone.
        for (MimeMessage mail : Arrays.copyOfRange(StandIns.mail(), mails, StandIns.mail().length)) {
            if (mail.getSubject().equals("BYOD Enrollment")) {
                to.add(mail.getRecipients(Message.RecipientType.TO)[0].toString());
            }
        }
        assertEquals(Arrays.asList("sam.patel@acme.example"), to);
    }

    private static Dialog resend(Activity page, String address) {
        // Each call opens a fresh dialog from the no-email link and takes the latest dialog, so a
        // dismissed earlier dialog is never reused.
        page.findViewById(R.id.da_noemail).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        ((EditText) alert.findViewById(R.id.ea_email)).setText(address);
        alert.findViewById(R.id.ea_resend).performClick();
        return alert;
    }
}
