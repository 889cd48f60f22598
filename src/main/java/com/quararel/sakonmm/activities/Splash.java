/*
 * Shows a full-screen splash, records a launch analytics event, and after two seconds picks the
 * next screen from values stored in MyPrefs. The choice is the forgot-password screen if it has
 * not been shown yet, otherwise Register, or a fingerprint prompt for a logged-in user. The
 * fingerprint path asks for the USE_FINGERPRINT permission (request code 111) and then calls
 * showFingerprintAlert. showFingerprintAlert either shows an informational FPAlert or creates a
 * keystore key, initialises a cipher with it, and passes that cipher to FPAlert as a CryptoObject.
 * The keyStore and cipher fields carry state between these steps, so generateFingerprintKey must
 * run before initCipher.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.FPAlert;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends MyActivity {

    /**
     * Created in onCreate and read later by the delayed routing callback and by routeToNextScreen,
     * so both depend on onCreate having run first.
     */
    MyPrefs prefs;
    /**
     * Assigned only in generateFingerprintKey, and initCipher dereferences it. Calling initCipher
     * first would therefore throw a NullPointerException.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Alias used both to generate the key and to look it up in initCipher, so the two always refer
     * to the same keystore entry.
     */
    private String keyAlias = "AndroidKey";

    // Creates an AES key in the Android keystore that requires user authentication.
    @TargetApi(Build.VERSION_CODES.M)
    private void generateFingerprintKey() {
        try {
            // The "AndroidKeyStore" provider keeps key material inside the system keystore, and
            // the store must be loaded with a null parameter before it is used.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            keyStore.load(null);
            // The CBC block mode and PKCS7 padding here must match the transformation string in
            // initCipher, or cipher.init rejects the key. Because authentication is required, the
            // key only becomes usable after the user authenticates, which is why the cipher is
            // handed to the fingerprint dialog.
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,  KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // Generating under an alias that already exists replaces that entry, so each
            // successful fingerprint prompt starts with a fresh key.
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | IOException
                | CertificateException
                | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | NoSuchProviderException e) {
            // Failures are only printed, so execution continues into initCipher regardless.
            e.printStackTrace();
        }
    }

    /**
     * Analytics client obtained in onCreate and flushed in onDestroy.
     */
    MixpanelAPI mixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setFullScreen();
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.splash);

        prefs = new MyPrefs(getApplicationContext());

        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);
        // JSONObject.put declares a checked JSONException, so it must be caught here. The event is
        // tracked whether or not the put succeeds.
        JSONObject props = new JSONObject();
        try {
            props.put("Launched", "True");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("App Launched", props);


        // Route to the next screen after the splash delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Checks run in this order: the forgot-password screen if it was never shown, then
                // Register if the login state is 0, then the fingerprint prompt if the user is
                // logged in and FINGERCANCEL is not "false". Anything else goes to Register. For
                // example, with the flag shown, login state 1, logged in, and FINGERCANCEL
                // "FALSE", the user lands on Register.
                if (!prefs.getBoolean(MyConsts.KEY_FORGOT_PASSWORD_SHOWN)) {
                    startActivity(new Intent(getApplicationContext(), ForgotPassword.class));
                    animateRightTransition();
                } else {
                    if (prefs.getInt(MyConsts.KEY_LOGIN_STATE) == 0) {
                        goToRegister();


                    } else {
                        // The comparison ignores case, so "False" and "FALSE" also skip the
                        // fingerprint prompt.
                        if (prefs.getBoolean(MyConsts.KEY_LOGGED_IN) && !prefs.getString("FINGERCANCEL").equalsIgnoreCase("false")) {
                            requestFingerprintPermission();
                        } else {
                            goToRegister();
                        }
                    }
                }

            }
        }, 2000);



    }

    @Override
    protected void onDestroy() {

        // Flushing before super.onDestroy sends any queued analytics events while the activity
        // still exists.
        mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 111 is the request code passed in requestFingerprintPermission. If the permission is
            // denied, nothing is started from here.
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showFingerprintAlert();

                }
                return;
            }
        }
    }

    void requestFingerprintPermission() {

        // When the permission is already held, the prompt opens at once without a system dialog.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.USE_FINGERPRINT}, 111);
        } else {
            showFingerprintAlert();
        }

    }

    void showFingerprintAlert() {

        // Devices without fingerprint hardware go straight to Register.
        if (((FingerprintManager) getApplicationContext().getSystemService(FINGERPRINT_SERVICE)).isHardwareDetected()){
            String message = MyConsts.FP_SCAN_MSG;
            // This plain FPAlert is kept only for the two informational branches. The ready branch
            // replaces it with one that carries the crypto object.
            FPAlert alert = null;

            alert = new FPAlert(this);
            FingerprintManager fingerPrintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            // An insecure lock screen is checked before enrolled fingerprints, so a device with
            // neither shows the keyguard message. Both informational branches use an "OK" button
            // and leave mode at its default.
            if (!keyguardManager.isKeyguardSecure()) {
                alert.buttonText = "OK";
                message = MyConsts.FP_KEYGUARD_NOT_SECURE_MSG;
            } else if (!fingerPrintManager.hasEnrolledFingerprints()) {
                alert.buttonText = "OK";
                message = MyConsts.FP_NO_FINGERPRINTS_MSG;

            } else {
                // The key must be generated before initCipher, which loads it by keyAlias from the
                // keyStore set here.
                generateFingerprintKey();
                initCipher();
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                alert = new FPAlert(this, fingerPrintManager, cryptoObject);
                alert.buttonText = "CANCEL";
                alert.mode = 1;
            }
            // The message keeps the FP_SCAN_MSG default only in the ready branch.
            alert.message = message;
            alert.show();
        } else {
            goToRegister();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void initCipher() {
        try {
            // The transformation resolves to AES/CBC/PKCS7Padding, matching the key's block mode
            // and padding.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            // Android keystore entries have no password, so null is passed.
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            // Only an InvalidKeyException is printed and tolerated. The other keystore failures
            // are rethrown unchecked.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    public void goToRegister() {
        // Starts Register without finishing this activity, so Splash stays in the back stack.
        startActivity(new Intent(getApplicationContext(), Register.class));
        animateRightTransition();
    }

    public void routeToNextScreen() {

        // A user who is not logged in goes to Register. Otherwise the stored onboarding step 0–4
        // selects Walkthrough2, Congratulations, OnBoarding, Policies or MainPage. Any other step
        // value starts no activity, but the transition on the last line still runs.
        if (!prefs.getBoolean(MyConsts.KEY_LOGGED_IN)) {
            goToRegister();
        } else {

            switch (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP)) {
                case 0: {
                    startActivity(new Intent(getApplicationContext(), Walkthrough2.class));
                    break;
                }
                case 1: {
                    startActivity(new Intent(getApplicationContext(), Congratulations.class));
                    break;
                }
                case 2: {
                    startActivity(new Intent(getApplicationContext(), OnBoarding.class));
                    break;
                }
                case 3: {

                    startActivity(new Intent(getApplicationContext(), Policies.class));
                    break;
                }
                case 4: {
                    startActivity(new Intent(getApplicationContext(), MainPage.class));
                    break;
                }
            }
        }
        animateRightTransition();

    }

}
