/*
 * Offers a LinkedIn connect action from the Settings screen. The connect button calls
 * Settings.openLinkedIn and closes, while the close button only closes.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.fragments.Settings;

public class LinkedInAlert extends Dialog {

    private Context context;
    private Settings settings;
    /**
     * Set before the dialog is first shown. When true, the message and button switch to the
     * connected and reconnect strings; when false, the layout's own texts stay.
     */
    public boolean connected;

    public LinkedInAlert(@NonNull Context context, Settings settings) {
        super(context);
        this.context = context;
        this.settings = settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.rc_white);
        setContentView(R.layout.linkedin_alert);
        TextView msgTV = findViewById(R.id.la_msg);
        Button connect = findViewById(R.id.la_connect);

        if (connected) {
            msgTV.setText(context.getResources().getString(R.string.lin_connected));
            connect.setText(context.getResources().getString(R.string.reconnect));
        }

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Settings call comes before dismiss, so it runs while the dialog is still
                // showing.
                settings.openLinkedIn();
                dismiss();
            }
        });

        findViewById(R.id.la_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
