/*
 * Shows the charges for one service line: an invoice breakup list with a total, and a line chart
 * of past invoice amounts. onCreate reads prefs, builds the shared request headers and picks the
 * line. A line passed in the intent goes straight to loadCosts. Otherwise loadPhoneNumbers fetches
 * the lines, populateSpinner fills the toolbar spinner, and onItemSelected stores the chosen line
 * and calls loadCosts. loadCosts fills itemsByHeader and the list, then calls loadChart(3) when
 * the total is non-zero; the month spinner calls loadChart again with 3, 6, 9 or 12. All three
 * requests share one headers map and one progress dialog.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.quararel.sakonmm.adapters.CostA;
import com.quararel.sakonmm.chart.LineView;
import com.quararel.sakonmm.dialogs.CostDetail;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.CostDropDown;
import com.quararel.sakonmm.items.CostI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the item listener only for the toolbar line spinner; the month spinner has its own
 * anonymous listener, so selections from the two never mix.
 */
public class Cost extends MyActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Built once in onCreate from the stored auth token and org, then returned by every request's
     * getHeaders() override. Changes to prefs after onCreate are not picked up.
     */
    Map<String, String> headers = new HashMap<>();
    /**
     * Used inside anonymous listeners and Volley callbacks, where a bare this would mean the
     * callback object rather than the activity.
     */
    Cost activity = this;
    LinearLayout costLayout, contentLayout, graphLayout;
    RelativeLayout rootLayout;
    Spinner monthSpinner;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    LineView lineView;
    /**
     * After loadCosts this holds only the header rows (type 1), one per key of itemsByHeader; the
     * sub-item rows live in itemsByHeader and are shown through showCostDetail.
     */
    ArrayList<CostI> costItems;
    CostA costAdapter;
    TextView totalText, breakupText, noDataText, retryText, maxText, midText, minText, lineNoText;
    TextView toolbarTitleText;
    ImageView dropMonthsImage;
    AppCompatSpinner toolbarSpinner;
    Progress progressDialog;
    /**
     * Maps each invoice header to its sub-item rows (type 0). loadCosts fills it and
     * showCostDetail reads it, so it matches the list currently shown.
     */
    HashMap<String, ArrayList<CostI>> itemsByHeader = new HashMap<>();
    ArrayAdapter monthAdapter;
    CostDetail costDetailDialog;
    /**
     * Positions 0 to 3 map to 3, 6, 9 and 12 months in the month spinner's listener, so this order
     * must stay in step with that switch.
     */
    String[] monthLabels = {"03 Months", "06 Months", "09 Months", "12 Months"};
    /**
     * phoneNumber is the raw number passed to Support; selectedLabel is the display form and is
     * also reused as scratch by populateSpinner.
     */
    String selectedLabel, phoneNumber = "", deviceId = "";
    Button supportButton, shareButton;
    /**
     * dropDowns is appended to by loadPhoneNumbers, and its positions match the toolbar spinner's
     * labels one for one.
     */
    ArrayList<CostDropDown> dropDowns = new ArrayList<>(), serviceLines = new ArrayList<>();
    ArrayList<String> spinnerLabels = new ArrayList<>();
    ArrayList<String> spinnerValues = new ArrayList<>();
    MyPrefs prefs;
    View toolbarView, footerView;
    MDMDetails mdmDetails;

    /**
     * True when the intent supplied the line; onItemSelected then ignores spinner events so the
     * fixed line is never replaced.
     */
    boolean hasPhoneNumber = false, loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font scale and theme are set before setContentView so the inflated views pick them up.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.cost);

        toolbarView = findViewById(R.id.cos_toolbar);
        footerView = findViewById(R.id.cos_footer);
        toolbarSpinner = toolbarView.findViewById(R.id.tb_title);
        toolbarTitleText = toolbarView.findViewById(R.id.tb_title_name);

        lineNoText = findViewById(R.id.cos_lineno);
        monthSpinner = findViewById(R.id.cos_spinner);
        contentLayout = findViewById(R.id.cos_lay);
        rootLayout = findViewById(R.id.cos_root);
        totalText = findViewById(R.id.cos_total);
        breakupText = findViewById(R.id.cos_breakup);
        graphLayout = findViewById(R.id.cos_graph);
        costLayout = findViewById(R.id.cost_ll);
        noDataText = findViewById(R.id.cos_nodata);
        retryText = findViewById(R.id.cos_retry);
        maxText = findViewById(R.id.cos_max);
        midText = findViewById(R.id.cos_mid);
        minText = findViewById(R.id.cos_min);
        dropMonthsImage = findViewById(R.id.drop_months_img);

        progressDialog = new Progress(activity);

        prefs = new MyPrefs(getApplicationContext());
        mdmDetails = new MDMDetails();

        // Filled once here; every request's getHeaders returns this same map, so a token saved
        // later is not sent until the activity is recreated.
        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        // Opens Register when the stored value is "N/A", but setup below still runs and this
        // activity stays in the back stack.
        if (prefs.getString("EE").equalsIgnoreCase("N/A")) {
            prefs.saveString("EE", "N/A");
            startActivity(new Intent(this, Register.class));
        }

        // A PhNo extra fixes the line: the title shows it as plain text and the spinner is hidden.
        // The spinner still gets a one-entry adapter, but onItemSelected ignores it because
        // hasPhoneNumber is true.
        if (getIntent().getStringExtra("PhNo") != null) {
            hasPhoneNumber = true;
            phoneNumber = phoneNumber + getIntent().getStringExtra("PhNo");
            deviceId = deviceId + getIntent().getStringExtra("DevId");
            // The label is the cost string resource, then ": ", then the number as formatted by
            // MyConsts.
            selectedLabel = MyConsts.formatPhoneNumber(phoneNumber);
            selectedLabel = getResources().getString(R.string.cost) + ": " + selectedLabel;

            lineNoText.setText(getString(R.string.serviceline) + " " + selectedLabel);
            toolbarTitleText.setVisibility(View.VISIBLE);
            toolbarTitleText.setText(selectedLabel);
            toolbarSpinner.setVisibility(View.GONE);

            toolbarSpinner.setOnItemSelectedListener(this);
            String[] lineLabels = {selectedLabel};
            ArrayAdapter adapt = new ArrayAdapter(this, R.layout.spinner_layout_text, lineLabels);
            adapt.setDropDownViewResource(R.layout.spinner_layout_text);
            toolbarSpinner.setAdapter(adapt);
        } else {
            hasPhoneNumber = false;
            // Without a line in the intent, the list of lines is fetched; costs load only after
            // the toolbar spinner picks one.
            loadPhoneNumbers(1, MyConsts.SERVICE_NUMBERS_URL);
        }

        Log.v("Cost", "Cost::" + phoneNumber + "devid::" + deviceId);


        // The arrow image just opens the month spinner's dropdown.
        dropMonthsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monthSpinner.performClick();
            }
        });

        // The footer's cost entry and its divider are hidden because this screen is the cost
        // screen.
        footerView.findViewById(R.id.css_cost).setVisibility(View.GONE);
        footerView.findViewById(R.id.css_v1).setVisibility(View.GONE);
        supportButton = footerView.findViewById(R.id.css_support);
        shareButton = footerView.findViewById(R.id.css_share);
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Support.class);
                // Support receives the raw number, not the formatted label shown in the toolbar.
                intent.putExtra("PhNo", phoneNumber);
                startActivity(intent);
                animateRightTransition();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mdmDetails.shareScreenshot(activity, rootLayout, prefs);
            }
        });

        recyclerView = findViewById(R.id.cos_list);
        lineView = findViewById(R.id.cos_lineview);

        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        costItems = new ArrayList<>();

        // The month spinner is filled here, and its listener below starts a chart request for the
        // chosen period.
        monthAdapter = new ArrayAdapter(this, R.layout.yrs_i, monthLabels);
        monthAdapter.setDropDownViewResource(R.layout.yrs_i);
        monthSpinner.setAdapter(monthAdapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                // Example: position 1 ("06 Months") calls loadChart(6). Any position beyond 2
                // falls to the default case and asks for 12 months.
                switch (pos) {
                    case 0:
                        loadChart(3);
                        break;
                    case 1:
                        loadChart(6);
                        break;
                    case 2:
                        loadChart(9);
                        break;
                    default:
                        loadChart(12);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        styleLineView(lineView);

        toolbarView.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without a line, onItemSelected loads the costs of the line the picker chooses.
        if (hasPhoneNumber) {
            loadCosts();
        }

        // Toggles the breakup list and swaps the link text between the view-breakup and view-less
        // strings, so the text always names the next action.
        breakupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    recyclerView.setVisibility(View.GONE);
                    breakupText.setText(getString(R.string.view_breakup));
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    breakupText.setText(getString(R.string.view_less));
                }
            }
        });
    }

    /**
     * Styles the chart once. The color array has a single entry, matching the single data series
     * that loadChart supplies.
     */
    private void styleLineView(LineView lineView) {

        lineView.setDrawDotLine(true);
        lineView.setColorArray(new int[]{getResources().getColor(R.color.orange)});
        lineView.setShowPopup(1);

    }

    /**
     * Fetches the charge breakup for deviceId and rebuilds the list, the total and the visibility
     * of the content, no-data and graph sections. deviceId must be set first, either from the
     * intent or by onItemSelected.
     */
    void loadCosts() {
        progressDialog.show();
        if (noDataText.getVisibility() == View.VISIBLE) {
            noDataText.setVisibility(View.GONE);
        }
        if (retryText.getVisibility() == View.VISIBLE) {
            retryText.setVisibility(View.GONE);
        }
        retryText.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.costBreakupUrl(deviceId), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("Respose", "Cost::" + response);
                // costItems gets one row per key of itemsByHeader, so a non-empty costItems means
                // both hold data from an earlier load and both are cleared.
                if (costItems.size() != 0) {
                    costItems.clear();
                    itemsByHeader.clear();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                    // sum totals every charge across all headers; it feeds the total text and the
                    // zero check.
                    float sum = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject entry = jsonArray.getJSONObject(i);
                        String header = entry.getString("InvoiceHeader");
                        float charges = (float) entry.getDouble("Charge");

                        Log.v("Charges", "Charges::" + charges + "Header::" + header);

                        // This local list shadows the field inside the loop, so sub-items go only
                        // into itemsByHeader. The field costItems is used again at the add after
                        // the loop.
                        ArrayList<CostI> costItems = new ArrayList<>();
                        // A repeated header appends to its existing list instead of replacing it.
                        if (itemsByHeader.containsKey(header)) {
                            costItems = itemsByHeader.get(header);
                        }
                        costItems.add(new CostI(0, entry.getString("InvoiceSubHeader"), charges));
                        itemsByHeader.put(header, costItems);
                        sum += charges;
                    }
                    // One header row per invoice header, carrying the sum of its sub-items
                    for (String key : itemsByHeader.keySet()) {
                        float val = 0;
                        for (CostI costItem : Objects.requireNonNull(itemsByHeader.get(key))) {
                            val += costItem.getPrice();
                        }
                        // Example: (Voice, Local, 5), (Voice, Intl, 2.5), (Data, Plan, 10) give
                        // header rows Voice 7.5 and Data 10, and sum 17.5 shows as "USD 17.50".
                        costItems.add(new CostI(1, key, val));
                    }
                    // The header rows come out in HashMap iteration order, so after reversing, the
                    // display order does not follow the response order.
                    Collections.reverse(costItems);
                    costAdapter = new CostA(activity, costItems);
                    recyclerView.setAdapter(costAdapter);

                    // This uses the default locale, so the decimal separator can vary. The zero
                    // checks below pin Locale.US so that comparing against "0.00" still works.
                    totalText.setText("USD " + String.format("%.2f", sum));
                    retryText.setVisibility(View.GONE);

                    Log.v("SUNN", "SUMM::" + sum);

                    // A sum that rounds to 0.00, such as 0.004, counts as no data: the content,
                    // list and graph sections are hidden and the no-data text is shown.
                    if (String.format(Locale.US, "%.2f", sum).equalsIgnoreCase("0.00")) {
                        contentLayout.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                        costLayout.setVisibility(View.GONE);
                        graphLayout.setVisibility(View.GONE);
                    } else {
                        contentLayout.setVisibility(View.VISIBLE);
                    }

                    // For a non-zero total the chart always starts at 3 months; onItemSelected
                    // resets the month spinner to position 0 first, so the spinner and the chart
                    // agree.
                    if (!String.format(Locale.US, "%.2f", sum).equalsIgnoreCase("0.00")) {
                         contentLayout.setVisibility(View.VISIBLE);
                         costLayout.setVisibility(View.VISIBLE);
                         loadChart(3);
                         graphLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
                retryText.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and network errors get a generic message. Any other error's body is
                // read as JSON with error.message; a message containing "expired" also opens
                // Register, and the message is shown either way.
                if ((error instanceof TimeoutError) || (error instanceof NetworkError)) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody(error)).getJSONObject("error");
                        if (jsonObject.getString("message").contains("expired")) {
                            startActivity(new Intent(activity, Register.class));
                        }
                        showSnackbar(activity, jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                retryText.setVisibility(View.GONE);
            }
        }) {
            // Every request sends the map built in onCreate.
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        // A 15-second timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Opens the detail dialog with the sub-items stored under header. An unknown header passes
     * null.
     */
    public void showCostDetail(String header) {

        costDetailDialog = new CostDetail(activity, android.R.style.Theme_Light_NoTitleBar, activity, header, itemsByHeader.get(header));
        costDetailDialog.show();
    }

    /**
     * Loads the invoice history for the given period and plots it. months is 3, 6, 9 or 12 from
     * the callers shown.
     */
    void loadChart(int months) {

        retryText.setVisibility(View.GONE);
        progressDialog.show();
        // The URL is built from months alone; no line id is passed to it here.
        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.costHistoryUrl(months), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                retryText.setVisibility(View.GONE);
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("value");

                    ArrayList<String> labels = new ArrayList<>();
                    ArrayList<ArrayList<Float>> floatData = new ArrayList<>();

                    ArrayList<Float> data = new ArrayList<>();

                    float max = 0;
                    // Entries are read from last to first, so the plotted order is the reverse of
                    // the response order.
                    for (int i = jsonArray.length()-1; i >=0; i--) {
                        JSONObject entry = jsonArray.getJSONObject(i);
                        String invoicePeriod = entry.getString("InvoicePeriod");
                        // The month comes from the characters after index 4 and the year from
                        // indices 2 to 4. For example, "202403" becomes "MAR 24".
                        labels.add(toMonthName(invoicePeriod.substring(4)) + " " + (invoicePeriod.substring(2, 4)));
                        float val = (float) entry.getDouble("InvoiceAmount");
                        data.add(val);
                        if (val > max) {
                            max = val;
                        }
                    }

                    // When every amount is zero or below, or the list is empty, the axis still
                    // reads 0, 5 and 10 rather than all zeros.
                    if (max == 0) {
                        max = 10;
                    }

                    // Axis labels are cut to whole dollars: a max of 87.6 shows "USD 87" and a mid
                    // of 43.8 shows "USD 43". The bottom label is always "USD 0".
                    float mid = max / 2;
                    minText.setText("USD " + ((int) 0.0f));
                    midText.setText("USD " + ((int) mid));
                    maxText.setText("USD " + ((int) max));

                    // Exactly one series is plotted, matching the single color set in
                    // styleLineView.
                    floatData.add(data);
                    lineView.setBottomTextList(labels);
                    lineView.setFloatDataList(floatData);

                    if (graphLayout.getVisibility() != View.VISIBLE) {
                        graphLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                // A failed history request hides the graph, but the breakup list stays as it was.
                graphLayout.setVisibility(View.GONE);
                retryText.setVisibility(View.GONE);
                if ((error instanceof TimeoutError) || (error instanceof NetworkError)) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody(error)).getJSONObject("error");
                        if (jsonObject.getString("message").contains("expired")) {
                            startActivity(new Intent(activity, Register.class));
                        }
                        showSnackbar(activity, jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * "01" to "11" map to their names; "12" and any other input, including malformed text, fall to
     * the default and give "DEC".
     */
    String toMonthName(String monthNumber) {
        String monthString;
        switch (monthNumber) {
            case "01":
                monthString = "JAN";
                break;

            case "02":
                monthString = "FEB";
                break;

            case "03":
                monthString = "MAR";
                break;

            case "04":
                monthString = "APR";
                break;

            case "05":
                monthString = "MAY";
                break;

            case "06":
                monthString = "JUN";
                break;

            case "07":
                monthString = "JUL";
                break;

            case "08":
                monthString = "AUG";
                break;

            case "09":
                monthString = "SEP";
                break;

            case "10":
                monthString = "OCT";
                break;

            case "11":
                monthString = "NOV";
                break;

            default:
                monthString = "DEC";
                break;
        }

        return monthString;
    }

    /**
     * Handles the toolbar line spinner. position indexes dropDowns, because populateSpinner builds
     * labels in dropDowns order.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (!hasPhoneNumber) {
            // The value of the chosen entry (its Id) becomes the deviceId that loadCosts sends;
            // its label is the phone number.
            deviceId = dropDowns.get(position).getValue();


            selectedLabel = MyConsts.formatPhoneNumber(dropDowns.get(position).getLabel());
            selectedLabel = getResources().getString(R.string.cost) + ": " + selectedLabel;


            lineNoText.setText(getString(R.string.serviceline) + " " + selectedLabel);
            // Resets the month spinner to "03 Months" to match the loadChart(3) that loadCosts
            // triggers.
            monthSpinner.setSelection(0);
            phoneNumber = dropDowns.get(position).getLabel();
            loadCosts();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Appends one label per entry in the order given, so a spinner position indexes the same entry
     * in dropDowns. selectedLabel is left holding the last label built.
     */
    private void populateSpinner(ArrayList<CostDropDown> dropdown) {

        for (int i = 0; i < dropdown.size(); i++) {
            selectedLabel = MyConsts.formatPhoneNumber(dropdown.get(i).getLabel());
            selectedLabel = getResources().getString(R.string.cost) + ": " + selectedLabel;


            spinnerLabels.add(selectedLabel);
        }

        // Once the adapter is set, the spinner's selection reaches onItemSelected, which loads
        // that line's costs.
        toolbarSpinner.setOnItemSelectedListener(this);
        String[] lineLabels = new String[spinnerLabels.size()];
        lineLabels = spinnerLabels.toArray(lineLabels);
        ArrayAdapter adapt = new ArrayAdapter(this, R.layout.spinner_layout_text, lineLabels);
        adapt.setDropDownViewResource(R.layout.spinner_layout_text);
        toolbarSpinner.setAdapter(adapt);
    }

    /**
     * Fetches the service lines from url into dropDowns, then hands them to populateSpinner.
     */
    public void loadPhoneNumbers(int loadType, String url) {

        if (retryText.getVisibility() == View.VISIBLE) {
            retryText.setVisibility(View.GONE);
        }

        if (noDataText.getVisibility() == View.VISIBLE) {
            noDataText.setVisibility(View.GONE);
        }

        retryText.setVisibility(View.GONE);

        // On success this request leaves the dialog open; loadCosts, started through the spinner
        // selection, dismisses it when its own request finishes.
        progressDialog.show();

        Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.v("CostWireless", "CostWireless::" + response);
                retryText.setVisibility(View.GONE);

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                    Log.v("Value", "Value Cost Lenght::" + jsonArray.length());
                    if (jsonArray.length() != 0) {
                        // Each entry adds its PhoneNumber as the label and its Id as the value.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject entry = jsonArray.getJSONObject(i);

                            String label = entry.getString("PhoneNumber");
                            dropDowns.add(new CostDropDown(label, entry.getString("Id")));
                            Log.v("SIze", "Cost Size::" + dropDowns.size());
                        }
                        Log.v("SIze", "Cost final::" + dropDowns.size());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                retryText.setVisibility(View.GONE);
                // Runs even after a parse error, with whatever entries were added before the
                // failure.
                populateSpinner(dropDowns);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                graphLayout.setVisibility(View.GONE);
                retryText.setVisibility(View.GONE);

                // Same handling as the other requests, except this one also checks
                // NoConnectionError and slides Register in with the right transition on an expired
                // session.
                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError) || (error instanceof NetworkError)) {
                    showSnackbar(Cost.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody(error)).getJSONObject("error");
                        if (jsonObject.getString("message").contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            Cost.this.animateRightTransition();
                        }
                        showSnackbar(Cost.this, jsonObject.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * The left transition on closing pairs with the right transition used when this screen opens
     * others.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }


}
