package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.view.View;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;

/**
 * Explains how the device is managed. OnBoarding opens it for result and goes on to its next page
 * only on RESULT_OK, which the button returns; Back returns RESULT_CANCELED.
 */
public class LearnMore extends MyActivity {

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.learn_more);

        findViewById(R.id.lm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
