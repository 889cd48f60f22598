/*
 * Stand-in for the SurveyMonkey Android SDK's SMError (com.surveymonkey:surveymonkey-android-sdk),
 * which no registry serves for the support library. It says why a survey ended without a response;
 * SMFeedbackActivity returns it as the "smError" extra.
 */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

public class SMError extends Exception {

    public SMError(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
