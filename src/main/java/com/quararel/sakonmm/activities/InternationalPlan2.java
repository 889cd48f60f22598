/*
 * Collects the from and to dates for the chosen countries and sends them, with the phone number
 * and the countries text, on to InternationalPlan3. onCreate reads the extras, fills the headings
 * and sets up the listeners. Each date field opens a DatePicker whose callback, setFromDate or
 * setToDate, stores the date as text and shows it in that field. The proceed button sends whatever
 * the two date fields hold when it is tapped.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.DatePicker;
import com.quararel.sakonmm.items.CountryI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Second step of the international plan: the travel dates for the countries picked in Countries,
 * each chosen through a DatePicker, then on to InternationalPlan3.
 */
public class InternationalPlan2 extends MyActivity {

    /**
     * Dates are kept as "yyyy-MM-dd", which is also how InternationalPlan3 writes them into the
     * ticket.
     */
    String phoneNumber = "", countries = "", fromDate = "", toDate = "";
    /**
     * Filled from the SelectedCountries extra; this screen uses only its size, for the message's
     * plural form and count.
     */
    ArrayList<CountryI> selectedCountries;
    TextView heading1, heading2, messageText, countText, titleText, fromText, toText;
    Button proceedButton;
    View toolbar, footer;

    /**
     * Outer instance for the anonymous listeners, which hand it to DatePicker as the activity to
     * call back.
     */
    InternationalPlan2 activity = this;

    /**
     * Called by DatePicker in mode 1, with month 1-12.
     */
    public void setFromDate(int year, int month, int day) {
        // %04d and %02d pad each part with zeros to a fixed width, and Locale.US keeps the digits
        // ASCII whatever the device locale.
        fromDate = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        // The field shows the label and the date together through the cst_date_value format.
        fromText.setText(getString(R.string.cst_date_value, getString(R.string.cst_from_date), fromDate));
    }

    /**
     * Called by DatePicker in any other mode, with month 1-12.
     */
    public void setToDate(int year, int month, int day) {
        toDate = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        toText.setText(getString(R.string.cst_date_value, getString(R.string.cst_to_date), toDate));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the left slide plays however this screen is closed through
        // finish.
        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());

        // Comes before setContentView so the views are inflated with the theme chosen in the
        // preferences.
        applyThemeFromPrefs();
        setContentView(R.layout.international_plan);

        // Appending to the empty string turns a missing extra into the text "null" instead of a
        // null field.
        phoneNumber += getIntent().getStringExtra("PhNo");
        countries += getIntent().getStringExtra("Countries");
        selectedCountries = (ArrayList<CountryI>) getIntent().getSerializableExtra("SelectedCountries");

        toolbar = findViewById(R.id.ip_toolbar);
        titleText = toolbar.findViewById(R.id.tb_title);
        titleText.setText(MyConsts.INTERNATIONAL_PLAN_TITLE);

        heading1 = findViewById(R.id.ip_h1);
        messageText = findViewById(R.id.ip_msg);
        countText = findViewById(R.id.ip_count);
        heading2 = findViewById(R.id.ip_h2);
        fromText = findViewById(R.id.ip_fromdate);
        toText = findViewById(R.id.ip_todate);
        proceedButton = findViewById(R.id.ip_proceed);
        footer = findViewById(R.id.ip_footer);

        heading1.setText(getResources().getString(R.string.cst_ip2_h1));
        // The size is passed twice: once to choose the plural form and once as the first format
        // argument, with countries as the second.
        messageText.setText(getResources().getQuantityString(R.plurals.cst_ip2_msg,
                selectedCountries.size(), selectedCountries.size(), countries));
        countText.setText("2");
        heading2.setText(getResources().getString(R.string.cst_ip2_h2));
        // Made visible here because this step uses the two date fields and the proceed button.
        fromText.setVisibility(View.VISIBLE);
        toText.setVisibility(View.VISIBLE);
        proceedButton.setVisibility(View.VISIBLE);

        fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 1 makes the picker call setFromDate; 2 makes it call setToDate.
                new DatePicker(activity, 1).show();
            }
        });

        toText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePicker(activity, 2).show();
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), InternationalPlan3.class);
                intent.putExtra("PhNo", phoneNumber);
                // A date not yet picked is passed as the empty string it started as.
                intent.putExtra("From", fromDate);
                intent.putExtra("To", toDate);
                intent.putExtra("Countries", countries);
                startActivity(intent);
                animateRightTransition();
            }
        });

        toolbar.findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        footer.findViewById(R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyPrefs prefs = new MyPrefs(getApplicationContext());
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // A mailto URI with ACTION_SENDTO lets only email apps handle it, addressed to the
                // support email stored in the preferences.
                intent.setData(Uri.parse("mailto:" + prefs.getString(MyConsts.KEY_SUPPORT_EMAIL)));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(intent, "Send feedback"));
            }
        });

        footer.findViewById(R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();
            }
        });

        footer.findViewById(R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();
            }
        });
    }
}
