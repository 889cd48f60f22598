/*
 * Volley error callback for a request made from an MDMDetails screen. It dismisses that screen's
 * progress dialog and shows a fixed message for timeout, no-connection and network errors. Other
 * errors have their message read from an {"error":{"message":...}} body, and a message containing
 * "expired" also opens Register. The retry view is made visible in every case.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.view.View;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;

import org.json.JSONException;
import org.json.JSONObject;

class CarrierErrorListener implements Response.ErrorListener {

        MDMDetails details;

        @Override
        public void onErrorResponse(VolleyError error) {
            details.progressDialog.dismiss();
            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {

                MyActivity.showSnackbar(details, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                try {
                    JSONObject json = new JSONObject(MyActivity.errorBody(error));
                    json = json.getJSONObject("error");
                    if (json.getString("message").contains("expired")) {
                        details.startActivity(new Intent(details.getApplicationContext(), Register.class));
                        details.animateRightTransition();
                    }
                    MyActivity.showSnackbar(details, json.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            details.retryView.setVisibility(View.VISIBLE);
        }
    }
