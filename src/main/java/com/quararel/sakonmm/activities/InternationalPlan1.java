/*
 * Shows the first step of the international plan and passes the current number to the Countries
 * screen. When no fixed number arrives, loadCosts fetches the service numbers with Volley and
 * fills costs in response order. showFirstCost then makes the first number current until the user
 * picks another from the dialog opened by the drop icon. The headers map is filled in onCreate
 * before loadCosts runs and goes out with that request. The footer buttons open email, SMS and
 * talk screens.
 */
package com.quararel.sakonmm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quararel.sakonmm.items.CostDropDown;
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

/**
 * First step of the international plan. The number either comes fixed in the "PhNo" extra or is
 * picked from the list loaded from SERVICE_NUMBERS_URL.
 */
public class InternationalPlan1 extends MyActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Holds the raw, unformatted number that is passed to Countries; it starts empty, so the
     * message built in onCreate shows no number until one is set.
     */
    String phoneNumber = "";
    ArrayList<String> numbers = new ArrayList<>();
    /**
     * Filled in response order; the dialog uses its item index directly as an index into this
     * list.
     */
    ArrayList<CostDropDown> costs = new ArrayList<>();
    /**
     * Filled once in onCreate, so it carries the auth token and org values as they were when the
     * screen opened.
     */
    Map<String, String> headers = new HashMap<>();
    TextView heading1, heading2, messageText, countText, titleText;
    EditText countryField;
    MyPrefs prefs;
    View toolbar, footer;
    AppCompatSpinner titleSpinner;
    String currentItem;
    ImageView dropIcon;
    /**
     * Holds the display strings for the spinner; entries are appended and never removed.
     */
    ArrayList<String> costItems = new ArrayList<>();

    /**
     * Formats each number with formatPhoneNumber and binds all of costItems to the spinner through
     * an ArrayAdapter that uses one layout for both the closed and drop-down rows.
     */
    private void populateSpinner(ArrayList<CostDropDown> model) {

        for (int i = 0; i < model.size(); i++) {
            currentItem = MyConsts.formatPhoneNumber(model.get(i).getPhoneNumber());
            costItems.add(currentItem);
        }

        titleSpinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        String[] array = new String[costItems.size()];
        String[] items = costItems.toArray(array);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_text, items);
        dataAdapter.setDropDownViewResource(R.layout.spinner_layout_text);
        // attaching data adapter to spinner
        titleSpinner.setAdapter(dataAdapter);
    }

    /**
     * Does nothing on an empty list, leaving the message and phoneNumber as they were.
     */
    private void showFirstCost(ArrayList<CostDropDown> costs) {


        if (costs.size() > 0) {
            // Stores the raw number and shows the formatted one, the same way the dialog does when
            // the user picks a number.
            phoneNumber = costs.get(0).getPhoneNumber();
            Log.v("Phone", "InternationlMethod" + MyConsts.formatPhoneNumber(costs.get(0).getPhoneNumber()));


            messageText.setText(String.format(getResources().getString(R.string.ip1_msg), MyConsts.formatPhoneNumber(costs.get(0).getPhoneNumber())));

        }

    }


    /**
     * Loads service numbers from urlToLoad into costs, then updates the spinner and the message.
     * The reply is expected as a JSON object whose "value" array holds objects with PhoneNumber
     * and Id strings.
     */
    public void loadCosts(int type, String urlToLoad) {

        StringRequest request = new StringRequest(Request.Method.GET, urlToLoad,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.v("CostWireless", "CostWireless::" + response);
                        try {
                            JSONObject json = new JSONObject(response);
                            JSONArray values = json.getJSONArray("value");

                            Log.v("Value", "Value Cost Lenght::" + values.length());


                            // An empty array adds nothing; populateSpinner still runs and
                            // showFirstCost leaves the message unchanged.
                            if (values.length() != 0) {

                                for (int i = 0; i < values.length(); i++) {
                                    JSONObject entry = values.getJSONObject(i);
                                    String phone = entry.getString("PhoneNumber");

                                    // A missing key throws in the middle of the loop, which keeps
                                    // the entries added so far and skips populateSpinner.
                                    costs.add(new CostDropDown(phone, entry.getString("Id")));
                                    Log.v("SIze", "Cost Size::" + phone);

                                }

                                Log.v("SIze", "Cost final::" + costs.size());

                            }

                            populateSpinner(costs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This call is outside the try, so it runs even after a parse failure,
                        // using whatever entries were added.
                        showFirstCost(costs);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection problems get the generic message; other errors are parsed as
                        // JSON with an error.message string.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {


                            showSnackbar(InternationalPlan1.this, MyConsts.NETWORK_ERROR_MESSAGE);

                        } else {
                            try {
                                JSONObject json = new JSONObject(errorBody(error));
                                JSONObject errorJson = json.getJSONObject("error");
                                // A message containing "expired" also opens Register, and the
                                // message is still shown on this screen.
                                if (errorJson.getString("message").contains("expired")) {
                                    startActivity(new Intent(getApplicationContext(), Register.class));
                                    animateRightTransition();
                                }
                                showSnackbar(InternationalPlan1.this, errorJson.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Sends the map filled in onCreate.
                return headers;
            }
        };

        // Uses a 15-second timeout and one retry with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Only the drop icon is registered with this listener, in onCreate.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.drop_iv) {

            titleSpinner.setVisibility(View.GONE);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);

            builderSingle.setTitle("Select Number");
            ArrayList<String> phoneNumbers = new ArrayList<>();

            for (int i = 0; i < costs.size(); i++) {

                MyConsts.formatPhoneNumber(costs.get(i).getPhoneNumber());

                // The dialog lists the raw numbers in the same order as costs, so which maps
                // straight to costs.get(which).
                phoneNumbers.add(costs.get(i).getPhoneNumber());
            }

            String[] array = new String[phoneNumbers.size()];
            String[] items = phoneNumbers.toArray(array);


            builderSingle.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keeps the raw number for Countries and shows the formatted one in the
                    // message.
                    phoneNumber = costs.get(which).getPhoneNumber();
                    messageText.setText(String.format(getResources().getString(R.string.ip1_msg), MyConsts.formatPhoneNumber(costs.get(which).getPhoneNumber())));
                }
            });

            AlertDialog dialogAlert = builderSingle.create();
            dialogAlert.show();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());

        applyThemeFromPrefs();
        setContentView(R.layout.international_plan);

        toolbar = findViewById(R.id.ip_toolbar);

        titleText = toolbar.findViewById(R.id.tb_title);

        titleSpinner = findViewById(R.id.tb_titlesp);
        dropIcon = toolbar.findViewById(R.id.drop_iv);
        dropIcon.setOnClickListener(this);

        prefs = new MyPrefs(getApplicationContext());

        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        // When "EE" holds "N/A" in any letter case, the value is rewritten as "N/A" and Register
        // is opened; the setup below still runs for this screen.
        if (prefs.getString("EE").equalsIgnoreCase("N/A")) {
            prefs.saveString("EE", "N/A");

            startActivity(new Intent(InternationalPlan1.this, Register.class));
        }


        // A fixed number hides the drop icon and skips loading the list.
        if (getIntent().getStringExtra("PhNo") != null) {

            // Appends to the empty starting value, so phoneNumber ends up equal to the extra.
            phoneNumber += getIntent().getStringExtra("PhNo");
            Log.v("Phone", "Internationl" + phoneNumber);
            dropIcon.setVisibility(View.GONE);

        } else {

            titleText.setVisibility(View.VISIBLE);
            dropIcon.setVisibility(View.VISIBLE);
            titleSpinner.setVisibility(View.GONE);
            // The request starts before messageText is looked up below; the reply arrives later on
            // the main thread, by which time onCreate has set messageText.
            loadCosts(1, MyConsts.SERVICE_NUMBERS_URL);

        }

        titleText.setText(MyConsts.INTERNATIONAL_PLAN_TITLE);

        heading1 = findViewById(R.id.ip_h1);
        messageText = findViewById(R.id.ip_msg);
        countText = findViewById(R.id.ip_count);
        heading2 = findViewById(R.id.ip_h2);
        countryField = findViewById(R.id.ip_selectcountry);
        footer = findViewById(R.id.ip_footer);

        heading1.setText(getResources().getString(R.string.great));
        // Uses phoneNumber as it stands at this point: the extra's number, or empty until
        // showFirstCost replaces the text.
        messageText.setText(String.format(getResources().getString(R.string.ip1_msg), phoneNumber));
        countText.setText("1");
        heading2.setText(getResources().getString(R.string.select_country));
        countryField.setVisibility(View.VISIBLE);

        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), Countries.class);
                intent.putExtra("PhNo", phoneNumber);
                // If a Countries screen is already in the task, the screens above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                animateRightTransition();
            }
        });


        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InternationalPlan1.this.onBackPressed();
            }
        });

        footer.findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyPrefs pref = new MyPrefs(getApplicationContext());

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // Builds a mailto URI from the support email in prefs, so only email apps match
                // ACTION_SENDTO.
                emailIntent.setData(Uri.parse("mailto:" + pref.getString(MyConsts.KEY_SUPPORT_EMAIL)));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }
        });

        footer.findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();

            }
        });

        footer.findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();

            }
        });

    }
}
