/*
 * Stores one boolean under the key facebookstate in a private preference file named Facebook,
 * separate from the file MyPrefs uses.
 */
package com.quararel.sakonmm.mystuffs;

import android.app.Activity;
import android.content.SharedPreferences;

public class SharePref {
    public static void saveFacebookState(Activity activity, boolean state) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("Facebook", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("facebookstate", state);
        editor.apply();
    }
}
