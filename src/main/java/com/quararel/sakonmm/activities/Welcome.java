package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;

/**
 * Last screen of onboarding. Congratulations, OnBoarding and Policies open it after saving step 4,
 * and its button goes on to MainPage.
 */
public class Welcome extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.welcome);

        findViewById(R.id.we_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), MainPage.class));
                animateRightTransition();
            }
        });
    }
}
