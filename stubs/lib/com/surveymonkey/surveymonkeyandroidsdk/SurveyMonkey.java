/*
 * Stand-in for the SurveyMonkey Android SDK's entry class (com.surveymonkey:surveymonkey-android-sdk),
 * which no registry serves for the support library. It opens SMFeedbackActivity, which shows the
 * survey of a collector hash and returns the respondent's answers to the calling activity.
 * SMFeedbackActivity needs its manifest entry.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;

public class SurveyMonkey {

    /**
     * Offers the survey of collectorHash in a prompt; "Give feedback" opens it. Without a
     * collector hash there is no survey to offer, and nothing is shown.
     */
    public void onStart(final Activity activity, String appName, final int requestCode,
                        final String collectorHash, final JSONObject... customVariables) {
        if (collectorHash == null || collectorHash.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying " + appName + "?")
                .setMessage("Would you take a short survey to tell us what you think?")
                .setPositiveButton("Give feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSMFeedbackActivityForResult(activity, requestCode, collectorHash, customVariables);
                    }
                })
                .setNegativeButton("No thanks", null)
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
