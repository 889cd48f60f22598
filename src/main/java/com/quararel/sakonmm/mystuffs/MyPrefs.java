package com.quararel.sakonmm.mystuffs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the "Carmax" preference file, with one editor created once and reused for every save.
 */
public class MyPrefs {

    // link to the shared preference memory
    private SharedPreferences preferences;
    // Use for editing the preference memory
    private SharedPreferences.Editor editor;

    // Init the SharedPreference class by calling the Shared Preference memory
    public MyPrefs(Context context){
        // get the shared preference memory with private mode
        preferences = context.getSharedPreferences("Carmax", Context.MODE_PRIVATE);
        // edit the preference memory
        editor = preferences.edit();
        // apply the editing
        editor.apply();
    }

    // save Int value
    public void saveInt(String key, int value){
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        editor.putInt(key, value);
        editor.apply();
    }

    // save String value
    public void saveString(String key, String value){
        editor.putString(key, value);
        editor.apply();
    }

    // save Boolean value
    public void saveBoolean(String key, boolean value){
        editor.putBoolean(key, value);
        editor.apply();
    }

    // get Boolean
    public boolean getBoolean(String key){
        // Missing keys read as false, 0 or MyConsts.NOT_AVAILABLE.
        return preferences.getBoolean(key, false);
    }

    // get integer
    public int getInt(String key){
        return preferences.getInt(key, 0);
    }

    // get String
    public String getString(String key){
        return preferences.getString(key, MyConsts.NOT_AVAILABLE);
    }
}
