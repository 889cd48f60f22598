/*
 * Drives the app's sign-in screens end to end under Robolectric: each test seeds shared
 * preferences, launches through AppHost, types into fields, taps buttons, lets the host settle,
 * then checks the activity on top, its visible text, the saved preferences, or the mail and
 * requests StandIns records. The private helpers build on one another: openRegister marks
 * ForgotPassword as already shown so a launch lands on Register, login types credentials there and
 * taps the register button, and assertMessage repeats the type, tap, settle and check cycle for
 * validation messages. Passwords are read from the StandIns user record by email rather than
 * written into the tests. One test edits shared StandIns organization data and puts it back in a
 * finally block.
 */
package com.quararel.sakonmm.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quararel.sakonmm.AppTest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.ForgotPassword;
import com.quararel.sakonmm.activities.Policies;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.activities.SSOWebViewActivity;
import com.quararel.sakonmm.activities.Walkthrough2;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.crypto.Cipher;

import stubs.AppHost;
import stubs.StandIns;

/** Jobs 1-4: launch routing, temporary password, login with email and password, SSO. */
public class SignInTest extends AppTest {

    /**
     * Each of these emails must have a user record, since password() looks the password up by
     * email; LEE is used where nothing is saved on the phone, so its login counts as a first one.
     */
    private static final String DANA = "dana.reyes@acme.example";
    private static final String SAM = "sam.patel@acme.example";
    private static final String LEE = "lee.morgan@northwind.example";

    @Test
    public void launchOpensForgotPasswordFirstThenRegisterWhenLoggedOut() {
        // Nothing is saved yet, so the first launch routes to ForgotPassword; the second launch,
        // with preferences kept from the first, routes to Register instead.
        AppHost host = AppHost.launch();
        assertTrue(host.current() instanceof ForgotPassword);
        assertTrue(AppHost.visibleText(host.current()).contains("First time here?"));

        host = AppHost.launch();
        assertTrue(host.current() instanceof Register);
    }

    @Test
    public void fingerprintScanOpensTheSavedStep() throws Exception {
        signIn(DANA);
        // Onboarding step 3 is what routes the successful scan to Policies, as the final assert
        // checks.
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
        // With true the phone has a secure screen lock; the next test passes false and gets the
        // keyguard-not-secure message instead. The returned sensor shadow lets the test decide the
        // scan result.
        ShadowFingerprintManager sensor = phone(true);
        AppHost host = AppHost.launch();
        assertTrue(AppHost.visibleText(host.current()).contains(MyConsts.FP_SCAN_MSG));

        // The sensor gets a cipher initialised with the key, as the phone's sensor needs.
        FingerprintManager.CryptoObject crypto =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCryptoObject");
        // pendingCryptoObject is what the app handed to authenticate; a cipher with an IV shows it
        // was initialised with the key before the scan began.
        Cipher cipher = crypto.getCipher();
        assertNotNull(cipher);
        assertNotNull(cipher.getIV());
        // Reports a matching finger to the app's callback; the host needs up to 2 s to reach
        // Policies.
        sensor.authenticationSucceeds();
        assertTrue(host.settle(2000) instanceof Policies);
    }

    @Test
    public void withoutScreenLockTheFingerprintButtonGoesToRegisterForGood() throws Exception {
        signIn(DANA);
        phone(false);
        AppHost host = AppHost.launch();
        assertTrue(AppHost.visibleText(host.current()).contains(MyConsts.FP_KEYGUARD_NOT_SECURE_MSG));
        // The fingerprint dialog's button is reached through the latest dialog, since it does not
        // belong to the activity's view tree.
        ShadowDialog.getLatestDialog().findViewById(R.id.fp_button).performClick();
        assertTrue(host.settle(1000) instanceof Register);

        // A fresh launch still lands on Register, so the choice is saved and not only a one-off
        // navigation.
        assertTrue(AppHost.launch().current() instanceof Register);
    }

    @Test
    public void temporaryPasswordIsMailedAndResent() throws Exception {
        // Mail already delivered is counted first, so index mails is the first new message and
        // mails + 1 the resent one.
        int mails = StandIns.mail().length;
        AppHost host = AppHost.launch();
        type(host.current(), R.id.fop_email, SAM);
        host.current().findViewById(R.id.fop_reset).performClick();
        assertTrue(StandIns.waitForMail(mails + 1, 10000));
        Activity register = host.settle(2000);
        assertTrue(register instanceof Register);
        // Register opens with the email from ForgotPassword already filled in.
        assertEquals(SAM, ((EditText) register.findViewById(R.id.re_email)).getText().toString());
        assertTrue(body(mails).contains(password(SAM)));

        // Resend sends a second mail holding the same password, checked below against the next
        // mail index.
        register.findViewById(R.id.re_resend).performClick();
        assertTrue(StandIns.waitForMail(mails + 2, 10000));
        host.settle(500);
        assertTrue(AppHost.visibleText(register).contains("We have successfully resent you the password"));
        assertTrue(body(mails + 1).contains(password(SAM)));
    }

    @Test
    public void forgotPasswordTellsWhatIsWrongWithTheEmail() {
        AppHost host = AppHost.launch();
        // Three cases in order, each through assertMessage: empty field, an address with no
        // domain, and a well-formed address with no account.
        assertMessage(host, R.id.fop_email, "", R.id.fop_reset, MyConsts.EMPTY_EMAIL_MESSAGE);
        assertMessage(host, R.id.fop_email, "sam.patel@", R.id.fop_reset, MyConsts.INVALID_EMAIL_MESSAGE);
        assertMessage(host, R.id.fop_email, "nobody@acme.example", R.id.fop_reset,
                "No account was found for nobody@acme.example.");
        // A gateway error without a body ends the call on the same screen.
        StandIns.failNext("POST auth/forgotpassword", 502);
        type(host.current(), R.id.fop_email, SAM);
        host.current().findViewById(R.id.fop_reset).performClick();
        host.settle(1500);
        // The last dialog shown has closed and no navigation happened, so the failed call returns
        // the user to the form.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.current() instanceof ForgotPassword);
    }

    @Test
    public void loginOpensTheSavedStepWithProfileAndPreferences() throws Exception {
        // A returning user: the app knows the email and has finished the first setup.
        prefs().saveString(MyConsts.KEY_EMAIL, DANA);
        // Together with the saved email and step, this login state makes the app treat the user as
        // returning, so login goes to Policies rather than the walkthrough the LEE test reaches
        // with nothing saved.
        prefs().saveInt(MyConsts.KEY_LOGIN_STATE, 2);
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
        AppHost host = login(DANA, password(DANA));
        assertTrue(host.settle(3000) instanceof Policies);
        // Profile fields returned by the server are copied into preferences on login.
        assertEquals("Dana", prefs().getString(MyConsts.KEY_FIRST_NAME));
        assertEquals("Morgan Blake", prefs().getString(MyConsts.KEY_MANAGER_NAME));
        assertEquals(user(DANA).getAsJsonObject("Preferences").get("SpecialistEmail").getAsString(),
                prefs().getString(MyConsts.KEY_SUPPORT_EMAIL));
        // The password itself is kept nowhere on the phone.
        assertFalse(app().getSharedPreferences("Carmax", 0).getAll().containsValue(password(DANA)));
    }

    @Test
    public void firstLoginStartsTheWalkthroughWithTheOrganizationsFlags() throws Exception {
        AppHost host = login(LEE, password(LEE));
        Activity walkthrough = host.settle(5000);
        assertTrue(walkthrough instanceof Walkthrough2);
        // The default is true, so this passes only if the extra is present and false, which is
        // what the organization's flags set.
        assertFalse(walkthrough.getIntent().getBooleanExtra("isPrivacyPolicy", true));
        assertFalse(walkthrough.getIntent().getBooleanExtra("isOnboarding", true));
        // After a first login the saved login state is 1, where the returning-user test seeds 2.
        assertEquals(1, prefs().getInt(MyConsts.KEY_LOGIN_STATE));
    }

    @Test
    public void anOrganizationWithoutItsFlagsShowsEveryStep() throws Exception {
        // The second organization record is the one the LEE login reads here; remove returns each
        // flag's element so the finally block can put both back and later tests see the data
        // unchanged.
        JsonObject organization = StandIns.data().getAsJsonArray("organizations").get(1).getAsJsonObject();
        JsonElement policy = organization.remove("IsPolicyEnabled"), onboarding = organization.remove("IsOnBoardingEnabled");
        try {
            Activity walkthrough = login(LEE, password(LEE)).settle(5000);
            assertTrue(walkthrough instanceof Walkthrough2);
            // The defaults here are false, so these pass only if the extras are present and true:
            // with no flags every step is shown.
            assertTrue(walkthrough.getIntent().getBooleanExtra("isPrivacyPolicy", false));
            assertTrue(walkthrough.getIntent().getBooleanExtra("isOnboarding", false));
        } finally {
            organization.add("IsPolicyEnabled", policy);
            organization.add("IsOnBoardingEnabled", onboarding);
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AppHost host = login(DANA, "not-the-password");
        host.settle(2000);
        // A refused login stays on Register and shows the server's own error text.
        assertTrue(host.current() instanceof Register);
        assertTrue(AppHost.visibleText(host.current()).contains("The user name or password is incorrect."));
    }

    @Test
    public void loginTellsWhatIsMissing() {
        AppHost host = openRegister();
        // Order matters: with both fields empty the combined message wins; once a password is
        // typed an empty email gives its own message, then the format check runs; clearing the
        // password with a valid email gives the empty-password message.
        assertMessage(host, R.id.re_email, "", R.id.re_register, MyConsts.EMPTY_FIELDS_MESSAGE);
        type(host.current(), R.id.re_password, "secret");
        assertMessage(host, R.id.re_email, "", R.id.re_register, MyConsts.EMPTY_EMAIL_MESSAGE);
        assertMessage(host, R.id.re_email, "dana.reyes", R.id.re_register, MyConsts.INVALID_EMAIL_MESSAGE);
        type(host.current(), R.id.re_password, "");
        assertMessage(host, R.id.re_email, DANA, R.id.re_register, MyConsts.EMPTY_PASSWORD_MESSAGE);
    }

    @Test
    public void ssoReadsTheAuthCookieAndGoesOn() throws Exception {
        AppHost host = openRegister();
        host.current().findViewById(R.id.tvSso).performClick();
        Activity sso = host.settle(500);
        assertTrue(sso instanceof SSOWebViewActivity);

        WebView page = sso.findViewById(R.id.webview);
        // The Robolectric WebView fetches nothing, so the test signs in on the loaded URL itself
        // and then calls onPageFinished to let the app look for the cookie.
        String url = shadowOf(page).getLastLoadedUrl();
        String cookie = signInOnPage(url, LEE);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        assertTrue(host.settle(5000) instanceof Walkthrough2);
        // The saved token is the cookie value between "GSG.Auth=" and the first ';':
        // "GSG.Auth=abc; path=/" gives "abc".
        assertEquals(cookie.substring("GSG.Auth=".length(), cookie.indexOf(';')),
                prefs().getString(MyConsts.KEY_AUTH_TOKEN));
        assertEquals("Lee", prefs().getString(MyConsts.KEY_FIRST_NAME));
    }

    @Test
    public void ssoShowsThePageAgainWhenTheProfileFailsAndLoadsItOnce() throws Exception {
        AppHost host = openRegister();
        host.current().findViewById(R.id.tvSso).performClick();
        WebView page = host.settle(500).findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        String cookie = signInOnPage(url, LEE);
        // The profile request is keyed by the token from the cookie, so this key matches what
        // StandIns records for it.
        String profile = "GET auth/user/" + cookie.substring("GSG.Auth=".length(), cookie.indexOf(';'));
        StandIns.failNext(profile, 500);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        host.settle(1000);
        // After the failed profile fetch the sign-in page is shown again so the user can retry.
        assertEquals(View.VISIBLE, page.getVisibility());

        // Signed in again, and a redirect that finishes loading after it.
        int calls = Collections.frequency(StandIns.requests(), profile);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(host.settle(5000) instanceof Walkthrough2);
        assertEquals(calls + 1, Collections.frequency(StandIns.requests(), profile));
    }

    /** The user signs in on the form the WebView loaded, which sets the cookie; returns it. */
    private static String signInOnPage(String url, String email) throws Exception {
        // The form is posted straight to the URL the WebView loaded, with URL-encoded fields, so
        // "@" in the email is sent as "%40".
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("UserName=" + URLEncoder.encode(email, "UTF-8") + "&Password="
                + URLEncoder.encode(password(email), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request and returns the auth cookie the server set.
        String cookie = connection.getHeaderField("Set-Cookie");
        // Puts the cookie in the WebView cookie store for that URL, as a browser page signing in
        // would.
        CookieManager.getInstance().setCookie(url, cookie);
        return cookie;
    }

    /** Launches the app as one that has shown ForgotPassword before and is logged out: Register. */
    private static AppHost openRegister() {
        // With this flag saved and no one logged in, launch routes to Register, not
        // ForgotPassword.
        prefs().saveBoolean(MyConsts.KEY_FORGOT_PASSWORD_SHOWN, true);
        return AppHost.launch();
    }

    /** Logs in on Register as a user types it. */
    private static AppHost login(String email, String password) {
        AppHost host = openRegister();
        type(host.current(), R.id.re_email, email);
        type(host.current(), R.id.re_password, password);
        // Only taps; callers settle the host themselves, with longer waits for first logins.
        host.current().findViewById(R.id.re_register).performClick();
        return host;
    }

    /** Types text into one field, taps the button and expects the message to show. */
    private static void assertMessage(AppHost host, int field, String text, int button, String message) {
        type(host.current(), field, text);
        host.current().findViewById(button).performClick();
        // Waits 1.5 s so messages from server replies have time to show; the message doubles as
        // the failure text.
        host.settle(1500);
        assertTrue(message, AppHost.visibleText(host.current()).contains(message));
    }

    private static String password(String email) {
        // Passwords come from the user record, so tests stay correct if the record changes.
        return user(email).get("Password").getAsString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String body(int index) throws Exception {
        // Indexes into all mail delivered so far, so callers pass a count taken before the action.
        return String.valueOf(StandIns.mail()[index].getContent());
    }
}
