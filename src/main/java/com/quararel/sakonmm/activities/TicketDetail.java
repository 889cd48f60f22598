/*
 * Shows one support ticket whose id comes in the intent extra. loadTicket sends an authorised GET
 * for that id, fills the detail views from the JSON reply and maps known status ids to labels and
 * icons. The scroll view with the details appears only after a full parse; a parse failure or a
 * request error shows the retry link, which calls loadTicket again. An error message containing
 * "expired" sends the user to Register, and the call button opens TalkToUs.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketDetail extends MyActivity {

    TextView titleView, idView, summaryView, dateView, assignedView, statusView,
            reporterView, commentView, commentDateView, retryView, descriptionView;
    ImageButton callButton;
    ScrollView scrollView;

    Progress progressDialog;
    MyPrefs prefs;

    String ticketId;

    /**
     * Lets the anonymous listeners refer to this activity without writing TicketDetail.this.
     */
    TicketDetail activity = this;

    View toolbar;

    /**
     * Hides any earlier retry link, shows the shared progress dialog and queues the GET; the
     * listeners below fill the views or show the retry link.
     */
    void loadTicket(String id) {

        if (retryView.getVisibility() == View.VISIBLE)
            retryView.setVisibility(View.GONE);

        // Created on the first load and reused by retries.
        if (progressDialog == null)
            progressDialog = new Progress(activity);

        progressDialog.show();

        // The id is appended in parentheses, e.g. id "1234" requests TICKETS_URL + "(1234)".
        StringRequest myReq = new StringRequest(Request.Method.GET, MyConsts.TICKETS_URL
                + "(" + id + ")", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject ticketJson;
                try {
                    ticketJson = new JSONObject(response);

                    String date = ticketJson.getString("CreatedDate");
                    // Keeps the first ten characters of CreatedDate, the date part of a timestamp
                    // such as "yyyy-MM-ddTHH:mm".
                    date = date.substring(0, 10);
                    dateView.setText(date);

                    String assignedTo = ticketJson.getString("AssignedTo");

                    // An empty AssignedTo is replaced with the unassigned label.
                    if (assignedTo.isEmpty())
                        assignedTo = MyConsts.UNASSIGNED_TEXT;

                    assignedView.setText(assignedTo);

                    String rawstatus = ticketJson.getString("StatusId");

                    String status;

                    // Known status ids get a fixed label and icon; the icon stays from an earlier
                    // load when a later load reports an unknown id.
                    switch (rawstatus) {
                        case "14":
                            status = "Closed - Fixed";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        case "15":
                            status = "Closed - Not Valid";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.close_g, 0, 0, 0);
                            break;
                        case "40":
                            status = "Open - New";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timer, 0, 0, 0);
                            break;
                        case "41":
                            status = "Open - Accepted";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        case "42":
                            status = "Open - Tested";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        case "327":
                            status = "Open - Fixed";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        case "1213":
                            status = "Open - Customer Action";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        case "1214":
                            status = "Open - Vendor Action";
                            statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_o, 0, 0, 0);
                            break;
                        default:
                            // unknown status ids are shown as received
                            status = rawstatus;
                            break;
                    }

                    statusView.setText(status);

                    summaryView.setText(ticketJson.getString("Summary"));
                    descriptionView.setText(ticketJson.getString("Description"));
                    reporterView.setText(ticketJson.getString("LastUpdatedBy"));

                    String lastComment = ticketJson.getString("LastComment");

                    // org.json returns the text "null" from getString for a JSON null, so both
                    // that and an empty string show the placeholder.
                    if (lastComment.isEmpty() || lastComment.equals("null"))
                        lastComment = "No new comments";

                    commentView.setText(lastComment);

                    String lastUpdatedDate = ticketJson.getString("LastUpdatedDate");

                    try {
                        // Cuts at the first "T", so for "abcdTxyz" only "abcd" is kept; with no
                        // "T", indexOf gives -1 and substring throws, which the catch absorbs.
                        lastUpdatedDate = lastUpdatedDate.substring(0, lastUpdatedDate.indexOf("T"));
                    } catch (Exception e) {
                        // no time part: keep the value as it is
                    }

                    commentDateView.setText(lastUpdatedDate);

                    // The details only become visible once every field has parsed; after a
                    // JSONException they stay hidden and the retry link shows.
                    scrollView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    retryView.setVisibility(View.VISIBLE);
                }

                // Dismissed whether the parse worked or not.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();

                // Volley's NoConnectionError is a subclass of NetworkError, so no-connection
                // failures also take this branch.
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    JSONObject errorJson;
                    try {
                        errorJson = new JSONObject(errorBody(error));
                        JSONObject errorObject = errorJson.getJSONObject("error");

                        String message = errorObject.getString("message");

                        // An expired message opens Register and finishes this screen, yet the
                        // snackbar and retry link below still run.
                        if (message.contains("expired")) {
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            finish();
                        }

                        showSnackbar(activity, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The retry link is shown after every error, including the expired case.
                retryView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return headers;
            }
        };

        // Same policy as elsewhere: 15 s first try, one retry with a 30 s timeout.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1, 1.0f
        ));

        // Queued through MySingleton with the application context.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(myReq);
    }

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.ticket_detail);

        toolbar = findViewById(R.id.td_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(getString(R.string.request_details));

        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollView = findViewById(R.id.td_sv);

        idView = findViewById(R.id.td_id);
        summaryView = findViewById(R.id.td_title);
        dateView = findViewById(R.id.td_date);
        assignedView = findViewById(R.id.td_assigned);
        statusView = findViewById(R.id.td_status);
        descriptionView = findViewById(R.id.td_desc);
        reporterView = findViewById(R.id.td_user);
        commentView = findViewById(R.id.td_comment);
        commentDateView = findViewById(R.id.td_commentdate);

        retryView = findViewById(R.id.td_retry);
        callButton = findViewById(R.id.td_call);

        prefs = new MyPrefs(getApplicationContext());

        // The id is shown right away from the extra, before the ticket loads; the retry link reads
        // the extra again rather than this field.
        ticketId = getIntent().getStringExtra(MyConsts.TICKET_ID);

        idView.setText(ticketId);

        loadTicket(ticketId);

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTicket(getIntent().getStringExtra(MyConsts.TICKET_ID));
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the call and callback screen with the right slide animation.
                startActivity(new Intent(activity.getApplicationContext(), TalkToUs.class));
                animateRightTransition();
            }
        });
    }
}
