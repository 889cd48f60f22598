package com.quararel.sakonmm.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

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

import javax.crypto.Cipher;

import stubs.AppHost;
import stubs.StandIns;

/** Jobs 1-4: launch routing, temporary password, login with email and password, SSO. */
public class SignInTest extends AppTest {

    private static final String DANA = "dana.reyes@acme.example";
    private static final String SAM = "sam.patel@acme.example";
    private static final String LEE = "lee.morgan@northwind.example";

    @Test
    public void launchOpensForgotPasswordFirstThenRegisterWhenLoggedOut() {
        AppHost host = AppHost.launch();
        assertTrue(host.current() instanceof ForgotPassword);
        assertTrue(AppHost.visibleText(host.current()).contains("First time here?"));

        host = AppHost.launch();
        assertTrue(host.current() instanceof Register);
    }

    @Test
    public void fingerprintScanOpensTheSavedStep() throws Exception {
        signIn(DANA);
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
        ShadowFingerprintManager sensor = phone(true);
        AppHost host = AppHost.launch();
        assertTrue(AppHost.visibleText(host.current()).contains(MyConsts.FP_SCAN_MSG));

        // The sensor gets a cipher initialised with the key, as the phone's sensor needs.
        FingerprintManager.CryptoObject crypto =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCryptoObject");
        Cipher cipher = crypto.getCipher();
        assertNotNull(cipher);
        assertNotNull(cipher.getIV());
        sensor.authenticationSucceeds();
        assertTrue(host.settle(2000) instanceof Policies);
    }

    @Test
    public void withoutScreenLockTheFingerprintButtonGoesToRegisterForGood() throws Exception {
        signIn(DANA);
        phone(false);
        AppHost host = AppHost.launch();
        assertTrue(AppHost.visibleText(host.current()).contains(MyConsts.FP_KEYGUARD_NOT_SECURE_MSG));
        ShadowDialog.getLatestDialog().findViewById(R.id.fp_button).performClick();
        assertTrue(host.settle(1000) instanceof Register);

        assertTrue(AppHost.launch().current() instanceof Register);
    }

    @Test
    public void temporaryPasswordIsMailedAndResent() throws Exception {
        int mails = StandIns.mail().length;
        AppHost host = AppHost.launch();
        type(host.current(), R.id.fop_email, SAM);
        host.current().findViewById(R.id.fop_reset).performClick();
        assertTrue(StandIns.waitForMail(mails + 1, 10000));
        Activity register = host.settle(2000);
        assertTrue(register instanceof Register);
        assertEquals(SAM, ((EditText) register.findViewById(R.id.re_email)).getText().toString());
        assertTrue(body(mails).contains(password(SAM)));

        register.findViewById(R.id.re_resend).performClick();
        assertTrue(StandIns.waitForMail(mails + 2, 10000));
        host.settle(500);
        assertTrue(AppHost.visibleText(register).contains("We have successfully resent you the password"));
        assertTrue(body(mails + 1).contains(password(SAM)));
    }

    @Test
    public void forgotPasswordTellsWhatIsWrongWithTheEmail() {
        AppHost host = AppHost.launch();
        assertMessage(host, R.id.fop_email, "", R.id.fop_reset, MyConsts.EMPTY_EMAIL_MESSAGE);
        assertMessage(host, R.id.fop_email, "sam.patel@", R.id.fop_reset, MyConsts.INVALID_EMAIL_MESSAGE);
        assertMessage(host, R.id.fop_email, "nobody@acme.example", R.id.fop_reset,
                "No account was found for nobody@acme.example.");
        assertTrue(host.current() instanceof ForgotPassword);
    }

    @Test
    public void loginOpensTheSavedStepWithProfileAndPreferences() throws Exception {
        // A returning user: the app knows the email and has finished the first setup.
        prefs().saveString(MyConsts.KEY_EMAIL, DANA);
        prefs().saveInt(MyConsts.KEY_LOGIN_STATE, 2);
        prefs().saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
        AppHost host = login(DANA, password(DANA));
        assertTrue(host.settle(3000) instanceof Policies);
        assertEquals("Dana", prefs().getString(MyConsts.KEY_FIRST_NAME));
        assertEquals("Morgan Blake", prefs().getString(MyConsts.KEY_MANAGER_NAME));
        assertEquals(user(DANA).getAsJsonObject("Preferences").get("SpecialistEmail").getAsString(),
                prefs().getString(MyConsts.KEY_SUPPORT_EMAIL));
    }

    @Test
    public void firstLoginStartsTheWalkthroughWithTheOrganizationsFlags() throws Exception {
        AppHost host = login(LEE, password(LEE));
        Activity walkthrough = host.settle(5000);
        assertTrue(walkthrough instanceof Walkthrough2);
        assertFalse(walkthrough.getIntent().getBooleanExtra("isPrivacyPolicy", true));
        assertFalse(walkthrough.getIntent().getBooleanExtra("isOnboarding", true));
        assertEquals(1, prefs().getInt(MyConsts.KEY_LOGIN_STATE));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        AppHost host = login(DANA, "not-the-password");
        host.settle(2000);
        assertTrue(host.current() instanceof Register);
        assertTrue(AppHost.visibleText(host.current()).contains("The user name or password is incorrect."));
    }

    @Test
    public void loginTellsWhatIsMissing() {
        AppHost host = openRegister();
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

        // The page: the user signs in on the form the WebView loaded, which sets the cookie.
        WebView page = sso.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("UserName=" + URLEncoder.encode(LEE, "UTF-8") + "&Password="
                + URLEncoder.encode(password(LEE), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String cookie = connection.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(url, cookie);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        assertTrue(host.settle(5000) instanceof Walkthrough2);
        assertEquals(cookie.substring("GSG.Auth=".length(), cookie.indexOf(';')),
                prefs().getString(MyConsts.KEY_AUTH_TOKEN));
        assertEquals("Lee", prefs().getString(MyConsts.KEY_FIRST_NAME));
    }

    /** Launches the app as one that has shown ForgotPassword before and is logged out: Register. */
    private static AppHost openRegister() {
        prefs().saveBoolean(MyConsts.KEY_FORGOT_PASSWORD_SHOWN, true);
        return AppHost.launch();
    }

    /** Logs in on Register as a user types it. */
    private static AppHost login(String email, String password) {
        AppHost host = openRegister();
        type(host.current(), R.id.re_email, email);
        type(host.current(), R.id.re_password, password);
        host.current().findViewById(R.id.re_register).performClick();
        return host;
    }

    /** Types text into one field, taps the button and expects the message to show. */
    private static void assertMessage(AppHost host, int field, String text, int button, String message) {
        type(host.current(), field, text);
        host.current().findViewById(button).performClick();
        host.settle(1500);
        assertTrue(message, AppHost.visibleText(host.current()).contains(message));
    }

    private static String password(String email) {
        return user(email).get("Password").getAsString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String body(int index) throws Exception {
        return String.valueOf(StandIns.mail()[index].getContent());
    }
}
