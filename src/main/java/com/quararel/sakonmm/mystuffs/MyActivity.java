/*
 * Base activity with helpers the app's screens share. Two static helpers read a failed request's
 * body and show a styled snackbar. The instance methods apply the saved day or night theme, fix
 * the font scale, hide the keyboard, go full screen and play slide transitions.
 */
package com.quararel.sakonmm.mystuffs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.chart.MyUtils;

public class MyActivity extends AppCompatActivity {

    /**
     * The body of a failed call's answer, or "" when the error came without one (no connection,
     * or an error status sent without a body).
     */
    public static String errorBody(VolleyError error) {
        // The bytes are decoded with the platform's default charset.
        return error.networkResponse != null ? new String(error.networkResponse.data) : "";
    }

    public static void showSnackbar(Activity activity, String msg) {
        // Anchored to the activity's content root, so the snackbar shows over whatever layout is
        // set.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        // These padding values are raw pixels, not dp, so the visible gap gets smaller on denser
        // screens.
        sbView.setPadding(15, 15, 15, 15);
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(activity.getResources().getColor(R.color.white));
        tv.setTextSize(16);
        tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tv.setTypeface(ResourcesCompat.getFont(activity, R.font.bold));
        snackbar.show();

        // Outside forced night mode the background follows the system's night setting
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            sbView.setBackgroundColor(activity.getResources().getColor(R.color.dark_two));
        } else {
            // With UI_MODE_NIGHT_UNDEFINED neither case matches, and the snackbar keeps its
            // default background.
            switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    sbView.setBackgroundColor(activity.getResources().getColor(R.color.dark_two));
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    sbView.setBackgroundColor(activity.getResources().getColor(R.color.grey));
                    break;
            }
        }
    }

    public void resetFontScale(Configuration configuration) {
        // Forcing 1.0 overrides the user's system font size; scaledDensity is then set equal to
        // density, so sp sizes render like dp.
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The metrics are refreshed from the default display before scaledDensity is worked out
        // from them.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void animateLeftTransition() {
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    public void setFullScreen() {
        // requestWindowFeature must be called before the content view is set, so this method
        // belongs early in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void applyThemeFromPrefs() {
        MyPrefs myPrefs = new MyPrefs(this.getApplicationContext());
        AppCompatDelegate.getDefaultNightMode();

        // Only the isDarkMode preference decides here: true forces night mode and anything else
        // forces day mode, so the system setting is never followed.
        if (myPrefs.getBoolean("isDarkMode"))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // The mode was just set to one of these two values, so exactly one branch runs; setTheme
        // takes effect only if it is called before views are inflated.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            MyUtils.applyDarkTheme(this);
            this.setTheme(R.style.DarkTheme);
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            MyUtils.applyLightTheme(this);
            this.setTheme(R.style.LightTheme);
        }
    }

    public void animateRightTransition() {
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    /**
     * Closes this screen once the next one has been started, with the forward slide.
     */
    public void closeScreen() {
        finish();
        // Calling overridePendingTransition right after finish sets the animation used for this
        // closing.
        animateRightTransition();
    }
}
