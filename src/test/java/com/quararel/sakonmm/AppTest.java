package com.quararel.sakonmm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.StandIns;

/**
 * Base of the job tests: the stand-ins run on this machine (StandIns), and each test drives the app
 * under Robolectric through stubs.AppHost, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static MyPrefs prefs() {
        return new MyPrefs(app());
    }

    /** The app's database, which the screens that file requests and feeds write. */
    protected static MyAppDb appDb() {
        return Room.databaseBuilder(app(), MyAppDb.class, "QuararelDB").allowMainThreadQueries().build();
    }

    /** A copy of the newest record of one of the stand-in's lists (tickets, files, ...). */
    protected static JsonObject last(String list) {
        synchronized (StandIns.data()) {
            JsonArray records = StandIns.data().getAsJsonArray(list);
            return records.get(records.size() - 1).getAsJsonObject().deepCopy();
        }
    }

    /** The phone: fingerprint hardware with one finger, USE_FINGERPRINT granted, a screen lock or not. */
    protected static ShadowFingerprintManager phone(boolean screenLock) {
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(app().getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setIsKeyguardSecure(screenLock);
        return sensor;
    }

    /** The stand-in's record of the user with this email. */
    protected static JsonObject user(String email) {
        synchronized (StandIns.data()) {
            for (JsonElement user : StandIns.data().getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                    return user.getAsJsonObject();
                }
            }
        }
        throw new IllegalArgumentException("No user " + email + " in the stand-in's data");
    }

    /**
     * Signs the user in at the stand-in and saves what a sign-in on Register saves once onboarding
     * is done, with the session flag ("EE") the dashboard's first sync saves, so that the app's
     * screens run as that user's.
     */
    protected static void signIn(String email) throws IOException {
        JsonObject user = user(email);
        HttpURLConnection connection = (HttpURLConnection) new URL(MyConsts.LOGIN_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("username", email);
        body.addProperty("password", user.get("Password").getAsString());
        body.addProperty("appCode", StandIns.data().get("appCode").getAsString());
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject login = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("LoginResult");
        MyPrefs prefs = prefs();
        prefs.saveString(MyConsts.KEY_AUTH_TOKEN, login.get("Token").getAsString());
        prefs.saveString(MyConsts.KEY_USER_ID, login.get("UserId").getAsString());
        for (String key : new String[]{MyConsts.KEY_EMAIL, MyConsts.KEY_LEVEL_VALUE, MyConsts.KEY_FIRST_NAME,
                MyConsts.KEY_LAST_NAME, MyConsts.KEY_MOBILITY_TYPE, MyConsts.KEY_EMPLOYEE_ID}) {
            prefs.saveString(key, user.get(key).getAsString());
        }
        JsonObject preferences = user.getAsJsonObject("Preferences");
        prefs.saveString(MyConsts.KEY_SUPPORT_PHONE, preferences.get("ContactSupportPhoneNumber").getAsString());
        prefs.saveString(MyConsts.KEY_SUPPORT_EMAIL, preferences.get("SpecialistEmail").getAsString());
        prefs.saveBoolean(MyConsts.KEY_FORGOT_PASSWORD_SHOWN, true);
        prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, true);
        prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
        prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
        prefs.saveString("EE", "true");
    }

    /**
     * Takes the network away from the app (true) or gives it back (false): while it is down, every
     * HTTP call goes through a proxy address where nothing listens and fails to connect, as on a
     * phone without a connection.
     */
    protected static void networkDown(boolean down) throws IOException {
        if (down) {
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
            System.setProperty("http.nonProxyHosts", "");
            System.setProperty("http.proxyHost", "127.0.0.1");
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    /** The visible view under root that shows this text (a button, a row, a choice), or null. */
    protected static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
