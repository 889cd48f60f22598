/*
 * Shows a list of expandable questions and answers in one of three categories, chosen with radio
 * buttons. Each show method empties the shared items list, refills it through addItem and sets a
 * new FAQsA on the RecyclerView. The general category is checked and shown before any listener is
 * attached, so the first list appears without a checked-change callback. After that, only the
 * button that becomes checked reloads the list.
 */
package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.FAQsA;
import com.quararel.sakonmm.items.FAQExItem;
import com.quararel.sakonmm.items.FAQItem;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;

public class FAQ extends MyActivity {

    View titleBar;
    TextView titleText, subtitleText;

    RecyclerView faqList;
    RadioButton generalRadio, securityRadio, supportRadio;

    /**
     * One list is reused for every category. It is cleared and refilled, then handed to each new
     * adapter.
     */
    ArrayList<FAQItem> items = new ArrayList<>();
    /**
     * Replaced on every addItem call, so each FAQItem keeps its own one-element answer list even
     * though this field moves on.
     */
    ArrayList<FAQExItem> answers;

    FAQsA adapter;

    /**
     * Each question gets exactly one answer entry, appended to the list passed in, which here is
     * always the items field.
     */
    void addItem(ArrayList<FAQItem> items, String title, String ans)
    {
        answers = new ArrayList<>();
        answers.add(new FAQExItem(ans));
        items.add(new FAQItem(title, answers));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeFromPrefs();

        setContentView(R.layout.faq);

        titleBar = findViewById(R.id.fa_title);
        titleText = titleBar.findViewById(R.id.ti_title);
        subtitleText = titleBar.findViewById(R.id.ti_subtitle);

        titleText.setText(getResources().getString(R.string.faqs));
        subtitleText.setText(getResources().getString(R.string.howcanwehelp));

        faqList = findViewById(R.id.fa_list);

        generalRadio = findViewById(R.id.fa_general);
        securityRadio = findViewById(R.id.fa_security);
        supportRadio = findViewById(R.id.fa_support);

        findViewById(R.id.fa_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        faqList.setHasFixedSize(true);
        // The layout manager is set once. Category switches only swap the adapter.
        faqList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // Checking the button before the listeners are registered fires no callback, hence the
        // direct call to showGeneralFaqs.
        generalRadio.setChecked(true);
        showGeneralFaqs();

        generalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Fires for the button losing its check as well as the one gaining it. Only the
                // newly checked one reloads, so a switch rebuilds the list once.
                if (checked) showGeneralFaqs();
            }
        });

        securityRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) showSecurityFaqs();
            }
        });

        supportRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) showSupportFaqs();
            }
        });
    }

    void showGeneralFaqs()
    {
        // items is assigned at declaration and never reassigned, so the old category's entries are
        // always cleared before new ones are added.
        if (items != null)
        {
            items.clear();
            // Drops the old adapter reference. The RecyclerView keeps the old one until setAdapter
            // below replaces it.
            adapter = null;
        }

        // The first answer ends with a newline, so its text carries a trailing blank line.
        addItem(items, "Why do I need Acme Connect App?", "Using Acme Connect app you can register your personal devices in BYOD program. It also helps you manage some basic aspects of your stipend program, like uploading personal line’s invoice, getting instructions to enroll device in MDM, track your stipend eligibility\nYou can also create and track service requests for your corporate devices.\n");
        addItem(items, "I clicked INSTALL from app download page, but nothing happens after that", "Once you click install button app installation will start in the background." +
                " To see its progress, go back to home screen and scroll to the right until last available screen to see Acme Connect app being installed.");
        addItem(items, "I want to review what policies I have accepted during registration process", "All policies accepted during registration are also available under settings tab." +
                " You can review them within the app or have them emailed to desired email address");
        addItem(items, "How do I reset/change my Mobile Application Login Password?", "In settings tab of the app there is an option to change password." +
                " Choose the option, enter existing password once, new password you wish to set twice in two boxes given and click CHANGE PASSWORD");

        // A new adapter is set instead of notifying the old one. Because the list is the same
        // instance, the old adapter would have seen the cleared and refilled data.
        adapter = new FAQsA(items);
        faqList.setAdapter(adapter);
    }

    void showSecurityFaqs()
    {
        // Same reset as in showGeneralFaqs, so the security answers replace rather than extend the
        // current list.
        if (items != null)
        {
            items.clear();
            adapter = null;
        }

        addItem(items, "What is OTP?", "OTP is a onetime password also popularly known as verification code." +
                " You can get OTP sent over to your BYOD phone number for two factor authentications during registration process");
        addItem(items, "OTP Verification Code timer is very aggressive, just ends within 30 seconds", "Timer does not display deadline to enter OTP, however it is the delay provided for you to be" +
                " able to resend OTP in case you do not receive it within 30 seconds. Expiry date for a verification code is 10 minutes");
        addItem(items, "How to enroll my laptop in MDM?", "Acme Connect app will send you BYOD ENROLLMENT email during the registration process." +
                " Open that email on your laptop. Click on the link provided to enroll Windows Device and follow the instructions given in enrollment documents");
        addItem(items, "How to enroll my MacBook in MDM?", "Acme Connect app will send you BYOD ENROLLMENT email during the registration process. Open that email on your Mac," +
                " click on the documentations link provided to download instructions for Mac enrollment");
        addItem(items, "I do not seem to find email with enrollment instructions", "Use the link provided on blank dashboard screen to generate enrollment email again." +
                " If your dashboard is not blank, use Assistant tab to raise a request ticket. Helpdesk will send you enrollment instructions one more time");
        addItem(items, "What happens if I do not enroll my device in MDM", "It is highly recommended to enroll device in MDM to ensure security of the corporate data and apps." +
                " MDM saves your time by automatically provisioning corporate emails and applications upon enrollment. Your company may choose to block access to its data on devices not enrolled in MDM");

        // The security category has six questions, each with one answer, built above in display
        // order.
        adapter = new FAQsA(items);
        faqList.setAdapter(adapter);
    }

    void showSupportFaqs()
    {
        // Same reset again, so the support list holds only its single entry.
        if (items != null)
        {
            items.clear();
            adapter = null;
        }

        addItem(items, "How do I get stipend? it is currently grayed out", "If you are can see stipend card it means you are eligible to register BYOD to use your company resources." +
                " But you are not eligible to get stipend.");

        // Showing the one-item support list also drops any expansion state the earlier adapter
        // kept.
        adapter = new FAQsA(items);
        faqList.setAdapter(adapter);
    }
}
