/*
 * Runs a scripted onboarding sequence in which three pages appear two seconds apart, each swapping
 * its loader for text, before a button row fades in with learn-more and pro choices. Learn more
 * opens LearnMore for a result, and only a RESULT_OK reply starts page four; pro starts page four
 * at once. Page four either fades in the review-policies row, which stores onboarding step 3 and
 * opens Policies, or, when the policy extra is false, stores step 4 and login state 2 and opens
 * Welcome. Every delayed step goes through one Handler that onDestroy clears.
 */
package com.quararel.sakonmm.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.spinkitlib.SpinKitView;

public class OnBoarding extends MyActivity {

    View header, page1, page2, page3, page4, criteriaRow, buttonRow1, buttonRow2;
    TextView titleText, subtitleText, page1Text, page2Text, page3Text, page4Text, criteriaText;
    SpinKitView page1Loader, page2Loader, page3Loader, page4Loader;
    ImageView page1Logo, page4Logo;
    Button learnMoreButton, proButton, reviewPoliciesButton;
    ScrollView scrollView;
    /**
     * A single Handler carries every delayed page step, so onDestroy can cancel all of them with
     * one call.
     */
    Handler handler = new Handler();
    MyPrefs prefs;
    private boolean policyEnabled, onboardingEnabled;

    /**
     * Animates alpha to 0 and resets translationY to 0. When the animation ends the view is set to
     * GONE, so it stops taking space in the scrolling layout.
     */
    void fadeOut(final View view)
    {
        view.animate().translationY(0).alpha(0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Waits one second, then shows the view fully transparent and animates it to full opacity
     * while shifting it down by its own height. The listener is set to null because a view's
     * animator keeps its last listener, and a fadeOut listener left on the same view would
     * otherwise hide it again when this fade ends.
     */
    void fadeIn(final View view)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0.0f);
                view.animate()
                        .translationY(view.getHeight())
                        .alpha(1.0f)
                        .setListener(null);
                scrollToBottom();
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK reply to request code 1, the LearnMore launch made by the learn-more
        // button, moves on to page four.
        if(requestCode == 1)
        {
            if(resultCode == RESULT_OK)
            {
                startPage4Animation();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the user cannot
        // step back out of onboarding.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(this.getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.on_boarding);
        // policyEnabled decides whether page 4 ends with the review-policies row or goes
        // straight on to Welcome.
        policyEnabled = getIntent().getBooleanExtra("isPrivacyPolicy", true);
        onboardingEnabled = getIntent().getBooleanExtra("isOnboarding", false);

        header = findViewById(R.id.on_header);
        titleText = header.findViewById(R.id.ti_title);
        subtitleText = header.findViewById(R.id.ti_subtitle);
        prefs = new MyPrefs(getApplicationContext());
        // Dark or light header colours are chosen from the app-wide default night mode, which is
        // checked once here.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
        {
            header.setBackgroundColor(getResources().getColor(R.color.dark_two));
            titleText.setTextColor(getResources().getColor(R.color.cloudy_blue_10));
            subtitleText.setTextColor(getResources().getColor(R.color.white_90));
        }
        else
        {
            header.setBackgroundColor(getResources().getColor(R.color.grey_light));
            titleText.setTextColor(getResources().getColor(R.color.grey_txt));
            subtitleText.setTextColor(getResources().getColor(R.color.grey));
        }

        titleText.setText(getResources().getString(R.string.app_name2));
        subtitleText.setText(getResources().getString(R.string.onboarding));




        scrollView = findViewById(R.id.on_sv);

        // bindViews must run before the first animation because the animation shows views that
        // bindViews binds. It also reads policyEnabled, so that value has to be read from the
        // intent first.
        bindViews();
        startPage1Animation();
    }


    @Override
    protected void onDestroy() {
        // The page animations still pending must not run on the destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    void bindViews()
    {
        page1 = findViewById(R.id.on_v1);
        page2 = findViewById(R.id.on_v2);
        page3 = findViewById(R.id.on_v3);
        page4 = findViewById(R.id.on_v4);
        criteriaRow = findViewById(R.id.on_r1);
        buttonRow1 = findViewById(R.id.on_btn1);
        buttonRow2 = findViewById(R.id.on_btn2);
        page1Text = page1.findViewById(R.id.c1_text);
        page2Text = page2.findViewById(R.id.c1_text);
        page3Text = page3.findViewById(R.id.c1_text);
        page4Text = page4.findViewById(R.id.c1_text);
        page1Loader = page1.findViewById(R.id.c1_loader);
        page2Loader = page2.findViewById(R.id.c1_loader);
        page3Loader = page3.findViewById(R.id.c1_loader);
        page4Loader = page4.findViewById(R.id.c1_loader);
        criteriaText = criteriaRow.findViewById(R.id.cri_text);
        learnMoreButton = buttonRow1.findViewById(R.id.bt_one);
        proButton = buttonRow1.findViewById(R.id.bt_two);
        reviewPoliciesButton = buttonRow2.findViewById(R.id.bo_one);
        page1Logo = page1.findViewById(R.id.c1_logo);
        page4Logo = page4.findViewById(R.id.c1_logo);

        // With policies off, the review-policies button and the page-four text are both hidden up
        // front, so page four ends with only its logo once the loader goes.
        int visibility = View.GONE;
        if(policyEnabled)
        {
            visibility = View.VISIBLE;
        }
        reviewPoliciesButton.setVisibility(visibility);
        page4Text.setVisibility(visibility);

        page1Text.setText(getResources().getString(R.string.thanku));
        page2Text.setText(getResources().getString(R.string.receiveemail));
        page3Text.setText(getResources().getString(R.string.learnmdm));
        page4Text.setText(getResources().getString(R.string.legalstuff));
        learnMoreButton.setText(getResources().getString(R.string.yes));
        proButton.setText(getResources().getString(R.string.pro));
        reviewPoliciesButton.setText(getResources().getString(R.string.reviewpolicies));
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                criteriaRow.setVisibility(View.VISIBLE);
                // Echoes the tapped button's label into the criteria row as the user's answer,
                // then fades the button row out.
                criteriaText.setText(learnMoreButton.getText().toString());
                fadeOut(buttonRow1);
                Intent intent =  new Intent(getApplicationContext(), LearnMore.class);
                // Request code 1 is the value that onActivityResult checks before starting page
                // four.
                startActivityForResult(intent,1);
            }
        });

        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                criteriaRow.setVisibility(View.VISIBLE);
                criteriaText.setText(proButton.getText().toString());
                fadeOut(buttonRow1);
                startPage4Animation();
            }
        });

        reviewPoliciesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores onboarding step 3 before opening Policies; step 4 is stored only once the
                // policies are accepted or, with policies off, by the page-four shortcut.
                prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 3);
                startActivity(new Intent(getApplicationContext(), Policies.class));
                animateRightTransition();
            }
        });
    }

    void scrollToBottom()
    {
        // Posting defers the scroll until after the pending layout pass, so fullScroll works on
        // the new content height that includes the view just shown.
        scrollView.post(new Runnable() { public void run() { scrollView.fullScroll(View.FOCUS_DOWN); } });
    }

    /**
     * Starts the chain. Each page method shows its page, then after 2000 ms hides its loader,
     * shows its text and calls the next one. Pages 1 to 3 therefore appear at 0, 2 and 4 seconds,
     * page three's text at 6 seconds, and the button row fades in one second later, about 7
     * seconds in.
     */
    void startPage1Animation()
    {
        page1Logo.setVisibility(View.VISIBLE);
        page1.setVisibility(View.VISIBLE);
        scrollToBottom();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page1Loader.setVisibility(View.GONE);
                page1Text.setVisibility(View.VISIBLE);
                scrollToBottom();
                startPage2Animation();
            }
        }, 2000);
    }

    void startPage2Animation()
    {
        page2.setVisibility(View.VISIBLE);
        scrollToBottom();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page2Loader.setVisibility(View.GONE);
                page2Text.setVisibility(View.VISIBLE);
                scrollToBottom();
                startPage3Animation();
            }
        }, 2000);
    }

    void startPage3Animation()
    {
        page3.setVisibility(View.VISIBLE);
        scrollToBottom();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page3Loader.setVisibility(View.GONE);
                page3Text.setVisibility(View.VISIBLE);
                fadeIn(buttonRow1);
                scrollToBottom();
            }
        }, 2000);
    }

    void startPage4Animation()
    {
        page4.setVisibility(View.VISIBLE);
        page4Logo.setVisibility(View.VISIBLE);
        scrollToBottom();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                page4Loader.setVisibility(View.GONE);
                // With policies off, the loader simply disappears here and nothing follows,
                // because Welcome has already been started below.
                if(policyEnabled) {
                    page4Text.setVisibility(View.VISIBLE);
                    fadeIn(buttonRow2);
                    scrollToBottom();
                }
            }
        }, 2000);

        // This branch runs immediately rather than after the delay, so Welcome opens at once while
        // the delayed loader step still fires on this screen behind it.
        if(!policyEnabled) {
            prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
            prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
            startActivity(new Intent(this, Welcome.class));
            animateRightTransition();
        }
    }
}
