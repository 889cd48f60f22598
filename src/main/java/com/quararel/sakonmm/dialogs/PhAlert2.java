/*
 * Dialog that collects a country code and a phone number and hands the combined "+" number back to
 * the activity that opened it. The code field is prefilled from the saved country code, and the
 * number field gets focus and the keyboard. Two underline views swap to show which state the
 * number field is in. On submit, the public source field picks the receiver: 1 for SendSMS, 2 for
 * TalkToUs.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.SendSMS;
import com.quararel.sakonmm.activities.TalkToUs;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class PhAlert2 extends Dialog {

    private EditText phoneField, codeField;
    private View underlineView, focusedUnderlineView;
    private Context context;
    /**
     * Must be set before submit; any value other than 1 or 2 closes the dialog without passing the
     * number on. The matching activity must also be the context, because context is cast to it.
     */
    public int source;


    public PhAlert2(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, R.color.trans, Gravity.TOP, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true, false, false);
        getWindow().getAttributes().windowAnimations = R.style.DialogTop;
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.phno_alert2);

        phoneField = findViewById(R.id.ph2_phno);
        codeField = findViewById(R.id.ph2_code);
        Button submitButton = findViewById(R.id.ph2_submit);
        underlineView = findViewById(R.id.ph2_passv1);
        focusedUnderlineView = findViewById(R.id.ph2_passv2);
        MyPrefs prefs = new MyPrefs(context);
        phoneField.requestFocus();
        codeField.setText(prefs.getString(MyConsts.COUNTRY_CODE_KEY));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Exactly one underline is visible: the focused one while the number field has
                // focus, the plain one otherwise.
                if (hasFocus) {
                    focusedUnderlineView.setVisibility(View.VISIBLE);
                    underlineView.setVisibility(View.GONE);
                } else {
                    underlineView.setVisibility(View.VISIBLE);
                    focusedUnderlineView.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.ph2_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhAlert2.this.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneCode = codeField.getText().toString();
                String phoneText = phoneField.getText().toString();

                if (phoneCode.isEmpty() || phoneText.isEmpty()) {
                    Toast.makeText(context, MyConsts.EMPTY_FIELDS_MESSAGE, Toast.LENGTH_LONG).show();
                    return;
                }


                // Up to 15 characters pass; the country code is not counted toward the limit.
                if (phoneText.length() > 15) {
                    Toast.makeText(context, "Phone number should be less than 15 digit", Toast.LENGTH_LONG).show();
                    return;
                }

                // E.g. code "44" and number "1234567" give "+441234567"; spaces or a leading plus
                // typed into either part are kept as they are.
                String phoneNumber = "+" + phoneCode + phoneText;

                if(source == 1)
                    ((SendSMS)context).fillPhoneNumber(phoneNumber);
                else if(source == 2)
                    ((TalkToUs) context).setPhoneInput(phoneNumber);

                PhAlert2.this.dismiss();

            }
        });

    }

}
