/*
 * Shows a full-screen confirmation or error after a support or device request, choosing its text
 * from the public fields, which the caller sets before the dialog is first shown. The message
 * follows a fixed priority: code first, then requestName, then requestType. The close button
 * dismisses and then, by source, sends the hosting activity back or, for source 5, opens MainPage
 * or the InternationalPlan3 support flow.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InternationalPlan3;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.MoreRequests;
import com.quararel.sakonmm.activities.SendSMS;
import com.quararel.sakonmm.activities.TalkToUs;
import com.quararel.sakonmm.mystuffs.MyConsts;

public class MDMAlert extends Dialog {
    /**
     * Only read when code matches neither checked value and requestName is null or empty. 1 to 4
     * pick string resources, 5 and 6 set title and message from MyConsts, and other values keep
     * the layout's texts.
     */
    public int requestType;
    private Context context;
    /**
     * Picks the close-button route, and with it the type the context must have: 1 MDMOther, 2
     * TalkToUs, 3 SendSMS, 4 MoreRequests, and 5 InternationalPlan3 unless the pending flag is
     * set. Any other value only dismisses.
     */
    public int source;
    public String requestName;
    public String subject;
    public String requestNumber;
    public String code;

    String messageText = "";
    public MDMAlert(@NonNull Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dim is false, so the screen behind stays undarkened; back and outside touches can't
        // cancel the dialog.
        DiStuff.applyWindowStyle(this, android.R.color.transparent,
                Gravity.NO_GRAVITY,WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false, false, false);
        setContentView(R.layout.mdm_alert);

        TextView titleTV = findViewById(R.id.mdma_title);
        TextView msgTV = findViewById(R.id.mdma_msg);
        ImageView icon = findViewById(R.id.mdma_img);
        TextView number = findViewById(R.id.mdma_number);

        // Under this code, a non-empty requestName with a requestNumber gives the registered
        // message and shows the number. A name without a number gives the submitted message. An
        // empty name formats subject into holiday_req and shows the number.
        if (code != null && code.equals("1839")) {
            if (requestName != null && !TextUtils.isEmpty(requestName)) {
                if (requestNumber != null && !TextUtils.isEmpty(requestNumber)) {
                    messageText = "Your service request of activating International Plan for " + requestName +
                            " has been successfully registered.\nYou can use the service request number for future reference.";
                    number.setVisibility(View.VISIBLE);
                    number.setText(requestNumber);
                } else {
                    messageText = "Your Add International plan request has been submitted. You will hear back from support team shortly.";
                }
            } else {
                messageText = String.format(context.getResources().getString(R.string.holiday_req), subject);
                number.setVisibility(View.VISIBLE);
                number.setText(requestNumber);
            }
            msgTV.setText(messageText);
        } else if (code != null && code.equals("1944")) {
            messageText = "Your General request has been submitted. You will hear back from support team shortly.";
            msgTV.setText(messageText);
        } else if (requestName != null && !TextUtils.isEmpty(requestName) && requestName.equalsIgnoreCase("Other Request")) {
            // Reached only when code matched neither value. The name is compared ignoring case,
            // and this test must precede the general requestName branch below, which would
            // otherwise catch it.
            messageText = "Your Other Request has been submitted. You will hear back from support team shortly.";
            msgTV.setText(messageText);
        } else if (requestName != null && !TextUtils.isEmpty(requestName)) {
            // Any other non-empty name is placed into the sentence exactly as given.
            msgTV.setText("Your " + requestName +" request has been submitted. You will hear back from support team shortly.");
        } else {
            switch (requestType) {
                case 1:
                    msgTV.setText(context.getResources().getString(R.string.lock_dev_a));
                    break;
                case 2:
                    msgTV.setText(context.getResources().getString(R.string.unenroll_dev_a));
                    break;
                case 3:
                    msgTV.setText(context.getResources().getString(R.string.clrpass_dev_a));
                    break;
                case 4:
                    msgTV.setText(context.getResources().getString(R.string.wipe_dev_a));
                    break;
                case 5:
                    titleTV.setText(MyConsts.requestTitle);
                    msgTV.setText(MyConsts.requestMessage);
                    break;
                case 6:
                    titleTV.setText(MyConsts.requestErrorTitle);
                    msgTV.setText(MyConsts.requestErrorMessage);
                    icon.setImageResource(R.drawable.error);
                    break;
            }
        }


        findViewById(R.id.mdma_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs first, so the dialog is closed before the host activity handles
                // back or starts another screen.
                dismiss();
                if (source == 1) {
                    MDMOther activity = (MDMOther)context;
                    activity.onBackPressed();
                } else if (source == 2) {
                    TalkToUs activity = (TalkToUs)context;
                    activity.onBackPressed();
                } else if (source == 3) {
                    SendSMS activity = (SendSMS)context;
                    activity.onBackPressed();
                } else if (source == 4) {
                    MoreRequests activity = (MoreRequests)context;
                    activity.onBackPressed(); } else if (source == 5) {
                        // internationalPlanPending is a static flag on MainPage. It is cleared
                        // before MainPage starts, so a later close with source 5 goes to
                        // openSupport unless something sets the flag again.
                        if (MainPage.internationalPlanPending) {
                            MainPage.internationalPlanPending = false;
                            Intent intent = new Intent(context, MainPage.class);
                            context.startActivity(intent);
                        } else {
                            InternationalPlan3 activity = (InternationalPlan3)context;
                            activity.openSupport();
                        }
                    }
            }
        });
    }
}
