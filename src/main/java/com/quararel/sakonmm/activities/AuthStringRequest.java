/*
 * Volley GET string request whose getHeaders sends a JSON Accept header plus the stored auth token
 * and level value as gsg-auth and gsg-org, read through details.prefs, so details must be assigned
 * before the queue asks for headers.
 */
package com.quararel.sakonmm.activities;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.util.HashMap;
import java.util.Map;

class AuthStringRequest extends StringRequest {

        MDMDetails details;

        protected AuthStringRequest() {
            super(Request.Method.GET, null, null, null);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<>();
            params.put("Accept", "application/json");
            params.put("gsg-auth", details.prefs.getString(MyConsts.KEY_AUTH_TOKEN));
            params.put("gsg-org", details.prefs.getString(MyConsts.KEY_LEVEL_VALUE));
            return params;
        }
    }
