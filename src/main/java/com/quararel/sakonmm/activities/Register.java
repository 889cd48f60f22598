/*
 * Drives sign-in for the app: it validates the typed email and password, posts them to the login
 * endpoint, and then chains several requests that store the user's profile and settings in MyPrefs
 * before moving to the next screen. Control runs from LoginData (an AsyncTask) into
 * fetchUserProfile, then fetchOrganization, which either runs completeRegistration for a user
 * whose login state is 0 or calls fetchPreferences and opens the screen for the saved onboarding
 * step. A second entry comes back from SSOWebViewActivity through onActivityResult into fetchUser,
 * and ForgotPass re-sends a password for the stored email. The stored login state and onboarding
 * step decide both the layout shown in onCreate and where navigation goes. The policyEnabled and
 * onboardingEnabled fields carry the organization settings from fetchOrganization to the intents
 * that start the next screen.
 */
package com.quararel.sakonmm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.DatabaseHandler;
import com.quararel.sakonmm.mystuffs.LogDetailsModel;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;
import com.quararel.sakonmm.mystuffs.SharePref;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between onCreate, the two AsyncTasks and the Volley callbacks, so later steps
 * of the login chain read views and prefs set up here rather than receiving them as arguments.
 */
public class Register extends MyActivity {
    Button registerButton;

    EditText emailField, passwordField;
    TextView messageText, forgotText, titleText, resendText, passwordToggle, ssoText;
    ImageView logoImage;
    /**
     * Filled from the two fields only when the register button is tapped; they hold whatever was
     * typed at that moment.
     */
    String email, password;
    View passwordIconIdle, passwordIconFocused, emailIconIdle, emailIconFocused, emptyView;
    /**
     * One dialog instance is shared by both tasks and the request callbacks; LoginData shows it,
     * and later steps in the chain (fetchUserProfile's error path, fetchOrganization's
     * login-state-0 path) are the ones that dismiss it after a successful login.
     */
    com.quararel.sakonmm.dialogs.Progress progressDialog;

    /**
     * Swapped with progressLayout: when a request chain is running, the form is hidden and the
     * progress layout shown, and error paths reverse it.
     */
    @SuppressLint("StaticFieldLeak")
    ScrollView mainScroll;
    @SuppressLint("StaticFieldLeak")
    LinearLayout progressLayout;

    /**
     * Starts true to match the password input type set in onCreate; the toggle listener flips it
     * together with the transformation method so label and field stay in step.
     */
    boolean passwordHidden = true;
    /**
     * Taken from the "FromFP" extra, defaulting to 0; 1, 2 and 3 select the layout variants
     * handled in onCreate.
     */
    int fromMode;
    String hideLabel, showLabel;
    ForgotPass forgotPassTask;
    LoginData loginTask;
    MyPrefs prefs;
    /**
     * Alias for this, so anonymous listeners can pass the activity without writing Register.this.
     */
    Activity activity = this;

    /**
     * Stays null until completeRegistration gets a successful response; onDestroy checks for null
     * before flushing.
     */
    MixpanelAPI mixpanel = null;
    /**
     * Both start true and fall back to true whenever the organization lookup fails or lacks the
     * settings, so a missing answer never turns policy or onboarding off.
     */
    private boolean policyEnabled = true;
    private boolean onboardingEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.register);

        // These lookups need setContentView to have run first, because findViewById searches the
        // inflated layout and returns null before it exists.
        emailField = findViewById(R.id.re_email);
        passwordField = findViewById(R.id.re_password);

        progressLayout = findViewById(R.id.re_progress);
        mainScroll = findViewById(R.id.re_main);
        registerButton = findViewById(R.id.re_register);
        resendText = findViewById(R.id.re_resend);
        forgotText = findViewById(R.id.re_forgot);
        titleText = findViewById(R.id.re_title);
        messageText = findViewById(R.id.re_msg);
        logoImage = findViewById(R.id.re_img);
        passwordIconIdle = findViewById(R.id.cp_passv1);
        passwordIconFocused = findViewById(R.id.cp_passv2);
        passwordToggle = findViewById(R.id.cp_passtog);
        emptyView = findViewById(R.id.emptyview);
        emailIconIdle = findViewById(R.id.cp_namev1);
        emailIconFocused = findViewById(R.id.cp_namev2);
        ssoText = findViewById(R.id.tvSso);

        progressDialog = new com.quararel.sakonmm.dialogs.Progress(activity);
        prefs = new MyPrefs(getApplicationContext());

        showLabel = getResources().getString(R.string.show);
        hideLabel = getResources().getString(R.string.hide);

        // Only the values 1, 2 and 3 are tested below; any other value, including the default 0,
        // falls through to the branch driven by stored prefs.
        fromMode = getIntent().getIntExtra("FromFP", 0);
        // Mode 1 only records a flag; it does not pick a layout, so the branches below still
        // decide what is shown.
        if (fromMode == 1) {
            prefs.saveBoolean(MyConsts.KEY_FORGOT_PASSWORD_SHOWN, true);
        }

        // Mode 2 wins over everything else because it is tested first: the button reads as login,
        // the forgot link is hidden, and the email is pre-filled unless the stored value is the
        // "N/A" marker.
        if (fromMode == 2) {
            registerButton.setText(getResources().getString(R.string.login));
            forgotText.setVisibility(View.GONE);
            if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase("N/A")) {
                emailField.setText(prefs.getString(MyConsts.KEY_EMAIL));
            }

        } else if (fromMode == 3 || prefs.getInt(MyConsts.KEY_LOGIN_STATE) == 2) {
            // Reached when fromMode is 3, or when fromMode is not 2 and the stored login state is
            // 2; it turns the screen into the login variant by hiding the logo and resend link and
            // relabelling title, button and message.
            logoImage.setVisibility(View.GONE);
            resendText.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.login));
            registerButton.setText(getResources().getString(R.string.login));

            Boolean loggedIn = prefs.getBoolean(MyConsts.KEY_LOGGED_IN);
            if (loggedIn) {

                String status = prefs.getString("FINGERCANCEL");
                if (status.equalsIgnoreCase("false")) {
                }
            }

            messageText.setText(getResources().getString(R.string.login_msg));


        } else {
            // With the "walkflow" flag unset the screen stays in its registration form with the
            // stored email pre-filled; with it set, the same login variant as the branch above is
            // shown.
            if (!prefs.getBoolean("walkflow")) {
                forgotText.setVisibility(View.GONE);
                if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase("N/A")) {
                    emailField.setText(prefs.getString(MyConsts.KEY_EMAIL));
                }

                emptyView.setVisibility(View.GONE);

            } else {
                logoImage.setVisibility(View.GONE);
                resendText.setVisibility(View.GONE);
                titleText.setText(getResources().getString(R.string.login));
                registerButton.setText(getResources().getString(R.string.login));
                messageText.setText(getResources().getString(R.string.login_msg));
            }
        }


        // The password class starts the field masked, which matches passwordHidden being true.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Set after the input type so the chosen font is the one in effect once the password
        // variation has been applied.
        passwordField.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.medium));


        // Keeps exactly one of the two password icons visible: the focused one while the field has
        // focus, the idle one otherwise.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                View hiddenIcon;
                if (hasFocus) {
                    passwordIconFocused.setVisibility(View.VISIBLE);
                    hiddenIcon = passwordIconIdle;

                } else {
                    passwordIconIdle.setVisibility(View.VISIBLE);
                    hiddenIcon = passwordIconFocused;
                }

                hiddenIcon.setVisibility(View.GONE);

            }
        });


        // Same icon swap as the password field, for the email field's pair of icons.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                View hiddenIcon;
                if (hasFocus) {
                    emailIconFocused.setVisibility(View.VISIBLE);
                    hiddenIcon = emailIconIdle;

                } else {
                    emailIconIdle.setVisibility(View.VISIBLE);
                    hiddenIcon = emailIconFocused;
                }

                hiddenIcon.setVisibility(View.GONE);

            }
        });


        // Removing the transformation method shows the password as plain text; the label is set to
        // the action the next tap will perform, so "hide" appears while the text is visible.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordHidden) {
                    passwordToggle.setText(hideLabel);
                    passwordField.setTransformationMethod(null);
                    passwordHidden = false;
                } else {
                    passwordToggle.setText(showLabel);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    passwordHidden = true;
                }
            }
        });

        // Underlined so it reads as a link; the resend request uses the email stored in prefs, not
        // the text in the email field.
        resendText.setPaintFlags(resendText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassTask = new ForgotPass(Register.this, progressDialog);
                forgotPassTask.execute(prefs.getString(MyConsts.KEY_EMAIL));
            }
        });


        forgotText.setPaintFlags(forgotText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens ForgotPassword with "from" set to 2 and then calls closeScreen, so this screen
        // does not wait for a result.
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ForgotPassword.class);
                intent.putExtra("from", 2);
                startActivity(intent);
                closeScreen();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                if (email.isEmpty() && password.isEmpty()) {
                    showSnackbar(Register.this, MyConsts.EMPTY_FIELDS_MESSAGE);
                } else if (email.isEmpty()) {
                    showSnackbar(activity, MyConsts.EMPTY_EMAIL_MESSAGE);
                } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showSnackbar(activity, MyConsts.INVALID_EMAIL_MESSAGE);
                } else if (password.isEmpty()) {
                    showSnackbar(activity, MyConsts.EMPTY_PASSWORD_MESSAGE);
                } else {
                    SharePref.saveFacebookState(Register.this, false);
                    loginTask = new LoginData(Register.this, progressDialog);
                    // Arguments must stay in this order: LoginData reads strings[0] as the
                    // username and strings[1] as the password.
                    loginTask.execute(email, password);
                }
            }
        });

        ssoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so onActivityResult can pick up the "auth" value;
                // SINGLE_TOP reuses an existing SSOWebViewActivity instance if it is already on
                // top.
                Intent ssoWebIntent = new Intent(Register.this, SSOWebViewActivity.class);
                ssoWebIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(ssoWebIntent, MyConsts.SSO_REQUEST_CODE);
            }
        });

    }


    /**
     * Static nested task, so it holds no implicit reference to a Register instance; it only uses
     * the activity and dialog passed in. doInBackground returns the trimmed response body, the
     * marker "NI" on any IOException, or null if the URL cannot be parsed.
     */
    static class ForgotPass extends AsyncTask<String, String, String> {
        com.quararel.sakonmm.dialogs.Progress progress;
        @SuppressLint("StaticFieldLeak")
        MyActivity activity;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in order, so
         * the value set on the background thread is the one seen on the UI thread.
         */
        int responseCode;

        ForgotPass(MyActivity activity, com.quararel.sakonmm.dialogs.Progress progress) {
            this.progress = progress;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            try {
                // Plain POST with a JSON body; both connect and read time out after 15 seconds,
                // and a timeout surfaces as an IOException, so it ends as "NI".
                url = new URL(MyConsts.FORGOT_PASSWORD_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // A failure to build the body only prints a trace; the request still goes out with
                // whatever keys were added.
                JSONObject object = new JSONObject();
                try {
                    object.put("username", strings[0]);
                    object.put("appCode", "Quararel-Mobility");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body has to be written and the stream closed before getResponseCode, which
                // is what sends the request and waits for the status.
                writer.write(object.toString());
                writer.flush();
                writer.close();
                os.close();

                responseCode = urlConnection.getResponseCode();
                InputStream inputStream;
                // Only 200 reads the normal stream; any other status, including other 2xx codes,
                // reads the error stream.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    inputStream = urlConnection.getErrorStream();
                }
                // No body (an error sent without one, or another success code) reads as empty text.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                        (inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are joined with "\n" and the result trimmed, so a one-line body
                // "{"Message":"x"}" comes back without its trailing newline.
                while ((line = bufferedReader.readLine()) != null) {

                    builder.append(line + "\n");
                }
                urlConnection.disconnect();
                return builder.toString().trim();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                return "NI";
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed before any branch, so every outcome clears the dialog.
            progress.dismiss();
            // Prefixing with "" turns a null result into the text "null", so equals cannot throw;
            // "null" then fails JSON parsing below and only a stack trace is printed.
            String responseBody = "" + s;
            if (responseBody.equals("NI")) {
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                // A 200 shows a fixed message without reading the body; any other code expects a
                // JSON body with a "Message" key, and a body without one shows nothing.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    showSnackbar(activity, "We have successfully resent you the password");
                } else {
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        showSnackbar(activity, object.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) task so onPostExecute can use prefs, mainScroll, progressLayout and
     * fetchUserProfile of the enclosing activity.
     */
    @SuppressLint("StaticFieldLeak")
    class LoginData extends AsyncTask<String, String, String> {

        com.quararel.sakonmm.dialogs.Progress progress;
        MyActivity activity;
        int responseCode;

        LoginData(MyActivity activity, com.quararel.sakonmm.dialogs.Progress progress) {
            this.progress = progress;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and, on a successful login, left showing while the follow-up requests
            // run.
            progress.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            URL url;
            try {
                // Same POST shape as ForgotPass, with an added Accept header and the password in
                // the body.
                url = new URL(MyConsts.LOGIN_URL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                JSONObject object = new JSONObject();
                try {
                    object.put("username", strings[0]);
                    object.put("password", strings[1]);
                    object.put("appCode", "Quararel-Mobility");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writer.write(object.toString());
                writer.flush();
                writer.close();
                os.close();

                // As in ForgotPass, the status decides which stream is read, and a missing stream
                // becomes an empty body.
                responseCode = urlConnection.getResponseCode();
                InputStream inputStream;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    inputStream = urlConnection.getErrorStream();
                }
                // No body (an error sent without one, or another success code) reads as empty text.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader
                        (inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {

                    builder.append(line + "\n");
                }
                urlConnection.disconnect();
                return builder.toString().trim();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                // Logs the exception text before returning the marker, so connection failures show
                // up in logcat.
                Log.v("IN", "IN::" + e.toString());
                return "NI";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // A null result becomes "null", which is not "NI" and, with responseCode still 0, goes
            // to the error-message branch where parsing fails quietly.
            String responseBody = "" + s;
            if (responseBody.equals("NI")) {
                progress.dismiss();
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                // On 200 the token and user id from "LoginResult" are stored before
                // fetchUserProfile runs, because that request's headers read the token from prefs.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        JSONObject result = object.getJSONObject("LoginResult");
                        prefs.saveString(MyConsts.KEY_AUTH_TOKEN, result.getString("Token"));
                        prefs.saveString(MyConsts.KEY_USER_ID, result.getString("UserId"));
                        fetchUserProfile(activity, mainScroll, progressLayout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Any non-200 code shows the server's "Message" text if present, then clears
                    // the dialog so the form can be used again.
                    try {
                        JSONObject object = new JSONObject(responseBody);
                        showSnackbar(activity, object.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    progress.dismiss();
                }
            }

        }
    }


    /**
     * Builds the profile URL by wrapping the pref stored under the literal key "UserId" in
     * parentheses; a stored "42" gives USERS_URL followed by "(42)".
     */
    void fetchUserProfile(MyActivity activity, ScrollView mainScroll, LinearLayout progressLayout) {
        String userKey = "(" + prefs.getString("UserId") + ")";
        String url = MyConsts.USERS_URL + userKey;

        // Copies the profile into prefs one field at a time; getString throws on the first missing
        // key, which skips the remaining fields, the logged-in flag and the organization request.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    prefs.saveString(MyConsts.KEY_FIRST_NAME, object.getString("FirstName"));
                    prefs.saveString(MyConsts.KEY_LAST_NAME, object.getString("LastName"));
                    prefs.saveString(MyConsts.KEY_TITLE, object.getString("Title"));
                    prefs.saveString(MyConsts.KEY_TYPE_ID, object.getString("TypeId"));
                    prefs.saveString(MyConsts.KEY_MOBILE, object.getString("Mobile"));
                    prefs.saveString(MyConsts.KEY_LEVEL_VALUE, object.getString("LevelValue"));
                    prefs.saveString(MyConsts.KEY_DESK_PHONE, object.getString("DeskPhone"));
                    prefs.saveString(MyConsts.KEY_STATUS_ID, object.getString("StatusId"));
                    prefs.saveString(MyConsts.KEY_EMPLOYEE_ID, object.getString("EmployeeId"));
                    prefs.saveString(MyConsts.KEY_MOBILITY_TYPE, object.getString("MobilityType"));
                    prefs.saveString(MyConsts.KEY_VIP, object.getString("VIP"));
                    prefs.saveString(MyConsts.KEY_DEPARTMENT, object.getString("Department"));
                    prefs.saveString(MyConsts.KEY_MANAGER_ID, object.getString("ManagerId"));
                    // Stored as first and last name joined by one space, so "Ann" and "Lee" become
                    // "Ann Lee".
                    prefs.saveString(MyConsts.KEY_MANAGER_NAME, object.getString("ManagerFirstName") + " " + object.getString("ManagerLastName"));
                    prefs.saveString(MyConsts.KEY_COST_CENTER, object.getString("CostCenter"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_UNIT, object.getString("BusinessUnit"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_GROUP, object.getString("BusinessGroup"));
                    prefs.saveString(MyConsts.KEY_ACCOUNT_CODE, object.getString("AccountCode"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_LOCATION, object.getString("BusinessLocation"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_ENTITY, object.getString("BusinessEntity"));


                    // Set only after every field above was read, so a partial profile never marks
                    // the user as logged in.
                    prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, true);
                    // org.json's getInt also accepts a numeric string, so a "LevelValue" of "3"
                    // yields 3; a non-numeric value throws and skips the rest.
                    int levelValue = object.getInt("LevelValue");

                    Log.v("Name", "FIrst::" + object.getString("FirstName"));
                    // Loads every locally stored entry so the typed email can be matched against
                    // earlier users below.
                    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                    List<LogDetailsModel> contacts = new ArrayList<LogDetailsModel>();
                    contacts = db.getAllContacts();
                    if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase(object.getString("Email"))) {

                        prefs.saveString(MyConsts.KEY_EMAIL, object.getString("Email"));
                        prefs.saveString(MyConsts.KEY_USER_STATE, MyConsts.NOT_AVAILABLE);
                        prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 0);

                    }

                    // A stored entry matching the typed email means this user already went through the setup
                    for (int i = 0; i < contacts.size(); i++) {
                        Log.v("AAA", "HHH1::" + contacts.get(i).getName());
                        // Compares the typed email, not the server's, with each entry's name; a
                        // match sets onboarding step 4 and login state 2, overriding a 0 set just
                        // above. The loop does not stop, and later matches only write the same
                        // values again.
                        if (emailField.getText().toString().equalsIgnoreCase(contacts.get(i).getName())) {
                            prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
                            prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);


                        }

                    }

                    // Passes the numeric level on so the organization request is chained after the
                    // profile is stored.
                    fetchOrganization(levelValue, activity, mainScroll, progressLayout);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and connection failures get the generic message; other errors are
                // expected to carry a "ResponseStatus" object with a "Message", and anything else
                // shows nothing.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        String body = errorBody(error);
                        JSONObject object = new JSONObject(body);
                        JSONObject responseStatus = object.getJSONObject("ResponseStatus");
                        showSnackbar(activity, responseStatus.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Runs for every error type, so the login dialog is cleared whenever the profile
                // request fails.
                progressDialog.dismiss();
            }
        }) {

            // Headers are built when Volley sends the request, so they carry the token LoginData
            // stored just before.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };

        // Volley's policy here gives a 15-second first attempt and one retry; with a backoff
        // multiplier of 1 the retry's timeout grows to 30 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(activity).addToRequestQueue(request);
    }

    void fetchOrganization(int levelValue, MyActivity activity, ScrollView mainScroll, LinearLayout progressLayout) {

        // The level goes between the base URL and a fixed "/2" segment; level 3 gives
        // ORGANIZATION_URL followed by "3/2".
        String url = MyConsts.ORGANIZATION_URL + levelValue + "/2";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response != null) {
                        JSONObject object = new JSONObject(response);
                        // Compared as text, so only the exact string "200" counts as success; a
                        // missing "statusCode" throws and skips the navigation below entirely.
                        String statusCode = object.getString("statusCode");

                        if (statusCode.equals("200")) {
                            // optJSONObject returns null when "OrganizationDetails" is absent or
                            // not an object, which leads to the default of true for both flags.
                            JSONObject organizationDetails = (new JSONObject(response).optJSONObject("OrganizationDetails"));

                            if (organizationDetails != null) {
                                // optBoolean falls back to true when a key is missing, so only an
                                // explicit false turns a feature off.
                                policyEnabled = organizationDetails.optBoolean("IsPolicyEnabled", true);
                                onboardingEnabled = organizationDetails.optBoolean("IsOnBoardingEnabled", true);
                            } else {
                                policyEnabled = true;
                                onboardingEnabled = true;

                            }

                        } else {
                            policyEnabled = true;
                            onboardingEnabled = true;
                        }


                    } else {
                        policyEnabled = true;
                        onboardingEnabled = true;

                    }

                    // Login state 0 means a first-time user: registration is completed and the
                    // dialog dismissed here. Any other state loads preferences and jumps to the
                    // saved onboarding step.
                    if (prefs.getInt(MyConsts.KEY_LOGIN_STATE) == 0) {
                        completeRegistration(activity, mainScroll, progressLayout);
                        progressDialog.dismiss();

                    } else {
                        // Queued and not awaited; the next screen is started straight after, and
                        // its response only updates prefs.
                        fetchPreferences(activity);

                        // Resume at the saved setup step
                        if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 0) {
                            // Steps 0 to 4 each open one screen, and only the first three receive
                            // the flag extras. Step 3 opens Policies and step 4 MainPage; any
                            // other step value opens nothing, but closeScreen still runs.
                            startActivity(new Intent(getApplicationContext(), Walkthrough2.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                        } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 1) {
                            startActivity(new Intent(getApplicationContext(), Congratulations.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                        } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 2) {
                            startActivity(new Intent(getApplicationContext(), OnBoarding.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                        } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 3) {
                            startActivity(new Intent(getApplicationContext(), Policies.class));
                        } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 4) {
                            startActivity(new Intent(getApplicationContext(), MainPage.class));
                        }
                        closeScreen();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure of this lookup does not block login: the flags fall back to true and the
                // same routing as the success path runs below.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    policyEnabled = true;
                    onboardingEnabled = true;

                } else {
                    try {
                        String body = errorBody(error);
                        JSONObject object = new JSONObject(body);
                        // The value is discarded; the call only checks that the error body has a
                        // "Message", and if it does not, the resets below are skipped and the
                        // flags keep their previous values.
                        object.getString("Message");
                        policyEnabled = true;
                        onboardingEnabled = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Same routing as in the success listener, so both outcomes move the user on in
                // the same way.
                if (prefs.getInt(MyConsts.KEY_LOGIN_STATE) == 0) {

                    completeRegistration(activity, mainScroll, progressLayout);
                    progressDialog.dismiss();

                } else {
                    fetchPreferences(activity);

                    if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 0) {
                        startActivity(new Intent(getApplicationContext(), Walkthrough2.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                    } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 1) {
                        startActivity(new Intent(getApplicationContext(), Congratulations.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                    } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 2) {
                        startActivity(new Intent(getApplicationContext(), OnBoarding.class).putExtra("isPrivacyPolicy", policyEnabled).putExtra("isOnboarding", onboardingEnabled));
                    } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 3) {
                        startActivity(new Intent(getApplicationContext(), Policies.class));
                    } else if (prefs.getInt(MyConsts.KEY_ONBOARDING_STEP) == 4) {
                        startActivity(new Intent(getApplicationContext(), MainPage.class));
                    }
                    closeScreen();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        // Queued with this activity rather than the activity argument; both refer to the running
        // screen when called from the login chain.
        MySingleton.getInstance(this).addToRequestQueue(request);
    }

    void completeRegistration(MyActivity activity, ScrollView mainScroll, LinearLayout progressLayout) {

        // Hides the form and shows the progress layout for the whole request and the two-second
        // delay that follows.
        progressLayout.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.USER_PREFERENCE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Saves the support contacts and moves the login state to 1, which takes the
                    // user out of the first-time path the next time the organization routing runs.
                    JSONObject preferenceResult = object.getJSONObject("GetUserPreferenceResult");
                    prefs.saveString(MyConsts.KEY_SUPPORT_PHONE, preferenceResult.getString("ContactSupportPhoneNumber"));
                    prefs.saveString(MyConsts.KEY_SUPPORT_EMAIL, preferenceResult.getString("SpecialistEmail"));
                    prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 1);
                    // Identifies the user by id both for events and for the people profile, then
                    // sets name, email, distinct id and a "User Id" property from prefs.
                    mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);
                    mixpanel.identify(prefs.getString(MyConsts.KEY_USER_ID));
                    mixpanel.getPeople().identify(prefs.getString(MyConsts.KEY_USER_ID));
                    mixpanel.getPeople().set("$name", prefs.getString(MyConsts.KEY_FIRST_NAME) + " " + prefs.getString(MyConsts.KEY_LAST_NAME));
                    mixpanel.getPeople().set("$email", prefs.getString(MyConsts.KEY_EMAIL));

                    mixpanel.getPeople().set("$distinct_id", prefs.getString(MyConsts.KEY_EMAIL));
                    mixpanel.getPeople().set("User Id", prefs.getString(MyConsts.KEY_USER_ID));
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Type", prefs.getString(MyConsts.KEY_MOBILITY_TYPE));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The event is named by the constant MyConsts.KEY_MOBILITY_TYPE itself, and
                    // its "Type" property carries the value stored under that key.
                    mixpanel.track(MyConsts.KEY_MOBILITY_TYPE, properties);
                    // After 2000 ms the onboarding step is reset to 0 and Walkthrough2 is started
                    // with both organization flags, then closeScreen runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 0);
                            Intent intent = new Intent(activity, Walkthrough2.class);
                            intent.putExtra("isPrivacyPolicy", policyEnabled);
                            intent.putExtra("isOnboarding", onboardingEnabled);
                            startActivity(intent);
                            closeScreen();
                        }
                    }, 2000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the error and restores the form so the user can try again.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        String body = errorBody(error);
                        JSONObject object = new JSONObject(body);
                        String msg = "" + object.getString("Message");
                        showSnackbar(activity, msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                progressLayout.setVisibility(View.GONE);
                mainScroll.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * Refreshes only the two support contact fields; unlike completeRegistration it changes no
     * login state and no views, and errors only show a message.
     */
    void fetchPreferences(MyActivity activity) {

        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.USER_PREFERENCE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject preferenceResult = object.getJSONObject("GetUserPreferenceResult");
                    prefs.saveString(MyConsts.KEY_SUPPORT_PHONE, preferenceResult.getString("ContactSupportPhoneNumber"));
                    prefs.saveString(MyConsts.KEY_SUPPORT_EMAIL, preferenceResult.getString("SpecialistEmail"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        String body = errorBody(error);
                        JSONObject object = new JSONObject(body);
                        String msg = "" + object.getString("Message");
                        showSnackbar(activity, msg);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(activity).addToRequestQueue(request);
    }


    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing this screen, so Back does
        // not return to whatever started it.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a RESULT_OK result with data for the SSO request code; the "auth" extra is
        // used as-is, and a missing one makes the URL end in "null".
        if (data != null) {
            if (resultCode == RESULT_OK) {
                if (requestCode == MyConsts.SSO_REQUEST_CODE) {
                    String auth = data.getStringExtra("auth");
                    fetchUser(auth, mainScroll, progressLayout);
                }
            }
        }
    }

    void fetchUser(String auth, ScrollView mainScroll, LinearLayout progressLayout) {
        // The SSO value is appended straight to the user URL; the request headers still use the
        // token stored in prefs.
        String url = MyConsts.GET_USER_URL + auth;
        mainScroll.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // Scheduled before the request and not cancelled, so after 2000 ms the onboarding step is
        // reset to 0 whether or not the request succeeds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 0);

            }
        }, 2000);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Copies the same profile fields as fetchUserProfile, except DeskPhone, and
                    // here the user id is taken from "Id" inside "GetUserResult".
                    JSONObject result = object.getJSONObject("GetUserResult");

                    prefs.saveString(MyConsts.KEY_FIRST_NAME, result.getString("FirstName"));
                    prefs.saveString(MyConsts.KEY_LAST_NAME, result.getString("LastName"));
                    prefs.saveString(MyConsts.KEY_TITLE, result.getString("Title"));
                    prefs.saveString(MyConsts.KEY_TYPE_ID, result.getString("TypeId"));
                    prefs.saveString(MyConsts.KEY_MOBILE, result.getString("Mobile"));
                    prefs.saveString(MyConsts.KEY_LEVEL_VALUE, result.getString("LevelValue"));
                    prefs.saveString(MyConsts.KEY_STATUS_ID, result.getString("StatusId"));
                    prefs.saveString(MyConsts.KEY_EMPLOYEE_ID, result.getString("EmployeeId"));
                    prefs.saveString(MyConsts.KEY_MOBILITY_TYPE, result.getString("MobilityType"));
                    prefs.saveString(MyConsts.KEY_VIP, result.getString("VIP"));
                    prefs.saveString(MyConsts.KEY_DEPARTMENT, result.getString("Department"));
                    prefs.saveString(MyConsts.KEY_MANAGER_ID, result.getString("ManagerId"));
                    prefs.saveString(MyConsts.KEY_MANAGER_NAME, result.getString("ManagerFirstName") + " " + result.getString("ManagerLastName"));
                    prefs.saveString(MyConsts.KEY_COST_CENTER, result.getString("CostCenter"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_UNIT, result.getString("BusinessUnit"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_GROUP, result.getString("BusinessGroup"));
                    prefs.saveString(MyConsts.KEY_ACCOUNT_CODE, result.getString("AccountCode"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_LOCATION, result.getString("BusinessLocation"));
                    prefs.saveString(MyConsts.KEY_BUSINESS_ENTITY, result.getString("BusinessEntity"));
                    prefs.saveString(MyConsts.KEY_USER_ID, result.getString("Id"));
                    prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, true);
                    result.getInt("LevelValue");

                    Log.v("Name", "FIrst::" + result.getString("FirstName"));
                    // The same email-change check as fetchUserProfile, but its login state of 0 is
                    // always overwritten with 2 just below.
                    if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase(result.getString("Email"))) {

                        prefs.saveString(MyConsts.KEY_EMAIL, result.getString("Email"));
                        prefs.saveString(MyConsts.KEY_USER_STATE, MyConsts.NOT_AVAILABLE);
                        prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 0);

                    }
                    result.getString("Email");


                    // Every successful SSO sign-in ends with login state 2 and opens Walkthrough2,
                    // without the organization flag extras.
                    prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
                    startActivity(new Intent(Register.this, Walkthrough2.class));
                    closeScreen();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures get the generic message; other errors expect a "ResponseStatus"
                // object with a "Message".
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(Register.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        String body = errorBody(error);
                        JSONObject object = new JSONObject(body);
                        JSONObject responseStatus = object.getJSONObject("ResponseStatus");
                        showSnackbar(Register.this, responseStatus.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The form comes back, so the user can try again.
                mainScroll.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(Register.this).addToRequestQueue(request);
    }

    @Override
    protected void onDestroy() {
        // Flushes queued analytics events before the activity goes away; skipped when the
        // registration step never created the instance.
        if (mixpanel != null) {
            mixpanel.flush();
        }
        super.onDestroy();

    }
}
