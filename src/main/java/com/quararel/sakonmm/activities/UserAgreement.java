/*
 * Shows the user agreement screen, with the "from" intent extra choosing which parts are visible.
 * The email button copies the bundled agreements.pdf asset to a temp file in the external cache
 * directory, exposes it through the app's FileProvider and opens a chooser for an ACTION_SEND that
 * attaches it and is addressed to the stored user email.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class UserAgreement extends MyActivity {

    View toolbar;
    TextView titleView;
    ImageButton backButton;
    Space spacer;
    Button emailButton, acceptButton;
    LinearLayout bgLayout;
    MyPrefs prefs;

    /**
     * Starts empty and has the "from" extra appended; a missing extra makes it the text "null",
     * which matches neither branch below.
     */
    String source = "";

    /**
     * Copies the stream into a new uniquely named "user_agreement*.pdf" in the external cache dir,
     * closes both streams and returns that file.
     */
    public File saveToTempFile(InputStream inputStream) throws IOException {
        File outputFile = File.createTempFile("user_agreement", ".pdf", getExternalCacheDir());
        // createTempFile adds a unique part to the name, and deleteOnExit marks the file to be
        // removed when the VM exits normally.
        outputFile.deleteOnExit();
        // try-with-resources closes the caller's input stream as well as the output file, even if
        // copying fails.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(outputFile)) {
            IOUtils.copy(in, out);
        }
        return outputFile;
    }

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

        setContentView(R.layout.user_agreement);

        toolbar = findViewById(R.id.ua_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        spacer = findViewById(R.id.ua_space);
        emailButton = findViewById(R.id.ua_email);
        acceptButton = findViewById(R.id.ua_accept);

        titleView.setText(MyConsts.USER_AGREEMENT_TITLE);
        // The title is always shown in upper case.
        titleView.setAllCaps(true);

        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bgLayout = findViewById(R.id.ua_bg);

        prefs = new MyPrefs(getApplicationContext());

        source += getIntent().getStringExtra("from");

        // "po" hides the accept button and its spacer; "lo" hides the background layout; any other
        // value shows everything.
        if (source.equals("po")) {
            acceptButton.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        } else if (source.equals("lo")) {
            bgLayout.setVisibility(View.GONE);
        }

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IOException from copying or sharing is only printed; the user gets no
                // message.
                try {
                    emailAgreement();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void emailAgreement() throws IOException {
        // The asset is copied to a file because the mail app gets a content Uri of the app's
        // FileProvider as the attachment.
        File file = saveToTempFile(getAssets().open("agreements.pdf"));

        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.setType("application/pdf");
        // The mail is addressed to the stored user email.
        intentShareFile.putExtra(Intent.EXTRA_EMAIL, new String[]{prefs.getString(MyConsts.KEY_EMAIL)});
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uri; NEW_TASK
        // starts the chooser in its own task.
        intentShareFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, MyConsts.USER_AGREEMENT_TITLE);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, MyConsts.FILE_PROVIDER_AUTHORITY, file));
        // A chooser is always shown, titled with the agreement title.
        startActivity(Intent.createChooser(intentShareFile, MyConsts.USER_AGREEMENT_TITLE));
    }
}
