/*
 * Runs a five-tab main screen in which each tab label swaps one fragment into the mp_dummy
 * container. The first tab comes from the intent's data URI, a stored "DATA" preference, the
 * "position" extra or saved instance state. Each show method sets currentTab, the subtitle and the
 * highlighted label before showFragment replaces the container, and tab clicks first pass the old
 * currentTab to resetTab so only one label stays highlighted. At creation the shared headers map
 * is filled and a Volley request for self-service tickets is queued; its reply sets ticketCount
 * and otherTicketSelected, which showFragment hands to the assistant tab. A Retrofit survey call
 * refreshes the survey badge, and a broadcast receiver flags theme changes so that onResume
 * restarts the screen.
 */
package com.quararel.sakonmm.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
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
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.fragments.Assistant;
import com.quararel.sakonmm.fragments.Dashboard;
import com.quararel.sakonmm.fragments.Feeds;
import com.quararel.sakonmm.fragments.Settings;
import com.quararel.sakonmm.fragments.Tickets;
import com.quararel.sakonmm.items.DynamicSupportResponse;
import com.quararel.sakonmm.items.SurveyMonkeyResponse;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;
import com.quararel.sakonmm.networkretrofit.GetDataService;
import com.quararel.sakonmm.networkretrofit.RetrofitClientInstance;
import com.quararel.sakonmm.networkretrofit.request.MonkeyRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class MainPage extends MyActivity {

    /**
     * Static, so every instance shares it and it outlives this activity. It is set true just
     * before a deep link to the international plan opens the dashboard, and this class never
     * clears it.
     */
    public static boolean internationalPlanPending;
    /**
     * Tab number taken from the "position" extra (-1 when the extra is absent) or from saved
     * state. On restore, 1 to 5 map to assistant, dashboard, feeds, settings and requests, the
     * same numbers currentTab uses.
     */
    private int position;
    TextView assistantTab, dashboardTab, feedsTab, settingsTab, requestsTab, titleText, subtitleText, counterText;
    View titleView;
    /**
     * Index of the tab now shown, set by each show method before it calls showFragment. It starts
     * at 0, which resetTab ignores, so the first tab switch has no label to unhighlight.
     */
    int currentTab;
    /**
     * Each tab fragment is created on its first show and then reused, so returning to a tab
     * replaces the container with the same instance.
     */
    Assistant assistantFragment;
    Dashboard dashboardFragment;
    Feeds feedsFragment;
    Tickets ticketsFragment;
    Settings settingsFragment;
    FloatingActionButton createTicketButton, surveyButton;
    /**
     * Created on the thread that runs onCreate. The deep-link branches use it to open their target
     * screen 2000 ms after the dashboard has been shown.
     */
    final Handler handler = new Handler();
    /**
     * Kept only when no "position" extra was given. showFragment passes it to every fragment as
     * "DATA", with "N/A" standing for null.
     */
    Uri dataUri = null;
    MyPrefs prefs;
    Progress progress;
    /**
     * Read by both Volley requests through their getHeaders overrides, so one put here changes
     * every request built by this activity.
     */
    Map<String, String> headers = new HashMap<>();
    /**
     * Result count of the latest ticket reply. Both checkInternationalPlan and
     * loadSelfServiceTickets overwrite it, so the value comes from whichever reply arrived last.
     */
    int ticketCount = 0;
    /**
     * otherTicketSelected becomes true when a self-service result has subcategory "1830". It is
     * also restored from saved state under the key "otherTicket".
     */
    boolean otherTicketSelected = false, hasSelfServiceTicket = false;
    RelativeLayout surveyLayout;
    TextView surveyCounter;
    int counter;
    /**
     * Set by themeReceiver and read in onResume, which restarts the activity while it is true.
     */
    boolean themeRefreshed = false;

    /**
     * The receiver only records the change. The restart waits for onResume, so a broadcast that
     * arrives while another screen is in front takes effect when the user comes back.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("refreshTheme")) {
                themeRefreshed = true;
            }
        }
    };

    /**
     * Called once in onCreate and paired with the unregister in onDestroy. The filter admits only
     * the "refreshTheme" action.
     */
    private void registerThemeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshTheme");
        registerReceiver(themeReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores currentTab under "position", so the restore branches in onCreate reopen the same
        // tab. If no tab had been shown yet, 0 is stored, and restoring 0 shows no tab.
        outState.putInt("position", currentTab);
        outState.putBoolean("otherTicket", otherTicketSelected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1 refreshes the survey badge only when it is RESULT_OK. Any
        // other code or result is ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("SURVEY");
                loadSurveyCount();
            }
        }
    }

    /**
     * This runs after onCreate, which has already chosen the tab by reading the same two keys from
     * the bundle. Changing position here therefore changes nothing on screen.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            otherTicketSelected = savedInstanceState.getBoolean("otherTicket");
        }
    }

    /**
     * Replaces whatever sits in mp_dummy with an open transition and attaches a fresh bundle.
     * "DATA" holds the deep-link string or "N/A". commit only schedules the transaction, so the
     * fragment is attached on a later pass of the main thread.
     */
    void showFragment(Fragment fragment, int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.mp_dummy, fragment);
        Bundle args = new Bundle();
        args.putString("DATA", dataUri != null ? dataUri.toString() : "N/A");
        // Index 1 is the assistant tab. Its "num" is 1 when otherTicketSelected is true and 2
        // otherwise. The flag is read at call time, so a ticket reply that arrives after the
        // assistant is shown does not reach it.
        if (index == 1) {
            args.putInt("num", otherTicketSelected ? 1 : 2);
        }
        fragment.setArguments(args);
        transaction.commit();
    }

    /**
     * highlightTab and unhighlightTab differ only in text colour, grey versus grey_txt. Callers
     * pass the "_a" icon to highlight a label and the "_i" icon to reset it.
     */
    void highlightTab(TextView txt, int icon) {
        txt.setTextColor(getResources().getColor(R.color.grey));
        txt.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    void unhighlightTab(TextView txt, int icon) {
        txt.setTextColor(getResources().getColor(R.color.grey_txt));
        txt.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }

    /**
     * Maps a tab index to its label and inactive icon. Any index outside 1 to 5, such as the
     * initial 0, returns without changing anything.
     */
    void resetTab(int index) {
        TextView txt = null;
        int icon = 0;
        switch (index) {
            case 1:
                txt = assistantTab;
                icon = R.drawable.assistant_i;
                break;
            case 2:
                txt = dashboardTab;
                icon = R.drawable.dashboard_i;
                break;
            case 3:
                txt = feedsTab;
                icon = R.drawable.feeds_i;
                break;
            case 4:
                txt = settingsTab;
                icon = R.drawable.settings_i;
                break;
            case 5:
                txt = requestsTab;
                icon = R.drawable.requests_i;
                break;
            default:
                return;
        }
        unhighlightTab(txt, icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.main_page);
        // -1 means no extra was sent. Only then is the intent data kept as a deep link, so the
        // restart in onResume, which adds position 5, drops any URI.
        position = getIntent().getIntExtra("position", -1);
        dataUri = position == -1 ? getIntent().getData() : null;

        Log.v("data", "dada:"+dataUri);

        progress=new Progress(this);

        surveyLayout=findViewById(R.id.survey_monkey_rr);
        surveyCounter=findViewById(R.id.survey_counter);

        assistantTab = findViewById(R.id.mp_assistant);
        dashboardTab = findViewById(R.id.mp_dashboard);
        feedsTab = findViewById(R.id.mp_feeds);
        settingsTab = findViewById(R.id.mp_settings);
        requestsTab = findViewById(R.id.mp_requests);
        titleView = findViewById(R.id.mp_title);
        titleText = titleView.findViewById(R.id.ti_title);
        subtitleText = titleView.findViewById(R.id.ti_subtitle);
        counterText = findViewById(R.id.mp_counter);
        createTicketButton = findViewById(R.id.mp_createticket);
        surveyButton = findViewById(R.id.mp_survey);
        titleText.setText(getResources().getString(R.string.your));
        prefs = new MyPrefs(getApplicationContext());

        registerThemeReceiver();

        assistantTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tab click shows the survey button and counter first, even when the tab is
                // already current. Only a change of tab resets the old label and swaps the
                // fragment.
                surveyButton.setVisibility(View.VISIBLE);
                surveyCounter.setVisibility(View.VISIBLE);
                if (currentTab != 1) {
                    resetTab(currentTab);
                    showAssistant();
                }
            }
        });
        dashboardTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyButton.setVisibility(View.VISIBLE);
                surveyCounter.setVisibility(View.VISIBLE);
                // The dashboard click is the only tab click that refetches the survey count.
                loadSurveyCount();
                if (currentTab != 2) {
                    resetTab(currentTab);
                    showDashboard();
                }
            }
        });
        feedsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyButton.setVisibility(View.VISIBLE);
                surveyCounter.setVisibility(View.VISIBLE);
                if (currentTab != 3) {
                    resetTab(currentTab);
                    showFeeds();
                }
            }
        });
        settingsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyButton.setVisibility(View.VISIBLE);
                surveyCounter.setVisibility(View.VISIBLE);
                if (currentTab != 4) {
                    resetTab(currentTab);
                    showSettings();
                }
            }
        });
        requestsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surveyButton.setVisibility(View.VISIBLE);
                surveyCounter.setVisibility(View.VISIBLE);
                if (currentTab != 5) {
                    resetTab(currentTab);
                    showTickets();
                }
            }
        });

        findViewById(R.id.mp_createticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MDMOther.class));
                animateRightTransition();
            }
        });
        // Opens the ticket form with MAINPAGE 2 and the display name "Other Request". The
        // "request" deep link below sends MAINPAGE 3 to the same screen instead.
        createTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MDMOther.class);
                i.putExtra("MAINPAGE", 2);
                i.putExtra("DISPLAYNAME", "Other Request");
                startActivity(i);
                animateRightTransition();
            }
        });
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainPage.this, SurveyMonkeyList.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });

        Log.v("CC", "Country::" + getApplicationContext().getResources().getConfiguration().locale.getCountry());

        prefs.saveBoolean("walkflow", false);
        prefs.saveString("FINGERCANCEL", "true");
        // The headers must be filled before the first request is queued. getHeaders() hands back this same
        // map, so values put later also reach requests already created.
        headers.put("Accept", "application/json");
        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
        // Queued whether or not the user is logged in. The reply arrives after the tab below has
        // been chosen, so it affects only fragments shown later.
        loadSelfServiceTickets(Request.Method.GET, MyConsts.SELF_SERVICE_TICKETS_URL);

        // When the user is not logged in, the deep link (or "N/A") is stored under "SHORT", the
        // login state is set to 2, and Register starts on top. This page stays underneath with no
        // tab shown, and loadSurveyCount at the end still runs.
        if (!prefs.getBoolean(MyConsts.KEY_LOGGED_IN)) {
            prefs.saveString("SHORT", dataUri != null ? dataUri.toString() : "N/A");
            prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
            Intent intent = new Intent(this, Register.class);
            intent.putExtra("FromFP", 2);
            startActivity(intent);
        }
        // With no deep link, the stored "DATA" preference picks the screen. With a deep link, the
        // whole URI string is matched, ignoring case, against "request", "tickets", "cost" and
        // "internationalplan". Any other value in either branch shows no tab.
        if (prefs.getBoolean(MyConsts.KEY_LOGGED_IN)) {
            if (dataUri == null) {
                if (prefs.getString("DATA") != null) {
                    Log.v("DD", "MY::" + prefs.getString("DATA"));
                    if (prefs.getString("DATA").equalsIgnoreCase("N/A")) {
                        // On a fresh start, position 5, the value the theme restart sets, opens
                        // settings, and any other value opens the dashboard. In the saved-state
                        // branch just below, 5 means the requests tab instead.
                        if (savedInstanceState == null) {
                            if (position == 5) {
                                showSettings();
                            } else {
                                showDashboard();
                            }
                        } else {
                            // Rebuilds after recreation. Saved positions 1 to 5 pick the tab, and
                            // any other value, including the 0 stored before any tab was shown,
                            // leaves the container empty.
                            otherTicketSelected = savedInstanceState.getBoolean("otherTicket");
                            position = savedInstanceState.getInt("position");
                            if (position == 1) {
                                showAssistant();
                            } else if (position == 2) {
                                showDashboard();
                            } else if (position == 3) {
                                showFeeds();
                            } else if (position == 4) {
                                showSettings();
                            } else if (position == 5) {
                                showTickets();
                            }
                        }
                    } else if (prefs.getString("DATA").equalsIgnoreCase("request")) {
                        // The dashboard is shown at once, and the ticket form opens on top of it
                        // 2000 ms later.
                        showDashboard();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), MDMOther.class));
                                animateRightTransition();
                            }
                        }, 2000);
                    } else if (prefs.getString("DATA").equalsIgnoreCase("tickets")) {
                        // No tab has been shown yet in onCreate, so currentTab is still 0. This
                        // check passes and resetTab does nothing.
                        if (currentTab != 5) {
                            resetTab(currentTab);
                            showTickets();
                        }
                    } else if (prefs.getString("DATA").equalsIgnoreCase("cost")) {
                        showDashboard();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), Cost.class));
                                animateRightTransition();
                            }
                        }, 2000);
                    } else if (prefs.getString("DATA").equalsIgnoreCase("internationalplan")) {
                        // Sets the shared flag and opens InternationalPlan1 after 2000 ms
                        // directly. This differs from the deep-link path, which first checks the
                        // user's ticket categories.
                        if (currentTab != 2) {
                            internationalPlanPending = true;
                            resetTab(currentTab);
                            showDashboard();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(getApplicationContext(), InternationalPlan1.class));
                                }
                            }, 2000);
                        }
                    }
                } else {
                    // A null "DATA" preference falls back to the saved tab when there is one, and
                    // to the dashboard otherwise.
                    if (savedInstanceState != null) {
                        otherTicketSelected = savedInstanceState.getBoolean("otherTicket");
                        position = savedInstanceState.getInt("position");
                        if (position == 1) {
                            showAssistant();
                        } else if (position == 2) {
                            showDashboard();
                        } else if (position == 3) {
                            showFeeds();
                        } else if (position == 4) {
                            showSettings();
                        } else if (position == 5) {
                            showTickets();
                        }
                    } else {
                        showDashboard();
                    }
                }
            } else {
                // The comparison is against the complete URI text, so only a URI whose entire
                // string equals one of the four words is routed.
                String uri = dataUri.toString();
                if (uri.equalsIgnoreCase("request")) {
                    showDashboard();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), MDMOther.class);
                            i.putExtra("MAINPAGE", 3);
                            startActivity(i);
                            animateRightTransition();
                        }
                    }, 2000);
                } else if (uri.equalsIgnoreCase("tickets")) {
                    if (currentTab != 5) {
                        resetTab(currentTab);
                        showTickets();
                    }
                } else if (uri.equalsIgnoreCase("cost")) {
                    showDashboard();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), Cost.class));
                            animateRightTransition();
                        }
                    }, 2000);
                } else if (uri.equalsIgnoreCase("internationalplan")) {
                    // Besides the shared flag, this also stores "NOSHORT" as true. After 2000 ms,
                    // checkInternationalPlan decides from the ticket reply whether the plan screen
                    // opens.
                    if (currentTab != 2) {
                        internationalPlanPending = true;
                        prefs.saveBoolean("NOSHORT", true);
                        resetTab(currentTab);
                        showDashboard();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkInternationalPlan(Request.Method.GET, MyConsts.SELF_SERVICE_TICKETS_URL);
                            }
                        }, 2000);
                    }
                }
            }
        }
        // Runs on every path through onCreate, logged in or not.
        loadSurveyCount();
    }

    /**
     * Parses the reply into DynamicSupportResponse and counts its results into ticketCount. A
     * result with subcategory "1839" stores "Addinternational3D" as true, and the stored flag then
     * chooses between opening InternationalPlan1 and a snackbar.
     */
    public void checkInternationalPlan(int method, String url) {
        final Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DynamicSupportResponse res = new Gson().fromJson(response, DynamicSupportResponse.class);
                Log.v("DYNAMIC", "DYNAMIC TICKET3D::" + res.getResults().size());
                ticketCount = res.getResults().size();

                for (int i = 0; i < res.getResults().size(); i++) {
                    if (res.getResults().get(i)
                            .getSubCategoryId().toString().equalsIgnoreCase("1839")) {
                        // Add international plan request
                        prefs.saveBoolean("Addinternational3D", true);
                    }
                }
                // The preference is only ever set true here and never cleared. A true value from
                // any earlier reply opens the plan screen even when this reply has no "1839"
                // result or no results at all.
                if (prefs.getBoolean("Addinternational3D")) {
                    startActivity(new Intent(getApplicationContext(), InternationalPlan1.class));
                } else {
                    showSnackbar(MainPage.this, "Add International Request ticket is not enabled for the user");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeout, no-connection and network errors show the shared network message. Other
                // errors have their body parsed as {"error":{"message":...}}, and a message
                // containing "expired" sends the user to Register.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(MainPage.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody(error));
                        String message = jsonObject.getJSONObject("error").getString("message");
                        if (message.contains("expired")) {
                            showSnackbar(MainPage.this, "Something went wrong");
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }
                        showSnackbar(MainPage.this, "Something went wrong");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Returns the activity's shared map, so headers added to it later still go out
                // with this request.
                return headers;
            }

        };
        // Allows a 15000 ms first attempt and one retry. With multiplier 1.0 the retry timeout
        // grows by 15000 × 1.0, giving 30000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Parses the self-service ticket list into DynamicSupportResponse, stores its size in
     * ticketCount, and sets flags from the results. These flags are only ever set true here, so a
     * later reply cannot turn them off.
     */
    public void loadSelfServiceTickets(int method, String url) {
        final Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DynamicSupportResponse res = new Gson().fromJson(response, DynamicSupportResponse.class);
                Log.v("DYNAMIC", "DYNAMIC TICKET::" + res.getResults().size());
                ticketCount = res.getResults().size();

                // An empty list stores "floatIconOther" as true. A non-empty reply leaves any
                // earlier stored value in place.
                if (res.getResults().size() == 0) {
                    prefs.saveBoolean("floatIconOther", true);
                }

                for (int i = 0; i < res.getResults().size(); i++) {
                    if (res.getResults().get(i)
                            .getSubCategoryId().toString().equalsIgnoreCase("1830")) {
                        otherTicketSelected = true;
                        hasSelfServiceTicket = true;
                    } else if (res.getResults().get(i)
                            .getSubCategoryId().toString().equalsIgnoreCase("1830")) {
                        hasSelfServiceTicket = true;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(MainPage.this, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(errorBody(error));
                        String message = jsonObject.getJSONObject("error").getString("message");
                        if (message.contains("expired")) {
                            showSnackbar(MainPage.this, "Something went wrong");
                            startActivity(new Intent(getApplicationContext(), Register.class));
                            animateRightTransition();
                        }
                        showSnackbar(MainPage.this, "Something went wrong");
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
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Shows the feed badge with the given number. Hiding it is left to showFeeds.
     */
    public void showCounter(int count) {
        counterText.setVisibility(View.VISIBLE);
        counterText.setText(String.valueOf(count));
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this activity and its
        // fragments stay alive.
        moveTaskToBack(true);
    }

    /**
     * Each show method sets currentTab before showFragment, because showFragment reads the index
     * to decide whether to add "num".
     */
    void showAssistant() {
        if (assistantFragment == null) assistantFragment = new Assistant();
        currentTab = 1;
        subtitleText.setText(R.string.assistant);
        highlightTab(assistantTab, R.drawable.assistant_a);
        showFragment(assistantFragment, currentTab);
    }

    void showDashboard() {
        if (dashboardFragment == null) dashboardFragment = new Dashboard();
        currentTab = 2;
        subtitleText.setText(R.string.dashboard);
        highlightTab(dashboardTab, R.drawable.dashboard_a);
        showFragment(dashboardFragment, currentTab);
    }

    void showFeeds() {
        if (feedsFragment == null) feedsFragment = new Feeds();
        currentTab = 3;
        subtitleText.setText(R.string.feeds);
        highlightTab(feedsTab, R.drawable.feeds_a);
        // Opening feeds clears the badge and zeroes the stored feed count. After that,
        // updateCounter finds 0 and leaves the badge hidden.
        counterText.setVisibility(View.GONE);
        prefs.saveInt(MyConsts.KEY_FEED_COUNT, 0);
        showFragment(feedsFragment, currentTab);
    }

    void showTickets() {
        if (ticketsFragment == null) ticketsFragment = new Tickets();
        // Requests use index 5 and settings use 4, matching both resetTab and the saved-state
        // restore in onCreate.
        currentTab = 5;
        subtitleText.setText(R.string.requests);
        highlightTab(requestsTab, R.drawable.requests_a);
        showFragment(ticketsFragment, currentTab);
    }

    void showSettings() {
        if (settingsFragment == null) settingsFragment = new Settings();
        currentTab = 4;
        subtitleText.setText(R.string.settings);
        highlightTab(settingsTab, R.drawable.settings_a);
        showFragment(settingsFragment, currentTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts position 5 into this activity's own intent, finishes, and starts it again. The new
        // instance starts with themeRefreshed false and no deep link, and on the "N/A" path
        // position 5 opens settings.
        if (themeRefreshed) {
            Intent intent = getIntent();
            intent.putExtra("position", 5);
            finish();
            startActivity(intent);
        }
        // Both refresh on every resume, including one that has just called finish for a restart.
        updateCounter();
        loadSurveyCount();
    }

    /**
     * This only ever shows the badge. Hiding it happens in showFeeds, which also zeroes
     * MyConsts.KEY_FEED_COUNT.
     */
    public void updateCounter() {
        counter = prefs.getInt(MyConsts.KEY_FEED_COUNT);
        if (counter > 0) {
            showCounter(counter);
        }
    }

    /**
     * Sends the user id stored under KEY_USER_ID and fetches the pending surveys asynchronously.
     * Retrofit delivers the callback on the main thread, so views can be updated directly.
     */
    public void loadSurveyCount() {
        MonkeyRequest monkeyRequest = new MonkeyRequest();
        monkeyRequest.setUserId(prefs.getString(MyConsts.KEY_USER_ID));
        GetDataService service = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class);
        Call<List<SurveyMonkeyResponse>> call = service.getSurveys(monkeyRequest);

        call.enqueue(new retrofit2.Callback<List<SurveyMonkeyResponse>>() {
            @Override
            public void onResponse(Call<List<SurveyMonkeyResponse>> call, retrofit2.Response<List<SurveyMonkeyResponse>> response) {
                // A null body, which Retrofit gives for non-2xx responses, leaves the badge
                // unchanged. The progress dialog is dismissed on every outcome.
                if (response.body() != null) {
                    Log.v("SIZE", "SURVEY SIZE::" + response.body().size());
                    // The layout is hidden for zero surveys and shown otherwise. For example, 3
                    // surveys show the layout with the text "3".
                    surveyLayout.setVisibility(response.body().size() == 0 ? View.GONE : View.VISIBLE);
                    surveyCounter.setText("" + response.body().size());
                }
                progress.dismiss();
            }

            @Override
            public void onFailure(Call<List<SurveyMonkeyResponse>> call, Throwable t) {
                progress.dismiss();
            }
        });
    }

    public void openUserDetails() {
        // Opens the user details screen on top of this one, which stays on the back stack.
        startActivity(new Intent(getApplicationContext(), UserDetails.class));
        animateRightTransition();
    }

    /**
     * Closes the main page after Settings has started another screen.
     */
    public void finishPage() {
        finish();
        animateRightTransition();
    }

    @Override
    protected void onDestroy() {
        // themeReceiver is assigned once at construction and never reassigned, so the receiver
        // registered in onCreate is always unregistered here before super.onDestroy.
        if (themeReceiver != null) {
            unregisterReceiver(themeReceiver);
        }
        super.onDestroy();
    }

}
