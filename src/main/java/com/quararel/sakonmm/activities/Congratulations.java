/*
 * Shows a registration success screen whose progress bar fills over about five seconds, then moves
 * the user on. A background thread counts up and posts each value to the main thread through
 * handler. When 100 arrives, the "isOnboarding" and "isPrivacyPolicy" extras choose OnBoarding,
 * Welcome or Policies and set the stored onboarding step to 2, 4 or 3.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class Congratulations extends MyActivity {

    TextView userRegisteredText;
    private int progress=0;
    ProgressBar progressBar;
    private Handler handler = new Handler();
    MyPrefs prefs;
    private boolean policyEnabled,onboardingEnabled;
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.congratulations);
        // Missing extras default to true, so with neither extra set the flow goes to OnBoarding.
        policyEnabled = getIntent().getBooleanExtra("isPrivacyPolicy",true);
        onboardingEnabled = getIntent().getBooleanExtra("isOnboarding",true);
        prefs = new MyPrefs(getApplicationContext());
        // Step 1 is stored as soon as the screen opens, before any later choice overwrites it.
        prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 1);
        progressBar = findViewById(R.id.co_progressbar);
        // The bar's progress is tinted white.
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        userRegisteredText = findViewById(R.id.co_userregistered);
        new Thread(new Runnable() {
            public void run() {
                // progress runs from 1 through 101 in steps of one with 50 ms sleeps, so 100 is
                // reached after about 100 × 50 ms = 5 seconds.
                while (progress <= 100) {
                    progress = progress + 1;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A final copy is needed because the anonymous Runnable can capture only final
                    // locals, and progress keeps changing on the background thread.
                    final int posted = progress;
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(posted);
                            // Only the post carrying 100 navigates, so the next screen starts once
                            // even though 101 is posted too.
                            if(posted==100){
                                Intent nextIntent;
                                if (onboardingEnabled){
                                    prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 2);
                                    nextIntent = new Intent(getApplicationContext(), OnBoarding.class);
                                    nextIntent.putExtra("isPrivacyPolicy",policyEnabled);
                                    nextIntent.putExtra("isOnboarding",onboardingEnabled);
                                    startActivity(nextIntent);
                                }else if(!policyEnabled){
                                    prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
                                    prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
                                    startActivity(new Intent(Congratulations.this, Welcome.class));
                                }else {
                                    prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
                                    nextIntent = new Intent(getApplicationContext(), Policies.class);
                                    startActivity(nextIntent);
                                }
                                animateRightTransition();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
