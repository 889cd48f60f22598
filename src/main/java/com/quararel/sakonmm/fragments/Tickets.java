/*
 * Loads the user's tickets from a web service and shows them split into open and closed tabs.
 * fetchTickets sends one Volley GET with auth headers, keeps the raw body in responseJson, and
 * loadTickets filters that cached JSON by the chosen tab into ticketsList. The adapter holds the
 * same list. Switching tabs re-filters the cached body without a new request. A failed request
 * shows a snackbar and a retry prompt, and tapping retry or pulling to refresh calls fetchTickets
 * again.
 */
package com.quararel.sakonmm.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.adapters.TicketA;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.TicketI;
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

public class Tickets extends Fragment {

    TabLayout tabLayout;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    TicketA adapter;
    ArrayList<TicketI> ticketsList;
    Progress progress;

    TextView noTicketsText, retryText;
    MainPage mainPage;
    MyPrefs prefs;

    /**
     * Raw body of the last successful response; loadTickets parses it again on each tab change.
     */
    String responseJson;
    /**
     * 0 is the open tab and 1 the closed tab, matching the order the tabs are added in
     * onCreateView.
     */
    int selectedTab = 0;
    /**
     * Set by pull-to-refresh so fetchTickets dismisses the progress dialog instead of showing it,
     * since the swipe spinner is already visible.
     */
    boolean isRefreshing = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tickets, container, false);
        // Reset because each new view adds the open tab as selected again.
        selectedTab = 0;

        mainPage = (MainPage) getActivity();

        refreshLayout = view.findViewById(R.id.pull_to_refresh);

        recyclerView = view.findViewById(R.id.tt_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainPage));
        ticketsList = new ArrayList<>();
        adapter = new TicketA(mainPage, ticketsList);
        recyclerView.setAdapter(adapter);

        noTicketsText = view.findViewById(R.id.tt_notickets);
        prefs = new MyPrefs(mainPage);
        tabLayout = view.findViewById(R.id.tt_tabs);

        tabLayout.setTabIndicatorFullWidth(false);
        // The true argument selects this tab on creation. The selection listener is attached
        // later, so this does not call loadTickets.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.openreq)), true);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.closedreq)));

        retryText = view.findViewById(R.id.tt_retry);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Re-filters only while the retry prompt is hidden, i.e. no fetch failure is being
                // shown. selectedTab is updated in any case, so the next response is filtered for
                // this tab.
                selectedTab = tab.getPosition();
                if (retryText.getVisibility() == View.GONE) {
                    recyclerView.stopScroll();
                    loadTickets(tab.getPosition());
                }
            }
        });

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchTickets();
            }
        });

        fetchTickets();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshing = true;
                fetchTickets();
            }
        });

        return view;
    }

    /**
     * Anchors a long snackbar to the activity's content view and styles it with a grey background,
     * 15-pixel padding and white, centered, 16sp bold text. The text view is found through the
     * support library's snackbar_text id.
     */
    void showSnackbar(String text) {
        View parentLayout = getActivity().findViewById(android.R.id.content);
        int color = getResources().getColor(R.color.grey);
        int textColor = getResources().getColor(R.color.white);

        Snackbar snackbar = Snackbar.make(parentLayout, text, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setPadding(15, 15, 15, 15);
        snackBarView.setBackgroundColor(color);

        TextView snackbarText = snackBarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(textColor);
        snackbarText.setTextSize(16);
        snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        Typeface face = ResourcesCompat.getFont(getActivity(), R.font.bold);
        snackbarText.setTypeface(face);

        snackbar.show();
    }

    /**
     * ticketsList is cleared in place, not replaced, because the adapter holds this exact list.
     * For example, with three tickets whose IsClosed values are false, true and false, position 0
     * keeps two of them and position 1 keeps one. Any other position keeps none and shows the
     * closed-tickets message.
     */
    void loadTickets(int position) {
        if (ticketsList.size() != 0) {
            ticketsList.clear();
        }
        if (noTicketsText.getVisibility() == View.VISIBLE) {
            noTicketsText.setVisibility(View.GONE);
        }
        try {
            // An unparsable body or a missing key makes the whole load stop at the JSONException,
            // which is only printed.
            JSONObject jsonObject = new JSONObject(responseJson);
            JSONArray jsonArray = jsonObject.getJSONArray("value");
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject ticket = jsonArray.getJSONObject(i);
                boolean isClosed = ticket.getBoolean("IsClosed");
                if (position == 0 && !isClosed) {
                    ticketsList.add(new TicketI(ticket.getString("Summary"), ticket.getString("Description"), ticket.getString("CreatedDate"), ticket.getString("Id")));
                } else if (position == 1 && isClosed) {
                    ticketsList.add(new TicketI(ticket.getString("Summary"), ticket.getString("Description"), ticket.getString("CreatedDate"), ticket.getString("Id")));
                }
            }

            if (ticketsList.size() == 0) {
                noTicketsText.setVisibility(View.VISIBLE);
                noTicketsText.setText((position == 0) ? MyConsts.NO_OPEN_TICKETS : MyConsts.NO_CLOSED_TICKETS);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the retry prompt and creates the progress dialog once, then reuses it on later calls.
     */
    void fetchTickets() {
        if (retryText.getVisibility() == View.VISIBLE) {
            retryText.setVisibility(View.GONE);
        }
        if (progress == null) {
            progress = new Progress(mainPage);
        }
        if (isRefreshing) {
            progress.dismiss();
            isRefreshing = false;
        } else
            progress.show();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, MyConsts.TICKETS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The user may have left the tab before the answer came.
                        if (!isAdded()) return;
                        // The body is filtered with selectedTab as it is when the answer arrives,
                        // so a tab chosen during the request is honoured.
                        responseJson = response;
                        Log.v("Tab", "Position::" + selectedTab);
                        loadTickets(selectedTab);
                        progress.dismiss();
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                progress.dismiss();
                // Timeouts and connection failures get a generic message. Other errors are read as
                // a JSON body of the form {"error":{"message":...}}. A message containing
                // "expired" also opens Register, but the snackbar is still shown.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject errorJson = new JSONObject(MyActivity.errorBody(error));
                        JSONObject errorObject = errorJson.getJSONObject("error");
                        if (errorObject.getString("message").contains("expired")) {
                            startActivity(new Intent(mainPage, Register.class));
                        }
                        showSnackbar(errorObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Every handled failure ends with the retry prompt visible and the swipe spinner
                // stopped.
                retryText.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                // Header values are read from prefs when Volley builds the request, so a token
                // saved after fetchTickets was called is still used.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return headers;
            }

        };
        // With a 15000 ms timeout, one retry and a backoff multiplier of 1, Volley grows the
        // timeout by 15000 × 1, so the retry waits up to 30 s. That makes about 45 s in the worst
        // case.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1,
                1));
        // The request goes on the app-wide queue from MySingleton; Volley delivers both callbacks
        // on the main thread.
        MySingleton.getInstance(mainPage).addToRequestQueue(stringRequest);
    }
}
