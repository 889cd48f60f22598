/*
 * Volley success callback that reads the "value" array, maps the last entry's Carrier id through
 * MDMDetails.lookupCarrierName and shows the name in details.carrierView.
 */
package com.quararel.sakonmm.activities;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CarrierResponseListener implements Response.Listener<String> {

        MDMDetails details;

        @Override
        public void onResponse(String response) {
            Log.v("MMID", "MMIDSECOND::" + response.toString());
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("value");
                // Index is length minus one, so the check passes; for an empty array
                // getJSONObject(-1) throws JSONException and the carrier text stays unchanged.
                int index = jsonArray.length()-1;
                if (index < jsonArray.length()) {
                    JSONObject lastEntry = jsonArray.getJSONObject(index);
                    String carrierName = lastEntry.getString("Carrier");
                    carrierName = details.lookupCarrierName(carrierName);
                    details.carrierView.setText(carrierName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
