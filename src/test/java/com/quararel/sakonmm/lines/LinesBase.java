package com.quararel.sakonmm.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

/**
 * What the tests of a line's screens share: the signed-in user, the screen on top, the rows of a
 * list, the Support button and the mail a screenshot goes out with.
 */
abstract class LinesBase extends AppTest {

    /** Signs the user in and opens a screen with the intent its caller builds. */
    static AppHost open(String email, Intent intent) throws Exception {
        signIn(email);
        return AppHost.start(intent);
    }

    /** Fails unless the screen (with its dialog) shows each text. */
    static void assertShows(Activity screen, String... texts) {
        List<String> shown = AppHost.visibleText(screen);
        for (String text : texts) {
            assertTrue(text + " is not among " + shown, shown.contains(text));
        }
    }

    /** The row of a list that shows the text. */
    static View row(RecyclerView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    /** Taps the footer's Support button: Support opens for the line's number. */
    static void assertSupportOpensFor(AppHost host, Activity screen, String number) {
        screen.findViewById(R.id.css_support).performClick();
        Activity support = host.settle(1000);
        assertEquals(Support.class, support.getClass());
        assertEquals(number, support.getIntent().getStringExtra("PhNo"));
    }

    /**
     * The mail the share button handed to the mail app: to the support address, with the
     * screenshot of the screen attached.
     */
    static void assertScreenshotMailed(AppHost host) {
        host.settle(300);
        Intent chooser = host.outside().get(host.outside().size() - 1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:mobility.desk@acme.example", mail.getDataString());
        File image = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image + " holds no picture", image.length() > 0);
    }
}
