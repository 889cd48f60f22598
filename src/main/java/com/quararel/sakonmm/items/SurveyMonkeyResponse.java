/*
 * Gson model that maps the SurveyHash and SurveyName JSON keys to two strings; it is Serializable,
 * so instances can be written with Java serialization.
 */
package com.quararel.sakonmm.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SurveyMonkeyResponse implements Serializable {

    @SerializedName("SurveyHash")
    @Expose
    private String surveyHash;
    @SerializedName("SurveyName")
    @Expose
    private String surveyName;

    public String getSurveyHash() {
        return surveyHash;
    }

    public String getSurveyName() {
        return surveyName;
    }
}
