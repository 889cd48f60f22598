/*
 * Shows a fingerprint prompt on the Splash screen and, in mode 1, runs a scan that routes onward
 * on success or shows the system's error, help or failure text. A MyPrefs flag under FINGERCANCEL
 * links the two exits: onCreate sets it to "true", and the dialog button sets it to "false" before
 * going to registration. The success path checks the flag both at once and after its one-second
 * delay, so only one route runs.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Splash;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class FPAlert extends Dialog {
    private Context context;
    private ImageView icon;
    private TextView messageView;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private TextView cancelButton;
    // Cancels the running scan when the dialog is left with its button
    private CancellationSignal cancellationSignal;

    /**
     * Set these before showing: mode 1 starts the scan, and message and buttonText fill the views.
     */
    public int mode;
    public String message;
    public String buttonText;

    MyPrefs prefs;

    /**
     * Leaves the manager and crypto object null, so it only suits a mode other than 1.
     */
    public FPAlert(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public FPAlert(@NonNull Context context, FingerprintManager manager,
                   FingerprintManager.CryptoObject crypto) {
        super(context);
        this.context = context;
        fingerprintManager = manager;
        cryptoObject = crypto;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.color.trans,
                Gravity.CENTER, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        setContentView(R.layout.fp_alert);
        prefs = new MyPrefs(context);
        prefs.saveString("FINGERCANCEL", "true");
        // The scan starts before the views are looked up. Callbacks arrive on the main looper,
        // which can't run them until onCreate returns, so icon and messageView are set by then.
        if (mode == 1) {
            FingerprintHandler handler = new FingerprintHandler();
            handler.authenticate(fingerprintManager, cryptoObject);
        }
        TextView button = findViewById(R.id.fp_button);
        button.setText(buttonText);
        icon = findViewById(R.id.fp_img);
        messageView = findViewById(R.id.fp_msg);
        messageView.setText(message);
        cancelButton = findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the scan is cancelled, so a success that is already
                // queued is dropped by the check in onAuthenticationSucceeded.
                prefs.saveString("FINGERCANCEL", "false");
                if (cancellationSignal != null) cancellationSignal.cancel();
                ((Splash)context).goToRegister();
                dismiss();
            }
        });
        // The layout's cancel view is always hidden, and the window can't be cancelled, so the one
        // button is the only way to leave.
        cancelButton.setVisibility(View.GONE);
    }

    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
        void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject crypto) {
            // Flags are 0 and the CancellationSignal is kept for the button. A null handler
            // delivers the callbacks on the main looper.
            cancellationSignal = new CancellationSignal();
            manager.authenticate(crypto, cancellationSignal, 0, this, null);
        }

        /**
         * Errors, failed matches and help hints all show the failure icon with their text, and
         * none of them closes the dialog, so the user can try again.
         */
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            icon.setImageResource(R.drawable.fingerprint_f);
            messageView.setText(errString.toString());
        }

        @Override
        public void onAuthenticationFailed() {
            icon.setImageResource(R.drawable.fingerprint_f);
            messageView.setText(MyConsts.authFailedMessage);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            icon.setImageResource(R.drawable.fingerprint_f);
            messageView.setText(helpString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Ignore a late success once the user has chosen the button instead
            if (prefs.getString("FINGERCANCEL").equalsIgnoreCase("false")) return;
            icon.setImageResource(R.drawable.fingerprint_t);
            messageView.setText("Successful!");
            // A new Handler binds to the current thread's looper, the main one here, so the
            // delayed step runs on the UI thread after 1000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The button may have been chosen during the wait.
                    if (prefs.getString("FINGERCANCEL").equalsIgnoreCase("false")) return;
                    ((Splash)context).routeToNextScreen();
                    dismiss();
                }
            }, 1000);
        }
    }
}
