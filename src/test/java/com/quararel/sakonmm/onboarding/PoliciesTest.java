/*
 * Tests the Policies screen and the three policy pages it opens. policies() puts a new user at
 * step 3 and starts Policies. Accepting all moves on to Welcome, and depending on the email's
 * domain StandIns collects an enrollment mail. mailsPdf taps a page's mail button and checks the
 * chooser intent handed outside the app: a PDF to the user's address, shared through the file
 * provider, whose bytes match the bundled asset. The same pages are then opened from Settings,
 * where their accept button is shown.
 */
package com.quararel.sakonmm.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.BYODPolicy;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Policies;
import com.quararel.sakonmm.activities.PrivacyPolicy;
import com.quararel.sakonmm.activities.UserAgreement;
import com.quararel.sakonmm.activities.Welcome;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import stubs.AppHost;
import stubs.StandIns;

/** Job 7: accept the policies (the enrollment mail for the company's domain), read and mail each policy. */
public class PoliciesTest extends AppTest {

    /** Opens Policies as OnBoarding does for this user, at step 3. */
    static AppHost policies(String email) throws Exception {
        OnboardingTest.newUser(email);
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
        return AppHost.start(new Intent(app(), Policies.class));
    }

    @Test
    public void acceptAllMailsTheEnrollmentOnlyForTheCompanyDomain() throws Exception {
        // Counts the mails already collected, so only those added by this test are checked.
        int mails = StandIns.mail().length;
        AppHost host = policies("dana.reyes@acme.example");
        OnboardingTest.click(host, R.id.po_acceptall);
        assertTrue(host.current() instanceof Welcome);
        // For this user's domain no enrollment mail is sent, so the count is unchanged.
        assertEquals(mails, StandIns.mail().length);

        host = policies("avery.quinn@company.example");
        OnboardingTest.click(host, R.id.po_acceptall);
        // The mail goes out in the background, so the test waits up to 10 seconds for one more
        // than before.
        assertTrue(StandIns.waitForMail(mails + 1, 10000));
        // Index mails is the first mail this test added.
        MimeMessage mail = StandIns.mail()[mails];
        assertEquals("avery.quinn@company.example", mail.getAllRecipients()[0].toString());
        assertEquals("mdm-sender@mailer.example", mail.getFrom()[0].toString());
        assertEquals("BYOD Enrollment", mail.getSubject());
        // The body must begin by greeting the user by first name.
        assertTrue(mail.getContent().toString().startsWith("Hi Avery,"));
        host.settle(1000);
        assertTrue(host.current() instanceof Welcome);
        assertEquals(4, OnboardingTest.step());
        assertEquals(2, prefs().getInt(MyConsts.KEY_LOGIN_STATE));
    }

    /** Taps the page's mail button and checks the mail app's intent: to the user, with the PDF. */
    static void mailsPdf(AppHost host, int button, String title, String asset) throws Exception {
        // outside() lists intents handed to other apps, so the new chooser is the entry at index
        // sent.
        int sent = host.outside().size();
        host.current().findViewById(button).performClick();
        host.settle(500);
        assertEquals(sent + 1, host.outside().size());
        Intent chooser = host.outside().get(sent);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/pdf", mail.getType());
        assertArrayEquals(new String[]{prefs().getString(MyConsts.KEY_EMAIL)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail app reads the PDF, copied to the external cache, through the app's provider,
        // with the right to read it.
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removing the file name must leave the provider's policies path, so the PDF is shared as
        // a content Uri of the app's provider.
        assertEquals("content://" + MyConsts.FILE_PROVIDER_AUTHORITY + "/policies/", pdf.toString().replace(pdf.getLastPathSegment(), ""));
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy in the external cache must match the bundled asset byte for byte.
        try (InputStream expected = app().getAssets().open(asset)) {
            assertArrayEquals(IOUtils.toByteArray(expected),
                    Files.readAllBytes(new File(app().getExternalCacheDir(), pdf.getLastPathSegment()).toPath()));
        }
    }

    @Test
    public void eachPolicyOpensFromPoliciesAndSettingsAndMailsItsPdf() throws Exception {
        AppHost host = policies("dana.reyes@acme.example");
        // Each row holds a page's button on Policies, its mail button and its accept button.
        int[][] pages = {{R.id.po_pp, R.id.pp_email, R.id.pp_accept}, {R.id.po_ua, R.id.ua_email, R.id.ua_accept},
                {R.id.po_bp, R.id.bp_email, R.id.bp_accept}};
        Class<?>[] types = {PrivacyPolicy.class, UserAgreement.class, BYODPolicy.class};
        String[] titles = {MyConsts.PRIVACY_POLICY_TITLE, MyConsts.USER_AGREEMENT_TITLE, MyConsts.BYOD_TITLE};
        String[] assets = {"privacy.pdf", "agreements.pdf", "byod.pdf"};
        for (int i = 0; i < 3; i++) {
            OnboardingTest.click(host, pages[i][0]);
            assertEquals(types[i], host.current().getClass());
            // Opened from Policies, the page hides its accept button.
            assertEquals(View.GONE, host.current().findViewById(pages[i][2]).getVisibility());
            mailsPdf(host, pages[i][1], titles[i], assets[i]);
            OnboardingTest.click(host, R.id.tb_back);
            assertTrue(host.current() instanceof Policies);
        }

        int[] settings = {R.id.se_privacy, R.id.se_useragreement, R.id.se_byod};
        // Step 4 and login state 2 mark onboarding as finished before MainPage is started.
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
        prefs().saveInt(MyConsts.KEY_LOGIN_STATE, 2);
        for (int i = 0; i < 3; i++) {
            // A new main page each round, since the previous host is left on a policy page.
            host = AppHost.start(new Intent(app(), MainPage.class));
            OnboardingTest.click(host, R.id.mp_settings);
            OnboardingTest.click(host, settings[i]);
            assertEquals(types[i], host.current().getClass());
            // Opened from Settings, the page shows its accept button.
            assertEquals(View.VISIBLE, host.current().findViewById(pages[i][2]).getVisibility());
            mailsPdf(host, pages[i][1], titles[i], assets[i]);
        }
    }
}
