/*
 * Drives the invoice upload screen through AppHost. Each test opens the screen with the stipend
 * extras and selects a device in the model spinner. It then scans, uploads, cancels or retries,
 * and checks both the visible text and the records that last() reads back from the StandIns data.
 * The helpers share the host and screen fields that open() sets, so open() must run first in every
 * test. scanAndUpload() feeds a camera result back through Robolectric and accepts the upload
 * dialog.
 */
package com.quararel.sakonmm.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InvoiceUpload;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.AppHost;
import stubs.StandIns;

/** Job 24: the BYOD stipend invoice, opened from the dashboard's stipend tile (two personal devices). */
public class InvoiceUploadTest extends AppTest {

    /**
     * Set by open(); every helper below reads this field or screen, so none of them may run before
     * open().
     */
    AppHost host;
    Activity screen;

    @Before
    public void signInRobin() throws Exception {
        signIn("robin.hale@acme.example");
    }

    /** Opens the screen as the stipend tile does for a user with two personal devices. */
    void open() {
        // Count is 2, and the tests pick the two devices at spinner positions 1 and 2. settle(500)
        // lets the device list load before any test reads the screen.
        host = AppHost.start(new Intent(app(), InvoiceUpload.class)
                .putExtra("Title", "3/3").putExtra("Count", 2).putExtra("Carrier", "Verizon"));
        screen = host.current();
        host.settle(500);
    }

    @Test
    public void scansUploadsAndCancelsAnInvoice() {
        open();
        pickDevice(2);
        assertTrue(seen().containsAll(List.of("Galaxy Tab S9", "Samsung", "(555) 555-0191", "Scan invoice")));
        scanAndUpload();

        // The upload leaves one ticket, a ticketFiles link whose TicketId equals that ticket's Id,
        // and a file record named mypicture.png, even though the camera returned a bitmap rather
        // than a named file.
        JsonObject ticket = last("tickets");
        assertEquals("2002", ticket.get("SubCategoryId").getAsString());
        assertEquals("40", ticket.get("StatusId").getAsString());
        assertEquals(ticket.get("Id").getAsString(), last("ticketFiles").get("TicketId").getAsString());
        assertEquals("mypicture.png", last("files").get("OriginalName").getAsString());
        assertTrue(seen().containsAll(List.of(MyConsts.TEXT_PENDING, MyConsts.requestTitle)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iu_invimage).getVisibility());
        // The feed counter reads 1 after the upload and 2 after the cancel below, so each of the
        // two requests adds exactly one.
        assertEquals(1, prefs().getInt(MyConsts.KEY_FEED_COUNT));
        ShadowDialog.getLatestDialog().findViewById(R.id.mdma_close).performClick();

        // Cancelling updates the same ticket rather than adding one: its Id is unchanged while
        // StatusId moves from 40 to 15, and the pending text gives way to a new scan button.
        screen.findViewById(R.id.iu_invcancel).performClick();
        assertTrue(seen().contains(MyConsts.MSG_CONFIRM_CANCEL));
        ShadowDialog.getLatestDialog().findViewById(R.id.ad_ok).performClick();
        host.settle(1500);
        assertEquals("15", last("tickets").get("StatusId").getAsString());
        assertEquals(ticket.get("Id"), last("tickets").get("Id"));
        assertTrue(seen().containsAll(List.of(MyConsts.requestErrorTitle, "Scan invoice")));
        assertFalse(seen().contains(MyConsts.TEXT_PENDING));
        assertEquals(2, prefs().getInt(MyConsts.KEY_FEED_COUNT));
    }

    @Test
    public void aGatewayErrorWhileAttachingTheInvoiceEndsTheUpload() {
        open();
        pickDevice(2);
        // Only the next POST to odata/TicketFiles fails with 502, so the ticket is still created
        // and the failure hits the attach step; the most recent dialog must be dismissed
        // afterwards.
        StandIns.failNext("POST odata/TicketFiles", 502);
        scanAndUpload();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void asksForTheCameraOnceAndThenSaysItIsBlocked() {
        open();
        pickDevice(1);
        screen.findViewById(R.id.iu_invscan).performClick();
        // The denial is delivered by calling onRequestPermissionsResult directly with request code
        // 110, as the system would after the prompt.
        screen.onRequestPermissionsResult(110, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle(300);
        assertTrue(seen().contains(MyConsts.MSG_CAMERA_DENIED));
        // The second tap shows the blocked message instead of asking again, and the loop checks
        // that no image-capture intent ever left the app.
        screen.findViewById(R.id.iu_invscan).performClick();
        host.settle(300);
        assertTrue(seen().contains(MyConsts.MSG_CAMERA_BLOCKED));
        for (Intent sent : host.outside()) {
            assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(sent.getAction()));
        }
    }

    @Test
    public void retriesLoadingTheDevicesAfterANetworkError() throws Exception {
        // The network is restored in finally, so a throw from open() cannot leave it down for
        // later steps.
        networkDown(true);
        try {
            open();
        } finally {
            networkDown(false);
        }
        assertTrue(seen().containsAll(List.of(MyConsts.NETWORK_ERROR_MESSAGE, "Tap to retry")));
        // Once the retry succeeds the retry prompt is gone and position 1 selects the device that
        // the upload test does not use.
        screen.findViewById(R.id.iu_retry).performClick();
        host.settle(1500);
        assertFalse(seen().contains("Tap to retry"));
        pickDevice(1);
        assertTrue(seen().containsAll(List.of("Pixel 8", "Google", "(555) 555-0190", "Scan invoice")));
    }

    /** Scans an invoice with the camera and confirms its upload. */
    void scanAndUpload() {
        // Granting CAMERA first lets the tap go straight to the capture intent, which is the
        // newest entry in outside(). receiveResult answers it with a 40 by 60 bitmap in the data
        // extra, the shape a thumbnail capture returns.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.iu_invscan).performClick();
        host.settle(300);
        Intent camera = host.outside().get(host.outside().size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)));
        assertTrue(seen().contains(MyConsts.MSG_CONFIRM_UPLOAD));
        ShadowDialog.getLatestDialog().findViewById(R.id.ad_ok).performClick();
        host.settle(1500);
    }

    void pickDevice(int position) {
        ((Spinner) screen.findViewById(R.id.iu_spinmodel)).setSelection(position);
        host.settle(500);
    }

    /**
     * Tests only check membership in this list, so the order of the texts does not matter.
     */
    List<String> seen() {
        return AppHost.visibleText(screen);
    }
}
