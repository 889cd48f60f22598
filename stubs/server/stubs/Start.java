package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, "Start"): starts the stand-ins, launches the app's launcher activity
 * under Robolectric, its host here, lets the app route itself, and prints the screen it reaches
 * with that screen's visible text.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        StandIns.start();
        System.out.println("Stand-ins: API, SMS gateway, SSO and LinkedIn at " + System.getProperty("sakonmm.api")
                + "; SMTPS at " + System.getProperty("sakonmm.smtp.host") + ":" + System.getProperty("sakonmm.smtp.port")
                + "; AndroidKeyStore in memory");
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        StandIns.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launch itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launch() {
            System.out.print(AppHost.launch().describe());
        }
    }
}
