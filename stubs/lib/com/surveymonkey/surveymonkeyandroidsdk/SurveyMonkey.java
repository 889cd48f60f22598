/*
 * Stand-in for the SurveyMonkey Android SDK's entry class (com.surveymonkey:surveymonkey-android-sdk),
 * which no registry serves for the support library. It opens SMFeedbackActivity, which shows the
 * survey of a collector hash and returns the respondent's answers to the calling activity.
 * SMFeedbackActivity needs its manifest entry.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class SurveyMonkey {

    /**
     * Opens the survey of collectorHash, as startSMFeedbackActivityForResult does. Without a
     * collector hash there is no survey, and nothing happens.
     */
    public void onStart(Activity activity, String appName, int requestCode, String collectorHash,
                        JSONObject... customVariables) {
        if (!collectorHash.isEmpty()) {
            startSMFeedbackActivityForResult(activity, requestCode, collectorHash, customVariables);
        }
    }

    /**
     * Shows the survey of collectorHash. The activity gets RESULT_OK with the answers as the
     * "smRespondent" extra, or another result with an SMError as the "smError" extra.
     */
    public void startSMFeedbackActivityForResult(Activity context, int requestCode, String collectorHash,
                                                 JSONObject... customVariables) {
        Intent intent = new Intent(context, SMFeedbackActivity.class);
        intent.putExtra(SMFeedbackActivity.EXTRA_COLLECTOR_HASH, collectorHash);
        intent.putExtra(SMFeedbackActivity.EXTRA_CUSTOM_VARIABLES, customVariables[0].toString());
        context.startActivityForResult(intent, requestCode);
    }
}
