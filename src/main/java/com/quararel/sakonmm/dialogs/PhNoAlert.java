/*
 * Dialog that asks for a phone number, sends a freshly generated four-digit code to it, and on
 * success passes the number and code to Walkthrough2 to open the verification step. onCreate
 * prefills the country code from MyPrefs and wires the focus underlines and the submit button.
 * Submit checks the fields, saves the number and calls sendOtp. sendOtp disables the button for
 * the length of the request and posts the code through the shared Volley queue. It then either
 * dismisses into the next step or re-enables the button with an error message.
 */
package com.quararel.sakonmm.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Walkthrough2;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The context must be a Walkthrough2, because a successful send casts it to that activity.
 */
public class PhNoAlert extends Dialog {

    private EditText phoneField, codeField;
    private View underlineView, focusedUnderlineView;
    private Context context;
    private Button submitButton;
    private MyPrefs prefs;
    /**
     * Set by sendOtp just before the request; the success callback hands this same value on.
     */
    private String otpCode;
    private MixpanelAPI mixpanel = null;

    public PhNoAlert(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.drawable.rc_white, Gravity.TOP, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        getWindow().getAttributes().windowAnimations = R.style.DialogTop;
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.phno_alert);

        phoneField = findViewById(R.id.ph_phno);
        codeField = findViewById(R.id.ph_code);
        submitButton = findViewById(R.id.ph_submit);
        underlineView = findViewById(R.id.ph_passv1);
        focusedUnderlineView = findViewById(R.id.ph_passv2);

        prefs = new MyPrefs(context);
        codeField.setText(prefs.getString(MyConsts.COUNTRY_CODE_KEY));
        phoneField.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mixpanel = MixpanelAPI.getInstance(context, MyConsts.MIXPANEL_TOKEN);

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusedUnderlineView.setVisibility(View.VISIBLE);
                    underlineView.setVisibility(View.GONE);
                } else {
                    underlineView.setVisibility(View.VISIBLE);
                    focusedUnderlineView.setVisibility(View.GONE);
                }
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneCode = codeField.getText().toString();
                String phoneText = phoneField.getText().toString();

                // Both fields must be non-empty; only the number part is length-checked below, and
                // 15 characters are still allowed.
                if (phoneCode.isEmpty() || phoneText.isEmpty()) {
                    Toast.makeText(context, MyConsts.EMPTY_FIELDS_MESSAGE, Toast.LENGTH_LONG).show();
                    return;
                }


                if (phoneText.length() > 15) {
                    Toast.makeText(context, "Phone number should be less than 15 digit", Toast.LENGTH_LONG).show();
                    return;
                }

                // The send target carries a leading "+", e.g. "+441234567" from "44" and
                // "1234567".
                String phoneNumber = "+" + phoneCode + phoneText;

                // Saved without the plus and before sending, so it is stored even when the send
                // later fails.
                prefs.saveString(MyConsts.PHONE_NUMBER_KEY, phoneCode + phoneText);

                sendOtp(phoneNumber);
            }
        });

    }

    /**
     * Generates the code, posts it with Basic authentication, and moves the submit button into and
     * out of its waiting state.
     */
    @SuppressLint("DefaultLocale")
    private void sendOtp(final String phoneNumber) {

        // Disabling the button keeps a second tap from queuing another request, with a new code,
        // while this one is pending.
        submitButton.setEnabled(false);
        submitButton.setText("Please Wait...");
        SecureRandom random = new SecureRandom();
        // Gives 0 to 9999, padded to four digits by %04d, e.g. 305 becomes "0305".
        int randomNum = random.nextInt(10000);
        otpCode = String.format("%04d", randomNum);

        Request<String> request = new StringRequest(Request.Method.POST, MyConsts.SMS_API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject props = new JSONObject();
                        // The code itself stays out of analytics.
                        mixpanel.track("OTP Triggered",
                                props);
                        // Dismissed before the handover, so this dialog is gone when the
                        // code-entry dialog opens.
                        PhNoAlert.this.dismiss();
                        ((Walkthrough2) context).showOtpDialog(phoneNumber, otpCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeout and connection errors get the network message; every other
                        // failure is reported as an invalid number.
                        if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError){
                            Toast.makeText(context, MyConsts.NETWORK_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "Please enter a valid phone number", Toast.LENGTH_LONG).show();
                        }
                        // On any error the button returns to its submit label so the user can try
                        // again.
                        submitButton.setEnabled(true);
                        submitButton.setText(context.getResources().getString(R.string.submit));
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // NO_WRAP keeps the Base64 credential on one line, as a header value needs.
                String authorizationValue = "Basic " +
                        Base64.encodeToString(String.format("%s:%s", MyConsts.SMS_API_USER, MyConsts.SMS_API_PASSWORD)
                                .getBytes(), Base64.NO_WRAP);
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", authorizationValue);
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("Body", "" + "OTP: " + otpCode);
                map.put("From", "+15555550100");
                map.put("To", phoneNumber);
                return map;
            }
        };

        // 15000 ms per attempt, with Volley's default retries and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(context).addToRequestQueue(request);
    }


    @Override
    public void onDetachedFromWindow() {
        // Flushes tracked events before the dialog leaves the window.
        mixpanel.flush();
        super.onDetachedFromWindow();
    }
}
