/*
 * Fingerprint authentication callback whose four handlers all have empty bodies, so errors, help
 * messages, failures and successes are received and ignored.
 */
package com.quararel.sakonmm.mystuffs;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationFailed() {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
    }

}
