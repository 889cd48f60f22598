/*
 * Builds a dashboard list of device tiles and records ticket status changes. onCreateView reads
 * auth headers from preferences and starts a chain of three GET requests sent through the queue
 * from MySingleton. Ticket statuses are compared with the statuses stored in the local database,
 * and each change updates the stored value, adds a feed entry and raises a counter. A parsed
 * ticket response then starts loadPhoneCarriers, which fills a phone-number-to-carrier map and
 * starts loadDevices, which turns devices into entries of the list shared with the adapter. Each
 * failing step shows a snackbar and the retry button, and a separate AsyncTask mails an HTML
 * enrollment message over SMTP.
 */
package com.quararel.sakonmm.fragments;

import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.adapters.DashboardA;
import com.quararel.sakonmm.dialogs.EmailAlert;
import com.quararel.sakonmm.items.DashboardI;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.items.InvoiceI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends Fragment {

    //Properties
    TextView noEmailText, retryButton;
    LinearLayout noDataLayout;
    RecyclerView recyclerView;
    DashboardA adapter;
    /**
     * Recreated for every send, because an AsyncTask instance can execute only once.
     */
    SendMail sendMailTask;
    com.quararel.sakonmm.dialogs.Progress progressDialog;
    /**
     * Backing list handed to the adapter in onCreateView. loadDevices mutates it in place and then
     * notifies the adapter, so the adapter only sees changes if this same list object is kept.
     */
    ArrayList<DashboardI> items;
    EmailAlert emailAlert;
    MainPage mainPage;
    MyAppDb database;
    MyPrefs prefs;
    /**
     * Value of the "DATA" fragment argument. It is written back to the "DATA" preference after
     * ticket processing and on expired sessions, while the carrier and device steps write "N/A"
     * there instead.
     */
    String dataArg;
    /**
     * Set by sendEnrollmentEmail before SendMail executes; the task builds its message from this
     * session in the background, so it has to be assigned before execute is called.
     */
    Session mailSession = null;
    LinearLayoutManager layoutManager;
    private List<InvoiceI> invoices;
    MixpanelAPI mixpanel = null;
    /**
     * Maps a normalized phone number to a carrier id. loadPhoneCarriers fills it and loadDevices
     * reads it, removing each matched entry so that a number's carrier is applied once per load.
     */
    HashMap<String,String> phoneCarriers;

    //Volley Params
    Map<String, String> requestHeaders = new HashMap<>();

    //Insert position for corporate wireless tiles
    int corporateInsertPos = 0;

    /**
     * Relies on onCreateView having run, since mixpanel is only assigned there; flushing sends any
     * queued analytics events before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        corporateInsertPos = 0;
        mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Anchors the snackbar to the activity's content view, so the fragment must be attached to an
     * activity. Padding, colors and font are applied to the snackbar's own view and its text child
     * before it is shown.
     */
    void showSnackbar(String text) {
        Snackbar snackbar = Snackbar
                .make(getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setPadding(15,15,15,15);
        sbView.setBackgroundColor(getResources().getColor(R.color.grey));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(16);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.bold));
        snackbar.show();
    }

    /**
     * Sends the enrollment mail only when the text after the first '@' matches one fixed domain,
     * ignoring case; otherwise only a snackbar is shown. For "user@host" the split gives ["user",
     * "host"] and index 1 is "host". An address without '@' yields a one-element array, and
     * indexing [1] then throws.
     */
    public void sendEnrollmentEmail(String email) {
        prefs.getString(MyConsts.KEY_MDM_APP);
        String[] emailParts = email.split("@");

        if(emailParts[1].equalsIgnoreCase("acme.example")) {
            // Mail session properties
            Properties properties = new Properties();

            // Setup mail server
            properties.put("mail.smtp.host", MyConsts.SMTP_HOST);
            // Using the SSL socket factory on the SMTP port makes the connection encrypted from
            // the first byte. Setting auth to "true" makes JavaMail ask the Authenticator below
            // for credentials.
            properties.put("mail.smtp.socketFactory.port", MyConsts.SMTP_PORT);
            properties.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.port", MyConsts.SMTP_PORT);

            // Session.getDefaultInstance returns one session shared across the process, and the
            // properties and authenticator from the first call are the ones it keeps.
            mailSession = Session.getDefaultInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("mdmsupport@mail.acme.example",MyConsts.SMTP_PASSWORD);
                }
            });
            sendMailTask = new SendMail(email);
            // The greeting uses the stored first name. The body is HTML, which matches the content
            // type SendMail sets on the message.
            String content = "Hi " + prefs.getString(MyConsts.KEY_FIRST_NAME) + "," +
                    "<br/><br/>Congratulations and thank you for successfully registering into Acme’s BYOD program." +
                    "<br/><br/>To enroll your mobile device(s) or laptop, please open this email in the device you are planning to enroll and click on the link below to download the MDM application from your device’s Appstore." +
                    "<br/><br/>" +
                    "For iOS devices <a href=\"https://itunes.apple.com/us/app/intune-company-portal/id719171358?mt=8\">click here</a>" +
                    "<br/>" +
                    "For Android users <a href=\"https://play.google.com/store/apps/details?id=com.microsoft.windowsintune.companyportal\">click here</a>" +
                    "<br/>" +
                    "For Windows Laptops and Desktops <a href=\"https://www.microsoft.com/en-in/p/company-portal/9wzdncrfj3pz?activetab=pivot%3Aoverviewtab\">click here</a>" +
                    "<br/><br/>" +
                    "There are enrollment guides for every device type available for reference on Sharepoint" +
                    "<br/>" +
                    "To download step by step enrollment guides <a href=\"https://login.microsoftonline.com/YOUR_TENANT_ID/oauth2/authorize?client_id=00000003-0000-0ff1-ce00-000000000000&response_mode=form_post&response_type=code%20id_token&resource=00000003-0000-0ff1-ce00-000000000000&scope=openid&nonce=YOUR_NONCE&redirect_uri=https:%2F%2Fportal.sharepoint.example%2F_forms%2Fdefault.aspx&wsucxt=1&cobrandid=YOUR_COBRAND_ID&client-request-id=YOUR_CLIENT_REQUEST_ID\">click here</a>" +
                    "<br/><br/>" +
                    "In case you face any issues with enrollment, please reach out to support team via email @ mdmsupport@acme.example" +
                    "<br/><br/>" +
                    "Regards," +
                    "<br/>" +
                    "Acme Mobility Support";
            // The content string reaches doInBackground as params[0]; the recipient was fixed in
            // the constructor.
            sendMailTask.execute(content);
        }else {
            showSnackbar("Your organization has not enabled email communications on Acme Mobility App.");
        }
    }

    /**
     * First step of the load chain. Only a response that parses fully moves on to
     * loadPhoneCarriers, and that step in turn starts loadDevices.
     */
    void fetchInvoiceStatuses() {
        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }

        progressDialog.show();

        StringRequest jsonRequest = new StringRequest(Request.Method.GET, MyConsts.TICKETS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body must be a JSON object with a "value" array. Any missing key throws
                    // JSONException, which skips the rest of the loop and the call to
                    // loadPhoneCarriers, while the dialog dismissal and the "DATA" save below
                    // still run.
                    JSONObject json = new JSONObject(response);
                    JSONArray value = json.getJSONArray("value");
                    for(int i = 0; i < value.length(); i++){
                        JSONObject ticket = value.getJSONObject(i);
                        String id = ticket.getString("Id");
                        // Two DAO lookups on the same ticket id; a null result means no status is
                        // stored in that table, and an id with neither is ignored.
                        String invoiceStatus = database.getMyDao().getInvoiceStatusById(id);
                        String statusId = ticket.getString("StatusId");
                        String summary = ticket.getString("Summary");
                        String requestStatus = database.getMyDao().getInvoiceStatus(id);
                        // The invoice branch takes precedence. If a stored invoice status exists
                        // and differs from the server's StatusId (case-insensitive), only this
                        // branch runs, even when the request status would also differ. Example:
                        // stored "13" and server "14" leads to an update, a feed entry and a
                        // counter increase.
                        if (invoiceStatus != null && !statusId.equalsIgnoreCase(invoiceStatus)) {
                            // The last changed status is kept in preferences; loadDevices later
                            // passes it to the stipend tile.
                            prefs.saveString(MyConsts.KEY_INVOICE_STATUS, statusId);
                            database.getMyDao().updateInvoiceStatus(statusId, id);
                            try {
                                // Adds a "Status" field, set to the ticket id, to the JSON object
                                // sent to analytics below.
                                ticket.put("Status", id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only StatusId "14" or "15" inserts a feed entry. Any other changed
                            // value still updates the database, the feed counter and analytics.
                            if(statusId.equalsIgnoreCase("14")){
                                database.getMyDao().insertFeed(new FeedsI("", 10, ticket.getString("Id"), MyConsts.FEED_INVOICE_14));
                            } else
                            if(statusId.equalsIgnoreCase("15")){
                                database.getMyDao().insertFeed(new FeedsI("", 11, ticket.getString("Id"), MyConsts.FEED_INVOICE_15));
                            }
                            // Adds one per changed ticket, whether or not a feed entry was
                            // inserted, then asks the main page to refresh its counter.
                            prefs.saveInt(MyConsts.KEY_FEED_COUNT,prefs.getInt(MyConsts.KEY_FEED_COUNT)+1);
                            mainPage.updateCounter();
                            mixpanel.track("Invoice Status Changed", ticket);
                        } else if (requestStatus != null && !statusId.equalsIgnoreCase(requestStatus)) {
                            prefs.saveString(MyConsts.KEY_INVOICE_STATUS, statusId);
                            database.getMyDao().updateRequestStatus(statusId, id);
                            try {
                                ticket.put("Status", id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Unlike invoice entries, request feed entries carry the ticket's
                            // Summary text.
                            if(statusId.equalsIgnoreCase("14")){
                                database.getMyDao().insertFeed(new FeedsI(summary, 0, ticket.getString("Id"), MyConsts.FEED_REQUEST_14));
                            } else
                            if(statusId.equalsIgnoreCase("15")){
                                database.getMyDao().insertFeed(new FeedsI(summary, 0, ticket.getString("Id"), MyConsts.FEED_REQUEST_15));
                            }
                            prefs.saveInt(MyConsts.KEY_FEED_COUNT,prefs.getInt(MyConsts.KEY_FEED_COUNT)+1);
                            mainPage.updateCounter();
                            mixpanel.track("Other request Status Changed", ticket);
                        }
                    }
                    // Marks the step as complete only after every ticket has been processed, just
                    // before the next step starts.
                    prefs.saveString("EE", "true");
                    loadPhoneCarriers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                // Runs for every successful HTTP response, including one whose JSON failed to
                // parse.
                prefs.saveString("DATA",dataArg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Timeouts and connectivity failures have no useful body, so only these get the
                // generic network message; all other errors are parsed for a server message.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        // Expects an error body shaped like {"error":{"message":...}}. If that
                        // parse fails, the exception is only logged and no message appears, but
                        // the retry button is still shown.
                        JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error)).getJSONObject("error");
                        String message = jsonObject.getString("message");
                        // A message containing "expired" shows the session notice, saves state and
                        // opens Register after a one-second delay. Execution then continues, so
                        // the server's own message is shown as a snackbar as well.
                        if(message.contains("expired")){
                            showSnackbar(MyConsts.MSG_SESSION_EXPIRED);
                            prefs.saveString("DATA",dataArg);
                            prefs.saveString("EE","N/A");
                            // The Handler binds to the looper of the thread running this callback,
                            // and the Runnable runs there after 1000 ms.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Dashboard.this.startActivity(new Intent(getActivity(), Register.class));
                                }
                            }, 1000);
                        }
                        showSnackbar(jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Shown for every error type, so the user can restart from the carrier step.
                retryButton.setVisibility(View.VISIBLE);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }
        };
        // 15-second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 15
        // seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, (float) 1.0));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsonRequest);
    }

    /**
     * Final step of the chain; turns the device list into tiles. Only devices whose DeviceStatusId
     * is exactly "1806" are added, and every other device is skipped.
     */
    void loadDevices() {
        progressDialog.show();
        if (noDataLayout.getVisibility() == View.VISIBLE) {
            noDataLayout.setVisibility(View.GONE);
        }
        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }

        StringRequest jsonRequest = new StringRequest(Request.Method.GET, MyConsts.MDM_DEVICES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray value = json.getJSONArray("value");
                    // Declared outside the loop, so after the loop they hold the values of the
                    // last device added. The stipend tile below uses manufacturer and carrier from
                    // that device.
                    String imei = "", platform = "", manufacturer = "", model = "";
                    String phone_number = "", deviceStatus= "";
                    String device_id = "", ownership = "", carrier = "";
                    int personalDevices = 0;
                    for(int i = 0; i < value.length(); i++){
                        JSONObject device = value.getJSONObject(i);
                        deviceStatus = device.getString("DeviceStatusId");
                        if(deviceStatus.equals("1806")) {
                            ownership = device.getString("DeviceOwnership");
                            model = device.getString("DeviceModelName");
                            imei = device.getString("IMEI");
                            platform = device.getString("Platform");
                            manufacturer = device.getString("DeviceManufacture");
                            // Joins maker and model on two lines. For maker "M" and model "X1" the
                            // text is "M\nX1"; an empty model replaces the whole text with
                            // NOT_AVAILABLE below.
                            manufacturer += "\n"+model;
                            phone_number = device.getString("DevicePhoneNumber");
                            // An empty number or "0" both count as having no number, and that
                            // value decides WiFi versus wireless tiles below.
                            if(phone_number.equals("") || phone_number.equals("0")) {
                                phone_number = MyConsts.NOT_AVAILABLE;
                            }
                            carrier = device.getString("DeviceCarrierId");
                            // The carrier list is consulted only when the device reports no
                            // carrier. The number is normalized the same way as the keys stored by
                            // loadPhoneCarriers, so formatting differences still match.
                            if (carrier.isEmpty() || carrier.equals("0")) {
                                String normalizedNumber = MyConsts.normalizePhoneNumber(phone_number);
                                if (phoneCarriers.containsKey(normalizedNumber)) {
                                    carrier = phoneCarriers.get(normalizedNumber);
                                    // Removing the entry means a second device with the same
                                    // number falls back to NOT_AVAILABLE.
                                    phoneCarriers.remove(normalizedNumber);
                                } else {
                                    carrier = MyConsts.NOT_AVAILABLE;
                                }
                            }
                            device_id = device.getString("Id");
                            if (model.isEmpty()) {
                                manufacturer = MyConsts.NOT_AVAILABLE;
                            }
                            // "Personal" in any case, or any ownership containing "Employee"
                            // (case-sensitive), counts as personal. These tiles are appended at
                            // the end of the list.
                            if (ownership.equalsIgnoreCase("Personal") || ownership.contains("Employee")) {
                                personalDevices++;
                                String tileTitle = "BYO: WiFi Service";
                                if(phone_number.equals(MyConsts.NOT_AVAILABLE)){
                                    tileTitle = "BYO: WiFi Service";
                                } else {
                                    String mobilityType = prefs.getString("MobilityType");
                                    if(mobilityType.equals("IL")) {
                                        tileTitle = "BYO: Device + Service";
                                    } else {
                                        tileTitle = "BYO: Device + Service";
                                    }
                                }
                                // Personal tiles use type 2 and leave out the model argument that
                                // the corporate tiles pass.
                                items.add(new DashboardI(2,tileTitle,manufacturer, device_id, imei,phone_number, platform, carrier, 0));
                            } else {
                                // Ownership values that are neither personal nor "Corporate" add
                                // no tile.
                                if (ownership.equalsIgnoreCase("Corporate")) {
                                    if (phone_number.equals(MyConsts.NOT_AVAILABLE)) {
                                        // Corporate tiles without a number are always inserted at
                                        // index 0, so a later one ends up before an earlier one.
                                        items.add(0, new DashboardI(1,"Corporate WiFi Service",manufacturer, device_id, model, imei,phone_number, platform, carrier, 0));
                                    } else {
                                        // Corporate tiles with a number go at the running index,
                                        // which keeps them in arrival order among themselves.
                                        // Trace: wireless A goes to 0 and the index becomes 1;
                                        // WiFi B goes to 0, giving [B, A]; wireless C goes to 1,
                                        // giving [B, C, A].
                                        items.add(corporateInsertPos, new DashboardI(1,"Corporate Wireless Service",manufacturer, device_id, model, imei,phone_number, platform, carrier, 0));
                                        corporateInsertPos += 1;
                                    }
                                }
                            }
                        }
                    }
                    // Adds one stipend tile at the end, only when at least one personal device was
                    // found and the stored mobility type is "IL". It counts all personal devices
                    // and carries the saved invoice status.
                    if (personalDevices > 0) {
                        String mobilityType = prefs.getString(MyConsts.KEY_MOBILITY_TYPE);
                        if (mobilityType.equals("IL")) {
                            boolean isStakeRate = prefs.getString(MyConsts.KEY_STAKE_RATE).equalsIgnoreCase("true");
                            items.add(new DashboardI(3, "BYO Stipend: Device + Service", manufacturer, carrier, personalDevices, isStakeRate, prefs.getString(MyConsts.KEY_INVOICE_STATUS)));
                        }
                    }
                    // Notifies the adapter once, after all inserts, because items was changed in
                    // place.
                    adapter.notifyDataSetChanged();
                    // The empty state appears only when no tile exists at all after the loop.
                    if (items.size() == 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    JSONObject personalCount = new JSONObject();
                    try {
                        personalCount.put("Count", personalDevices);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("Personal Device Count", personalCount);
                    JSONObject corporateCount = new JSONObject();
                    try {
                        // When any personal device exists, one more is subtracted from the total.
                        // For example, 5 tiles with 2 personal devices gives 5 - 2 - 1 = 2.
                        if(personalDevices>0) {
                            corporateCount.put("Count", items.size() - personalDevices - 1);
                        } else {
                            corporateCount.put("Count", items.size() - personalDevices);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mixpanel.track("Corporate Device Count", corporateCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                // Runs after every successful HTTP response, including one whose JSON failed to
                // parse.
                prefs.saveString("DATA","N/A");
                prefs.saveString("EE", "true");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error)).getJSONObject("error");
                        String message = jsonObject.getString("message");
                        // Here Register opens immediately, with no delay. The server message
                        // snackbar still runs afterwards.
                        if(message.contains("expired")){
                            showSnackbar(MyConsts.MSG_SESSION_EXPIRED);
                            prefs.saveString("DATA",dataArg);
                            prefs.saveString("EE","N/A");
                            Dashboard.this.startActivity(new Intent(getActivity(), Register.class));
                        }
                        showSnackbar(jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                retryButton.setVisibility(View.VISIBLE);
                // Runs after the expired branch too, so "DATA" ends as "N/A" in every error case
                // of this step.
                prefs.saveString("DATA","N/A");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, (float) 1.0));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsonRequest);
    }

    /**
     * Middle step of the chain and also the retry button's target, so a retry reloads carriers and
     * devices but not ticket statuses.
     */
    void loadPhoneCarriers() {

        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }

        if (noDataLayout.getVisibility() == View.VISIBLE) {
            noDataLayout.setVisibility(View.GONE);
        }

        progressDialog.show();

        StringRequest jsonRequest = new StringRequest(Request.Method.GET, MyConsts.SERVICE_NUMBERS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray value = json.getJSONArray("value");
                    for(int i = 0; i < value.length(); i++){
                        JSONObject carrierInfo = value.getJSONObject(i);
                        // Keys are normalized numbers. A number listed twice keeps the CarrierId
                        // of its last occurrence.
                        phoneCarriers.put(MyConsts.normalizePhoneNumber(carrierInfo.getString("PhoneNumber")), carrierInfo.getString("CarrierId"));
                    }
                    // Starts the device request, which shows the dialog again, before this handler
                    // dismisses the dialog and writes preferences below.
                    loadDevices();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                prefs.saveString("DATA","N/A");
                prefs.saveString("EE","true");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Unlike the other steps, a timeout or network failure here also saves dataArg and
                // opens Register.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(MyConsts.NETWORK_ERROR_MESSAGE);
                    prefs.saveString("DATA",dataArg);
                    Dashboard.this.startActivity(new Intent(getActivity(), Register.class));
                }  else {
                    try {
                        JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error)).getJSONObject("error");
                        String message = jsonObject.getString("message");
                        if(message.contains("expired")){
                            showSnackbar(MyConsts.MSG_SESSION_EXPIRED);
                            prefs.saveString("DATA",dataArg);
                            prefs.saveString("EE","N/A");
                            Dashboard.this.startActivity(new Intent(getActivity(), Register.class));
                            // Returning early skips the retry button, since the user is being sent
                            // to Register.
                            return;
                        } else {
                            showSnackbar(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                retryButton.setVisibility(View.VISIBLE);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() {
                return requestHeaders;
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, (float) 1.0));
        MySingleton.getInstance(getActivity()).addToRequestQueue(jsonRequest);
    }

    /**
     * Runs the SMTP send off the main thread. As an inner class it uses the fragment's
     * mailSession, progressDialog and showSnackbar.
     */
    @SuppressLint("StaticFieldLeak")
    class SendMail extends AsyncTask<String, Void, String> {

        String recipient;
        SendMail(String to){
            this.recipient = to;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                MimeMessage message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress("mdmsupport@mail.acme.example"));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                message.setSubject("BYOD Enrollment");
                message.setContent(params[0],"text/html; charset=utf-8");

                // A blocking network call, which is why it sits in doInBackground rather than on
                // the UI thread.
                Transport.send(message);
            }catch(MessagingException e) {
                return "SW";
            } catch(Exception e) {
                return "NI";
            }
            return null;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Prefixing "" turns a null success result into "null", so equals can run without a
            // null check and falls through to the success message.
            String resultText = "" + result;
            String msg;
            if(resultText.equals("NI")){
                msg = MyConsts.NETWORK_ERROR_MESSAGE;
            } else if(resultText.equals("SW")){
                msg = "Something went wrong";
            } else {
                msg = "Mail successfully sent to "+recipient;
            }
            showSnackbar(msg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dashboard, container, false);
        //Layout reference
        corporateInsertPos = 0;
        recyclerView = rootView.findViewById(R.id.da_list);
        retryButton = rootView.findViewById(R.id.da_retry);
        noDataLayout = rootView.findViewById(R.id.da_nodata);
        noEmailText = rootView.findViewById(R.id.da_noemail);

        items = new ArrayList<>();
        prefs = new MyPrefs(getActivity());
        progressDialog = new com.quararel.sakonmm.dialogs.Progress(getActivity());
        mainPage = (MainPage) getActivity();
        // allowMainThreadQueries is needed because every DAO call in this class runs on the main
        // thread, both here and in the Volley callbacks.
        database = Room.databaseBuilder(getActivity(), MyAppDb.class, "QuararelDB").allowMainThreadQueries().build();

        // Header values are read from preferences once per view creation. A token saved later is
        // used only after onCreateView runs again.
        requestHeaders.put("Accept", "application/json");
        requestHeaders.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        requestHeaders.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
        // The fragment must be created with an arguments bundle. A bundle without a "DATA" key
        // leaves dataArg null.
        dataArg = getArguments().getString("DATA");
        phoneCarriers = new HashMap<>();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts from the carrier step.
                loadPhoneCarriers();
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        adapter = new DashboardA(items, mainPage);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        mixpanel = MixpanelAPI.getInstance(getActivity(), MyConsts.MIXPANEL_TOKEN);

        invoices = database.getMyDao().getAllInvoices();
        Log.d("DB", invoices.toString());

        fetchInvoiceStatuses();

        emailAlert = new EmailAlert(getActivity(), this);


        // Tapping the no-email text opens the email dialog created above.
        noEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailAlert.show();
            }
        });
        return rootView;
    }
}
