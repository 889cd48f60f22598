/*
 * A Gson bean that callers fill through its setters before passing it as the JSON body of
 * GetDataService.updateSurvey; with Gson's default settings, a field left null is omitted from the
 * JSON.
 */
package com.quararel.sakonmm.networkretrofit.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the survey status update: whose survey, which one, and its new status.
 */
public class UpdateSurveyRequest {

    @SerializedName("UserEmail")
    private String userEmail;
    @SerializedName("SurveyId")
    private String surveyId;
    /**
     * Free text here; the updateSurvey comment names "completed" and "rejected" as the statuses
     * the API acts on.
     */
    @SerializedName("Status")
    private String status;

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
