/*
 * Collects a phone number and a message and, on send, posts them as form parameters in one Volley
 * request with Basic authorization, queued through the app's shared request singleton. While the
 * request runs, a Progress dialog is shown. Success opens an MDMAlert with source 3 and records a
 * Mixpanel "SMS" event, and failure shows a snackbar whose text depends on the error class.
 * sendSms copies both fields into phoneNumber and messageText, which getParams reads when the
 * request is built.
 */
package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.quararel.sakonmm.dialogs.MDMAlert;
import com.quararel.sakonmm.dialogs.PhAlert2;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for sending a phone number plus a message. Both go out in one POST to MyConsts.SMS_API_URL,
 * and the result is tracked as an "SMS" event.
 */
public class SendSMS extends MyActivity {

    View toolbar;
    TextView titleView;
    ImageButton backButton;

    TextView msgLabel;
    EditText phoneInput, messageInput;

    MyPrefs prefs;
    Progress progress;
    MDMAlert mdmAlert;
    PhAlert2 phAlert;

    MixpanelAPI mixpanel;

    /**
     * Copies of both fields taken in sendSms. getParams reads these rather than the EditTexts, so
     * they must be assigned before the request is queued.
     */
    String phoneNumber, messageText;


    /**
     * Public so code outside this activity can put a number into the phone field.
     */
    public void fillPhoneNumber(String number){
        phoneInput.setText(number);
    }

    @Override
    public void finish() {
        // The left transition is applied right after finishing, so every exit path, the toolbar
        // back button included, uses it.
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both run before setContentView so the layout is inflated with the reset font scale and
        // the saved theme.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.send_sms);

        prefs = new MyPrefs(getApplicationContext());

        toolbar = findViewById(R.id.ss_toolbar);

        titleView = toolbar.findViewById(R.id.tb_title);
        backButton = toolbar.findViewById(R.id.tb_back);

        titleView.setText(getResources().getString(R.string.sendsms));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        msgLabel = findViewById(R.id.ss_msg);
        // The greeting is a format string filled with the first name saved in prefs.
        msgLabel.setText(String.format(getResources().getString(R.string.sendsms_msg), prefs.getString(MyConsts.KEY_FIRST_NAME)));

        phoneInput = findViewById(R.id.ss_phno);
        messageInput = findViewById(R.id.ss_mymsg);

        mdmAlert = new MDMAlert(this, android.R.style.Theme_Light_NoTitleBar);

        // This instance records the send and is flushed in onDestroy.
        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);

        findViewById(R.id.ss_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before sending. getSystemService may return null, hence
                // the check.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                sendSms();
            }
        });

        phAlert = new PhAlert2(this);

        phoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // source is set to 1 before every show, so the dialog sees this value whatever it
                // held before.
                phAlert.source = 1;
                phAlert.show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Flushing sends queued events, such as the SMS event, before the activity goes away.
        mixpanel.flush();
        super.onDestroy();
    }

    void sendSms(){
        phoneNumber = phoneInput.getText().toString();
        messageText = messageInput.getText().toString();

        // Both fields must be non-empty, though whitespace alone still passes. Otherwise only the
        // empty-fields snackbar shows and no request is made.
        if (!phoneNumber.isEmpty() && !messageText.isEmpty()){
            // The progress dialog is created on the first send and reused on later ones.
            if (progress == null)
                progress = new Progress(this);
            progress.show();

            StringRequest request = new StringRequest(Request.Method.POST, MyConsts.SMS_API_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progress.dismiss();
                    // A fresh alert with source 3 confirms the send.
                    MDMAlert alert = new MDMAlert(SendSMS.this, android.R.style.Theme_Light_NoTitleBar);
                    alert.source = 3;
                    alert.show();
                    JSONObject properties = new JSONObject();
                    try {
                        // put only throws for a null key or a non-finite number, so this catch is
                        // not expected to run here.
                        properties.put("Status", "Sent");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("SMS", properties);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts and connection failures get the network message. Any other error,
                    // such as an HTTP error status, is reported as an invalid phone number.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError)
                        showSnackbar(SendSMS.this, MyConsts.NETWORK_ERROR_MESSAGE);
                    else
                        showSnackbar(SendSMS.this, "Please enter a valid phone number");
                    progress.dismiss();
                }
            }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // User and password are joined as user:password and Base64-encoded to form an
                    // HTTP Basic header. NO_WRAP keeps a trailing newline out of the header value.
                    headers.put("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", MyConsts.SMS_API_USER, MyConsts.SMS_API_PASSWORD).getBytes(), Base64.NO_WRAP));
                    return headers;
                }

                // The entered number and message are relayed together to a fixed recipient
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<>();
                    // The number is folded into the body, e.g. 5551234 and Hi give "5551234 - Hi".
                    params.put("Body", phoneNumber + " - " + messageText);
                    params.put("From", "+15555550100");
                    params.put("To", "+15555550111");
                    return params;
                }
            };
            // Each attempt waits 15000 ms and one retry is allowed, with the default backoff
            // multiplier lengthening the retry's timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

        } else
            showSnackbar(this, MyConsts.EMPTY_FIELDS_MESSAGE);
    }

}
