/*
 * Lets the user either phone the stored support number directly or ask for a callback at a chosen
 * time. Calling is gated by the CALL_PHONE runtime permission: the click either calls makeCall at
 * once or asks for the permission, and onRequestPermissionsResult calls makeCall once it is
 * granted. Scheduling builds a text description from the phone field, the picked date and stored
 * profile values, and POSTs it as form fields to the tickets endpoint through the shared Volley
 * queue. A successful reply shows a confirmation dialog, stores a feed row in the Room database,
 * bumps the stored feed count and sends a Mixpanel event, which onDestroy flushes.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.MDMAlert;
import com.quararel.sakonmm.dialogs.PhAlert2;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkToUs extends MyActivity {

    MixpanelAPI mixpanel;
    Button callButton;
    EditText phoneInput;
    PhAlert2 phoneAlert;
    Progress progressDialog;
    TextView titleView, messageView;
    ImageButton backButton;
    SingleDateAndTimePicker dateTimePicker;

    MyPrefs prefs;

    /**
     * supportPhone is read once in onCreate and used by both the call button and makeCall;
     * phoneNumber and scheduledDate are captured each time the schedule button is tapped.
     */
    String supportPhone, phoneNumber, scheduledDate;

    View toolbar;
    /**
     * The same field is passed to requestPermissions and checked in onRequestPermissionsResult, so
     * any value works as long as both use it.
     */
    final int callPermissionRequestCode = 123;

    /**
     * Public setter for the phone field; phoneInput is bound in onCreate, so this only works after
     * onCreate has run.
     */
    public void setPhoneInput(String phone){
        phoneInput.setText(phone);
    }

    /**
     * Every close that goes through finish plays the left slide animation after the activity
     * finishes.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font scale and theme are applied before setContentView so that the inflated layout uses
        // them.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.talk_to_us);

        prefs = new MyPrefs(getApplicationContext());

        toolbar = findViewById(R.id.ttu_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        backButton = toolbar.findViewById(R.id.tb_back);

        titleView.setText(getResources().getString(R.string.talktous));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        callButton = findViewById(R.id.ttu_call);
        phoneInput = findViewById(R.id.ttu_phno);
        messageView = findViewById(R.id.ttu_msg);

        // The first name from prefs is put into the message format string.
        messageView.setText(String.format(getResources().getString(R.string.ttu_msg),
                prefs.getString(MyConsts.KEY_FIRST_NAME)));

        supportPhone = prefs.getString(MyConsts.KEY_SUPPORT_PHONE);

        // When formatPhoneNumber reports N/A, the button shows that text, is set unclickable and
        // gets extra padding.
        if (MyConsts.formatPhoneNumber(supportPhone).equalsIgnoreCase("N/A")) {
            callButton.setText("CALL " + MyConsts.formatPhoneNumber(supportPhone));
            callButton.setClickable(false);

            // Converts dp to pixels: at density 2.0, 80dp becomes 160px and 10dp becomes 20px.
            final float scale = getResources().getDisplayMetrics().density;
            int horizontalPadding = (int) (80 * scale);
            int verticalPadding = (int) (10 * scale);

            callButton.setPadding(horizontalPadding, verticalPadding,
                    horizontalPadding, verticalPadding);
        } else {
            callButton.setText("CALL " + MyConsts.formatPhoneNumber(supportPhone));
        }

        dateTimePicker = findViewById(R.id.ttu_sdtp);
        dateTimePicker.setIsAmPm(true);

        // earliest schedulable time is eight hours from now
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.add rolls the date over when needed, so 20:00 plus 8 hours gives 04:00 the next
        // day; the same final Calendar is later cleared by the success listener.
        calendar.add(Calendar.HOUR_OF_DAY, 8);

        dateTimePicker.setDefaultDate(calendar.getTime());
        dateTimePicker.setMinDate(calendar.getTime());

        // Picker colours follow the process-wide AppCompat night mode, not the theme read from
        // prefs.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.DarkTheme);
            dateTimePicker.setSelectedTextColor(getResources().getColor(R.color.cloudy_blue));
            dateTimePicker.setSelectorColor(getResources().getColor(R.color.slate_grey));
        } else {
            setTheme(R.style.LightTheme);
            dateTimePicker.setSelectedTextColor(getResources().getColor(R.color.grey));
            dateTimePicker.setSelectorColor(getResources().getColor(R.color.white));
        }

        // One Mixpanel instance per activity, used by the success listener and flushed in
        // onDestroy.
        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setOnClickListener makes the button clickable again, so this check is what keeps
                // a click on an N/A number from doing anything.
                if (!MyConsts.formatPhoneNumber(supportPhone).equalsIgnoreCase("N/A")) {
                    if (ContextCompat.checkSelfPermission(TalkToUs.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The request is asynchronous; the answer arrives in
                        // onRequestPermissionsResult, which calls makeCall when granted.
                        ActivityCompat.requestPermissions(TalkToUs.this, new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
                    } else {
                        makeCall();
                    }
                }
            }
        });

        phoneAlert = new PhAlert2(this);
        phoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneAlert.source = 2;
                phoneAlert.show();
            }
        });

        findViewById(R.id.ttu_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the inputs are read; getSystemService may return null,
                // hence the check.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                phoneNumber = phoneInput.getText().toString();
                // The picked Date is sent in its Date.toString text form, in the device's time
                // zone.
                scheduledDate = String.valueOf(dateTimePicker.getDate());

                // Only emptiness is checked; any non-empty text in the phone field is accepted and
                // sent.
                if (phoneNumber.isEmpty()) {
                    showSnackbar(TalkToUs.this, MyConsts.PHONE_REQUIRED_MSG);
                } else {
                    // The progress dialog is created on the first tap and reused on later taps.
                    if (progressDialog == null)
                        progressDialog = new Progress(TalkToUs.this);

                    progressDialog.show();

                    // The description is built once per tap, so getParams sends the values as they
                    // were when the user tapped, even if the request is retried.
                    final String details = "User Requested to schedule a call for support, below are the details of user:\n\n" +
                            "Phone Number: " + phoneNumber + "\n" +
                            "Email: " + prefs.getString(MyConsts.KEY_EMAIL) + "\n" +
                            "First Name: " + prefs.getString(MyConsts.KEY_FIRST_NAME) + "\n" +
                            "Last Name: " + prefs.getString(MyConsts.KEY_LAST_NAME) + "\n" +
                            "Call Date & Time: " + scheduledDate;

                    StringRequest myReq = new StringRequest(Request.Method.POST, MyConsts.TICKETS_URL,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The confirmation dialog is shown before the reply is parsed,
                                    // so it appears even when the body is not valid JSON or has no
                                    // "Id".
                                    progressDialog.dismiss();

                                    MDMAlert alert = new MDMAlert(TalkToUs.this, android.R.style.Theme_Light_NoTitleBar);
                                    alert.source = 2;
                                    alert.show();

                                    JSONObject responseJson;
                                    try {
                                        responseJson = new JSONObject(response);

                                        // The database is opened for this one insert with
                                        // main-thread queries allowed, then closed right after.
                                        MyAppDb database = Room.databaseBuilder(getApplicationContext(),
                                                MyAppDb.class, "QuararelDB")
                                                .allowMainThreadQueries()
                                                .build();

                                        // The feed row carries the new ticket's "Id"; if that key
                                        // is missing, the JSONException skips the insert, the
                                        // count bump and the tracking event.
                                        FeedsI feed = new FeedsI(
                                                "", 8, responseJson.getString("Id"),
                                                "Your request for On call support has been sent to helpdesk, our support analyst will call you on scheduled time");

                                        database.getMyDao().insertFeed(feed);
                                        database.close();

                                        // The stored feed count goes up by one for each inserted
                                        // row, e.g. from 3 to 4.
                                        prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);

                                        JSONObject properties = new JSONObject();
                                        try {
                                            properties.put("InvoiceId", responseJson.getString("Id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        mixpanel.track("Schedule Call", properties);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs after every successful reply, whether or not it parsed,
                                    // clearing the phone field and the Calendar used for the
                                    // picker's start time.
                                    phoneInput.getText().clear();
                                    calendar.clear();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Connection-type failures get a generic message; for any other error
                            // the body is expected to look like {"error":{"message":...}}, and if
                            // it does not, nothing is shown.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                showSnackbar(TalkToUs.this, MyConsts.NETWORK_ERROR_MESSAGE);
                            } else {
                                JSONObject errorJson;
                                try {
                                    errorJson = new JSONObject(errorBody(error));
                                    JSONObject errorObject = errorJson.getJSONObject("error");

                                    showSnackbar(TalkToUs.this, errorObject.getString("message"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The progress dialog is dismissed on both error paths.
                            progressDialog.dismiss();
                        }
                    }) {
                        // Headers are built each time the request is sent, so the latest auth
                        // token and org value from prefs are used.
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Accept", "application/json");
                            headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                            headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                            return headers;
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            // Form body of the new ticket: the ids are fixed values sent as they
                            // stand, "Comments" is the literal text "null", and only the
                            // description and reporter id vary.
                            Map<String, String> params = new HashMap<>();

                            params.put("Id", "-1");
                            params.put("ParentTicketId", "0");
                            params.put("ComponentId", "15");
                            params.put("CategoryId", "252");
                            params.put("SubCategoryId", "1830");
                            params.put("Summary", "Schedule a Call Request");
                            params.put("Description", details);
                            params.put("PriorityId", "23");
                            params.put("StatusId", "41");
                            params.put("EstimateId", "28");
                            params.put("Comments", "null");
                            params.put("ReportedById", prefs.getString(MyConsts.KEY_USER_ID));
                            return params;
                        }
                    };

                    // A 15 s timeout with one retry; Volley grows the timeout by timeout ×
                    // multiplier, so the retry waits 15000 + 15000 × 1.0 = 30000 ms.
                    myReq.setRetryPolicy(new DefaultRetryPolicy(
                            15000, 1, 1.0f
                    ));

                    // The request goes on the app-wide queue from MySingleton.
                    MySingleton.getInstance(TalkToUs.this).addToRequestQueue(myReq);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Flushes queued Mixpanel events before the activity is torn down.
        mixpanel.flush();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == callPermissionRequestCode){
            // An empty grantResults array, which happens when the request is cancelled, is treated
            // as a denial, so no call is made.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                makeCall();
            }
        }
    }

    void makeCall() {

        // The permission is checked again because makeCall is reached from two paths; if it is
        // still missing, the user is told to enable it in settings.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Needs Phone Call permission. Please go to app settings to enable it", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Dials the stored number as is, not the formatPhoneNumber display form.
            intent.setData(Uri.parse("tel:" + supportPhone));
            startActivity(intent);
        }
    }
}
