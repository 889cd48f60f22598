/*
 * Shows the policy documents screen, with links to three policy pages and an accept-all button.
 * For an account email in one fixed domain, accepting first sends an HTML enrollment email over
 * authenticated SMTP on a background task; for any other domain it stores onboarding step 4 and
 * login state 2 and opens Welcome straight away. The SendMail task shows a progress dialog and
 * reports failures as snackbars. Only on success does it log two analytics events, store the same
 * step and state, and open Welcome. The analytics instance sits in a static field so the task can
 * reach it, and it is flushed when the screen is destroyed.
 */
package com.quararel.sakonmm.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class Policies extends MyActivity {


    TextView titleText, subtitleText;
    View headerView;
    /**
     * Created on the first accept tap that sends mail, then reused on later taps.
     */
    com.quararel.sakonmm.dialogs.Progress progressDialog;


    /**
     * Assigned in the accept handler before SendMail is started; doInBackground builds its message
     * from this session, so the task must not run before that assignment.
     */
    Session mailSession = null;
    MyPrefs prefs;

    /**
     * Static so the background task's onPostExecute can track events through it; each onCreate
     * replaces it with the instance for the configured token.
     */
    @SuppressLint("StaticFieldLeak")
    static MixpanelAPI analytics;


    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }


    /**
     * Back sends the task to the background, so this screen cannot be left by returning to
     * onboarding.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(this.getResources().getConfiguration());
        applyThemeFromPrefs();

        setContentView(R.layout.policies);

        headerView = findViewById(R.id.po_title);
        titleText = headerView.findViewById(R.id.ti_title);
        subtitleText = headerView.findViewById(R.id.ti_subtitle);
        prefs = new MyPrefs(getApplicationContext());


        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
        {
            headerView.setBackgroundColor(getResources().getColor(R.color.dark_two));
            titleText.setTextColor(getResources().getColor(R.color.cloudy_blue_10));
            subtitleText.setTextColor(getResources().getColor(R.color.white_90));
        }
        else
        {
            headerView.setBackgroundColor(getResources().getColor(R.color.grey_light));
            titleText.setTextColor(getResources().getColor(R.color.grey_txt));
            subtitleText.setTextColor(getResources().getColor(R.color.grey));
        }

        titleText.setText(getResources().getString(R.string.app_name2));
        subtitleText.setText(getResources().getString(R.string.policies));

        // Obtained here and flushed in onDestroy, so events tracked by SendMail are pushed out
        // when the screen goes away.
        analytics = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);

        findViewById(R.id.po_ua).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), UserAgreement.class);
                in.putExtra("from", "po");
                startActivity(in);
                animateRightTransition();
            }
        });

        findViewById(R.id.po_bp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), BYODPolicy.class);
                in.putExtra("from", "po");
                startActivity(in);
                animateRightTransition();
            }
        });

        findViewById(R.id.po_pp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getApplicationContext(), PrivacyPolicy.class);
                in.putExtra("from", "po");
                startActivity(in);
                animateRightTransition();
            }
        });

        findViewById(R.id.po_acceptall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // users on the company domain get the enrollment email before continuing
                if(prefs.getString(MyConsts.KEY_EMAIL).split("@")[1].equalsIgnoreCase("company.example")) {
                    // SMTP runs over an SSL socket factory on the configured port, and auth is on
                    // so the session asks the authenticator below for credentials.
                    Properties props = new Properties();
                    props.put("mail.smtp.host", MyConsts.SMTP_HOST);
                    props.put("mail.smtp.socketFactory.port", MyConsts.SMTP_PORT);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.smtp.port", MyConsts.SMTP_PORT);

                    // Session.getDefaultInstance keeps the session created on its first call in
                    // the process, so later taps reuse that session and its first properties.
                    mailSession = Session.getDefaultInstance(props, new javax.mail.Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication("mdm-sender@mailer.example", MyConsts.SMTP_PASSWORD);
                        }
                    });

                    if(progressDialog == null)
                        progressDialog = new Progress(Policies.this);
                    // The whole HTML body is passed as the task's single argument and read back as
                    // messages[0]; the greeting uses the stored first name.
                    new SendMail(Policies.this, progressDialog).execute("Hi " + prefs.getString(MyConsts.KEY_FIRST_NAME) + ",<br/><br/>" +
                            "Congratulations and thank you for successfully registering into Example Corp’s BYOD program.<br/><br/>" +
                            "To enroll your mobile device(s) or laptop, please open this email in the device you are planning to enroll and click on the link below to download the MDM application from your device’s Appstore.<br/><br/>" +
                            "For iOS devices <a href=\"https://itunes.apple.com/us/app/intune-company-portal/id719171358?mt=8\">click here</a><br/>" +
                            "For Android users <a href=\"https://play.google.com/store/apps/details?id=com.microsoft.windowsintune.companyportal\">click here</a><br/>" +
                            "For Windows Laptops and Desktops <a href=\"https://www.microsoft.com/en-in/p/company-portal/9wzdncrfj3pz?activetab=pivot%3Aoverviewtab\">click here</a><br/><br/>" +
                            "There are enrollment guides for every device type available for reference on Sharepoint<br/>" +
                            "To download step by step enrollment guides <a href=\"https://docs.example/sites/MDMDocuments\">click here</a><br/><br/>" +
                            "In case you face any issues with enrollment, please reach out to support team via email @ helpdesk@company.example" +
                            "<br/><br/>Regards,<br/>Example Corp Support");
                }
                else {
                    // Other domains skip the email and store the same step 4 and login state 2
                    // that a successful send stores before opening Welcome.
                    prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
                    prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);
                    startActivity(new Intent(Policies.this, Welcome.class));
                    animateRightTransition();
                }
            }
        });
    }


    /**
     * Sends the enrollment message off the main thread and reports back with a string code: null
     * on success, SW for a messaging failure, NI for any other exception.
     */
    @SuppressLint("StaticFieldLeak")
    class SendMail extends AsyncTask<String, Void, String> {

        com.quararel.sakonmm.dialogs.Progress progress;


        @SuppressLint("StaticFieldLeak") MyActivity activity;
        SendMail(MyActivity activity, Progress progress)
        {
            this.activity = activity;
            this.progress = progress;
        }

        @Override
        protected String doInBackground(String... messages) {

            try {
                // Uses the outer activity's mailSession and prefs, so the message goes to the
                // stored account email.
                MimeMessage message = new MimeMessage(mailSession);

                message.setFrom(new InternetAddress("mdm-sender@mailer.example"));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(prefs.getString(MyConsts.KEY_EMAIL)));
                message.setSubject("BYOD Enrollment");
                message.setContent(messages[0], "text/html; charset=utf-8");
                Transport.send(message);
            } catch (MessagingException e) {
                return "SW";
            }catch(Exception e)
            {
                return "NI";
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground starts, so the dialog is
            // showing for the whole send.
            progress.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();
            // Concatenating with "" turns a null result into the text null, so equals cannot
            // throw, and success falls through to the else branch.
            if((result+"").equals("NI"))
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            else if((result+"").equals("SW"))
                showSnackbar(activity, "Something went wrong");
            else
            {
                JSONObject acceptanceEvent = new JSONObject();
                try {
                    acceptanceEvent.put("Acceptance", "Accepted");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject enrollmentEvent = new JSONObject();
                try {
                    enrollmentEvent.put("Enrollment", "Enrolled");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both events are tracked only after a successful send, and each carries a single
                // string property.
                analytics.track("Policy Acceptance", acceptanceEvent);
                analytics.track("Policy Enrollment", enrollmentEvent);
                prefs.saveInt(MyConsts.KEY_ONBOARDING_STEP, 4);
                prefs.saveInt(MyConsts.KEY_LOGIN_STATE, 2);

                // Starts Welcome through the activity passed in, which here is the same Policies
                // screen that created the task.
                activity.startActivity(new Intent(activity, Welcome.class));
                activity.animateRightTransition();
            }
        }
    }


    @Override
    protected void onDestroy() {

        // Flushes queued analytics before the screen is destroyed; the field is set in onCreate,
        // so this relies on onCreate having run.
        analytics.flush();
        super.onDestroy();
    }
}
