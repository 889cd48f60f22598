/*
 * Lets the user pick one of their personally owned devices, photograph an invoice for it, submit
 * that invoice as a ticket, and later see or cancel the ticket's status. onCreate loads the device
 * list. A single device is shown directly; several go into a spinner, and picking one loads its
 * stored row from the local Room database. A capture is confirmed through a dialog. The ticket
 * POST then feeds the image upload, which feeds the AttachFiles task that links the file and
 * writes the final invoice row. The shared fields deviceId, imageBytes, invoiceId and the other
 * ticket ids carry state between these asynchronous steps.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.ADialog;
import com.quararel.sakonmm.dialogs.MDMAlert;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.items.InvoiceI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Volley listener and AsyncTask callback below runs on the main thread. They call the DAO
 * directly, which the database built with allowMainThreadQueries permits.
 */
public class InvoiceUpload extends MyActivity {

    View toolbar;
    TextView titleView, retryView;
    String title = "";
    LinearLayout singleDeviceLayout, multiDeviceLayout, extraLayout;
    ScrollView scrollView;
    Spinner modelSpinner;
    TextView dummyText, phoneNumberView, manufacturerView, modelView, carrierView, cancelLink, statusView;
    ImageView invoiceImage;
    CardView cardImage;
    Button scanButton;
    MDMAlert alertDialog;
    Bitmap capturedBitmap;
    /**
     * Holds either the stored image of the current device, read in checkInvoiceStatus, or the
     * fresh PNG bytes from storeCapturedImage. showInvoiceImage decodes whichever was set last.
     */
    byte[] imageBytes;
    com.quararel.sakonmm.dialogs.Progress progressDialog;
    ADialog adFeedDialog;
    MixpanelAPI analytics;
    MDMDetails mdmDetails;

    JSONObject analyticsProps;

    /**
     * Read once from the "Count" extra, defaulting to 1. A value of 1 selects single-device mode
     * in loadDevices; anything larger selects spinner mode.
     */
    int deviceCount;
    /**
     * Set from the ticket POST response in submitInvoice and read later by
     * AttachFiles.onPostExecute to build the saved invoice row.
     */
    String invoiceId, statusId, affectedItemId, affectedItemTypeId, assignedGroupId;
    /**
     * deviceId is the device every DAO lookup and the cancel request key on. It is set by a
     * spinner pick, and also by each matching device as loadDevices loops.
     */
    String deviceId, phoneNumber, manufacturer, base64Image;
    /**
     * Parallel lists: deviceModelNames has the prompt at index 0, so the device at spinner index n
     * has its id at deviceIds index n - 1. Both exist only after initDeviceSpinner runs.
     */
    ArrayList<String> deviceModelNames, deviceIds;
    ArrayAdapter deviceAdapter;
    MyPrefs prefs;
    MyAppDb database;
    final int permissionRequestCode = 110, cameraRequestCode = 111;

    /**
     * Keeps the camera result until the user confirms, because storeCapturedImage reads its "data"
     * extra only when a non-cancel submit succeeds.
     */
    Intent cameraIntent = null;
    InvoiceUpload
            activityContext = this;

    /**
     * Launches the camera at once if the permission is granted. Otherwise it asks for it, unless
     * an earlier denial was saved, in which case it shows the blocked message and does not ask
     * again.
     */
    void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (prefs.getBoolean(MyConsts.KEY_CAMERA_DENIED)) {
                showSnackbar(activityContext, MyConsts.MSG_CAMERA_BLOCKED);
            } else {
                ActivityCompat.requestPermissions(activityContext, new String[]{
                        Manifest.permission.CAMERA
                }, permissionRequestCode);
            }
        } else {
            launchCamera();
        }
    }

    /**
     * Requires imageBytes to be set, since the whole array is decoded; the status view and image
     * card replace the scan button.
     */
    void showInvoiceImage() {
        statusView.setVisibility(View.VISIBLE);
        cardImage.setVisibility(View.VISIBLE);
        invoiceImage.setVisibility(View.VISIBLE);
        scanButton.setVisibility(View.GONE);
        invoiceImage.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    }

    void showSingleDeviceViews() {
        singleDeviceLayout.setVisibility(View.VISIBLE);
        extraLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the pending state leaves the cancel link visible. Approved and completed hide it.
     */
    void showPendingStatus() {
        statusView.setText(MyConsts.TEXT_PENDING);
        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
        cancelLink.setVisibility(View.VISIBLE);
        showInvoiceImage();
    }


    /**
     * Looks up a ticket at TICKETS_URL followed by the id in parentheses; for example, id 57 gives
     * "…(57)". Status 40 shows pending, 41 approved, 14 completed and 15 cancelled. Any other
     * value leaves the views as they were.
     */
    void checkInvoiceStatus(String id) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.TICKETS_URL + "(" + id + ")", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String statusId = json.getString("StatusId");
                    // The stored image is loaded before any status branch, because each
                    // show*Status method except cancelled ends in showInvoiceImage, which decodes
                    // these bytes.
                    imageBytes = database.getMyDao().getImage(deviceId);
                    // StatusId is compared as text, so a numeric 40 in the JSON still matches
                    // after getString converts it.
                    if (statusId.equalsIgnoreCase("40")) {
                        showPendingStatus();
                    } else if (statusId.equalsIgnoreCase("41")) {
                        showApprovedStatus();
                    } else if (statusId.equalsIgnoreCase("14")) {
                        showCompletedStatus();
                    } else if (statusId.equalsIgnoreCase("15")) {
                        showCancelledStatus();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activityContext, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        JSONObject errorJson = json.getJSONObject("ResponseStatus");
                        showSnackbar(activityContext, errorJson.getString("Message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

        };
        // Volley's DefaultRetryPolicy with a 15000 ms timeout, 1 retry and multiplier 1.0 tries
        // once for 15 s, then retries once with the timeout grown by 15000 × 1.0, to 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    /**
     * Second step of a new invoice: it posts the Base64 image as form fields, then hands the
     * ticket id and the file id from the response to AttachFiles. The progress dialog stays open
     * on success because AttachFiles dismisses it.
     */
    void uploadImageAttachment(String id, String imageString) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, MyConsts.FILES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The ticket id (strings[0]) and the new file's "Id" (strings[1]) become the
                    // JSON body that AttachFiles posts.
                    new AttachFiles().execute(id, json.getString("Id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(activityContext, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        // Unlike checkInvoiceStatus, which reads "ResponseStatus", this error body
                        // is read as {"error":{"message":…}}.
                        JSONObject errorJson = json.getJSONObject("error");
                        String errMessage = errorJson.getString("message");
                        showSnackbar(activityContext, errMessage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // StringRequest sends these as a form-encoded body; the content is the Base64
                // string built by storeCapturedImage.
                params.put("OriginalName", "mypicture.png");
                params.put("x64EncodedContent", imageString);
                params.put("Id", "-1");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * With isCancel false it creates a pending ticket and continues into the image upload. With
     * isCancel true it posts the stored ticket with the cancelled status, using ids read from the
     * database for deviceId, and then updates the local row and the feed.
     */
    public void submitInvoice(final boolean isCancel) {
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, MyConsts.TICKETS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject invoiceJson = new JSONObject(response);
                    // Both branches need these fields. The cancel branch writes the returned
                    // status to the database, and the upload branch keeps it for AttachFiles.
                    invoiceId = invoiceJson.getString("Id");
                    statusId = invoiceJson.getString("StatusId");
                    prefs.saveString(MyConsts.KEY_INVOICE_STATUS, statusId);
                    if (isCancel) {
                        progressDialog.dismiss();
                        // requestType 6 is used for the cancel confirmation here, and AttachFiles
                        // uses 5 for a successful upload.
                        alertDialog = new MDMAlert(activityContext, android.R.style.Theme_Light_NoTitleBar);
                        alertDialog.requestType = 6;
                        alertDialog.show();
                        showCancelledStatus();
                        database.getMyDao().updateInvoiceStatus(statusId, invoiceId);
                        database.getMyDao().insertFeed(new FeedsI("", 12, invoiceId, MyConsts.FEED_INVOICE_CANCELLED));
                        // The feed counter is read, incremented and saved back in prefs; 3 becomes
                        // 4.
                        prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);
                    } else {
                        // Encodes the captured image before the upload starts, because
                        // uploadImageAttachment is passed base64Image right after.
                        storeCapturedImage();
                        affectedItemId = invoiceJson.getString("AffectedItemId");
                        affectedItemTypeId = invoiceJson.getString("AffectedItemTypeId");
                        assignedGroupId = invoiceJson.getString("AssignedToGroupId");
                        uploadImageAttachment(invoiceId, base64Image);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On cancel, showCancelledStatus runs twice. The first call, inside the try, sees
                // the previous flag. This call runs after the flag is saved as true, so it hides
                // the status view.
                if (isCancel) {
                    prefs.saveBoolean("CANCEL_UPLOAD", true);
                    showCancelledStatus();
                } else {
                    prefs.saveBoolean("CANCEL_UPLOAD", false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activityContext, MyConsts.NETWORK_ERROR_MESSAGE);
                } else if (error instanceof ServerError) {
                    showSnackbar(activityContext, MyConsts.MSG_SERVER_ERROR);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        JSONObject errorJson = json.getJSONObject("error");
                        String errMessage = errorJson.getString("message");
                        showSnackbar(activityContext, errMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                // Ticket and device requests send the organisation header; the status lookup and
                // file requests send only the auth token.
                params.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ParentTicketId", "0");
                params.put("ComponentId", "15");
                params.put("CategoryId", "252");
                params.put("SubCategoryId", "2002");
                params.put("Summary", "Invoice uploaded for BYOD program – via Northwind Device Portal");
                params.put("Description", "This invoice is uploaded by a user under BYOD program to start receiving stipend against personal line. User details given below:" +
                        "\nUser Email: " + prefs.getString(MyConsts.KEY_EMAIL) +
                        "\nFirst Name: " + prefs.getString(MyConsts.KEY_FIRST_NAME) +
                        "\nLast Name: " + prefs.getString(MyConsts.KEY_LAST_NAME) +
                        "\nDepartment: " + prefs.getString(MyConsts.KEY_DEPARTMENT) +
                        "\nEmployee Id: " + prefs.getString(MyConsts.KEY_EMPLOYEE_ID));
                params.put("PriorityId", "23");
                // A new ticket is sent with Id "-1" and StatusId 40, which checkInvoiceStatus
                // shows as pending. A cancel reuses the stored ticket id and its item and group
                // ids with StatusId 15, shown as cancelled.
                if (!isCancel) {
                    params.put("Id", "-1");
                    params.put("StatusId", "40");
                } else {
                    params.put("Id", database.getMyDao().getInvoiceId(deviceId));
                    params.put("StatusId", "15");
                    params.put("AffectedItemId", database.getMyDao().getAffectedItemId(deviceId));
                    params.put("AffectedItemTypeId", database.getMyDao().getAffectedItemTypeId(deviceId));
                    params.put("AssignedToGroupId", database.getMyDao().getAssignedGroupId(deviceId));
                }
                params.put("EstimateId", "28");
                params.put("Comments", "null");
                params.put("ReportedById", prefs.getString(MyConsts.KEY_USER_ID));
                return params;
            }

        };
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                cameraIntent = data;
                adFeedDialog = new ADialog(activityContext);
                adFeedDialog.message = MyConsts.MSG_CONFIRM_UPLOAD;
                adFeedDialog.okText = MyConsts.DIALOG_OK;
                adFeedDialog.cancelText = MyConsts.DIALOG_CANCEL;
                adFeedDialog.action = 1;
                adFeedDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font scale is reset and the theme applied before setContentView, so the inflated
        // layout picks them up.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.invoice_upload);
        toolbar = findViewById(R.id.iu_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        retryView = findViewById(R.id.iu_retry);
        singleDeviceLayout = findViewById(R.id.iu_sdevice);
        multiDeviceLayout = findViewById(R.id.iu_mdevices);
        extraLayout = findViewById(R.id.iu_extra);
        scrollView = findViewById(R.id.iu_sv);
        modelSpinner = findViewById(R.id.iu_spinmodel);
        dummyText = findViewById(R.id.iu_dummytext);
        phoneNumberView = findViewById(R.id.iu_phno);
        invoiceImage = findViewById(R.id.iu_invimage);
        cardImage = findViewById(R.id.iu_cardimg);
        manufacturerView = findViewById(R.id.iu_manufacturer);
        modelView = findViewById(R.id.iu_model);
        carrierView = findViewById(R.id.iu_carrier);
        cancelLink = findViewById(R.id.iu_invcancel);
        cancelLink.setPaintFlags(cancelLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        statusView = findViewById(R.id.iu_invstatus);
        scanButton = findViewById(R.id.iu_invscan);
        Intent intent = getIntent();
        title += intent.getStringExtra("Title");
        title = MyConsts.TITLE_INVOICE_UPLOAD;
        titleView.setText(title);
        progressDialog = new com.quararel.sakonmm.dialogs.Progress(activityContext);
        analyticsProps = new JSONObject();
        mdmDetails = new MDMDetails();
        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        prefs = new MyPrefs(getApplicationContext());
        // Opened here with main-thread queries allowed, because the DAO is called from UI
        // callbacks.
        database = Room.databaseBuilder(getApplicationContext(), MyAppDb.class, "QuararelDB").allowMainThreadQueries().build();
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCameraPermission();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDevices();
            }
        });
        // initDeviceSpinner must run before loadDevices in multi-device mode, since loadDevices
        // adds to the lists it creates.
        deviceCount = intent.getIntExtra("Count", 1);
        if (deviceCount > 1) {
            initDeviceSpinner();
        }
        loadDevices();
        analytics = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);
        // The prompt entry at index 0 resets the view. For a real device, a missing or empty
        // stored invoice id offers the scan button, and any other id triggers a status lookup.
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // Index 0 is the prompt entry; devices start at index 1
                if (index != 0) {
                    showManualFields();
                    // For example, index 2 picks deviceIds.get(1), the second device loaded.
                    deviceId = deviceIds.get(index - 1);
                    String invoiceId = database.getMyDao().getInvoiceId(deviceId);
                    manufacturer = database.getMyDao().getManufacturer(deviceId);
                    phoneNumber = database.getMyDao().getPhoneNumber(deviceId);
                    manufacturerView.setText(manufacturer);
                    Log.v("MM", "MANU::" + manufacturer);
                    if (phoneNumber == null) {
                        phoneNumberView.setText("N/A");
                    } else {
                        phoneNumberView.setText(phoneNumber);
                    }
                    if (manufacturer == null) {
                        if (index == 3) {
                            manufacturerView.setText("LGLS755");
                        } else {
                            manufacturerView.setText("N/A");
                        }
                    } else {
                        manufacturerView.setText(manufacturer);
                    }
                    if (invoiceId == null || invoiceId.equalsIgnoreCase("")) {
                        showScanButtonOnly();
                    } else {
                        checkInvoiceStatus(invoiceId);
                    }
                } else {
                    showNoDevicePrompt();
                }
                // Runs for the prompt too, so index 0 shows the prompt text in the model field.
                String model = modelSpinner.getSelectedItem().toString();
                modelView.setText(model);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cancelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adFeedDialog = new ADialog(activityContext);
                adFeedDialog.message = MyConsts.MSG_CONFIRM_CANCEL;
                adFeedDialog.action = 2;
                adFeedDialog.okText = MyConsts.DIALOG_OK;
                adFeedDialog.cancelText = MyConsts.DIALOG_CANCEL;
                adFeedDialog.show();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Sends queued Mixpanel events before the activity is torn down.
        analytics.flush();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // A denial is remembered in prefs, so later scan taps show the blocked message instead
            // of asking again.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                prefs.saveBoolean(MyConsts.KEY_CAMERA_DENIED, true);
                showSnackbar(activityContext, MyConsts.MSG_CAMERA_DENIED);
            } else {
                launchCamera();
            }
        }
    }

    void showApprovedStatus() {
        statusView.setText(MyConsts.TEXT_APPROVED);
        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checked_o, 0);
        cancelLink.setVisibility(View.GONE);
        showInvoiceImage();
    }


    void showCompletedStatus() {
        statusView.setText(MyConsts.TEXT_COMPLETED);
        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checked_o, 0);
        cancelLink.setVisibility(View.GONE);
        showInvoiceImage();
    }

    /**
     * The state for a device with no invoice yet: only the scan button is shown.
     */
    void showScanButtonOnly() {
        statusView.setVisibility(View.GONE);
        cardImage.setVisibility(View.GONE);
        invoiceImage.setVisibility(View.GONE);
        cancelLink.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
    }

    void launchCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraRequestCode);
    }

    void showManualFields() {
        dummyText.setVisibility(View.VISIBLE);
        extraLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the device list and keeps entries whose DeviceOwnership equals "Personal" in any
     * case, or contains "Employee" with that exact case. Each kept device gets a local invoice row
     * if it has none.
     */
    void loadDevices() {
        // Hides the retry link shown by an earlier failure, so a new attempt starts clean.
        if (retryView.getVisibility() == View.VISIBLE) {
            retryView.setVisibility(View.GONE);
        }
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.GET, MyConsts.MDM_DEVICES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray devices = json.getJSONArray("value");
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        String ownership = device.getString("DeviceOwnership");
                        // For example, "personal" and "EmployeeOwned" pass, while "employee" and
                        // "Corporate" do not.
                        if (ownership.equalsIgnoreCase("Personal") || ownership.contains("Employee")) {
                            String model = device.getString("DeviceModelName");
                            if (model.isEmpty()) {
                                model = MyConsts.NOT_AVAILABLE;
                            }
                            String phno = device.getString("DevicePhoneNumber");
                            String carrierId = device.getString("DeviceCarrierId");
                            // carrierView is overwritten by each kept device with a carrier id, so
                            // in spinner mode it shows the last one.
                            if (carrierId != null && !carrierId.isEmpty()) {
                                carrierView.setText(MyConsts.carrierName(carrierId));
                            }
                            phno = MyConsts.formatPhoneNumber(phno);
                            deviceId = device.getString("Id");
                            String deviceMake = device.getString("DeviceManufacture");
                            if (deviceMake.isEmpty()) {
                                deviceMake = MyConsts.NOT_AVAILABLE;
                            }
                            String deviceName = deviceMake;
                            // A new row gets an empty invoice id and the current imageBytes. Later
                            // screens treat the empty id as "not uploaded yet".
                            if (database.getMyDao().getInvoice(deviceId) == null) {
                                database.getMyDao().insertInvoice(new InvoiceI("", deviceId, phno, deviceName, "", "", "", imageBytes, ""));
                            }
                            // In single mode the first kept device fills the views and ends the
                            // loop, so later devices are ignored.
                            if (deviceCount == 1) {
                                // Kept for the invoice row, as a spinner pick keeps them.
                                manufacturer = deviceName;
                                phoneNumber = phno;
                                manufacturerView.setText(deviceName);
                                phoneNumberView.setText(phno);
                                modelView.setText(model);
                                showSingleDeviceViews();
                                String invoiceId = database.getMyDao().getInvoiceId(deviceId);
                                // The row is inserted above if missing, so its invoice id is ""
                                // until an upload is saved.
                                if (invoiceId.equalsIgnoreCase("")) {
                                    showScanButtonOnly();
                                } else {
                                    checkInvoiceStatus(invoiceId);
                                }
                                break;
                            } else {
                                // In spinner mode the model and id are appended in the same order,
                                // keeping the index n - 1 mapping intact.
                                deviceModelNames.add(model);
                                deviceIds.add(deviceId);
                                manufacturerView.setText(deviceMake);
                            }
                        }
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
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(activityContext, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject json = new JSONObject(errorBody(error));
                        JSONObject errorJson = json.getJSONObject("error");
                        String errMessage = errorJson.getString("message");
                        // An error message containing "expired" opens Register; the snackbar and
                        // retry link are still shown afterwards.
                        if (errMessage.contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }
                        showSnackbar(activityContext, errMessage);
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
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Converts the kept camera result into PNG bytes and a Base64 string. Both are stored in
     * fields, because the upload and the final database row use them.
     */
    public void storeCapturedImage() {
        // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap in the
        // "data" extra.
        capturedBitmap = (Bitmap) cameraIntent.getExtras().get("data");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        imageBytes = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks every 76 characters.
        base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Puts the prompt at index 0 before any device, which is what the listener's index - 1 offset
     * relies on.
     */
    void initDeviceSpinner() {
        deviceModelNames = new ArrayList<>();
        deviceIds = new ArrayList<>();
        deviceModelNames.add(MyConsts.SELECT_DEVICE_PROMPT);
        deviceAdapter = new ArrayAdapter(this, R.layout.invoice_i, deviceModelNames);
        deviceAdapter.setDropDownViewResource(R.layout.invoice_i);
        modelSpinner.setAdapter(deviceAdapter);
        multiDeviceLayout.setVisibility(View.VISIBLE);
        dummyText.setVisibility(View.VISIBLE);
    }

    void showNoDevicePrompt() {
        dummyText.setVisibility(View.VISIBLE);
        extraLayout.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        cardImage.setVisibility(View.GONE);
        invoiceImage.setVisibility(View.GONE);
        cancelLink.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
    }

    /**
     * Clears the image and shows the scan button, so a new invoice can be captured for the device.
     * The CANCEL_UPLOAD flag saved by submitInvoice decides whether the cancelled text stays
     * visible.
     */
    void showCancelledStatus() {
        if (prefs.getBoolean("CANCEL_UPLOAD")) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
        }
        statusView.setText(MyConsts.TEXT_CANCELLED);
        statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_g, 0);
        cardImage.setVisibility(View.GONE);
        invoiceImage.setVisibility(View.GONE);
        cancelLink.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
    }


    // Links an uploaded file to its invoice ticket; returns "NI" on I/O failure
    @SuppressLint("StaticFieldLeak")
    class AttachFiles extends AsyncTask<String, String, String> {
        /**
         * Set on the background thread and read in onPostExecute to choose between saving the
         * invoice and parsing an error.
         */
        int responseCode;

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpURLConnection connection;
                URL url = new URL(MyConsts.TICKET_FILES_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                JSONObject body = new JSONObject();
                try {
                    body.put("TicketId", strings[0]);
                    body.put("FileId", strings[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                writer.write(body.toString());

                writer.flush();
                writer.close();
                outputStream.close();

                responseCode = connection.getResponseCode();
                InputStream inputStream;
                // A status of exactly 200 reads the normal stream; every other code reads the
                // error stream.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }
                // No body (an error sent without one, or another success code) reads as empty text.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line).append("\n");
                }
                connection.disconnect();
                return response.toString().trim();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                return "NI";
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Prefixing "" turns a null result into the text "null", so equals can run without a
            // null check.
            result = "" + result;
            if (result.equals("NI")) {
                showSnackbar(activityContext, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                // Only a 200 reaches the save branch. For example, a 401 with
                // {"error":{"message":"token expired"}} shows that message and opens Register.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String errMessage = json.getJSONObject("error").getString("message");
                        showSnackbar(activityContext, errMessage);
                        if (errMessage.contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.dismiss();
                    // The final row joins the ticket fields from submitInvoice with the device
                    // fields and captured bytes, and the pending view then decodes those same
                    // bytes.
                    database.getMyDao().saveInvoice(new InvoiceI(invoiceId, deviceId, phoneNumber, manufacturer, statusId, affectedItemId, affectedItemTypeId, imageBytes, assignedGroupId));
                    database.getMyDao().insertFeed(new FeedsI("", 9, invoiceId, MyConsts.FEED_INVOICE_UPLOADED));
                    prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);
                    showPendingStatus();
                    try {
                        analyticsProps.put("InvoiceId", invoiceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    analytics.track("Invoice Upload", analyticsProps);
                    alertDialog = new MDMAlert(activityContext, android.R.style.Theme_Light_NoTitleBar);
                    // requestType 5 shows the upload success alert, after the analytics event has
                    // been tracked with the invoice id.
                    alertDialog.requestType = 5;
                    alertDialog.show();
                }
            }
        }
    }
}
