/*
 * Shows the privacy policy screen and lets the user email the policy PDF bundled in the app's
 * assets. When the launching intent's "from" extra is "po", the accept button and its spacer are
 * hidden. The email button copies the asset to a temp file, wraps it in a FileProvider content Uri
 * and offers it to any app that takes an application/pdf send intent, addressed to the stored
 * email.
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

public class PrivacyPolicy extends MyActivity{

    Button emailButton,acceptButton;
    View toolbar;
    TextView titleText;
    ImageButton backButton;
    MyPrefs prefs;
    LinearLayout footer;
    /**
     * Starts empty so the extra can be appended in onCreate; a missing "from" extra is appended as
     * the text "null", which does not match "po", so both views stay visible.
     */
    String source="";
    Space space;

    /**
     * Copies the stream into a uniquely named file in the external cache directory so it can be
     * attached through the app's FileProvider, and closes both streams. The file is also marked
     * for deletion when the process exits.
     */
    public File saveToTempFile(InputStream inputStream) throws IOException {
        File tempFile = File.createTempFile("privacy_policy", ".pdf", getExternalCacheDir());
        tempFile.deleteOnExit();
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(tempFile)) {
            IOUtils.copy(in, out);
        }
        return tempFile;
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
        setContentView(R.layout.privacy_policy);
        toolbar = this.findViewById(R.id.pp_toolbar);
        titleText = toolbar.findViewById(R.id.tb_title);
        titleText.setText(MyConsts.PRIVACY_POLICY_TITLE);
        titleText.setAllCaps(true);
        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        footer = findViewById(R.id.pp_foot);
        emailButton = findViewById(R.id.pp_email);
        acceptButton = findViewById(R.id.pp_accept);
        prefs = new MyPrefs(getApplicationContext());
        space = findViewById(R.id.pp_space);
        source += getIntent().getStringExtra("from");
        // Set to GONE rather than INVISIBLE, so neither view keeps its space in the layout.
        if (source.equals("po")){
            acceptButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendPolicyByEmail();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendPolicyByEmail() throws IOException {
        // The bundled asset is copied out first because the attachment is passed as a content Uri
        // of the app's FileProvider, not an asset stream.
        File tempFile = saveToTempFile(getAssets().open("privacy.pdf"));
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{prefs.getString(MyConsts.KEY_EMAIL)});
        // The read grant lets the chosen mail app open the FileProvider content Uri; without it
        // the attachment could not be read.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,MyConsts.PRIVACY_POLICY_TITLE);
        // The authority must match the FileProvider registered for the app, and the temp file must
        // lie in a directory it exposes, or getUriForFile throws IllegalArgumentException.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, MyConsts.FILE_PROVIDER_AUTHORITY, tempFile));
        startActivity(Intent.createChooser(emailIntent, MyConsts.PRIVACY_POLICY_TITLE));
    }
}
