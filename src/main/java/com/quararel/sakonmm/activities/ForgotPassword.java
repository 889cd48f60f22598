/*
 * Runs the password-reset screen and also signs the user in from a token returned by an SSO
 * screen. Tapping reset checks the typed email, stores it in the static email field and starts
 * ForgotPass, which posts it on a background thread. On HTTP 200 ForgotPass opens Register with a
 * FromFP extra of 1 or 2, chosen by the "from" source. When an SSO result comes back through
 * onActivityResult, loadUser fetches the profile with Volley, copies its fields into MyPrefs and
 * opens Walkthrough2. Both paths write to the MyPrefs store, and onCreate creates that store
 * before either can run.
 */
package com.quararel.sakonmm.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends MyActivity {

    /**
     * Lets the anonymous listeners below pass this activity without writing ForgotPassword.this.
     */
    ForgotPassword activity = this;
    TextView title, subtitle, havePasswordText, orText, ssoText;
    Button resetButton;
    /**
     * Static so the static ForgotPass task can read it in onPostExecute; the reset button sets it
     * before starting the task, and a later tap overwrites it for any task still running.
     */
    static String email;
    EditText emailField;
    MyPrefs prefs;


    Progress progressDialog;
    ForgotPass forgotTask;
    ImageButton backButton;
    ImageView image;
    LinearLayout progressLayout, mainLayout;
    /**
     * Holds the "from" extra, 1 when absent; 1 gives the first-time layout, any other value the
     * plain reset layout, and ForgotPass turns it into the FromFP extra.
     */
    int fromSource;
    View emailOption1, emailOption2;

    /**
     * Plays the left-slide transition right after the activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    /**
     * Sends the reset request off the main thread and routes the reply. It gets the activity,
     * dialog, source and prefs through its constructor; responseCode is set in doInBackground and
     * read in onPostExecute, and stays 0 if the request fails before a status arrives.
     */
    static class ForgotPass extends AsyncTask<String, String, String> {
        /**
         * The task keeps a strong reference to the activity until it completes.
         */
        @SuppressLint("StaticFieldLeak")
        MyActivity activity;
        int source;
        int responseCode;
        Progress progressDialog;
        MyPrefs prefs;

        ForgotPass(MyActivity activity, Progress progressDialog, int source, MyPrefs prefs) {
            this.progressDialog = progressDialog;
            this.activity = activity;
            this.source = source;
            this.prefs = prefs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; onPostExecute dismisses it first, whatever the
            // outcome.
            progressDialog.show();
        }

        /**
         * Expects the email as params[0]. Returns the trimmed response body for any status, "NI"
         * for any IOException (no connection, or no answer within the connect or read timeout),
         * and null only for a bad URL.
         */
        @Override
        protected String doInBackground(String... params) {
            try {

                URL url = new URL(MyConsts.FORGOT_PASSWORD_URL);

                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                //Headers
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // Both values are in milliseconds, so each wait is capped at 15 seconds; going
                // past either throws an IOException, which the catch below turns into "NI".
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                JSONObject jsonMain = new JSONObject();
                try {

                    jsonMain.put("username", params[0]);
                    jsonMain.put("appCode", "Quararel-Mobility");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body looks like {"username":"<typed text>","appCode":"Quararel-Mobility"}. It
                // must be fully written and the stream closed before getResponseCode, which sends
                // the request.
                bufferedWriter.write(jsonMain.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // Any status other than 200 makes onPostExecute treat the body as an error reply.
                responseCode = httpURLConnection.getResponseCode();

                InputStream inputStream;
                // Only a 200 reads the normal stream; other statuses come through getErrorStream,
                // which holds the server's error body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getInputStream();
                } else {
                    inputStream = httpURLConnection.getErrorStream();

                }
                // No body (an error sent without one, or another success code) reads as empty text.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line gets a newline back and the final trim drops the trailing one, so
                    // a single-line body comes back unchanged.
                    result.append(line).append("\n");
                }

                httpURLConnection.disconnect();

                return result.toString().trim();

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                // onPostExecute checks for this marker to show the network error message instead
                // of parsing a body.
                return "NI";
            }
            // Reached only after a MalformedURLException; onPostExecute then sees the text "null".
            return null;
        }

        /**
         * Runs on the main thread with the value doInBackground returned.
         */
        @Override
        protected void onPostExecute(final String result) {
            progressDialog.dismiss();

            // Concatenation turns a null result into the text "null", so the equals call below
            // can't throw.
            String stringFromDoInBG = "" + result;

            if (stringFromDoInBG.equals("NI")) {
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                // On a 200 the body is not read; only the status decides this path.
                if (responseCode == HttpURLConnection.HTTP_OK) {


                    Intent intent;

                    // Source 1 sends FromFP 1 and any other source sends FromFP 2; both store the
                    // typed email under KEY_EMAIL.
                    if (this.source == 1) {

                        intent = new Intent(activity, Register.class);
                        intent.putExtra("FromFP", 1);

                        prefs.saveString(MyConsts.KEY_EMAIL, email);


                    } else {
                        intent = new Intent(activity, Register.class);

                        prefs.saveString(MyConsts.KEY_EMAIL, email);
                        intent.putExtra("FromFP", 2);
                    }
                    // Only the new screen is started; this one is not finished here.
                    activity.startActivity(intent);
                    activity.animateRightTransition();

                } else {
                    // Error replies are expected as a JSON object with a "Message" string; a body
                    // that isn't one, such as an empty one, only logs a stack trace and shows
                    // nothing.
                    try {
                        JSONObject errorJson = new JSONObject(stringFromDoInBG);
                        showSnackbar(activity, errorJson.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful SSO result that carries data, and uses its "auth" extra as the
        // token; cancelled results and other request codes are ignored.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                if (requestCode == MyConsts.SSO_REQUEST_CODE) {
                    String token = data.getStringExtra("auth");
                    loadUser(token, mainLayout, progressLayout);
                }
            }
        }
    }

    /**
     * Fetches the profile by appending the token to GET_USER_URL and swaps the form for the
     * progress layout while the request runs. On success it saves each profile field to prefs,
     * marks the user as logged in and opens Walkthrough2; on failure it shows a message and brings
     * the form back. It relies on prefs having been set in onCreate.
     */
    void loadUser(String token, LinearLayout mainLayout, LinearLayout progressLayout) {

        String urlToLoad = MyConsts.GET_USER_URL + token;
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // Two seconds after the call, the onboarding step is reset to 0 whatever the request
        // outcome is. The Handler runs on the thread that called loadUser.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 0);
            }
        }, 2000);
        StringRequest request = new StringRequest(Request.Method.GET, urlToLoad,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each getString throws if its key is absent, so a missing field stops
                        // here; the fields before it stay saved and the catch below restores the
                        // form.
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject user = json.getJSONObject("GetUserResult");
                            prefs.saveString(MyConsts.KEY_FIRST_NAME, user.getString("FirstName"));
                            prefs.saveString(MyConsts.KEY_LAST_NAME, user.getString("LastName"));
                            prefs.saveString(MyConsts.KEY_TITLE, user.getString("Title"));
                            prefs.saveString(MyConsts.KEY_TYPE_ID, user.getString("TypeId"));
                            prefs.saveString(MyConsts.KEY_MOBILE, user.getString("Mobile"));
                            prefs.saveString(MyConsts.KEY_LEVEL_VALUE, user.getString("LevelValue"));
                            prefs.saveString(MyConsts.KEY_STATUS_ID, user.getString("StatusId"));
                            prefs.saveString(MyConsts.KEY_EMPLOYEE_ID, user.getString("EmployeeId"));
                            prefs.saveString(MyConsts.KEY_MOBILITY_TYPE, user.getString("MobilityType"));
                            //-----------------------------------------------VIP
                            prefs.saveString(MyConsts.KEY_VIP, user.getString("VIP"));
                            //-----------------------------------------------Manager
                            prefs.saveString(MyConsts.KEY_DEPARTMENT, user.getString("Department"));
                            prefs.saveString(MyConsts.KEY_MANAGER_ID, user.getString("ManagerId"));
                            String managerName = user.getString("ManagerFirstName") + " " + user.getString("ManagerLastName");
                            prefs.saveString(MyConsts.KEY_MANAGER_NAME, managerName);
                            //-----------------------------------------------CostCenter
                            prefs.saveString(MyConsts.KEY_COST_CENTER, user.getString("CostCenter"));
                            //-----------------------------------------------Business data
                            prefs.saveString(MyConsts.KEY_BUSINESS_UNIT, user.getString("BusinessUnit"));
                            prefs.saveString(MyConsts.KEY_BUSINESS_GROUP, user.getString("BusinessGroup"));
                            //-----------------------------------------------Account
                            prefs.saveString(MyConsts.KEY_ACCOUNT_CODE, user.getString("AccountCode"));
                            //-----------------------------------------------Location
                            prefs.saveString(MyConsts.KEY_BUSINESS_LOCATION, user.getString("BusinessLocation"));
                            //-----------------------------------------------Entity
                            prefs.saveString(MyConsts.KEY_BUSINESS_ENTITY, user.getString("BusinessEntity"));
                            //-----------------------------------------------user id
                            prefs.saveString(MyConsts.KEY_USER_ID, user.getString("Id"));
                            //-----------------------------------------------trust user
                            prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, true);

                            // Its value is not used, but the call throws JSONException when
                            // LevelValue isn't numeric, which ends the handler after KEY_LOGGED_IN
                            // is already true and before Walkthrough2 opens.
                            user.getInt("LevelValue");

                            Log.v("Name", "FIrst::" + user.getString("FirstName"));
                            //---------------Save email if it changed
                            if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase(user.getString("Email"))) {

                                prefs.saveString(MyConsts.KEY_EMAIL, user.getString("Email"));
                                prefs.saveString(MyConsts.KEY_USER_STATE, MyConsts.NOT_AVAILABLE);
                                prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 0);

                            }
                            user.getString("Email");

                            // Runs whether or not the email changed, so the login state ends at 2
                            // even when the block above just set it to 0.
                            prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);

                            startActivity(new Intent(ForgotPassword.this, Walkthrough2.class));
                            animateRightTransition();


                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The form comes back, so the user can try again.
                            mainLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and network failures get the generic message; any other error
                        // is expected to carry a JSON body with ResponseStatus.Message.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {


                            showSnackbar(ForgotPassword.this, MyConsts.NETWORK_ERROR_MESSAGE);

                        } else {
                            try {
                                JSONObject json = new JSONObject(errorBody(error));
                                JSONObject responseStatus = json.getJSONObject("ResponseStatus");

                                String errorMessage = responseStatus.getString("Message");
                                showSnackbar(ForgotPassword.this, errorMessage);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The form comes back after every error, even when the body can't be
                        // parsed and no message is shown.
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return headers;
            }
        };

        // Uses a 15-second timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits 15 seconds: about 30 seconds in total before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(this).addToRequestQueue(request);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeFromPrefs();
        setContentView(R.layout.forgot_password);

        emailField = findViewById(R.id.fop_email);
        resetButton = findViewById(R.id.fop_reset);
        title = findViewById(R.id.fop_title);
        subtitle = findViewById(R.id.fop_sub);
        backButton = findViewById(R.id.fop_back);
        image = findViewById(R.id.fop_img);
        havePasswordText = findViewById(R.id.fop_havepassword);

        emailOption1 = findViewById(R.id.for_email1);

        emailOption2 = findViewById(R.id.for_email2);


        orText = findViewById(R.id.tvOr);
        ssoText = findViewById(R.id.tvSso);
        progressLayout = findViewById(R.id.re_progress);
        mainLayout = findViewById(R.id.mainLL);
        progressDialog = new Progress(activity);


        // Shows the second view while the email field has focus and switches back to the first
        // when focus leaves.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailOption2.setVisibility(View.VISIBLE);
                    emailOption1.setVisibility(View.GONE);
                } else {
                    emailOption1.setVisibility(View.VISIBLE);
                    emailOption2.setVisibility(View.GONE);
                }
            }
        });

        // Defaults to 1, so a launch without the extra gets the first-time layout.
        fromSource = getIntent().getIntExtra("from", 1);

        // Source 1 shows the temporary-password wording and hides the back button; other sources
        // keep the back button but hide the image. The SSO link and its "or" label are hidden in
        // both cases.
        if (fromSource == 1) {

            backButton.setVisibility(View.GONE);
            ssoText.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);


            title.setText(getResources().getString(R.string.ftu));
            subtitle.setText(getResources().getString(R.string.temppass));
            resetButton.setText(getResources().getString(R.string.getpass));
            havePasswordText.setVisibility(View.VISIBLE);
            Spannable spannableString = new SpannableString(getResources().getString(R.string.havepassword));

            // Characters 23 up to but not including 28 become a link to Register with FromFP 3 and
            // are coloured orange; the string must be at least 28 characters long or setSpan
            // throws.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(getApplicationContext(), Register.class);
                    intent.putExtra("FromFP", 3);
                    startActivity(intent);
                    animateRightTransition();
                }
            }, 23, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 23, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            havePasswordText.setText(spannableString);
            // Without LinkMovementMethod the ClickableSpan would be drawn but would not react to
            // taps.
            havePasswordText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {

            image.setVisibility(View.GONE);
            ssoText.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);
        }

        // Runs for every source; for source 1 it sets the same text and link again.
        havePasswordText.setVisibility(View.VISIBLE);
        Spannable spannableString = new SpannableString(getResources().getString(R.string.havepassword));

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(getApplicationContext(), Register.class);
                intent.putExtra("FromFP", 3);
                startActivity(intent);
                animateRightTransition();
            }
        }, 23, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 23, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        havePasswordText.setText(spannableString);
        havePasswordText.setMovementMethod(LinkMovementMethod.getInstance());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });


        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(v);
                // The email goes into the static field before the task starts, because ForgotPass
                // reads it from there when the reply comes back.
                email = emailField.getText().toString();
                // Empty input and input rejected by Patterns.EMAIL_ADDRESS each show their own
                // message and stop before any request is sent.
                if (email.isEmpty()) {

                    showSnackbar(activity, MyConsts.EMPTY_EMAIL_MESSAGE);
                    return;

                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                    showSnackbar(activity, MyConsts.INVALID_EMAIL_MESSAGE);
                    return;
                }

                // Replaces prefs with a fresh MyPrefs, which the task uses to store the email.
                prefs = new MyPrefs(getApplicationContext());

                // A new task is made on each tap because an AsyncTask instance can run only once;
                // calling execute again on the old one would throw.
                forgotTask = new ForgotPass(activity, progressDialog, fromSource, prefs);
                forgotTask.execute(email);

            }
        });

        ssoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ForgotPassword.this, SSOWebViewActivity.class);
                // The result comes back through onActivityResult with SSO_REQUEST_CODE.
                startActivityForResult(intent, MyConsts.SSO_REQUEST_CODE);
            }
        });

        prefs = new MyPrefs(getApplicationContext());
        // Set every time this screen is created, before any reset is attempted.
        prefs.saveBoolean("FORGETPASSWORD", true);

    }
}
