/*
 * Shows the BYOD policy screen and lets the user email the bundled policy PDF to their own
 * address. sendPolicyEmail copies the asset to a temp file in the external cache via
 * copyStreamToTempFile, wraps that file in a FileProvider URI and offers it through a chooser for
 * ACTION_SEND. The accept button and its spacer are hidden when the launching intent gives "po" as
 * its origin.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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

public class BYODPolicy extends MyActivity {

    Button acceptButton;
    View toolbar;
    ImageButton backButton;
    TextView titleView;
    Space space;
    MyPrefs prefs;
    String from = "";

    /**
     * Copies the stream into a new file in the external cache directory and returns that file.
     */
    public File copyStreamToTempFile(InputStream is) throws IOException {
        // createTempFile puts a random part between "byod_policy" and ".pdf", so each send gets a
        // new file instead of overwriting an earlier copy.
        File tempFile = File.createTempFile("byod_policy", ".pdf", getExternalCacheDir());
        tempFile.deleteOnExit();
        // Try-with-resources closes both streams, including the caller's stream, even when the
        // copy throws.
        try (InputStream in = is; OutputStream out = new FileOutputStream(tempFile)) {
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
        setContentView(R.layout.byod_policy);
        prefs = new MyPrefs(this.getApplicationContext());
        toolbar = findViewById(R.id.bp_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        titleView.setText(MyConsts.BYOD_TITLE);
        titleView.setAllCaps(true);
        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        acceptButton = findViewById(R.id.bp_accept);
        space = findViewById(R.id.bp_space);
        // Appending to the empty string turns a missing extra into the text "null", so from is
        // never null and the equals check cannot throw.
        from += getIntent().getStringExtra("from");
        if (from.equals("po")){
            acceptButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }
        findViewById(R.id.bp_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendPolicyEmail();
                } catch (IOException e) {
                    // If the asset cannot be opened or copied, the error is only logged and no
                    // email is started.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the PDF as an attachment that the mail app reads through the app's FileProvider.
     */
    public void sendPolicyEmail() throws IOException {
        // The asset is copied to a file first because EXTRA_STREAM needs a file behind its URI, not
        // an asset stream.
        File pdfFile = copyStreamToTempFile(this.getAssets().open("byod.pdf"));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // The mail is addressed to the stored user email, so the policy is sent to the user's own
        // inbox.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{prefs.getString(MyConsts.KEY_EMAIL)});
        // The read-URI grant lets the chosen mail app open the content URI without any file access
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, MyConsts.BYOD_TITLE);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, MyConsts.FILE_PROVIDER_AUTHORITY, pdfFile));
        startActivity(Intent.createChooser(intent, MyConsts.BYOD_TITLE));
    }
}
