/*
 * Stand-in for the SurveyMonkey Android SDK's entry class (com.surveymonkey:surveymonkey-android-sdk),
 * which no registry serves for the support library. It opens SMFeedbackActivity, which shows the
 * survey of a collector hash and returns the respondent's answers to the calling activity, and it
 * offers the survey from time to time through a prompt.
 * SMFeedbackActivity needs its manifest entry.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SurveyMonkey {

    private static final String PREFS_NAME = "SurveyMonkeySDK";
    private static final String NEXT_PROMPT = "nextPrompt";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** First prompt after the app is first started, again after a decline or after a survey taken. */
    private static final long AFTER_INSTALL = 3 * DAY;
    private static final long AFTER_DECLINE = 21 * DAY;
    private static final long AFTER_ACCEPT = 90 * DAY;

    /**
     * Offers the survey in a prompt when it is due: three days after the first call, then three
     * weeks after a decline or three months after the user agreed to take it.
     */
    public void onStart(final Activity activity, String appName, final int requestCode,
                        final String collectorHash, final JSONObject... customVariables) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!prefs.contains(NEXT_PROMPT)) {
            prefs.edit().putLong(NEXT_PROMPT, now + AFTER_INSTALL).apply();
            return;
        }
        if (now < prefs.getLong(NEXT_PROMPT, now)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying " + appName + "?")
                .setMessage("Would you take a short survey to tell us what you think?")
                .setPositiveButton("Give feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(NEXT_PROMPT, System.currentTimeMillis() + AFTER_ACCEPT).apply();
                        startSMFeedbackActivityForResult(activity, requestCode, collectorHash, customVariables);
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(NEXT_PROMPT, System.currentTimeMillis() + AFTER_DECLINE).apply();
                    }
                })
                .show();
    }

    /**
     * Shows the survey of collectorHash. The activity gets RESULT_OK with the answers as the
     * "smRespondent" extra, or another result with an SMError as the "smError" extra.
     */
    public void startSMFeedbackActivityForResult(Activity context, int requestCode, String collectorHash,
                                                 JSONObject... customVariables) {
        Intent intent = new Intent(context, SMFeedbackActivity.class);
        intent.putExtra(SMFeedbackActivity.EXTRA_COLLECTOR_HASH, collectorHash);
        if (customVariables.length > 0 && customVariables[0] != null) {
            intent.putExtra(SMFeedbackActivity.EXTRA_CUSTOM_VARIABLES, customVariables[0].toString());
        }
        context.startActivityForResult(intent, requestCode);
    }
}
