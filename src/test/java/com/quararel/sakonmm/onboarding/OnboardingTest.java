/*
 * Walks the steps after sign-in: Congratulations, OnBoarding with LearnMore, Policies and Welcome,
 * ending on MainPage. newUser resets preferences to a freshly signed-in user, and congratulate
 * starts Congratulations with the organization's two flags as extras. step reads the saved
 * onboarding step, which must rise to 2, 3 and 4 as the screens open. The tests also check that
 * the flags decide which screens are skipped, and that a relaunch resumes at the saved step.
 */
package com.quararel.sakonmm.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Congratulations;
import com.quararel.sakonmm.activities.LearnMore;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.OnBoarding;
import com.quararel.sakonmm.activities.Policies;
import com.quararel.sakonmm.activities.Welcome;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Test;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.AppHost;

/** Job 6: Congratulations, OnBoarding (LearnMore), Policies and Welcome as the organization's flags say. */
public class OnboardingTest extends AppTest {

    /** Signs the user in as Register leaves a new user: preferences loaded, onboarding not begun. */
    static void newUser(String email) throws Exception {
        signIn(email);
        // Login state 1 and step 0 are the values the later screens advance; Welcome is reached
        // with login state 2.
        prefs().saveInt(MyConsts.KEY_LOGIN_STATE, 1);
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 0);
    }

    /** Opens Congratulations as Walkthrough2 does and waits for its bar to fill. */
    static AppHost congratulate(boolean privacyPolicy, boolean onboarding) {
        AppHost host = AppHost.start(new Intent(app(), Congratulations.class)
                .putExtra("isPrivacyPolicy", privacyPolicy).putExtra("isOnboarding", onboarding));
        // 12 seconds of app time let the progress bar fill and Congratulations open the next
        // screen.
        host.settle(12000);
        return host;
    }

    static int step() {
        return prefs().getInt(MyConsts.KEY_ONBOARDING_STEP);
    }

    static void click(AppHost host, int id) {
        host.current().findViewById(id).performClick();
        // Settling after the click puts the next screen on top before the test reads
        // host.current().
        host.settle(1000);
    }

    @Test
    public void congratulationsOnBoardingLearnMorePoliciesWelcomeMainPage() throws Exception {
        newUser("dana.reyes@acme.example");
        AppHost host = congratulate(true, true);
        assertTrue(host.current() instanceof OnBoarding);
        assertEquals(2, step());
        // idle(8) plays the chat's delayed messages until its answer buttons are shown.
        PhoneOtpTest.idle(8);
        click(host, R.id.bt_one);
        assertTrue(host.current() instanceof LearnMore);
        // Back from LearnMore returns to OnBoarding, whose chat moves on to offer the policy
        // review.
        host.current().onBackPressed();
        host.settle(4000);
        assertTrue(host.current() instanceof OnBoarding);
        assertTrue(AppHost.visibleText(host.current()).contains("Review policies"));

        click(host, R.id.bo_one);
        assertTrue(host.current() instanceof Policies);
        assertEquals(3, step());
        click(host, R.id.po_acceptall);
        assertTrue(host.current() instanceof Welcome);
        assertEquals(4, step());
        // Accepting all sets login state 2 along with step 4.
        assertEquals(2, prefs().getInt(MyConsts.KEY_LOGIN_STATE));
        click(host, R.id.we_start);
        assertTrue(host.current() instanceof MainPage);
    }

    @Test
    public void whatTheOrganizationTurnedOffIsSkipped() throws Exception {
        newUser("lee.morgan@northwind.example");
        // With both flags off, Congratulations goes straight to Welcome at step 4; with only the
        // privacy flag on, it goes to Policies at step 3.
        assertTrue(congratulate(false, false).current() instanceof Welcome);
        assertEquals(4, step());

        newUser("lee.morgan@northwind.example");
        assertTrue(congratulate(true, false).current() instanceof Policies);
        assertEquals(3, step());

        newUser("lee.morgan@northwind.example");
        // With the privacy flag off, OnBoarding's second answer skips Policies and opens Welcome.
        AppHost host = AppHost.start(new Intent(app(), OnBoarding.class)
                .putExtra("isPrivacyPolicy", false).putExtra("isOnboarding", true));
        PhoneOtpTest.idle(8);
        click(host, R.id.bt_two);
        assertTrue(host.current() instanceof Welcome);
        assertEquals(4, step());
    }

    @Test
    public void aNewLaunchResumesAtTheSavedStepWithThePolicies() throws Exception {
        newUser("dana.reyes@acme.example");
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 2);
        // phone(true) gives the device a fingerprint sensor; the launch routes by the saved step
        // only after the fingerprint succeeds.
        ShadowFingerprintManager fingerprints = phone(true);
        AppHost host = AppHost.launch();
        fingerprints.authenticationSucceeds();
        host.settle(2000);
        assertTrue(host.current() instanceof OnBoarding);

        PhoneOtpTest.idle(8);
        // With the privacy flag on, the second answer does not leave OnBoarding, whose chat still
        // leads to the policy review.
        click(host, R.id.bt_two);
        host.settle(3000);
        assertTrue(host.current() instanceof OnBoarding);
        assertTrue(AppHost.visibleText(host.current()).contains("Review policies"));
    }
}
