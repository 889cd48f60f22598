/*
 * Static information screen that applies the stored font scale and theme, inflates its layout,
 * sets the toolbar title and wires the back arrow.
 */
package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;

public class About extends MyActivity {

    View toolbar;
    ImageButton backButton;
    TextView titleView;

    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font scale and theme are set before setContentView, because the layout takes its theme
        // and configuration when it is inflated.
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.about);
        toolbar = findViewById(R.id.ab_toolbar);
        backButton = toolbar.findViewById(R.id.tb_back);
        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(getResources().getString(R.string.about));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow acts like the system back key, which ends in finish() and its
                // exit transition.
                onBackPressed();
            }
        });
    }

}
