/*
 * Loads detail rows for one device, passed in through Intent extras, by chaining GET requests
 * through the shared Volley queue. Each response handler parses the JSON "value" array, appends
 * DetailsI rows to the list the adapter also holds, and then queues the next step. Later steps
 * read fields that earlier steps overwrite (phoneNumber, imei, deviceModel, hasDevices), so the
 * steps must run in chain order. onCreate has to fill the headers and find the views before the
 * first loadDetails call, because every request and callback uses them.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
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
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.DashboardA2;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.DetailsI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard2 extends MyActivity {

    RecyclerView recyclerView;

    TextView titleView, retryView, noDataView;
    LinearLayoutManager layoutManager;
    DashboardA2 adapter;

    View toolbar;
    Progress progressDialog;
    MyPrefs prefs;

    Dashboard2 activity = this;

    /**
     * Most of these start as "" and get their extra appended with +=, so a missing extra becomes
     * the text "null". devName is assigned directly and stays null when the extra is absent.
     */
    String title = "", deviceId = "", imei = "", phoneNumber = "", deviceModel = "", carrier = "", deviceName ="", devName;
    /**
     * devType defaults to 1 when the extra is missing, which picks the wireless chain, and
     * devicePosition defaults to -1.
     */
    int devType, devicePosition;

    /**
     * The same list instance goes to DashboardA2, so rows appended by any step show up after
     * notifyDataSetChanged.
     */
    ArrayList<DetailsI> details;
    /**
     * Filled once in onCreate and returned as is by every request's getHeaders.
     */
    Map<String, String> headers = new HashMap<>();

    /**
     * Set only by step 4 and read only by step 1's row, so it stays false when step 4 never runs.
     */
    boolean hasDevices;

    /**
     * step chooses the parser for the response. For devType 1 the chain is 2, then 4 when a match
     * is found, then 1, then 3. Without a match it goes 2, then 1, then 3. Other devTypes run only
     * step 3. Step 3 always ends the chain.
     */
    void loadDetails(final int step, String url)
    {
        // Clears the error and empty states left by an earlier attempt before a new request
        // starts.
        if (retryView.getVisibility() == View.VISIBLE) retryView.setVisibility(View.GONE);
        if (noDataView.getVisibility() == View.VISIBLE) noDataView.setVisibility(View.GONE);

        // The dialog is shown again at every step but closed only by step 3 or an error. A
        // JSONException stops the chain like an error: the dialog closes and retry shows.
        progressDialog.show();

        // Volley delivers both listeners on the main thread, so the handlers below can touch views
        // directly.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("DashBoard2", "DashBoard2::" + response);

                try {
                    JSONObject mainObj = new JSONObject(response);

                    JSONArray values;
                    JSONObject json;

                    switch (step)
                    {
                        case 1:
                            values = mainObj.getJSONArray("value");

                            // Phone numbers are compared after both pass through MyConsts.normalizePhoneNumber. Index
                            // 0 puts this row first, ahead of any row step 2 already added.
                            if (values.length() != 0)
                            {
                                for (int i = 0; i < values.length(); i++) {
                                    json = values.getJSONObject(i);
                                    // carrierId comes from the matched service-number record, not
                                    // from the Carrier extra used by other rows.
                                    String phNo = json.getString("PhoneNumber"), carrierId = json.getString("CarrierId");

                                    if (MyConsts.normalizePhoneNumber(phNo).equals(MyConsts.normalizePhoneNumber(phoneNumber)))
                                    {
                                        // This row uses deviceName from the DevName extra and the
                                        // hasDevices flag from step 4, and fills the last six
                                        // arguments with the literal "a".
                                        details.add(0, new DetailsI(1, json.getString("Id"), phoneNumber, deviceName, "", imei, carrierId, "", devType, "", hasDevices, "a", "a", "a", "a", "a", "a"));
                                        // Only the first matching number produces a row.
                                        break;
                                    }
                                }
                            }

                            // Step 1 moves on to step 3 whether or not a number matched.
                            loadDetails(3, MyConsts.MDM_DEVICES_URL);
                            break;

                        case 2:
                            values = mainObj.getJSONArray("value");

                            boolean found = false;

                            if (values.length() != 0)
                            {
                                for (int i = 0; i<values.length(); i++)
                                {
                                    json = values.getJSONObject(i);
                                    String phNo = json.getString("PhoneNumber");

                                    // A record matches on a normalized phone number or on an
                                    // exact, non-normalized IMEI string.
                                    if (MyConsts.normalizePhoneNumber(phNo).equals(MyConsts.normalizePhoneNumber(phoneNumber)) || json.getString("IMEI").equals(imei))
                                    {
                                        String serialNumber = json.getString("SerialNumber");
                                        if (serialNumber.equals("")) serialNumber = MyConsts.NOT_AVAILABLE;

                                        // These overwrite the activity fields, so step 1 later
                                        // compares against this record's number. A blank Model
                                        // keeps the name from the extras.
                                        if (!json.getString("Model").equals("")) deviceModel = json.getString("Model");
                                        imei = json.getString("IMEI");
                                        phoneNumber = phNo;

                                        String wnId = json.getString("WirelessNumberId"), devClass = json.getString("Class"), osVersion = json.getString("OSVersion");
                                        Log.v("OS", "VER::" + osVersion);
                                        String category = json.getString("Category"), deviceType = json.getString("DeviceType"), ownership = json.getString("Ownership"), os = json.getString("OS");

                                        // Unlike steps 1 and 3, this row fills the last six
                                        // arguments from the record, and its hasDevices argument
                                        // is always false.
                                        details.add(new DetailsI(2, deviceId, phoneNumber, deviceModel, serialNumber, imei, carrier, "", devType, json.getString("DeviceType"), false, devClass, osVersion, ownership, category, deviceType, os));

                                        // The step-4 request is only queued, so this handler goes
                                        // on. Setting found stops it from also starting step 1
                                        // here, because step 4 starts step 1 itself.
                                        loadDetails(4, MyConsts.wirelessLineDevicesUrl(wnId));

                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (!found) loadDetails(1, MyConsts.SERVICE_NUMBERS_URL);
                            break;

                        case 3:
                            values = mainObj.getJSONArray("value");

                            // Looks for the MDM record whose Id equals the DevId extra. With no
                            // match, no row is added and the chain still finishes below.
                            for (int i = 0; i<values.length(); i++) {
                                json = values.getJSONObject(i);
                                String id = json.getString("Id");

                                if (id.equals(deviceId)) {
                                    deviceModel = json.getString("DeviceModelName");

                                    String serialNo = json.getString("SerialNumber");
                                    if (serialNo.equals("")) serialNo = MyConsts.NOT_AVAILABLE;

                                    imei = json.getString("IMEI");
                                    // A blank IMEI is replaced, so both rows below show
                                    // NOT_AVAILABLE rather than an empty field.
                                    if (imei.equals("")) imei = MyConsts.NOT_AVAILABLE;

                                    // For devType 2 an extra type-2 row goes in ahead of the
                                    // type-3 row, and both rows pass 2 as their device type.
                                    if (devType == 2) details.add(new DetailsI(2, deviceId, phoneNumber, deviceModel, serialNo, imei, carrier, "", 2, json.getString("EquipmentCategory"), true, "a", "a", "a", "a", "a", "a"));

                                    details.add(new DetailsI(3, deviceId, phoneNumber, deviceModel, serialNo, imei, carrier, json.getString("Platform"), 2, json.getString("EquipmentCategory"), false, "a", "a", "a", "a", "a", "a"));

                                    break;
                                }
                            }
                            // Shows the rows of every step, also when nothing matched here.
                            adapter.notifyDataSetChanged();

                            // The empty state shows only when no step in the chain added a row.
                            if (details.size() == 0) noDataView.setVisibility(View.VISIBLE);

                            progressDialog.dismiss();
                            break;

                        case 4:
                            values = mainObj.getJSONArray("value");

                            // Only whether the list is empty matters. Its entries are not read.
                            if (values.length() > 0) hasDevices = true;

                            loadDetails(1, MyConsts.SERVICE_NUMBERS_URL);

                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body without the expected values ends the chain as an error does.
                    progressDialog.dismiss();
                    retryView.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();

                // Timeout and connection failures get a fixed message. Other errors are parsed for
                // a server message.
                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError || volleyError instanceof NetworkError) showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                else {
                    try {
                        // Expects a body of the form {"error": {"message": ...}}. Any other shape
                        // is only logged, and the retry view still appears.
                        JSONObject json = new JSONObject(errorBody(volleyError)).getJSONObject("error");

                        // A message containing "expired" also opens Register, and the snackbar
                        // with the message is still shown.
                        if (json.getString("message").contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }

                        showSnackbar(activity, json.getString("message"));
                    } catch (JSONException e) { e.printStackTrace(); }
                }

                retryView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override public Map<String, String> getHeaders() {
                return headers;
            }
        };

        // 15000 ms initial timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit animation replaces the default transition.
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());
        // Font scale and theme are applied before setContentView so the layout inflates with them.
        applyThemeFromPrefs();
        setContentView(R.layout.dashboard2);

        // Created before the adapter so the adapter and the response handlers share one instance.
        details = new ArrayList<>();

        recyclerView = findViewById(R.id.da2_list);
        retryView = findViewById(R.id.da2_retry);
        noDataView = findViewById(R.id.da2_nodata);

        prefs = new MyPrefs(getApplicationContext());
        progressDialog = new Progress(activity);

        headers.put("Accept", "application/json");
        // The token and org value are read once here. Later changes in prefs do not reach requests
        // made by this activity.
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        title += getIntent().getStringExtra("Title");
        devType = getIntent().getIntExtra("DevType", 1);
        Log.v("Deve","Dash2::"+devType);
        deviceId += getIntent().getStringExtra("DevId");
        imei += getIntent().getStringExtra("IMEI");
        phoneNumber += getIntent().getStringExtra("PhNo");
        deviceModel += getIntent().getStringExtra("DevName");
        devName = getIntent().getStringExtra("DevName");
        carrier += getIntent().getStringExtra("Carrier");
        devicePosition = getIntent().getIntExtra("POSITION", -1);
        Log.v("P", "Dash1::" + devicePosition);

        Log.v("DevName", "devName::" + deviceModel);
        // deviceModel and deviceName both come from the DevName extra. Step 2 may later overwrite
        // deviceModel, but never deviceName.
        deviceName += getIntent().getStringExtra("DevName");

        toolbar = findViewById(R.id.da2_toolbar);
        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts from the first step for the device type. For types other than 1
                // it calls the MDM URL with "(deviceId)" appended, unlike the first load.
                int step = (devType == 1) ? 2 : 3;
                String url = (devType == 1) ? MyConsts.WIRELESS_DEVICES_URL : MyConsts.MDM_DEVICES_URL + "(" + deviceId + ")";
                loadDetails(step, url);
            }
        });

        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(title);

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setHasFixedSize(true);

        // The adapter also gets devType and the list position passed in as POSITION.
        adapter =new DashboardA2(this, details, devType, devicePosition);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        int step = (devType == 1) ? 2 : 3;
        String url = (devType == 1) ? MyConsts.WIRELESS_DEVICES_URL : MyConsts.MDM_DEVICES_URL;
        // Starts the chain described on loadDetails: step 2 with the wireless URL for devType 1,
        // otherwise step 3 with the MDM URL.
        loadDetails(step, url);
    }
}
