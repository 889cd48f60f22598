/*
 * Dialog that checks a four-digit code against the one already sent to the user's phone, and lets
 * the user request a new one. The constructor receives the number and the code. onCreate records
 * the send time in default shared preferences and wires four digit fields that pass focus forward
 * as digits arrive and back on delete. It also starts a 30-second countdown before resend is
 * offered. sendOtp replaces otpCode, posts it through the shared Volley queue and, on success,
 * resets the stored time and restarts the countdown. When the fourth field fills, the joined
 * digits are checked against otpCode and the ten-minute window, and a match hands control back to
 * the hosting Walkthrough2 activity.
 */
package com.quararel.sakonmm.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The context must be a Walkthrough2, because both the change-number link and a correct code cast
 * context to that activity.
 */
public class OTP extends Dialog {

    private Context context;
    private TextView resendButton, progressText, retryButton;
    private ProgressBar progressBar;
    private EditText otpOne, otpTwo, otpThree, otpFour;
    private LinearLayout resendLayout, otpFieldsLayout, otpLayout;
    private ProgressBar loadingBar;
    /**
     * phoneNumber is where every resend goes; otpCode is the only value a typed code is matched
     * against, and it is overwritten at the start of each sendOtp call.
     */
    private String phoneNumber,otpCode;
    /**
     * Fetched in onCreate and flushed in onDetachedFromWindow; it is null until onCreate runs.
     */
    private MixpanelAPI mixpanel = null;
    public OTP(@NonNull Context context, String phoneNumber, String otpCode) {
        super(context);
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.otpCode = otpCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.drawable.rc_white, Gravity.TOP, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        getWindow().getAttributes().windowAnimations = R.style.DialogTop;
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.otp);

        // Time the OTP was sent; it stays valid for ten minutes
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("MYLABEL", System.currentTimeMillis()).apply();


        TextView titleText = findViewById(R.id.otp_title);
        TextView changeNumberText = findViewById(R.id.otp_chngno);
        resendButton = findViewById(R.id.otp_resend);
        progressText = findViewById(R.id.otp_progresstext);
        progressBar = findViewById(R.id.otp_progressbar);
        resendLayout = findViewById(R.id.otp_resendlay);
        otpFieldsLayout = findViewById(R.id.otp_fields);
        otpOne = findViewById(R.id.otp_one);
        otpTwo = findViewById(R.id.otp_two);
        otpThree = findViewById(R.id.otp_three);
        otpFour = findViewById(R.id.otp_four);
        otpLayout = findViewById(R.id.otp_lay);
        retryButton = findViewById(R.id.otp_retry);
        loadingBar = findViewById(R.id.otp_progress);
        // The sentotp string's format placeholder receives the number the code was sent to.
        titleText.setText(String.format(context.getResources().getString(R.string.sentotp), phoneNumber));



        mixpanel = MixpanelAPI.getInstance(context, MyConsts.MIXPANEL_TOKEN);
        // Resend stays hidden until the first 30-second countdown ends.
        showResendLayout();
        otpOne.requestFocus();
        // Opens the keyboard with the dialog so the first digit can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        // Focusing a field that already holds a digit selects that digit, so the next keystroke
        // replaces it instead of adding to it.
        otpOne.setSelectAllOnFocus(true);
        otpTwo.setSelectAllOnFocus(true);
        otpThree.setSelectAllOnFocus(true);
        otpFour.setSelectAllOnFocus(true);
        otpOne.requestFocus();

        changeNumberText.setPaintFlags(changeNumberText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        changeNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed and the keyboard hidden, through the clicked view's
                // window token, before the activity shows its phone-number dialog again.
                OTP.this.dismiss();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ((Walkthrough2) context).showPhoneNumberAlert();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button can only be reached after the countdown's onFinish makes it visible.
                sendOtp();
            }
        });
        // Shown when a resend could not reach the gateway; it sends again.
        retryButton.setOnClickListener(v -> sendOtp());

        otpOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus moves on once the field holds exactly one character; clearing the field
                // leaves focus where it is.
                if (otpOne.getText().toString().length() == 1)
                {
                    otpTwo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpTwo.getText().toString().length() == 1)
                {
                    otpThree.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpThree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpThree.getText().toString().length() == 1)
                {
                    otpFour.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Verification runs only when the last field becomes non-empty, so clearing it in
                // the expiry branch below does not start another check.
                if (s.length() != 0) {

                    String one = otpOne.getText().toString();
                    String two = otpTwo.getText().toString();
                    String three = otpThree.getText().toString();
                    String four = otpFour.getText().toString();

                    // The fourth digit is known to be present from s; a gap in an earlier field
                    // stops the check with a prompt.
                    if (one.isEmpty() || two.isEmpty() || three.isEmpty()) {
                        Toast.makeText(context, "Please enter complete OTP", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Digits are joined in field order, e.g. 0, 0, 4, 2 gives "0042", the same
                    // zero-padded form that sendOtp produces.
                    String otpEnteredCode = one + two + three + four;

                    // A wrong code only shakes the fields; the digits stay so the user can correct
                    // them.
                    if (!otpEnteredCode.equals(otpCode)) {
                        shakeFields();
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // A missing timestamp reads as 0, which makes diff the whole current epoch
                        // time and so lands in the expired branch.
                        long startTime = prefs.getLong("MYLABEL", 0);
                        long finishTime = System.currentTimeMillis();

                        long diff = finishTime - startTime;
                        Log.v("DiffereSys", "Differe::" + startTime);
                        Log.v("DiffereSys", "Differe::" + finishTime);
                        Log.v("Differe", "Differe::" + diff);

                        // 10 * 60 * 1000 = 600000 ms: a code typed 540000 ms after the stored time
                        // is accepted, and one typed at 660000 ms is not.
                        if (diff < 10 * 60 * 1000) {

                            JSONObject props = new JSONObject();
                            // The code itself stays out of analytics.
                            mixpanel.track("OTP Received",
                                    props);

                            // The dialog closes before the activity moves on to its
                            // congratulations step.
                            OTP.this.dismiss();
                            ((Walkthrough2) context).openCongratulations();

                        } else {
                            // All four fields are cleared so the user starts fresh after
                            // requesting a new code.
                            otpOne.setText("");
                            otpTwo.setText("");
                            otpThree.setText("");
                            otpFour.setText("");
                            shakeFields();
                            Toast.makeText(context, "Your OTP has expired. please click to resend password", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // On delete in a field that is already empty, focus steps back one field; returning false
        // lets the field still handle the key itself.
        otpTwo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpTwo.getText().toString().isEmpty()) {
                        otpOne.requestFocus();
                    }
                }
                return false;
            }
        });

        otpThree.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpThree.getText().toString().isEmpty()) {
                        otpTwo.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same backward step, from the last field to the third.
        otpFour.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpFour.getText().toString().isEmpty()) {
                        otpThree.requestFocus();
                    }
                }
                return false;
            }
        });

    }



    /**
     * Plays the shake animation over the whole row of fields, the only visual feedback for a wrong
     * or expired code.
     */
    private void shakeFields() {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
        otpFieldsLayout.startAnimation(shake);
    }

    /**
     * Counts down 30 seconds in one-second ticks and shows the whole seconds left in both the text
     * and the progress bar; at the end the countdown row is hidden and the resend button shown.
     */
    private void startCountdown() {

        new CountDownTimer(30000, 1000) {
            long secondsLeft;

            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 29400 ms left shows 29.
                secondsLeft = (millisUntilFinished / 1000);
                progressText.setText(String.valueOf(secondsLeft));
                progressBar.setProgress((int) secondsLeft);
            }

            public void onFinish() {
                resendLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
            }
        }.start();

    }

    /**
     * Generates a fresh code, stores it in otpCode before the request is queued, and sends it to
     * phoneNumber. Success restarts the validity window and the countdown, while network failures
     * swap the digit row for the retry button.
     */
    @SuppressLint("DefaultLocale")
    private void sendOtp() {

        loadingBar.setVisibility(View.VISIBLE);
        // A retry click hides its own button while the new attempt runs.
        if (retryButton.getVisibility() == View.VISIBLE)
            retryButton.setVisibility(View.GONE);

        SecureRandom random = new SecureRandom();
        // nextInt(10000) yields 0 to 9999 and %04d pads the result to four digits, e.g. 7 becomes
        // "0007", matching the four input fields.
        int randomNum = random.nextInt(10000);
        otpCode = String.format("%04d", randomNum);

        Request<String> request = new StringRequest(Request.Method.POST, MyConsts.SMS_API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // Rewriting the timestamp here starts the ten-minute window from this
                        // resend rather than from when the dialog opened.
                        prefs.edit().putLong("MYLABEL", System.currentTimeMillis()).apply();


                        Toast.makeText(context, "OTP is sent", Toast.LENGTH_LONG).show();
                        JSONObject props = new JSONObject();
                        // The code itself stays out of analytics.
                        mixpanel.track("Resend OTP",
                                props);
                        // Restarts the 30-second wait before another resend is offered.
                        showResendLayout();
                        // Brings the digit row back if an earlier network failure hid it.
                        if(otpLayout.getVisibility() != View.VISIBLE)
                            otpLayout.setVisibility(View.VISIBLE);

                        loadingBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeout, no-connection and generic network errors hide the digit row and
                        // show retry; any other error, such as an error response from the server,
                        // is reported as an invalid number.
                        if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError){
                            Toast.makeText(context, MyConsts.NETWORK_ERROR_MESSAGE, Toast.LENGTH_LONG).show();
                            otpLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, "Please enter a valid phone number", Toast.LENGTH_LONG).show();
                        }
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // HTTP Basic credentials are user:password in Base64; NO_WRAP stops the encoder
                // from adding a line break inside the header value.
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
                // Body, From and To go out as form fields of the POST; Body carries the current
                // otpCode.
                map.put("Body", "" + "OTP: " + otpCode);
                map.put("From", "+15555550100");
                map.put("To", phoneNumber);
                return map;
            }
        };

        // Each attempt waits up to 15000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(context).addToRequestQueue(request);

    }


    /**
     * Hides the resend button and shows the countdown row before starting a new countdown; called
     * when the dialog opens and after each successful resend.
     */
    private void showResendLayout() {
        resendButton.setVisibility(View.GONE);
        resendLayout.setVisibility(View.VISIBLE);
        startCountdown();
    }


    @Override
    public void onDetachedFromWindow() {
        // Sends queued analytics events before the dialog leaves the screen.
        mixpanel.flush();
        super.onDetachedFromWindow();
    }

}
