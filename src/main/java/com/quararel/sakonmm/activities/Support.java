/*
 * Shows support options for one phone number passed in the "PhNo" extra and lists support tickets
 * fetched from SELF_SERVICE_TICKETS_URL. onCreate fills the shared headers map with the stored
 * auth token and org value, wires the option and footer buttons, and then calls loadSupportData.
 * loadSupportData sends a Volley GET request with those headers. A successful JSON response is
 * parsed into DynamicSupportResponse and shown through SupportAdapter. Failures become a snackbar
 * or a redirect to Register. A stored "NOSHORT" flag makes back navigation open MainPage once and
 * then clears the flag.
 */
package com.quararel.sakonmm.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

public class Support extends MyActivity {

    View toolbar;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    View footer;

    TextView titleView;
    TextView changeFeatureView;
    TextView addPlanView;
    TextView transferView;
    TextView noChangeView;
    TextView changePlanView;
    TextView disconnectView;
    TextView suspendView;

    String titleText;

    /**
     * Starts empty because onCreate appends the extra with +=. If the extra is absent, Java string
     * concatenation makes the text "null".
     */
    String phoneNumber = "";

    private Gson gson;

    /**
     * Filled in onCreate before loadSupportData runs. getHeaders returns this same map, so
     * whatever it holds when the request is sent is what goes out.
     */
    Map<String, String> headers = new HashMap<>();

    public void loadSupportData(int which, String url) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.v("DYNAMIC", "DYNAMIC TICKET::" + response);

                try {
                    // Validates that the response is a JSON object.
                    new JSONObject(response);

                    Gson gson = new Gson();
                    DynamicSupportResponse dynamicSupportResponse = gson.fromJson(response, DynamicSupportResponse.class);


                    layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setHasFixedSize(true);

                    Log.v("JJJ", "KK::" + dynamicSupportResponse.getResults().size());

                    SupportAdapter adapter = new SupportAdapter(Support.this, dynamicSupportResponse, phoneNumber, 1, 1);
                    recyclerView.setHasFixedSize(true);

                    // The list is actually laid out by this new vertical LinearLayoutManager, the
                    // default orientation.
                    recyclerView.setLayoutManager(new LinearLayoutManager(Support.this));

                    recyclerView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.toString();

                // Timeouts and connectivity failures all show the same generic network message.
                if (error instanceof TimeoutError ||
                        error instanceof NoConnectionError ||
                        error instanceof NetworkError) {
                    MyActivity.showSnackbar(Support.this, MyConsts.NETWORK_ERROR_MESSAGE);

                } else {

                    // Throwable.toString returns just the class name when there is no message, so
                    // this matches only a message-less ServerError, which sends the user to
                    // Register.
                    if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {

                        startActivity(new Intent(getApplicationContext(), Register.class));
                        animateRightTransition();
                    } else {

                        try {
                            // The error body is expected to look like {"error":{"message":...}}. A
                            // message containing "expired" opens Register and is still shown as a
                            // snackbar. A body that does not parse is only printed.
                            JSONObject json = new JSONObject(errorBody(error));
                            json = json.getJSONObject("error");
                            if (json.getString("message").contains("expired")) {

                                startActivity(new Intent(getApplicationContext(), Register.class));
                                animateRightTransition();
                            }
                            MyActivity.showSnackbar(Support.this, json.getString("message"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                return headers;
            }


        };


        // Sets a 15000 ms initial timeout with one retry and a backoff multiplier of 1. Volley
        // adds timeout × multiplier, so the retry waits 30000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * The callers pass the application context, and starting an activity from a non-activity
     * context needs FLAG_ACTIVITY_NEW_TASK. The "Id" extra tells MDMOther which option (2–7) was
     * chosen.
     */
    public void openMdmOption(Context context, int optionId) {
        Intent intent = new Intent(context, MDMOther.class);
        intent.putExtra("Id", optionId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        animateRightTransition();
    }

    @Override
    public void finish() {
        // The left transition is applied after finishing so the exit animates opposite to the
        // forward screens.
        super.finish();
        animateLeftTransition();
    }

    MyPrefs prefs;

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this activity first. If NOSHORT is set, the flag is then
        // cleared and MainPage opened, so this happens only once.
        super.onBackPressed();

        if (prefs.getBoolean("NOSHORT")) {
            prefs.saveBoolean("NOSHORT", false);
            startActivity(new Intent(this, MainPage.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.support);

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("M/d/yy hh:mm a");
        gson = gsonBuilder.create();

        toolbar = findViewById(R.id.su_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);

        recyclerView = findViewById(R.id.support_rv);

        prefs = new MyPrefs(getApplicationContext());


        // Auth and org values are read once here, so changes saved later are not sent until the
        // activity is recreated.
        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));


        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With NOSHORT unset, this behaves like the system back. With it set, the flag is
                // cleared and MainPage opens without this activity finishing.
                if (!prefs.getBoolean("NOSHORT")) {
                    onBackPressed();
                } else {
                    prefs.saveBoolean("NOSHORT", false);
                    startActivity(new Intent(Support.this, MainPage.class));
                }
            }
        });

        phoneNumber += getIntent().getStringExtra("PhNo");

        // Unless the caller sets "fromIP" to true, the number is reformatted with
        // MyConsts.formatPhoneNumber before being shown and passed on.
        if (!getIntent().getBooleanExtra("fromIP", false)) {
            phoneNumber = MyConsts.formatPhoneNumber(phoneNumber);
        }

        titleText = "Support: " + phoneNumber;
        titleView.setText(titleText);

        changeFeatureView = findViewById(R.id.su_chngfeature);
        addPlanView = findViewById(R.id.su_addplan);
        transferView = findViewById(R.id.su_transfer);
        noChangeView = findViewById(R.id.su_nochange);
        changePlanView = findViewById(R.id.su_chngplan);
        disconnectView = findViewById(R.id.su_disconnect);
        suspendView = findViewById(R.id.su_suspend);


        footer = findViewById(R.id.su_footer);

        addPlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ipIntent = new Intent(getApplicationContext(), InternationalPlan1.class);
                ipIntent.putExtra("PhNo", phoneNumber);
                // CLEAR_TOP removes any activities above an existing InternationalPlan1 in the
                // task rather than stacking a second copy.
                ipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(ipIntent);
                animateRightTransition();


            }
        });

        changeFeatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Options 2 to 7 map in order to change feature, transfer, no change, change plan,
                // disconnect and suspend.
                openMdmOption(getApplicationContext(), 2);
            }
        });

        transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmOption(getApplicationContext(), 3);
            }
        });

        noChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openMdmOption(getApplicationContext(), 4);
            }
        });

        changePlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openMdmOption(getApplicationContext(), 5);
            }
        });

        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmOption(getApplicationContext(), 6);
            }
        });

        suspendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmOption(getApplicationContext(), 7);
            }
        });


        footer.findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();
            }
        });

        footer.findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();
            }
        });

        footer.findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyPrefs prefs = new MyPrefs(getApplicationContext());

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a mailto URI offers only email apps, addressed to the support
                // email stored in prefs.
                emailIntent.setData(Uri.parse("mailto:" + prefs.getString(MyConsts.KEY_SUPPORT_EMAIL)));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }
        });


        // Request.Method.GET is passed as the `which` argument.
        loadSupportData(Request.Method.GET, MyConsts.SELF_SERVICE_TICKETS_URL);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
