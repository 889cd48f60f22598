/*
 * Builds the settings screen from values stored in MyPrefs and wires its switches and rows. The
 * dark-mode switch stores the choice, applies the night mode and restarts the host activity with a
 * "position" extra. Most rows open another activity and then call finishPage on the host MainPage.
 * Logging out clears the login and LinkedIn flags before opening Register. onResume shows the
 * profile picture only when the LinkedIn flag is set.
 */
package com.quararel.sakonmm.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.About;
import com.quararel.sakonmm.activities.BYODPolicy;
import com.quararel.sakonmm.activities.ChangePassword;
import com.quararel.sakonmm.activities.ChangeThemeActivity;
import com.quararel.sakonmm.activities.FAQ;
import com.quararel.sakonmm.activities.LinkedIn;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.PrivacyPolicy;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.activities.UserAgreement;
import com.quararel.sakonmm.dialogs.LinkedInAlert;
import com.quararel.sakonmm.mystuffs.DatabaseHandler;
import com.quararel.sakonmm.mystuffs.LogDetailsModel;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.SharePref;
import com.quararel.sakonmm.switchbutton.SwitchButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class Settings extends Fragment {

    TextView userNameText, designationText, emailText, employeeIdText, logoutText, selectThemeText, changeThemeText;
    ImageView profileImage;
    /**
     * The offline switch is disabled in onCreateView, so the user cannot toggle it.
     */
    SwitchButton locationSwitch, offlineSwitch, darkModeSwitch;

    MainPage mainPage;
    /**
     * Created in onCreateView and used later by onResume and loadProfileImage, so onCreateView
     * must run before either of them.
     */
    MyPrefs prefs;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings, container, false);

        userNameText = view.findViewById(R.id.se_uname);
        designationText = view.findViewById(R.id.se_designation);
        emailText = view.findViewById(R.id.se_email);
        employeeIdText = view.findViewById(R.id.se_empid);
        locationSwitch = view.findViewById(R.id.se_locswitch);
        darkModeSwitch = view.findViewById(R.id.darkSwitch);
        changeThemeText = view.findViewById(R.id.tvChangeTheme);
        selectThemeText = view.findViewById(R.id.tvSelectTheme);
        offlineSwitch = view.findViewById(R.id.se_offswitch);
        logoutText = view.findViewById(R.id.se_logout);
        profileImage = view.findViewById(R.id.se_dp);

        offlineSwitch.setEnabled(false);
        logoutText.setPaintFlags(logoutText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The host activity must be a MainPage, or this cast throws ClassCastException; the row
        // handlers rely on its finishPage and openUserDetails.
        mainPage = (MainPage) getActivity();
        prefs = new MyPrefs(mainPage);

        // First and last name are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        String empName = prefs.getString(MyConsts.KEY_FIRST_NAME) + " " + prefs.getString(MyConsts.KEY_LAST_NAME);
        userNameText.setText(empName);

        String designation = prefs.getString(MyConsts.KEY_TITLE);
        // An empty stored title is shown as MyConsts.NOT_AVAILABLE instead of a blank line.
        if (designation.isEmpty()) {
            designation = MyConsts.NOT_AVAILABLE;
        }

        designationText.setText(designation);
        emailText.setText(prefs.getString(MyConsts.KEY_EMAIL));

        String empID = "Employee ID: " + prefs.getString(MyConsts.KEY_EMPLOYEE_ID);
        employeeIdText.setText(empID);

        // The location switch is only ever turned on here, never off; its unchecked state comes
        // from the layout.
        if (prefs.getBoolean("AllowLocation"))
            locationSwitch.setChecked(true);

        // Night mode is applied again on every view creation so it matches the stored flag. These
        // setChecked calls run before the change listener is attached below, so they do not
        // trigger the restart.
        if (prefs.getBoolean("isDarkMode")) {
            darkModeSwitch.setChecked(true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            darkModeSwitch.setChecked(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        selectThemeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChangeThemeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        darkModeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                Intent intent ;
                // Both branches store the new flag before restarting, so the next onCreateView
                // reads it and sets the same night mode again.
                if (isChecked) {
                    prefs.saveString("DATA", "N/A");
                    prefs.saveBoolean("isDarkMode", true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    // The current activity's own intent is reused and given the extra "position" =
                    // 5, which the restarted activity receives.
                    intent= getActivity().getIntent();
                    intent.putExtra("position", 5);

                } else {
                    prefs.saveString("DATA", "N/A");
                    prefs.saveBoolean("isDarkMode", false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    intent = getActivity().getIntent();
                    intent.putExtra("position", 5);
                    // setFlags replaces all existing flags on the intent with
                    // FLAG_ACTIVITY_NO_ANIMATION; the checked branch leaves the intent's flags as
                    // they were.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                // Restart the activity so the new night mode is applied
                getActivity().finish();
                startActivity(intent);
                // Passing 0 for both animations suppresses the transition, so the restart is not
                // shown as a new screen sliding in.
                getActivity().overridePendingTransition(0,0);


            }
        });

        view.findViewById(R.id.se_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPage.openUserDetails();
            }
        });

        view.findViewById(R.id.se_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        view.findViewById(R.id.se_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePref.saveFacebookState(getActivity(), true);
                startActivity(new Intent(mainPage, Register.class));
                mainPage.finishPage();
            }
        });

        // Each of these rows starts its target activity first and only then calls finishPage on
        // the host.
        view.findViewById(R.id.se_chngepass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage, ChangePassword.class));
                mainPage.finishPage();
            }
        });

        view.findViewById(R.id.se_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage, About.class));
                mainPage.finishPage();
            }
        });

        view.findViewById(R.id.se_useragreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage, UserAgreement.class));
                mainPage.finishPage();
            }
        });

        view.findViewById(R.id.se_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage, PrivacyPolicy.class));
                mainPage.finishPage();
            }
        });

        view.findViewById(R.id.se_byod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage, BYODPolicy.class));
                mainPage.finishPage();
            }
        });

        view.findViewById(R.id.se_linkedinconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets this fragment as well as the host; its public connected field is
                // set before show() when the stored LinkedIn flag is true.
                LinkedInAlert dialog = new LinkedInAlert(mainPage,Settings.this);
                if (prefs.getBoolean(MyConsts.LINKEDIN_CONNECTED)) {
                    dialog.connected = true;
                }
                dialog.show();
            }
        });

        view.findViewById(R.id.se_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainPage,FAQ.class));
                mainPage.finishPage();
            }
        });

        // logoutText is the se_logout view. Its click saves the Facebook state, clears the
        // logged-in and LinkedIn flags, and then opens Register and finishes the host page.
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePref.saveFacebookState(getActivity(), true);
                prefs.saveBoolean(MyConsts.KEY_LOGGED_IN, false);
                prefs.saveBoolean(MyConsts.LINKEDIN_CONNECTED, false);



                DatabaseHandler db = new DatabaseHandler(getActivity());

                LogDetailsModel logDetailsModel = new LogDetailsModel();

                logDetailsModel.setId(1);
                logDetailsModel.setName("a");
                logDetailsModel.setPhoneNumber("false");

                db.insertContact(logDetailsModel);

                Log.v("AAA","HHH::"+db.findContactName(prefs.getString(MyConsts.KEY_EMAIL)));

                List<LogDetailsModel> contacts = new ArrayList<LogDetailsModel>();
                contacts = db.getAllContacts();



                startActivity(new Intent(mainPage, Register.class));
                mainPage.finishPage();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the LinkedIn flag is false, the image keeps whatever it already shows, initially
        // the layout default.
        if (prefs.getBoolean(MyConsts.LINKEDIN_CONNECTED)) {
            loadProfileImage();
        }
    }

    /**
     * Opens the LinkedIn activity from this fragment's host.
     */
    public void openLinkedIn() {
        startActivity(new Intent(getActivity(),LinkedIn.class));
    }

    public void loadProfileImage() {
        // The stored picture value is compared with NOT_AVAILABLE ignoring case. Any other value
        // is passed to Picasso as the image source, and Picasso fills the view asynchronously.
        // Otherwise the bundled user drawable is shown.
        if (!prefs.getString(MyConsts.PROFILE_PICTURE).equalsIgnoreCase(MyConsts.NOT_AVAILABLE)) {
            Picasso.get().load(prefs.getString(MyConsts.PROFILE_PICTURE)).into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.user);
        }
    }

}
