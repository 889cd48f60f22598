/*
 * Shows the support screen: stored auth headers, a header title, five buttons for support
 * requests, a footer with SMS, email and talk options, and a list of tickets loaded from the
 * server. onCreate fills the headers and wires every button, then calls fetchSupport last, which
 * sends a GET through the shared Volley queue. A successful JSON body is parsed with Gson and
 * given to SupportAdapter for the RecyclerView. Network failures show a snackbar, while a bare
 * server error or an "expired" message opens Register. The headers map must be filled before
 * fetchSupport runs, because getHeaders returns that same map.
 */
package com.quararel.sakonmm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.SupportAdapter;
import com.quararel.sakonmm.items.DynamicSupportResponse;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MDMSupport extends MyActivity {
    RecyclerView supportList;

    LinearLayoutManager layoutManager;
    /**
     * Never assigned in this class, so each successful fetch passes this value to SupportAdapter
     * as it stands.
     */
    String phoneNumber = "";
    /**
     * Stays 0 unless the launching Intent carries "DevType"; a value of 2 changes the toolbar
     * title and is also passed to the adapter.
     */
    int devType;
    ImageButton backButton;
    TextView title;

    View toolbar, footer;
    MyPrefs prefs;
    /**
     * One map shared by every request; onCreate fills it and getHeaders returns it by reference.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Queues one GET to requestUrl; each success builds a new adapter, replacing whatever the list
     * showed before.
     */
    public void fetchSupport(int requestCounter, String requestUrl) {

        StringRequest request = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("DYNAMIC", "DYNAMIC TICKET::" + response);

                        try {
                            // validates that the body is a JSON object before parsing it
                            new JSONObject(response);
                            Gson gson = new Gson();
                            DynamicSupportResponse supportResponse = gson.fromJson(response, DynamicSupportResponse.class);

                            layoutManager =
                                    new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                            supportList.setHasFixedSize(true);

                            Log.v("JJJ", "KK::" + supportResponse.getResults().size());
                            // The adapter gets this activity, the parsed response, the phone
                            // number, a fixed 3 and devType.
                            SupportAdapter adapter = new SupportAdapter(MDMSupport.this, supportResponse, phoneNumber, 3, devType);
                            supportList.setHasFixedSize(true);
                            supportList.setLayoutManager(new LinearLayoutManager(MDMSupport.this));
                            supportList.setAdapter(adapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection-level failures leave the user on this screen with a generic
                        // network message.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                            showSnackbar(MDMSupport.this, MyConsts.NETWORK_ERROR_MESSAGE);
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
                            Activity activity = MDMSupport.this;
                            Intent i = new Intent(activity.getApplicationContext(), Register.class);
                            activity.startActivity(i);
                            animateRightTransition();
                        } else {
                            // Expects a body shaped like {"error":{"message":...}}; the message is
                            // shown in every parsed case, even after Register has been opened for
                            // an "expired" one. Any other body shape is only logged.
                            try {
                                JSONObject errorObj = new JSONObject(errorBody(error));
                                errorObj = errorObj.getJSONObject("error");
                                if (errorObj.getString("message").contains("expired")) {
                                    Intent i = new Intent(getApplicationContext(), Register.class);
                                    startActivity(i);
                                    animateRightTransition();
                                }
                                showSnackbar(MDMSupport.this, errorObj.getString("message"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        // Timeout of 15000 ms, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Starts MoreRequests with the request kind in "Id". FLAG_ACTIVITY_NEW_TASK is needed because
     * the callers pass the application context, which is not an Activity.
     */
    public void openMoreRequests(Context context, int id) {
        Intent intent = new Intent(context, MoreRequests.class);
        intent.putExtra("Id", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        animateRightTransition();
    }

    @Override
    public void finish() {
        // Every close, whether by back or by code, plays the left transition after finishing.
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout picks them up.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.mdm_support);
        prefs = new MyPrefs(getApplicationContext());

        // Filled here, before the fetch at the end of onCreate, from values stored in MyPrefs.
        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        toolbar = findViewById(R.id.mdms_toolbar);
        title = toolbar.findViewById(R.id.tb_title);
        backButton = toolbar.findViewById(R.id.tb_back);
        footer = findViewById(R.id.mdms_footer);
        if (getIntent().hasExtra("DevType"))
            devType = getIntent().getExtras().getInt("DevType", 12);
        // Without the extra, devType is 0 and the title is MDM_SUPPORT_TITLE.
        if (devType == 2)
            title.setText("Support");
        else
            title.setText(MyConsts.MDM_SUPPORT_TITLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The four request buttons map to Ids 1 to 4: lock 1, unenroll 2, cpass 3, wipedev 4.
        findViewById(R.id.mdms_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreRequests(getApplicationContext(), 1);
            }
        });

        findViewById(R.id.mdms_unenroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreRequests(getApplicationContext(), 2);
            }
        });

        findViewById(R.id.mdms_cpass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreRequests(getApplicationContext(), 3);
            }
        });

        findViewById(R.id.mdms_wipedev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreRequests(getApplicationContext(), 4);
            }
        });
        // Started from this activity's own context, so no new-task flag is needed.
        findViewById(R.id.mdms_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MDMOther.class);
                i.putExtra("Id", 1);
                startActivity(i);
                animateRightTransition();
            }
        });


        footer.findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), SendSMS.class);
                startActivity(i);
                animateRightTransition();
            }
        });
        footer.findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The recipient address is read from prefs each time the button is tapped.
                intent.setData(Uri.parse("mailto:" + prefs.getString(MyConsts.KEY_SUPPORT_EMAIL))); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(intent, "Send feedback"));
            }
        });
        footer.findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), TalkToUs.class);
                startActivity(i);
                animateRightTransition();
            }
        });

        // Must be bound before fetchSupport, because the success callback uses it.
        supportList = findViewById(R.id.support_rv);

        fetchSupport(0, MyConsts.SELF_SERVICE_TICKETS_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
