/*
 * Shows the mail_sent layout with the theme from prefs, and its ms_back view acts like the system
 * back key.
 */
package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.view.View;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;

public class MailSent extends MyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeFromPrefs();
        setContentView(R.layout.mail_sent);
        findViewById(R.id.ms_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
