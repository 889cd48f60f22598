/*
 * Lets a signed-in user change their password. On the UI thread, the three masked fields are
 * checked for blanks and for a match between the new and confirm entries. Only then does a
 * ChngPass task post the stored email, the current password and the new password as JSON to the
 * change-password URL. The task shows the Progress dialog while it runs and reports a network
 * failure or the server's "Message" text in a snackbar. On success it waits two seconds, opens
 * Register and clears the logged-in flag. Focus listeners swap a pair of views around each field,
 * and two toggles unmask the old and new password fields.
 */
package com.quararel.sakonmm.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends MyActivity {

    View toolbar, newPassView1, newPassView2, oldPassView1, oldPassView2, confirmPassView1, confirmPassView2;
    TextView titleView, oldPassToggle, newPassToggle;
    EditText newPassEdit, oldPassEdit, confirmPassEdit;
    String newPassword, confirmPassword, currentPassword, hideText, showText;
    /**
     * Static so the static ChngPass task can clear the logged-in flag through it; each onCreate
     * replaces it with a fresh instance.
     */
    static MyPrefs prefs;
    /**
     * Lets the anonymous listeners pass this activity without writing ChangePassword.this.
     */
    ChangePassword self = this;
    Progress progress;
    /**
     * True while the matching field hides its characters; each toggle click flips its flag
     * together with its label.
     */
    boolean newPassMasked = true, oldPassMasked = true;

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.change_password);
        toolbar = findViewById(R.id.cp_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(getResources().getString(R.string.chngepassword));
        showText = getResources().getString(R.string.show);
        hideText = getResources().getString(R.string.hide);
        oldPassToggle = findViewById(R.id.cp_oldpasstog);
        newPassToggle = findViewById(R.id.cp_passtog);
        newPassEdit = findViewById(R.id.cp_npass);
        oldPassEdit = findViewById(R.id.cp_opass);
        confirmPassEdit = findViewById(R.id.cp_cpass);
        newPassView1 = findViewById(R.id.cp_passv1);
        newPassView2 = findViewById(R.id.cp_passv2);
        oldPassView1 = findViewById(R.id.cp_oldpassv1);
        oldPassView2 = findViewById(R.id.cp_oldpassv2);
        confirmPassView1 = findViewById(R.id.cp_conpassv1);
        confirmPassView2 = findViewById(R.id.cp_conpassv2);
        // The password variation masks input from the start, matching the initial true masked
        // flags. The font is set after the input type because a password input type switches the
        // field to a monospace typeface.
        oldPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        oldPassEdit.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.medium));
        newPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassEdit.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.medium));
        confirmPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassEdit.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.medium));
        prefs = new MyPrefs(getApplicationContext());
        progress = new Progress(self);
        //handling focus change for new password editbox
        newPassEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the second view of the pair and hides the first, and losing focus
                // reverses it, so after any focus change exactly one of the two is visible.
                if (hasFocus) {
                    newPassView2.setVisibility(View.VISIBLE);
                    newPassView1.setVisibility(View.GONE);
                } else {
                    newPassView1.setVisibility(View.VISIBLE);
                    newPassView2.setVisibility(View.GONE);
                }
            }
        });
        //handling focus change for old password edittext
        oldPassEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    oldPassView2.setVisibility(View.VISIBLE);
                    oldPassView1.setVisibility(View.GONE);
                } else {
                    oldPassView1.setVisibility(View.VISIBLE);
                    oldPassView2.setVisibility(View.GONE);
                }
            }
        });
        //handling focus change for confirm password edit box
        confirmPassEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirmPassView2.setVisibility(View.VISIBLE);
                    confirmPassView1.setVisibility(View.GONE);
                } else {
                    confirmPassView1.setVisibility(View.VISIBLE);
                    confirmPassView2.setVisibility(View.GONE);
                }
            }
        });
        newPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newPassMasked) {
                    newPassToggle.setText(hideText);
                    // A null transformation shows the plain text, and the label changes to the
                    // hide text so it names the next action.
                    newPassEdit.setTransformationMethod(null);
                    newPassMasked = false;
                } else {
                    newPassToggle.setText(showText);
                    newPassEdit.setTransformationMethod(new PasswordTransformationMethod());
                    newPassMasked = true;
                }
            }
        });
        oldPassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oldPassMasked) {
                    oldPassToggle.setText(hideText);
                    oldPassEdit.setTransformationMethod(null);
                    oldPassMasked = false;
                } else {
                    oldPassToggle.setText(showText);
                    oldPassEdit.setTransformationMethod(new PasswordTransformationMethod());
                    oldPassMasked = true;
                }
            }
        });
        findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.cp_chngpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read on each click, so the task always sends what is on screen at
                // that moment.
                currentPassword = oldPassEdit.getText().toString();
                newPassword = newPassEdit.getText().toString();
                confirmPassword = confirmPassEdit.getText().toString();
                // Any one blank field stops the request with the empty-fields message; the match
                // is checked only once all three are filled.
                if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    showSnackbar(self, MyConsts.EMPTY_FIELDS_MESSAGE);
                } else{
                    if (newPassword.equals(confirmPassword)){
                        ChngPass chngPass = new ChngPass(self, progress);
                        // The arguments go in the order email, current password, new password,
                        // which doInBackground reads as indexes 0, 1 and 2.
                        chngPass.execute(prefs.getString(MyConsts.KEY_EMAIL), currentPassword, newPassword);
                    }else{
                        showSnackbar(self, MyConsts.PASSWORDS_DONT_MATCH);
                    }
                }
            }
        });
    }

    //    background task to change password
    static class ChngPass extends AsyncTask<String, String, String> {

        /**
         * The task keeps the activity so it can show snackbars and start Register after the
         * request ends.
         */
        @SuppressLint("StaticFieldLeak")
        MyActivity activity;
        Progress progress;
        /**
         * Set in doInBackground and read in onPostExecute; it stays 0 if the request fails before
         * a status arrives.
         */
        int responseCode;

        ChngPass(MyActivity activity, Progress progress) {
            this.progress = progress;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected String doInBackground(String... arguments) {
            try {
                URL url = new URL(MyConsts.CHANGE_PASSWORD_URL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                // Connecting and reading each wait at most 15000 ms (15 seconds); a timeout throws
                // an IOException and so ends as "NI".
                con.setConnectTimeout(15000);
                con.setReadTimeout(15000);
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                JSONObject body = new JSONObject();
                try {
                    body.put("username", arguments[0]);
                    body.put("currentPassword", arguments[1]);
                    body.put("newPassword", arguments[2]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writer.write(body.toString());
                writer.flush();
                // The body is written and closed before getResponseCode, which sends the request
                // and waits for the status line.
                writer.close();
                os.close();
                responseCode = con.getResponseCode();
                InputStream stream;
                // Any status other than 200 reads the error stream, so the server's error body and
                // its message reach onPostExecute.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    stream = con.getInputStream();
                } else {
                    stream = con.getErrorStream();
                }
                // No body (an error sent without one, or another success code) reads as empty text.
                if (stream == null) stream = new ByteArrayInputStream(new byte[0]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Each line gets back the newline that readLine strips; the trim at the end
                    // removes the last one.
                    line = line + "\n";
                    sb.append(line);
                }
                con.disconnect();
                return sb.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                return "NI";
            }
            // Reached only after a MalformedURLException.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            progress.dismiss();
            // Appending "" turns a null result into the text "null", so the equals check below
            // cannot throw.
            s += "";
            if (s.equals("NI")) {
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject errorJson = new JSONObject(s);
                    showSnackbar(activity, errorJson.getString("Message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showSnackbar(activity, "Your password has been changed successfully");
                // Waits 2000 ms with the success snackbar on screen, then starts Register, stores
                // the logged-in flag as false and runs the transition, in that order.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(activity, Register.class));
                        prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, false);
                        activity.animateRightTransition();
                    }
                }, 2000);
            }
        }
    }
}
