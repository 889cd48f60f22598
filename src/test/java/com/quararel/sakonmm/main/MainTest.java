package com.quararel.sakonmm.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.activities.MainPage;

import org.robolectric.annotation.Config;

import stubs.AppHost;

/**
 * Helpers of the main page's tests. The screen is tall enough for every row of the lists to be
 * laid out.
 */
@Config(qualifiers = "h2000dp")
abstract class MainTest extends AppTest {

    /** Signs the user in and opens the main page as the last onboarding step does. */
    static AppHost openMainPage(String email) throws Exception {
        signIn(email);
        AppHost host = AppHost.start(new Intent(app(), MainPage.class));
        host.settle(2000);
        return host;
    }

    /** Taps a tab (or any view) of the screen on top and lets the app run. */
    static Activity tap(AppHost host, int id) {
        host.current().findViewById(id).performClick();
        return host.settle(500);
    }

    /**
     * Taps the button and checks that it asks for this screen with these extras (name, value, ...),
     * without opening it.
     */
    static Intent opens(Class<?> screen, View button, String... extras) {
        button.performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], String.valueOf(intent.getExtras().get(extras[i])));
        }
        return intent;
    }

    /** The laid-out row at this position of the list. */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text the view of this id under root shows, without the spaces around it. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
