package com.quararel.sakonmm.networkretrofit.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the pending-surveys call. Only the field that was set is sent.
 */
public class MonkeyRequest {

    @SerializedName("UserId")
    private String userId;
    @SerializedName("UserEmail")
    private String userEmail;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
