/*
 * Shows the details of one phone service. onCreate reads the number, model and cost flag from the
 * intent. loadServiceDetails then GETs the full service-number list using the saved auth and org
 * headers, and fills the labels from the entry whose normalized number matches. The matched
 * entry's Id is kept in deviceId for the Cost screen. A failed request shows the retry view, which
 * reruns the load, and an error message containing "expired" also opens Register. The footer
 * buttons open Cost or Support for the number, or share a screenshot through MDMDetails after
 * storage permission is handled.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetails extends MyActivity {

    View toolbar, footer;
    TextView titleView;
    ImageButton backButton;
    ImageView carrierImage;

    TextView phoneLabel;
    TextView modelLabel;
    TextView simLabel;
    TextView serviceTypeLabel;
    TextView upgradeLabel;
    TextView billingLabel;
    TextView statusLabel;
    TextView contractStartLabel;
    TextView contractEndLabel;
    TextView itemLabel;
    TextView categoryLabel;
    TextView typeLabel;
    TextView dataLabel;
    TextView featureLabel;
    TextView voiceLabel;
    TextView planLabel;

    ScrollView scrollView;
    TextView retryView;
    Button costButton;
    Button supportButton;
    Button shareButton;

    Progress progress;
    MyPrefs prefs;

    /**
     * Starts empty so onCreate can append the intent extra. Each entry's PhoneNumber is compared
     * against it in normalized form.
     */
    String phoneNumber = "";
    /**
     * Id of the matched entry. It stays null until a load matches, and the cost button passes it
     * as it is.
     */
    String deviceId;
    String model = "";
    String displayPhone;

    /**
     * Lets the anonymous listeners reach the activity, since this inside them means the listener.
     */
    ServiceDetails activity = this;

    RelativeLayout rootLayout;

    /**
     * Read from the COSTBOOL extra. When false, the cost button and its divider are hidden.
     */
    boolean costEnabled;

    MDMDetails mdmDetails;

    TextView noDataView;

    /**
     * Ties the permission request made by the share button to its result in
     * onRequestPermissionsResult.
     */
    final int permissionRequestCode = 123;

    /**
     * Called from onCreate and again from the retry view. It hides the retry view, shows the
     * shared progress dialog and queues a GET whose callbacks either fill the screen or show the
     * failure.
     */
    void loadServiceDetails(String url) {

        if (retryView.getVisibility() == View.VISIBLE)
            retryView.setVisibility(View.GONE);

        if (progress == null)
            progress = new Progress(activity);
        progress.show();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The list comes from the "value" array. A missing key throws JSONException,
                    // which is only printed.
                    JSONArray values = json.getJSONArray("value");

                    if (values.length() != 0){

                        // Entries are scanned in order and the first match wins, because the break
                        // below stops the loop.
                        for (int i = 0; i < values.length(); i++){
                            JSONObject object = values.getJSONObject(i);
                            // The intent number and the entry's number both pass through
                            // normalizePhoneNumber before they are compared.
                            if (MyConsts.normalizePhoneNumber(phoneNumber).equals(MyConsts.normalizePhoneNumber(object.getString("PhoneNumber")))){
                                deviceId = object.getString("Id");

                                carrierImage.setImageResource(MyConsts.getCarrierIcon(object.getString("CarrierId"), activity));

                                displayPhone = object.getString("PhoneNumber");
                                // The label shows the intent's number run through
                                // formatPhoneNumber, replacing the value just read from the entry.
                                displayPhone = MyConsts.formatPhoneNumber(phoneNumber);
                                phoneLabel.setText(displayPhone);

                                String tempString = object.getString("SimNumber");
                                String sim;
                                // An empty SimNumber shows NOT_AVAILABLE.
                                if (tempString.isEmpty())
                                    sim = MyConsts.NOT_AVAILABLE;
                                else
                                    sim = tempString;
                                simLabel.setText(sim);

                                tempString = object.getString("ServiceNumberTypeId");
                                String serviceType;
                                // Only the ids 2207 and 2208 get a label. Any other id shows
                                // NOT_AVAILABLE.
                                if (tempString.equals("2207"))
                                    serviceType = "IL";
                                else if (tempString.equals("2208"))
                                    serviceType = "CL";
                                else
                                    serviceType = MyConsts.NOT_AVAILABLE;
                                serviceTypeLabel.setText(serviceType);

                                tempString = object.getString("BillingStatusId");
                                String billingStatus;
                                // Only 159 and 160 are labelled. Other billing ids show
                                // NOT_AVAILABLE.
                                if (tempString.equals("159"))
                                    billingStatus = "Billing";
                                else if (tempString.equals("160"))
                                    billingStatus = "Not Billing";
                                else
                                    billingStatus = MyConsts.NOT_AVAILABLE;
                                billingLabel.setText(billingStatus);

                                String serviceStatus;
                                tempString = object.getString("WirelessStatusId");
                                // Four wireless status ids have labels, and any other value falls
                                // through to NOT_AVAILABLE.
                                switch (tempString){
                                    case "1790":
                                        serviceStatus = "Active";
                                        break;
                                    case "1791":
                                        serviceStatus = "In Provisioning";
                                        break;
                                    case "1792":
                                        serviceStatus = "Suspended";
                                        break;
                                    case "1793":
                                        serviceStatus = "Terminated";
                                        break;
                                    default:
                                        serviceStatus = MyConsts.NOT_AVAILABLE;
                                        break;
                                }
                                statusLabel.setText(serviceStatus);

                                // An empty or null date counts as eligible, and one too short to
                                // hold a date shows NOT_AVAILABLE. Otherwise the first 10
                                // characters are read as yyyy-MM-dd, e.g. "2020-05-01T00:00:00"
                                // becomes 2020-05-01.
                                tempString = object.getString("UpgradeEligibilityDate");
                                String upgrade;
                                if (tempString.isEmpty() || object.isNull("UpgradeEligibilityDate"))
                                    upgrade = "YES";
                                else if (tempString.length() < 10)
                                    upgrade = MyConsts.NOT_AVAILABLE;
                                else {
                                    String dateString = tempString.substring(0,10);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    Date upgradeDate = sdf.parse(dateString);
                                    Date today = new Date();

                                    // The parsed date is midnight of that day, so a date equal to
                                    // today is already before now and shows YES. A future date
                                    // shows NO.
                                    if (upgradeDate.before(today)) {
                                        upgrade = "YES";
                                    } else {
                                        upgrade = "NO";
                                    }
                                }
                                upgradeLabel.setText(upgrade);

                                tempString = object.getString("ContractStartDate");
                                String contractStart;
                                // Only the first 10 characters are kept, e.g.
                                // "2021-01-15T00:00:00" shows 2021-01-15. A shorter string makes
                                // substring throw, and NOT_AVAILABLE is shown.
                                try {
                                    tempString = tempString.substring(0, 10);
                                } catch (IndexOutOfBoundsException e) {
                                    tempString = MyConsts.NOT_AVAILABLE;
                                }
                                contractStart = tempString;
                                contractStartLabel.setText(contractStart);

                                // Same truncation rule as the contract start date.
                                tempString = object.getString("ContractEndDate");
                                String contractEnd;
                                try {
                                    tempString = tempString.substring(0, 10);
                                } catch (IndexOutOfBoundsException e) {
                                    tempString = MyConsts.NOT_AVAILABLE;
                                }
                                contractEnd = tempString;
                                contractEndLabel.setText(contractEnd);

                                // These seven labels always show NOT_AVAILABLE. No field of the
                                // entry is read for them.
                                String hardwareItem = MyConsts.NOT_AVAILABLE;
                                itemLabel.setText(hardwareItem);

                                String serviceCategory = MyConsts.NOT_AVAILABLE;
                                categoryLabel.setText(serviceCategory);

                                String serviceTypeStr = MyConsts.NOT_AVAILABLE;
                                typeLabel.setText(serviceTypeStr);

                                String dataAllowance = MyConsts.NOT_AVAILABLE;
                                dataLabel.setText(dataAllowance);

                                String addFeature = MyConsts.NOT_AVAILABLE;
                                featureLabel.setText(addFeature);

                                String addVoice = MyConsts.NOT_AVAILABLE;
                                voiceLabel.setText(addVoice);

                                String planName = MyConsts.NOT_AVAILABLE;
                                planLabel.setText(planName);

                                // A visible scroll view marks a successful match, and the check
                                // after the loop depends on it.
                                scrollView.setVisibility(View.VISIBLE);
                                progress.dismiss();
                                break;
                            }
                        }

                    }
                    if (scrollView.getVisibility() != View.VISIBLE) {
                        // An empty list, or one without this number, shows the no-data view instead of the details.
                        noDataView.setVisibility(View.VISIBLE);
                        progress.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed first, for every kind of error.
                progress.dismiss();

                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError)
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                else {
                    try {
                        // The error body is parsed as JSON with an error object holding a message.
                        // Any other shape throws JSONException, which is only printed, so no
                        // snackbar appears.
                        JSONObject json = new JSONObject(errorBody(error));
                        JSONObject errorObject = json.getJSONObject("error");

                        // A message containing "expired" opens Register. The message is still
                        // shown as a snackbar afterwards.
                        if (errorObject.getString("message").contains("expired")){
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }

                        showSnackbar(activity, errorObject.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The retry view appears after every failure, whichever branch ran.
                retryView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The auth token and org value are read from prefs when Volley asks for the
                // headers.
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return headers;
            }
        };

        // Each attempt waits 15000 ms, with one retry allowed.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
        // Both run before setContentView so the layout is inflated with the reset font scale and
        // the saved theme.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.service_details);

        rootLayout = findViewById(R.id.sd_root);
        toolbar = findViewById(R.id.sd_toolbar);
        footer = findViewById(R.id.sd_footer);
        scrollView = findViewById(R.id.sd_sv);

        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(MyConsts.SERVICE_DETAILS_TITLE);

        phoneLabel = findViewById(R.id.sd_phno);
        modelLabel = findViewById(R.id.sd_model);
        carrierImage = findViewById(R.id.sd_img);
        simLabel = findViewById(R.id.sd_sim);
        serviceTypeLabel = findViewById(R.id.sd_service);
        upgradeLabel = findViewById(R.id.sd_upgrade);
        billingLabel = findViewById(R.id.sd_billing);
        statusLabel = findViewById(R.id.sd_servicestat);
        contractStartLabel = findViewById(R.id.sd_contractstart);
        contractEndLabel = findViewById(R.id.sd_contractend);
        itemLabel = findViewById(R.id.sd_item);
        categoryLabel = findViewById(R.id.sd_servicecat);
        typeLabel = findViewById(R.id.sd_servicetype);
        dataLabel = findViewById(R.id.sd_data);
        featureLabel = findViewById(R.id.sd_feature);
        voiceLabel = findViewById(R.id.sd_voice);
        planLabel = findViewById(R.id.sd_plan);
        retryView = findViewById(R.id.sd_retry);
        noDataView = findViewById(R.id.sd_nodata);

        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        costButton = footer.findViewById(R.id.css_cost);
        supportButton = footer.findViewById(R.id.css_support);
        shareButton = footer.findViewById(R.id.css_share);

        // Appending to the empty string turns a missing extra into the text "null" rather than a
        // null reference. The same holds for the model.
        phoneNumber += getIntent().getStringExtra("PhNo");
        model += getIntent().getStringExtra("Model");
        costEnabled = getIntent().getBooleanExtra("COSTBOOL", false);

        // An empty model shows NOT_AVAILABLE.
        if (model.isEmpty())
            model = MyConsts.NOT_AVAILABLE;
        modelLabel.setText(model);

        prefs = new MyPrefs(getApplicationContext());

        // Created once, so the share button and the permission callback use the same instance.
        mdmDetails = new MDMDetails();

        // The first load runs only after prefs is assigned, because getHeaders reads from it.
        loadServiceDetails(MyConsts.SERVICE_NUMBERS_URL);

        costButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Cost.class);
                intent.putExtra("PhNo", phoneNumber);
                // deviceId is still null if no entry has been matched yet.
                intent.putExtra("DevId", deviceId);
                startActivity(intent);
                animateRightTransition();
            }
        });

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Support.class);
                intent.putExtra("PhNo", phoneNumber);
                startActivity(intent);
                animateRightTransition();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is requested only when both storage permissions are missing. If
                // either one is granted, the screenshot is shared at once.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                else
                    mdmDetails.shareScreenshot(activity, rootLayout, prefs);

            }
        });

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadServiceDetails(MyConsts.SERVICE_NUMBERS_URL);
            }
        });

        int costVisibility = costEnabled ? View.VISIBLE : View.GONE;
        costButton.setVisibility(costVisibility);
        // The css_v1 view is shown or hidden together with the cost button.
        footer.findViewById(R.id.css_v1).setVisibility(costVisibility);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE given the order of the
        // request.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            mdmDetails.shareScreenshot(activity, rootLayout, prefs);
    }

}
