/*
 * Shows a confirmation screen for one of four device requests, chosen by the integer "Id" extra,
 * with support contact routes in its footer. onCreate picks the header title and message from
 * string resources for ids 1 to 4 and copies the same id into the alert's requestType, so tapping
 * yes shows an alert already tied to that request. The footer buttons open the SMS screen, an
 * email chooser addressed to the stored support address, or the talk-to-us screen.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.MDMAlert;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class MoreRequests extends MyActivity {

    TextView warningMsg, toolbarTitle;
    Button yesButton;
    View toolbar, footer;
    ImageButton backButton;
    int requestId;
    MDMAlert alert;
    MyPrefs prefs;

    MoreRequests self = this;


    /**
     * Writes the toolbar title and the warning text; both views are bound in onCreate after
     * setContentView, so this can only be called after that point.
     */
    void showHeader(String title, String msg)
    {
        toolbarTitle.setText(title);
        warningMsg.setText(msg);
    }

    /**
     * Calls the base class's left transition right after finishing, mirroring the right transition
     * used when the footer opens other screens.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(this.getResources().getConfiguration());

        applyThemeFromPrefs();

        setContentView(R.layout.more_requests);
        toolbar = findViewById(R.id.mr_toolbar);
        toolbarTitle = toolbar.findViewById(R.id.tb_title);
        warningMsg = findViewById(R.id.mr_warning_msg);
        yesButton = findViewById(R.id.mr_yes);
        footer = findViewById(R.id.mr_footer);

        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        alert = new MDMAlert(this, android.R.style.Theme_Light_NoTitleBar);
        prefs = new MyPrefs(getApplicationContext());
        Intent intent = getIntent();
        // A missing extra defaults to 1, so the screen falls back to the lock request. An id
        // outside 1 to 4 matches no branch and leaves both the header text and the alert's
        // requestType untouched.
        requestId = intent.getIntExtra("Id", 1);
        if(requestId == 1)
        {
            showHeader(getResources().getString(R.string.lock_dev), getResources().getString(R.string.lock_dev_msg));
            alert.requestType = 1;
        }
        else if(requestId == 2)
        {
            showHeader(getResources().getString(R.string.unenroll_dev), getResources().getString(R.string.unenroll_dev_msg));
            alert.requestType = 2;
        }
        else if(requestId == 3)
        {

            showHeader(getResources().getString(R.string.clr_passcode), getResources().getString(R.string.clrpass_dev_msg));
            alert.requestType = 3;
        }
        else if(requestId == 4)
        {

            showHeader(getResources().getString(R.string.wipe_dev), getResources().getString(R.string.wipe_dev_msg));
            alert.requestType = 4;
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // source is set on each tap, just before show, next to the requestType that was
                // fixed once in onCreate.
                alert.source = 4;
                alert.show();
            }
        });


        findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();

            }
        });

        findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The recipient is read from preferences on every tap, so a changed support
                // address is used without reopening this screen.
                intent.setData(Uri.parse("mailto:"+prefs.getString(MyConsts.KEY_SUPPORT_EMAIL))); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                // Wrapping the intent in a chooser asks the user which mail app to use each time
                // instead of going straight to a default.
                startActivity(Intent.createChooser(intent, "Send feedback"));
            }
        });

        findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();
            }
        });
    }
}
