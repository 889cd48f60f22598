/*
 * Signs the user in through a single sign-on page in a WebView, then loads their profile and
 * routes them into the app. Cookies, cache and web storage are cleared before the page loads;
 * after each page finishes, a GSG.Auth cookie marks sign-in as done, its value is stored as the
 * auth token and the profile is requested once. The profile handler saves the user fields to prefs
 * and calls fetchOrganizationAndRoute with the level value. Its handler sets the policy and
 * onboarding flags, then either opens the screen for the stored onboarding step or, on a first
 * sign-in, calls fetchUserPreferences, which opens the walkthrough. Every request sends the stored
 * token in a gsg-auth header.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOWebViewActivity extends AppCompatActivity {
    /**
     * Splits the cookie header for the url on ";" and returns the text after the first "=" of the
     * first piece that contains cookieName, so "a=1; GSG.Auth=ab==" gives "ab==", keeping later
     * "=" signs. getCookie returns null when there are no cookies, which would fail the split, so
     * the caller first checks for a non-null string holding the name.
     */
    public String getCookieValue(String url,String cookieName) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(url);
        String[] cookies = cookieString.split(";");
        for (String cookie : cookies) {
            if (cookie.contains(cookieName)) {
                return cookie.substring(cookie.indexOf('=') + 1);
            }
        }
        return null; // Cookie not found
    }
    /**
     * Appends the GSG.Auth value to GET_USER_URL as it stands. Each field is read with getString,
     * which throws on a missing key, so a response lacking one keeps the fields saved before it
     * and skips the email check and routing.
     */
    void fetchUserProfile(String encryptedValue){
        String url = MyConsts.GET_USER_URL+encryptedValue;
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // The profile sits under GetUserResult; a body without it throws
                            // before anything is saved.
                            JSONObject mainObject = responseObject.getJSONObject("GetUserResult");
                            prefs.saveString(MyConsts.KEY_FIRST_NAME,mainObject.getString("FirstName"));
                            prefs.saveString(MyConsts.KEY_LAST_NAME,mainObject.getString("LastName"));
                            prefs.saveString(MyConsts.KEY_TITLE,mainObject.getString("Title"));
                            prefs.saveString(MyConsts.KEY_TYPE_ID,mainObject.getString("TypeId"));
                            prefs.saveString(MyConsts.KEY_MOBILE,mainObject.getString("Mobile"));
                            prefs.saveString(MyConsts.KEY_LEVEL_VALUE,mainObject.getString("LevelValue"));
                            prefs.saveString(MyConsts.KEY_STATUS_ID,mainObject.getString("StatusId"));
                            prefs.saveString(MyConsts.KEY_EMPLOYEE_ID,mainObject.getString("EmployeeId"));
                            prefs.saveString(MyConsts.KEY_MOBILITY_TYPE,mainObject.getString("MobilityType"));
                            prefs.saveString(MyConsts.KEY_VIP,mainObject.getString("VIP"));
                            prefs.saveString(MyConsts.KEY_DEPARTMENT,mainObject.getString("Department"));
                            prefs.saveString(MyConsts.KEY_MANAGER_ID,mainObject.getString("ManagerId"));
                            prefs.saveString(MyConsts.KEY_MANAGER_NAME,mainObject.getString("ManagerFirstName")+" "+mainObject.getString("ManagerLastName"));
                            prefs.saveString(MyConsts.KEY_COST_CENTER,mainObject.getString("CostCenter"));
                            prefs.saveString(MyConsts.KEY_BUSINESS_UNIT,mainObject.getString("BusinessUnit"));
                            prefs.saveString(MyConsts.KEY_BUSINESS_GROUP,mainObject.getString("BusinessGroup"));
                            prefs.saveString(MyConsts.KEY_ACCOUNT_CODE,mainObject.getString("AccountCode"));
                            prefs.saveString(MyConsts.KEY_BUSINESS_LOCATION,mainObject.getString("BusinessLocation"));
                            prefs.saveString(MyConsts.KEY_BUSINESS_ENTITY,mainObject.getString("BusinessEntity"));
                            prefs.saveString(MyConsts.KEY_USER_ID,mainObject.getString("Id"));
                            // Set before the level value is parsed and before the email
                            // comparison, so it is saved even if either later step throws.
                            prefs.saveBoolean(MyConsts.KEY_LOGGED_IN,true);
                            // getInt also accepts a numeric string such as "3"; any other value
                            // throws and ends the handler here, after all the saves above.
                            int levelValue = mainObject.getInt("LevelValue");
                            Log.v("Name","FIrst::"+mainObject.getString("FirstName"));
                            // A different account signed in: reset the user-specific state
                            if (!prefs.getString(MyConsts.KEY_EMAIL).equalsIgnoreCase(mainObject.getString("Email"))){
                                prefs.saveString(MyConsts.KEY_EMAIL,mainObject.getString("Email"));
                                // Login state 0 makes fetchOrganizationAndRoute call
                                // fetchUserPreferences instead of routing by the stored onboarding
                                // step, so the new account starts from the walkthrough.
                                prefs.saveString(MyConsts.KEY_USER_STATE, MyConsts.NOT_AVAILABLE);
                                prefs.saveInt(MyConsts.KEY_LOGIN_STATE,0);
                            }
                            fetchOrganizationAndRoute(levelValue);
                            mainObject.getString("Email");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and lost connections show the fixed network message; any other
                        // error shows ResponseStatus.Message from the error body, and a body
                        // without it is only logged.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {
                            MyActivity.showSnackbar(SSOWebViewActivity.this,MyConsts.NETWORK_ERROR_MESSAGE);
                        }
                        else{
                            try{
                                JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error));
                                JSONObject responseStatus = jsonObject.getJSONObject("ResponseStatus");
                                String message = responseStatus.getString("Message");
                                MyActivity.showSnackbar(SSOWebViewActivity.this,message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The sign-in page comes back, so the user can sign in again.
                        profileRequested = false;
                        overlayText.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return headers;
            }
        };
        // Volley waits 15 s on the first try and allows one retry; with a backoff multiplier of 1
        // the retry's timeout grows by 15000 × 1, to 30 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
    WebView webView;
    private TextView overlayText;
    private ImageView closeImage;
    MyPrefs prefs;
    private String loginUrl = "";
    private ProgressBar progressBar;
    MixpanelAPI mixpanel = null;
    private LinearLayout progressLayout;
    /**
     * Both default to true and reach the walkthrough, congratulations and onboarding screens as
     * the isPrivacyPolicy and isOnboarding extras; fetchOrganizationAndRoute overwrites them from
     * the organization details.
     */
    private boolean policyEnabled = true,onboardingEnabled = true;
    // Set once the signed-in user's profile is asked for, so pages that finish loading after
    // that do not ask again; a failed load clears it
    private boolean profileRequested;

    /**
     * Requests the settings for the user's level, so level 3 requests ORGANIZATION_URL + "3/2".
     * The success and error handlers both set the two flags and then run the same routing switch,
     * so the user moves on whether or not the request succeeds.
     */
    void fetchOrganizationAndRoute(int levelValue){
        String url = MyConsts.ORGANIZATION_URL+levelValue+"/2";
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response!=null){
                                JSONObject jsonObject = new JSONObject(response);
                                // getString turns a numeric statusCode into text, so both 200 and
                                // "200" pass; any other status leaves both flags true.
                                String result = jsonObject.getString("statusCode");
                                if (result.equals("200")){
                                    JSONObject organizationDetailsJsonObject = new JSONObject(response).optJSONObject("OrganizationDetails");
                                    if (organizationDetailsJsonObject!=null){
                                        // A missing flag defaults to true, so only an explicit
                                        // false turns a feature off.
                                        policyEnabled = organizationDetailsJsonObject.optBoolean("IsPolicyEnabled", true);
                                        onboardingEnabled = organizationDetailsJsonObject.optBoolean("IsOnBoardingEnabled", true);
                                    }
                                    else{
                                        policyEnabled = true;
                                        onboardingEnabled = true;
                                    }
                                }
                                else{
                                    policyEnabled = true;
                                    onboardingEnabled = true;
                                }
                            }
                            else{
                                policyEnabled = true;
                                onboardingEnabled = true;
                            }
                            // In this class, login state becomes 1 only after fetchUserPreferences
                            // succeeds and is reset to 0 when a different email signs in, so
                            // non-zero resumes a known account at its stored onboarding step.
                            if (prefs.getInt(MyConsts.KEY_LOGIN_STATE)!=0){
                                // Steps 0 to 2 pass both flags on; steps 3 and 4 open their
                                // screens without them. Any other step only applies the transition
                                // and starts nothing, so the user stays here with the overlay
                                // showing.
                                switch(prefs.getInt(MyConsts.KEY_ONBOARDING_STEP)){
                                    case 0:
                                        Intent walkThroughIntent = new Intent(getApplicationContext(), Walkthrough2.class);
                                        walkThroughIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                        walkThroughIntent.putExtra("isOnboarding",onboardingEnabled);
                                        startActivity(walkThroughIntent);
                                        applySlideTransition();
                                        break;
                                    case 1:
                                        Intent congratulationsIntent = new Intent(getApplicationContext(),Congratulations.class);
                                        congratulationsIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                        congratulationsIntent.putExtra("isOnboarding",onboardingEnabled);
                                        startActivity(congratulationsIntent);
                                        applySlideTransition();
                                        break;
                                    case 2:
                                        Intent onBoardingIntent = new Intent(getApplicationContext(),OnBoarding.class);
                                        onBoardingIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                        onBoardingIntent.putExtra("isOnboarding",onboardingEnabled);
                                        startActivity(onBoardingIntent);
                                        applySlideTransition();
                                        break;
                                    case 3:
                                        Intent policiesIntent = new Intent(getApplicationContext(),Policies.class);
                                        startActivity(policiesIntent);
                                        applySlideTransition();
                                        break;
                                    case 4:
                                        Intent mainPageIntent = new Intent(getApplicationContext(),MainPage.class);
                                        startActivity(mainPageIntent);
                                        applySlideTransition();
                                        break;
                                    default:
                                        applySlideTransition();
                                        break;
                                }
                            }
                            else{
                                fetchUserPreferences();
                            }
                        } catch (JSONException e){
                            // A malformed body lands here, and no routing happens. A missing
                            // details object or flag counts as true.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors, and error bodies that have a Message key, set both flags
                        // to true; a body that fails to parse keeps their current values, which
                        // are true unless an earlier response changed them.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {
                            policyEnabled = true;
                            onboardingEnabled = true;
                        }
                        else{
                            try{
                                JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error));
                                jsonObject.getString("Message");
                                policyEnabled = true;
                                onboardingEnabled = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (prefs.getInt(MyConsts.KEY_LOGIN_STATE)!=0){
                            switch(prefs.getInt(MyConsts.KEY_ONBOARDING_STEP)){
                                case 0:
                                    Intent walkThroughIntent = new Intent(getApplicationContext(), Walkthrough2.class);
                                    walkThroughIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                    walkThroughIntent.putExtra("isOnboarding",onboardingEnabled);
                                    startActivity(walkThroughIntent);
                                    applySlideTransition();
                                    break;
                                case 1:
                                    Intent congratulationsIntent = new Intent(getApplicationContext(),Congratulations.class);
                                    congratulationsIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                    congratulationsIntent.putExtra("isOnboarding",onboardingEnabled);
                                    startActivity(congratulationsIntent);
                                    applySlideTransition();
                                    break;
                                case 2:
                                    Intent onBoardingIntent = new Intent(getApplicationContext(),OnBoarding.class);
                                    onBoardingIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                    onBoardingIntent.putExtra("isOnboarding",onboardingEnabled);
                                    startActivity(onBoardingIntent);
                                    applySlideTransition();
                                    break;
                                case 3:
                                    Intent policiesIntent = new Intent(getApplicationContext(),Policies.class);
                                    startActivity(policiesIntent);
                                    applySlideTransition();
                                    break;
                                case 4:
                                    Intent mainPageIntent = new Intent(getApplicationContext(),MainPage.class);
                                    startActivity(mainPageIntent);
                                    applySlideTransition();
                                    break;
                                default:
                                    applySlideTransition();
                                    break;
                            }
                        }
                        else{
                            fetchUserPreferences();
                        }
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Runs only for a first sign-in or a changed account, with the progress layout covering the
     * screen. On success it sets login state 1, so later sign-ins route by onboarding step, and
     * identifies the user in Mixpanel from the profile values fetchUserProfile stored before
     * opening the walkthrough.
     */
    void fetchUserPreferences(){
        progressLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        overlayText.setVisibility(View.GONE);
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                MyConsts.USER_PREFERENCE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject preferencesResponse = new JSONObject(response);
                            JSONObject preferenceResult = preferencesResponse.getJSONObject("GetUserPreferenceResult");
                            prefs.saveString(MyConsts.KEY_SUPPORT_PHONE,preferenceResult.getString("ContactSupportPhoneNumber"));
                            prefs.saveString(MyConsts.KEY_SUPPORT_EMAIL,preferenceResult.getString("SpecialistEmail"));
                            prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 1);
                            // Kept in the field so onDestroy can flush the queued events.
                            mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);
                            mixpanel.identify(prefs.getString(MyConsts.KEY_USER_ID));
                            mixpanel.getPeople().identify(prefs.getString(MyConsts.KEY_USER_ID));
                            mixpanel.getPeople().set("$name",prefs.getString(MyConsts.KEY_FIRST_NAME)+" "+prefs.getString(MyConsts.KEY_LAST_NAME));
                            mixpanel.getPeople().set("$email",prefs.getString(MyConsts.KEY_EMAIL));
                            mixpanel.getPeople().set("$distinct_id",prefs.getString(MyConsts.KEY_EMAIL));
                            mixpanel.getPeople().set("User Id",prefs.getString(MyConsts.KEY_USER_ID));
                            JSONObject prop = new JSONObject();
                            try {
                                prop.put("Type", prefs.getString(MyConsts.KEY_MOBILITY_TYPE));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The event name is the KEY_MOBILITY_TYPE constant itself, with the
                            // stored mobility type sent as its Type property.
                            mixpanel.track(MyConsts.KEY_MOBILITY_TYPE, prop);
                            // Handler() binds to the looper of the thread running this listener;
                            // 2000 ms later step 0 is saved, so a later sign-in resumes at the
                            // walkthrough, and the walkthrough opens.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP,0);
                                    Intent walkThroughIntent = new Intent(SSOWebViewActivity.this, Walkthrough2.class);
                                    walkThroughIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                    walkThroughIntent.putExtra("isOnboarding",onboardingEnabled);
                                    startActivity(walkThroughIntent);
                                    applySlideTransition();
                                }
                            }, 2000);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same split as the profile error, but the message is read from a
                        // top-level Message key.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {
                            MyActivity.showSnackbar(SSOWebViewActivity.this,MyConsts.NETWORK_ERROR_MESSAGE);
                        }
                        else{
                            try{
                                JSONObject jsonObject = new JSONObject(MyActivity.errorBody(error));
                                String message = jsonObject.getString("Message");
                                MyActivity.showSnackbar(SSOWebViewActivity.this,message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Login state stays unchanged and the sign-in page returns;
                        // profileRequested stays set here, so a page that finishes later does not
                        // request the profile again.
                        progressLayout.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return headers;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1f));
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Called right after each startActivity so the in_right and out_left animations apply to that
     * switch of screens.
     */
    public void applySlideTransition(){
        overridePendingTransition(R.anim.in_right,R.anim.out_left);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssoweb_view);
        webView = findViewById(R.id.webview);
        overlayText = findViewById(R.id.tvOverlay);
        closeImage = findViewById(R.id.imgClose);
        progressBar = findViewById(R.id.progressBar);
        progressLayout = findViewById(R.id.re_progress);
        prefs = new MyPrefs(getApplicationContext());
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webView.setVisibility(View.VISIBLE);
        overlayText.setVisibility(View.GONE);

        loginUrl = MyConsts.SSO_LOGIN_URL;
        // Every cookie is removed before loading, so a GSG.Auth cookie left from an earlier
        // session cannot make the first finished page count as signed in.
        // CookieSyncManager.createInstance is needed before CookieManager on older Android
        // versions.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        // Cache, the old WebView database files and web storage are wiped too, so the sign-in page
        // starts with no saved state.
        webView.clearCache(true);
        getBaseContext().deleteDatabase("webview.db");
        getBaseContext().deleteDatabase("webviewCache.db");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        WebStorage.getInstance().deleteAllData();

        // Stays shown until the first page finishes; onPageFinished hides it.
        progressBar.setVisibility(View.VISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                String cookieString = CookieManager.getInstance().getCookie(url);
                Log.d("Cookies", "Cookies" + (cookieString != null ? " present" : " none"));
                if (cookieString != null) {
                    if(cookieString.contains("GSG.Auth")){
                        webView.setVisibility(View.GONE);
                        overlayText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        String gsgAuth = getCookieValue(url,"GSG.Auth");
                        // Stored before fetchUserProfile because every request's getHeaders reads
                        // the token from prefs; it is stored again on each finish, even after the
                        // profile was requested.
                        prefs.saveString(MyConsts.KEY_AUTH_TOKEN,gsgAuth);
                        if (!profileRequested) {
                            profileRequested = true;
                            fetchUserProfile(gsgAuth);
                        }
                    }
                    else if (cookieString.contains("MSISSamlRequest")){
                        overlayText.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                    else if (cookieString.contains("MSISAuth")){
                        overlayText.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // With no cookies only the overlay is hidden; the page was already made
                    // visible above.
                    overlayText.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets the WebView load every URL itself, so each redirect of the sign-in
                // flow ends in onPageFinished.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Both callbacks are empty; loading progress is shown only through progressBar.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        // Loaded last, after both clients are set, so the first page's finish reaches
        // onPageFinished.
        webView.loadUrl(loginUrl);
    }

    @Override
    protected void onDestroy() {
        // mixpanel is set only after fetchUserPreferences succeeds; flushing sends its queued
        // events before the activity goes.
        if (mixpanel!=null){
            mixpanel.flush();
        }
        super.onDestroy();
    }
}
