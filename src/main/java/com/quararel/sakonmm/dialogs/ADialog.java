/*
 * Shows a message with OK and cancel choices and, on OK, may ask the hosting invoice upload screen
 * to submit. The caller sets the public text and action fields after construction and before the
 * dialog is first shown, because onCreate copies them into the views at that point and later
 * changes are not displayed.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InvoiceUpload;

public class ADialog extends Dialog {

    /**
     * 0 only closes on OK; 1 submits with false and 2 with true. For 1 or 2 the context given to
     * the constructor must be an InvoiceUpload, or the cast throws.
     */
    public int action = 0;
    public String message = "";
    public String okText = "";
    public String cancelText = "";

    private Context context;
    private InvoiceUpload upload;

    public ADialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor an outside touch cancels it, so one of the two buttons must close it.
        DiStuff.applyWindowStyle(this, R.drawable.rc_white,
                Gravity.NO_GRAVITY, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        setContentView(R.layout.a_dialog);
        TextView msgView = findViewById(R.id.ad_msg);
        TextView okView = findViewById(R.id.ad_ok);
        TextView cancelView = findViewById(R.id.ad_cancel);
        msgView.setText(message);
        okView.setText(okText);
        cancelView.setText(cancelText);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action == 1) {
                    upload = (InvoiceUpload)context;
                    upload.submitInvoice(false);
                } else if (action == 2) {
                    upload = (InvoiceUpload)context;
                    upload.submitInvoice(true);
                }
                dismiss();
            }
        });
    }
}
