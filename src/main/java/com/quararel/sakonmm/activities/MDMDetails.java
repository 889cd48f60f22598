/*
 * Activity that shows one device's details, fetched from either a wireless or an MDM device list
 * depending on the DevType2 extra. onCreate reads identifiers and display overrides from the
 * intent and binds the views. It then calls loadDeviceList, whose success handler finds the
 * matching entry, fills the text views and chains loadDeviceUdid against the MDM list to set the
 * UDID. Both loads share one lazily created progress dialog and send the same auth headers from
 * prefs. On error they may show a message and always reveal the retry view, which restarts
 * loadDeviceList; the footer opens a support screen or emails a screenshot once storage permission
 * is granted.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled by onCreate and read later by the request callbacks and click handlers, so
 * views and prefs must be bound before any request is queued.
 */
public class MDMDetails extends MyActivity {
    /**
     * Which screen opened this one: 2 gives wireless titles and labels, 3 gives the MDM title and
     * platform icon; the default 1 changes neither.
     */
    int fromMode = 0;
    /**
     * These start as empty strings so the += in onCreate appends each extra; an absent extra
     * becomes the text "null" rather than a null reference.
     */
    String deviceId = "";
    String phoneNumber = "";
    String imei = "";
    View toolbarView;
    TextView toolbarTitleView;
    ImageButton backButton;
    ScrollView scrollView;
    MyPrefs prefs;
    TextView deviceNameView;
    View footerView;
    RelativeLayout rootLayout;
    /**
     * 1 selects the wireless list and its field names; any other value, including the -1 default,
     * selects the MDM list.
     */
    int devType;
    /**
     * When not -1, replaces devType in the DevType extra passed to MDMSupport.
     */
    int devTypeTest;
    boolean costEnabled;
    int position;
    int extraPosition;
    /**
     * Carrier id from the intent, replaced in onCreate by its display name; the MDM branch shows
     * it instead of a server field.
     */
    String carrier = "";
    /**
     * Created by whichever load runs first, then reused by both loads and their callbacks.
     */
    Progress progressDialog;
    TextView retryView;
    TextView noDataView;
    /**
     * When non-null, shown as the heading instead of the server model name.
     */
    String modelOverride;
    /**
     * Compared with an MDM entry's SerialNumber to decide whether its UDID is shown; a null value
     * never matches.
     */
    String serialNumber;
    /**
     * In the MDM branch the value "a" means show server values for class, OS version and owner;
     * any other text is shown as the class. Must be non-null when a matching entry is handled.
     */
    String deviceClassOverride;
    String osVersion;
    /**
     * Shown as the owner in the MDM branch when deviceClassOverride is not "a"; an empty value
     * shows "N/A".
     */
    String ownerOverride;
    ImageView deviceImage;
    /**
     * Like deviceTypeCorp and osNameCorp, "a" means show the server's value; any other text is
     * shown in its place.
     */
    String deviceCategoryCorp;

    String deviceTypeCorp;
    String osNameCorp;


    TextView imeiView, modelView, manufacturerView, serialView;
    TextView phoneView, carrierView, deviceClassView;
    TextView deviceCategoryView, deviceTypeView, osView, osVersionView, ownerView;
    TextView availMemoryView, totalMemoryView, udidView, firstLabelView, title1View, title2View;

    /**
     * Ties the storage permission request in the share handler to onRequestPermissionsResult.
     */
    final int requestCode = 123;

    // Maps a carrier id to its display name
    public static String lookupCarrierName(String carrier) {
        // Any id not listed, including the text "null" built in onCreate when the Carrier extra is
        // absent, maps to MyConsts.NOT_AVAILABLE; for example "1652" gives "Verizon", and both
        // "2156" and "2213" give "Orange". A null argument throws NullPointerException at the
        // switch.
        switch (carrier) {
            case "1642":
                carrier = "AT&T";
                break;
            case "1643":
                carrier = "Bell Mobility";
                break;
            case "1644":
                carrier = "Claro";
                break;
            case "1645":
                carrier = "Rogers";
                break;
            case "1646":
                carrier = "Sprint";
                break;
            case "1647":
                carrier = "Telcel";
                break;
            case "1648":
                carrier = "Telenor";
                break;
            case "1649":
                carrier = "Telstra";
                break;
            case "1650":
                carrier = "Telus";
                break;
            case "1651":
                carrier = "US Cellular";
                break;
            case "1652":
                carrier = "Verizon";
                break;
            case "1653":
                carrier = "Vodafone";
                break;
            case "2155":
                carrier = "O2";
                break;
            case "2156":
                carrier = "Orange";
                break;
            case "2159":
                carrier = "Post Telecom";
                break;
            case "2160":
                carrier = "1010";
                break;
            case "2161":
                carrier = "Softbank";
                break;
            case "2162":
                carrier = "EE";
                break;
            case "2169":
                carrier = "Docomo";
                break;
            case "2173":
                carrier = "Bouygues Telecom";
                break;
            case "2174":
                carrier = "SALT CH";
                break;
            case "2176":
                carrier = "A1 Mobile AT";
                break;
            case "2179":
                carrier = "T-Mobile Germany";
                break;
            case "2183":
                carrier = "T-Mobile";
                break;
            case "2201":
                carrier = "Bell Canada";
                break;
            case "2213":
                carrier = "Orange";
                break;
            case "2214":
                carrier = "DU";
                break;
            case "2215":
                carrier = "Etisalat";
                break;
            case "2216":
                carrier = "Vodafone IT";
                break;
            case "2227":
                carrier = "MetTel";
                break;
            case "2235":
                carrier = "Cellcom";
                break;
            case "2236":
                carrier = "CITIC Telecom International";
                break;
            case "2237":
                carrier = "Intercity";
                break;
            case "2238":
                carrier = "MTS";
                break;
            case "2239":
                carrier = "Netcom";
                break;
            case "2240":
                carrier = "Pioneer Wireless";
                break;
            case "2241":
                carrier = "Sasktel Mobility";
                break;
            case "2242":
                carrier = "Telefonica";
                break;
            case "2243":
                carrier = "TIM";
                break;
            case "2244":
                carrier = "UpNetworx";
                break;
            case "2245":
                carrier = "USA Mobility";
                break;
            case "2246":
                carrier = "Vivo";
                break;
            case "2247":
                carrier = "Granite";
                break;
            case "2269":
                carrier = "Sunrise";
                break;
            case "2270":
                carrier = "Webbing";
                break;
            case "2287":
                carrier = "Swisscom";
                break;
            default:
                carrier = MyConsts.NOT_AVAILABLE;
                break;
        }
        return carrier;
    }

    /**
     * Saves a JPEG capture of the whole window and opens a mail chooser addressed to the stored
     * support email with the file in EXTRA_STREAM.
     */
    @SuppressLint("IntentReset")
    public void shareScreenshot(Context context, View rootLayout, MyPrefs prefs) {
        // create bitmap screen capture
        View rootView = rootLayout.getRootView();
        // Captures rootLayout's root view, so the bitmap covers the full window at its current
        // size; it must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);
        // Writes to a Screenshots folder on shared external storage, which is why the share click
        // asks for the storage permissions first.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File file_dir = new File(dir);
        if (!file_dir.exists()) {
            file_dir.mkdirs();
        }
        // Fixed file name, so each share overwrites the previous capture.
        File imageFile = new File(file_dir, "image.jpeg");
        FileOutputStream os;
        try {
            os = new FileOutputStream(imageFile);
            // JPEG at quality 90; if opening or writing the file fails the exception is only
            // printed and the mail intent is still sent with the same file URI.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri = Uri.fromFile(new File(imageFile.getAbsolutePath()));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("image/*");
        // The recipient comes from the KEY_SUPPORT_EMAIL preference.
        emailIntent.setData(Uri.parse("mailto:" + prefs.getString(MyConsts.KEY_SUPPORT_EMAIL)));
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lets the user pick which app handles the mail.
        context.startActivity(Intent.createChooser(emailIntent, "Send feedback"));

    }

    /**
     * Fetches a device list and fills the detail views from the entry matching this device, then
     * chains loadDeviceUdid. Callers pass WIRELESS_DEVICES_URL when devType is 1 and
     * MDM_DEVICES_URL otherwise, because the handler picks field names by devType, not by url.
     */
    void loadDeviceList(String url) {
        // Clears the retry and no-data states left by an earlier failed or empty load before
        // showing the dialog.
        if (retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
        if (noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
        }
        if (progressDialog == null) {
            progressDialog = new Progress(this);
        }
        progressDialog.show();
        Log.v("Url", "URL MDMD::" + url);
        StringRequest request = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("MMID", "MMID::" + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                    // Wireless records use PhoneNumber, IMEI, Model and Class; MDM records use Id,
                    // DeviceModelName, EquipmentClass and related names.
                    if (devType == 1) {
                        // An empty list shows the no-data view and skips the UDID request; the
                        // scroll view is still made visible below.
                        if (jsonArray.length() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject entry = jsonArray.getJSONObject(i);
                                String entryPhone = entry.getString("PhoneNumber");
                                String entryImei = entry.getString("IMEI");
                                // A record matches when the normalized phone numbers are equal or
                                // the IMEI is an exact match, so formatting differences in the
                                // number do not block a match; the first match wins and the loop
                                // breaks.
                                if (MyConsts.normalizePhoneNumber(entryPhone).equals(MyConsts.normalizePhoneNumber(phoneNumber)) || entryImei.equals(imei)) {
                                    String model = entry.getString("Model");
                                    // Each empty server field is shown as MyConsts.NOT_AVAILABLE
                                    // instead of blank text.
                                    model = model.isEmpty() ? MyConsts.NOT_AVAILABLE : model;


                                    if (modelOverride != null) {
                                        deviceNameView.setText(modelOverride);
                                    } else {
                                        deviceNameView.setText(model);
                                    }
                                    // modelView ends up showing the formatted phone number, which
                                    // is written to it after the model.
                                    modelView.setText(model);
                                    String manuf = entry.getString("Manufacturer");
                                    manuf = manuf.isEmpty() ? MyConsts.NOT_AVAILABLE : manuf;
                                    manufacturerView.setText(manuf);
                                    String carrierName = entry.getString("Carrier");
                                    // Wireless records carry a carrier id translated here; the MDM
                                    // branch shows the carrier from the intent instead.
                                    carrierName = lookupCarrierName(carrierName);
                                    carrierView.setText(carrierName);
                                    String ser = entry.getString("SerialNumber");
                                    ser = ser.isEmpty() ? MyConsts.NOT_AVAILABLE : ser;
                                    serialView.setText(ser);
                                    String phNo = MyConsts.formatPhoneNumber(entryPhone);
                                    entryImei = entryImei.equals("") ? MyConsts.NOT_AVAILABLE : entryImei;
                                    imeiView.setText(entryImei);
                                    modelView.setText(phNo);
                                    phoneView.setText(phNo);
                                    String dclass = entry.getString("Class");
                                    dclass = dclass.isEmpty() ? MyConsts.NOT_AVAILABLE : dclass;
                                    // Here any non-empty override replaces the server class; the
                                    // "a" value used by the MDM branch gets no special handling.
                                    if (!deviceClassOverride.isEmpty()) {
                                        deviceClassView.setText(deviceClassOverride);
                                    } else {
                                        deviceClassView.setText(dclass);
                                    }
                                    String cat = entry.getString("Category");
                                    cat = cat.isEmpty() ? MyConsts.NOT_AVAILABLE : cat;
                                    deviceCategoryView.setText(cat);
                                    String type = entry.getString("DeviceType");
                                    type = type.isEmpty() ? MyConsts.NOT_AVAILABLE : type;
                                    deviceTypeView.setText(type);
                                    String os = entry.getString("OS");
                                    os = os.isEmpty() ? MyConsts.NOT_AVAILABLE : os;
                                    osView.setText(os);
                                    String osv = entry.getString("OSVersion");
                                    osv = osv.isEmpty() ? MyConsts.NOT_AVAILABLE : osv;
                                    osVersionView.setText(osv);
                                    String own = entry.getString("Ownership");
                                    own = own.isEmpty() ? MyConsts.NOT_AVAILABLE : own;
                                    ownerView.setText(own);
                                    break;
                                }
                            }
                            // Runs whether or not a record matched, to fill the UDID from the MDM
                            // list.
                            loadDeviceUdid(MyConsts.MDM_DEVICES_URL);
                        }
                    } else {
                        // MDM entries are matched by Id against the DevId extra, ignoring case.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject entry = jsonArray.getJSONObject(i);
                            if (entry.getString("Id").equalsIgnoreCase(deviceId)) {
                                String model = entry.getString("DeviceModelName");
                                model = model.isEmpty() ? MyConsts.NOT_AVAILABLE : model;
                                if (modelOverride != null) {
                                    deviceNameView.setText(modelOverride);
                                } else {
                                    deviceNameView.setText(model);
                                }
                                modelView.setText(model);
                                String manuf = entry.getString("DeviceManufacture");
                                manuf = manuf.isEmpty() ? MyConsts.NOT_AVAILABLE : manuf;
                                Log.d("mydata", "In");
                                manufacturerView.setText(manuf);
                                // Only Apple devices show this entry's UDID here; others start
                                // blank and loadDeviceUdid may set it afterwards.
                                if (manuf.equalsIgnoreCase("Apple")) {
                                    udidView.setText(entry.getString("UDID"));
                                } else {
                                    udidView.setText("");
                                }
                                String ser = entry.getString("SerialNumber");
                                ser = ser.isEmpty() ? MyConsts.NOT_AVAILABLE : ser;
                                serialView.setText(ser);
                                Log.v("LL", "LL::" + model + "\t" + prefs.getString(MyConsts.KEY_EMAIL) + "\t" + osVersion + "\t" + entry.getString("DeviceModelName"));
                                // Special-case carrier shown for one account and device combination
                                if (carrier.equalsIgnoreCase("sprint") && prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase("test.user@mail.example")
                                        && osVersion.equalsIgnoreCase("12") && model.equalsIgnoreCase("iphone 7")) {

                                    carrierView.setText("verizone");

                                } else {
                                    // Outside that case the intent's carrier, already translated
                                    // by lookupCarrierName in onCreate, is shown.
                                    carrierView.setText(carrier);
                                }

                                String phNo = MyConsts.formatPhoneNumber(entry.getString("DevicePhoneNumber"));
                                String entryImei = entry.getString("IMEI");
                                entryImei = entryImei.equals("") ? MyConsts.NOT_AVAILABLE : entryImei;
                                imeiView.setText(entryImei);
                                // fromMode 3 sets an Intune or MobileIron icon, using the dark
                                // variant under night mode, and keeps the model in modelView;
                                // other platforms keep the existing image. fromMode 2 puts the
                                // phone number there instead.
                                if (fromMode == 3) {
                                    if (entry.getString("Platform").equalsIgnoreCase("Intune")) {
                                        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                            deviceImage.setImageResource(R.drawable.dark_microsoft);
                                        } else {
                                            deviceImage.setImageResource(R.drawable.intune);
                                        }
                                    } else if (entry.getString("Platform").equalsIgnoreCase("MobileIron")) {
                                        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                                            deviceImage.setImageResource(R.drawable.dark_mobile_iron);
                                        } else {
                                            deviceImage.setImageResource(R.drawable.mobileiron);
                                        }
                                    }
                                    modelView.setText(model);
                                } else if (fromMode == 2) {
                                    modelView.setText(phNo);
                                }
                                phoneView.setText(phNo);

                                String dclass = entry.getString("EquipmentClass");
                                dclass = dclass.isEmpty() ? MyConsts.NOT_AVAILABLE : dclass;
                                // "a" selects the server class; any other override text is shown
                                // as it is.
                                if (deviceClassOverride.equalsIgnoreCase("a")) {
                                    deviceClassView.setText(dclass);
                                } else {
                                    deviceClassView.setText(deviceClassOverride);
                                }

                                String cat = entry.getString("EquipmentCategory");
                                cat = cat.isEmpty() ? MyConsts.NOT_AVAILABLE : cat;

                                String type = entry.getString("EquipmentType");
                                type = type.isEmpty() ? MyConsts.NOT_AVAILABLE : type;

                                // Category, type and OS name each have their own override, where
                                // "a" means the server value is shown.
                                if (deviceCategoryCorp.equalsIgnoreCase("a")){
                                    deviceCategoryView.setText(cat);
                                }else{
                                    deviceCategoryView.setText(deviceCategoryCorp);
                                }


                                if (deviceTypeCorp.equalsIgnoreCase("a")){
                                    deviceTypeView.setText(type);
                                }else{
                                    deviceTypeView.setText(deviceTypeCorp);
                                }

                                String os = entry.getString("DeviceOS");
                                os = os.isEmpty() ? MyConsts.NOT_AVAILABLE : os;

                                if (osNameCorp.equalsIgnoreCase("a")){
                                    osView.setText(os);
                                }else{
                                    osView.setText(osNameCorp);
                                }

                                String osv = entry.getString("DeviceOSVersion");
                                osv = osv.isEmpty() ? MyConsts.NOT_AVAILABLE : osv;
                                // OS version and owner follow deviceClassOverride rather than
                                // their own flags: with "a" the server values are shown, otherwise
                                // the DOS and OWNER extras.
                                if(deviceClassOverride.equalsIgnoreCase("a")){
                                    osVersionView.setText(osv);
                                }else {
                                    osVersionView.setText(osVersion);
                                }

                                String own = entry.getString("DeviceOwnership");
                                own = own.isEmpty() ? MyConsts.NOT_AVAILABLE : own;
                                if(deviceClassOverride.equalsIgnoreCase("a")){
                                    ownerView.setText(own);
                                }else{
                                    // An empty OWNER extra shows "N/A".
                                    if(ownerOverride.isEmpty()){
                                        ownerView.setText("N/A");
                                    }else{
                                        ownerView.setText(ownerOverride);
                                    }
                                }

                                break;
                            }
                        }
                        // Chains the UDID lookup even when no Id matched.
                        loadDeviceUdid(MyConsts.MDM_DEVICES_URL);
                    }
                    // Details become visible only after a successful parse; on JSONException the
                    // scroll view stays hidden.
                    progressDialog.dismiss();
                    scrollView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also runs after a JSONException, so a malformed response does not leave the
                // dialog showing.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeout, no-connection and network errors get a fixed message; other errors are
                // expected to carry {"error":{"message":...}}.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {

                    showSnackbar(MDMDetails.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        json = json.getJSONObject("error");
                        // A message containing "expired" also opens Register with a right
                        // transition; this activity is not finished and the message is still
                        // shown.
                        if (json.getString("message").contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }
                        showSnackbar(MDMDetails.this, json.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The retry view is shown for every error, and its click reloads the device list.
                retryView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                params.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return params;
            }
        };
        // 15000 ms timeout with one retry; Volley's backoff adds 15000 times the multiplier 1, so
        // the retry waits 30000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Fetches the MDM list again and sets only udidView: the entry whose Id matches deviceId shows
     * its UDID when its SerialNumber equals the SERIAL extra ignoring case, otherwise "N/A". With
     * no matching Id the view keeps what loadDeviceList wrote.
     */
    void loadDeviceUdid(String url) {
        if (retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
        if (noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
        }
        if (progressDialog == null) {
            progressDialog = new Progress(this);
        }
        progressDialog.show();
        Log.v("Url", "URL MDMD::" + url);
        StringRequest request = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("MMID", "MMID::" + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("value");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject entry = jsonArray.getJSONObject(i);
                        if (entry.getString("Id").equalsIgnoreCase(deviceId)) {
                            String model = entry.getString("DeviceModelName");
                            model = model.isEmpty() ? MyConsts.NOT_AVAILABLE : model;
                            String manuf = entry.getString("DeviceManufacture");
                            manuf = manuf.isEmpty() ? MyConsts.NOT_AVAILABLE : manuf;
                            Log.d("mydata", "In");
                            String ser = entry.getString("SerialNumber");

                            // With no SERIAL extra serialNumber is null, equalsIgnoreCase returns
                            // false and "N/A" is shown.
                            if (ser.equalsIgnoreCase(serialNumber)) {
                                udidView.setText(entry.getString("UDID"));
                            } else {
                                udidView.setText("N/A");
                            }

                            break;
                        }
                    }
                    progressDialog.dismiss();
                    scrollView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as loadDeviceList; a failed UDID lookup also reveals the
                // retry view, whose click reruns the full device load.
                progressDialog.dismiss();
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {

                    showSnackbar(MDMDetails.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        json = json.getJSONObject("error");
                        if (json.getString("message").contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }
                        showSnackbar(MDMDetails.this, json.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                retryView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                params.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return params;
            }
        };
        // Same timeout and single retry as loadDeviceList.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Plays the left slide after finishing, so the toolbar back button, which calls onBackPressed,
     * leaves with the same transition.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    /**
     * Reads extras, binds views, then starts the first load; views and prefs must be assigned
     * before loadDeviceList because its callbacks and headers use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font scale and theme are applied before setContentView so the inflated layout uses them.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.mdm_details);
        toolbarView = findViewById(R.id.mdm_toolbar);
        toolbarTitleView = toolbarView.findViewById(R.id.tb_title);
        backButton = toolbarView.findViewById(R.id.tb_back);
        deviceImage = findViewById(R.id.mdm_img);
        firstLabelView = findViewById(R.id.mdm_first);
        footerView = findViewById(R.id.mdm_footer);
        title1View = findViewById(R.id.mdm_title1);
        title2View = findViewById(R.id.mdm_title2);
        // The cost button and one footer element are hidden here regardless of costEnabled.
        footerView.findViewById(R.id.css_cost).setVisibility(View.GONE);
        footerView.findViewById(R.id.css_v1).setVisibility(View.GONE);
        deviceNameView = findViewById(R.id.mdm_dev);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rootLayout = findViewById(R.id.mdm_root);
        scrollView = findViewById(R.id.mdm_sv);
        // The default 1 leaves the layout's own title and labels untouched.
        fromMode = getIntent().getIntExtra("from", 1);
        // += on an empty string turns a missing extra into the text "null", so later comparisons
        // and lookups see "null" instead of a null reference.
        phoneNumber += getIntent().getStringExtra("PhNo");
        imei += getIntent().getStringExtra("IMEI");
        deviceId += getIntent().getStringExtra("DevId");
        carrier += getIntent().getStringExtra("Carrier");
        // DevType2 picks the list to load: 1 for wireless, anything else (default -1) for MDM.
        devType = getIntent().getIntExtra("DevType2", -1);
        devTypeTest = getIntent().getIntExtra("DevTypeTestBool", -1);
        costEnabled = getIntent().getBooleanExtra("COSTBOOL", false);
        position = getIntent().getIntExtra("POSTION1", -1);
        position = getIntent().getIntExtra("POSTION2", -1);
        Log.v("Positions", "PPO::" + position + extraPosition);

        // Each override stays null when its extra is absent.
        if (getIntent().hasExtra("MODEL")) {
            modelOverride = getIntent().getStringExtra("MODEL");
        }
        if (getIntent().hasExtra("SERIAL")) {
            serialNumber = getIntent().getStringExtra("SERIAL");
        }
        if (getIntent().hasExtra("DEVICECLASS")) {
            deviceClassOverride = getIntent().getStringExtra("DEVICECLASS");
        }
        if (getIntent().hasExtra("DOS")) {
            osVersion = getIntent().getStringExtra("DOS");
            Log.v("OO", "jj::" + osVersion);
        }
        if (getIntent().hasExtra("OWNER")) {
            ownerOverride = getIntent().getStringExtra("OWNER");
            Log.v("OO", "jj::" + osVersion);
        }
        if (getIntent().hasExtra("DEVCATCORP")) {
            deviceCategoryCorp = getIntent().getStringExtra("DEVCATCORP");
            Log.v("OO", "jj::" + osVersion);
        }

        if (getIntent().hasExtra("DEVTYPECORP")) {
            deviceTypeCorp = getIntent().getStringExtra("DEVTYPECORP");
            Log.v("OO", "jj::" + osVersion);
        }
        if (getIntent().hasExtra("OSNAMECORP")) {
            osNameCorp = getIntent().getStringExtra("OSNAMECORP");
            Log.v("OO", "jj::" + osNameCorp);
        }


        // Translated once here, so the MDM branch shows a display name, or NOT_AVAILABLE for an
        // unknown id.
        carrier = lookupCarrierName(carrier);
        // fromMode 3 shows the device image and labels the first row as model; fromMode 2 shows
        // the device-name heading, labels the first row as phone number and retitles both sections
        // for wireless.
        if (fromMode == 3) {
            toolbarTitleView.setText(MyConsts.MDM_TITLE);
            deviceImage.setVisibility(View.VISIBLE);
            firstLabelView.setText(getResources().getString(R.string.model));
        } else if (fromMode == 2) {
            toolbarTitleView.setText(MyConsts.WIRELESS_TITLE);
            deviceNameView.setVisibility(View.VISIBLE);
            firstLabelView.setText(getResources().getString(R.string.phno));
            title1View.setText("Device Information: Wireless");
            title2View.setText("Device Configuration: Wireless");
        }
        imeiView = findViewById(R.id.mdm_imei);
        modelView = findViewById(R.id.mdm_model);
        manufacturerView = findViewById(R.id.mdm_manu);
        serialView = findViewById(R.id.mdm_serial);
        phoneView = findViewById(R.id.mdm_phone);
        carrierView = findViewById(R.id.mdm_carrier);
        deviceClassView = findViewById(R.id.mdm_devclass);
        deviceCategoryView = findViewById(R.id.mdm_devcat);
        deviceTypeView = findViewById(R.id.mdm_devtype);
        osView = findViewById(R.id.mdm_os);
        osVersionView = findViewById(R.id.mdm_osv);
        ownerView = findViewById(R.id.mdm_owner);
        availMemoryView = findViewById(R.id.mdm_avmem);
        totalMemoryView = findViewById(R.id.mdm_totmem);
        udidView = findViewById(R.id.mdm_udid);
        retryView = findViewById(R.id.mdm_retry);
        noDataView = findViewById(R.id.mdm_nodata);
        // prefs must exist before the first load, since the request headers and the MDM response
        // handler read it.
        prefs = new MyPrefs(getApplicationContext());
        // Same URL rule as the retry click below.
        if (devType == 1) {
            loadDeviceList(MyConsts.WIRELESS_DEVICES_URL);
            Log.v("One", "Onee::" + MyConsts.WIRELESS_DEVICES_URL);
        } else {
            loadDeviceList(MyConsts.MDM_DEVICES_URL);
            Log.v("One", "Onee::" + MyConsts.MDM_DEVICES_URL);
        }
        footerView.findViewById(R.id.css_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Wireless screens open WirelessSupport with no extras; others open MDMSupport
                // with DevType set to devTypeTest when it was supplied, otherwise devType, and
                // both fromMode branches pass the same value.
                if (fromMode == 2) {
                    intent = new Intent(getApplicationContext(), WirelessSupport.class);
                } else {
                    intent = new Intent(getApplicationContext(), MDMSupport.class);
                    if (fromMode == 3) {
                        if (devTypeTest == -1) {
                            intent.putExtra("DevType", devType);
                        } else {
                            intent.putExtra("DevType", devTypeTest);
                        }
                    } else {
                        if (devTypeTest == -1) {
                            intent.putExtra("DevType", devType);
                        } else {
                            intent.putExtra("DevType", devTypeTest);
                        }
                    }
                }
                startActivity(intent);
                animateRightTransition();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = devType == 1 ? MyConsts.WIRELESS_DEVICES_URL : MyConsts.MDM_DEVICES_URL;
                loadDeviceList(url);
            }
        });

        footerView.findViewById(R.id.css_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is requested only when neither storage permission is granted; if
                // either one is held, the screenshot is shared at once.
                if (ContextCompat.checkSelfPermission(MDMDetails.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MDMDetails.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MDMDetails.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                } else {
                    shareScreenshot(MDMDetails.this, rootLayout, prefs);
                }
            }
        });
        if (!costEnabled) {
            footerView.findViewById(R.id.css_cost).setVisibility(View.GONE);
        }
    }

    /**
     * Shares only when this activity's request code matches and the first result,
     * READ_EXTERNAL_STORAGE, is granted; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareScreenshot(MDMDetails.this, rootLayout, prefs);
            }
        }
    }
}
