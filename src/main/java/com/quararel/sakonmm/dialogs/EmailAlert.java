/*
 * Asks for an email address and, once it passes a format check, gives it to the Dashboard to send
 * an enrollment email, then closes. Only the background is styled, so the default cancel behaviour
 * applies.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.fragments.Dashboard;

public class EmailAlert extends Dialog {

    private Context context;
    private String email;
    private Dashboard dashboard;

    public EmailAlert(@NonNull Context context, Dashboard dashboard) {
        super(context);
        this.context = context;
        this.dashboard = dashboard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.rc_white);
        setContentView(R.layout.email_alert);

        final EditText emailText = findViewById(R.id.ea_email);

        findViewById(R.id.ea_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.ea_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailText.getText().toString();
                // Android's EMAIL_ADDRESS pattern checks form only. On failure a long toast shows
                // and the dialog stays open for another try, and the text is read again on each
                // tap.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                } else {
                    // dismiss follows the send call, so the dialog closes only after
                    // sendEnrollmentEmail returns without throwing.
                    dashboard.sendEnrollmentEmail(email);
                    dismiss();
                }
            }
        });
    }
}
