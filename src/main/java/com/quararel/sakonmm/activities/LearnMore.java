package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.view.View;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;

/**
 * Explains how the device is managed. OnBoarding opens it for result and goes on to its next page
 * only on RESULT_OK, which both the button and Back return: OnBoarding has hidden its answer
 * buttons by then, so any way back must let it go on.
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
        setResult(RESULT_OK);

        findViewById(R.id.lm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
