/*
 * Fetches the signed-in user's LinkedIn profile as soon as the screen opens and stores it in the
 * preferences. onCreate builds the prefs, the progress dialog and the request headers before
 * calling loadProfile, which needs all three. On a parsed reply the picture URL, email and
 * connected flag are saved and the screen closes. On failure a snackbar explains why and the
 * screen stays open, with Register opened when the server reports an expired session.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the user's LinkedIn account: reads the signed-in LinkedIn profile, saves the connected
 * flag, the picture URL and the LinkedIn email, and returns to Settings.
 */
public class LinkedIn extends MyActivity {

    View toolbar;
    TextView titleView;
    Progress progressDialog;
    MyPrefs prefs;

    LinkedIn activity = this;

    /**
     * Filled once in onCreate and returned as is by getHeaders, so it must be complete before the
     * request is queued.
     */
    Map<String, String> headers = new HashMap<>();

    void loadProfile() {
        // Shown here and dismissed first thing in both the success and the error listener.
        progressDialog.show();

        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.LINKEDIN_PROFILE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when a key is missing, so the connected flag is set only
                    // when both fields exist; a missing email still leaves the picture saved.
                    prefs.saveString(MyConsts.PROFILE_PICTURE, json.getString("pictureUrl"));
                    prefs.saveString(MyConsts.KEY_LINKEDIN_EMAIL, json.getString("emailAddress"));
                    prefs.saveBoolean(MyConsts.LINKEDIN_CONNECTED, true);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showSnackbar(activity, "Something went wrong");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();

                // Same handling as the other screens: a fixed message for connection failures, the
                // server's message otherwise, and Register when the session has expired.
                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError || volleyError instanceof NetworkError) showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                else {
                    try {
                        // Expects a body shaped like {"error": {"message": ...}}; any other body
                        // ends in the catch below.
                        JSONObject json = new JSONObject(errorBody(volleyError)).getJSONObject("error");

                        if (json.getString("message").contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }

                        // Shown even after Register has been opened for an expired session.
                        showSnackbar(activity, json.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSnackbar(activity, "Something went wrong");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        // 15 s timeout and one retry; Volley adds timeout × multiplier before retrying, so the
        // retry waits 30 s and the worst case is about 45 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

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
        setContentView(R.layout.linkedin);

        prefs = new MyPrefs(getApplicationContext());
        progressDialog = new Progress(activity);

        headers.put("Accept", "application/json");
        // Both values are read from the preferences at this point, so a token saved later is not
        // seen by this request.
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        toolbar = findViewById(R.id.li_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(getResources().getString(R.string.mn_linkedin));
        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Runs on every creation of the activity, so a recreated screen requests the profile
        // again.
        loadProfile();
    }
}
