/*
 * Shows a support screen that loads self-service tickets from the server into a RecyclerView and
 * offers buttons that open other screens. onCreate fills the shared header map from stored
 * preferences, wires the toolbar, four device-request buttons and three footer contact actions,
 * then calls loadSupportList, whose Volley request reads that same map through getHeaders. The
 * response is checked as a JSON object, mapped with Gson to DynamicSupportResponse and handed to a
 * SupportAdapter. Failures become snackbar messages, and a server message containing "expired"
 * also opens Register.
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

public class WirelessSupport extends MyActivity {

    MyPrefs prefs;

    String ticket = "";
    View toolbar;
    TextView titleView;

    View footer;

    ImageButton backButton;

    /**
     * Every request built in loadSupportList returns this map itself from getHeaders, so it must
     * be filled before a request is queued, as onCreate does.
     */
    Map<String, String> headers = new HashMap<>();

    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;

    /**
     * Builds a Volley string request, sets its timeout and retry policy and adds it to the
     * app-wide queue from MySingleton; results arrive later in the two listeners below.
     */
    public void loadSupportList(int method, String url)
    {
        // the request is always sent as GET, whatever method is passed
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.v("DYNAMIC", "DYNAMIC TICKET::"+response);

                try {
                    // fails with JSONException when the body is not a JSON object
                    new JSONObject(response);

                    // Reached only when the body parsed as a JSON object; Gson then maps the same
                    // text onto DynamicSupportResponse.
                    DynamicSupportResponse supportResponse = new Gson().fromJson(response, DynamicSupportResponse.class);

                    layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

                    recyclerView.setHasFixedSize(true);

                    Log.v("JJJ", "KK::"+supportResponse.getResults().size());
                    SupportAdapter adapter = new SupportAdapter(WirelessSupport.this, supportResponse, ticket, 2, 1);

                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(WirelessSupport.this));

                    // setAdapter replaces any earlier adapter, so a later call of loadSupportList
                    // redraws the list from the new response.
                    recyclerView.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // These connection-level failures get the fixed network message from MyConsts
                // instead of a server message.
                if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError)
                {
                    showSnackbar(WirelessSupport.this, MyConsts.NETWORK_ERROR_MESSAGE);

                }else{


                    try {
                        // Other errors are read as a body shaped like {"error": {"message": ...}};
                        // if the body or either key is missing, the JSONException is only printed
                        // and no message is shown.
                        JSONObject errorJson = new JSONObject(errorBody(error));

                        JSONObject jsonError = errorJson.getJSONObject("error");

                        // A message containing "expired" opens Register, and the same message is
                        // still shown in a snackbar right after.
                        if(jsonError.getString("message").contains("expired") )
                        {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }

                        showSnackbar(WirelessSupport.this, jsonError.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };


        // 15000 ms per attempt, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 15000;
        request.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * Passes the type under the "Id" extra. FLAG_ACTIVITY_NEW_TASK is needed because callers pass
     * the application context, which is not an Activity.
     */
    public void openMdmRequest(Context context, int type)
    {
        Intent intent = new Intent(context, MDMOther.class);
        intent.putExtra("Id", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        animateRightTransition();
    }


    @Override
    public void finish() {
        // Runs for every way the screen closes, including the toolbar back button, which goes
        // through onBackPressed.
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeFromPrefs();
        setContentView(R.layout.wireless_support);

        prefs = new MyPrefs(getApplicationContext());

        // gsg-auth and gsg-org carry the stored token and level value from MyPrefs.
        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        toolbar = findViewById(R.id.ws_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        backButton = toolbar.findViewById(R.id.tb_back);

        footer = findViewById(R.id.ws_footer);


        titleView.setText(getResources().getString(R.string.support));


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();

            }
        });

        // Each of the four device buttons passes its own type code to openMdmRequest.
        findViewById(R.id.ws_devlost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmRequest(getApplicationContext(), 9);
            }
        });

        findViewById(R.id.ws_devstolen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmRequest(getApplicationContext(), 10);
            }
        });

        findViewById(R.id.ws_repdev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmRequest(getApplicationContext(), 11);
            }
        });

        findViewById(R.id.ws_switchdev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMdmRequest(getApplicationContext(), 12);
            }
        });

        footer.findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();

            }
        });

        footer.findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The address comes from the stored support email; the chooser lets the user pick
                // a mail app, with the subject prefilled.
                intent.setData(Uri.parse("mailto:"+prefs.getString(MyConsts.KEY_SUPPORT_EMAIL)));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(intent, "Send feedback"));


            }
        });

        footer.findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();

            }
        });


        // Must be assigned before the request is sent, because the response handler sets this
        // view's layout manager and adapter.
        recyclerView = findViewById(R.id.support_rv);
        loadSupportList(Request.Method.GET, MyConsts.SELF_SERVICE_TICKETS_URL);


    }

}
