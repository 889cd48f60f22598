/*
 * Stand-in for the SurveyMonkey Android SDK's survey screen (com.surveymonkey:surveymonkey-android-sdk),
 * which no registry serves for the support library. It fetches the survey of a collector hash from
 * the survey service (the app's API stand-in, at the system property "sakonmm.api"), shows its
 * questions with their answer choices, sends the user's answers back to the service and returns
 * them to the calling activity. Manifest entry:
 * <activity android:name="com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity" />
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SMFeedbackActivity extends Activity {

    static final String EXTRA_COLLECTOR_HASH = "smCollectorHash";
    static final String EXTRA_CUSTOM_VARIABLES = "smCustomVariables";

    private String surveyUrl;

    private TextView titleView;
    private LinearLayout questionsLayout;
    private Button doneButton;

    /** Question ids, and the choice group of each question in the same order. */
    private final List<String> questionIds = new ArrayList<>();
    private final List<RadioGroup> answerGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The survey is fetched from the address in the system property "sakonmm.api", followed by
        // surveys/ and the collector hash. The real SDK contacts SurveyMonkey's own servers
        // instead.
        surveyUrl = System.getProperty("sakonmm.api") + "surveys/" + getIntent().getStringExtra(EXTRA_COLLECTOR_HASH);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        titleView = new TextView(this);
        titleView.setTextSize(20);
        titleView.setText("Loading survey...");
        content.addView(titleView);
        questionsLayout = new LinearLayout(this);
        questionsLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(questionsLayout);
        doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResponse();
            }
        });
        content.addView(doneButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        loadSurvey();
    }

    /**
     * GET surveys/{hash}: {"title": String, "questions": [{"question_id": String, "heading": String,
     * "answers": [{"row_id": String, "text": String}]}]}.
     */
    private void loadSurvey() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String survey = request("GET", surveyUrl, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSurvey(survey);
                        }
                    });
                } catch (SMError error) {
                    finishOnUiThread(error);
                }
            }
        }).start();
    }

    /**
     * Each question becomes a heading and a single-choice radio group built from this JSON. The
     * real SDK shows SurveyMonkey's own survey page instead.
     */
    private void showSurvey(String json) {
        try {
            JSONObject survey = new JSONObject(json);
            titleView.setText(survey.getString("title"));
            JSONArray questions = survey.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i);
                TextView heading = new TextView(this);
                heading.setTextSize(16);
                heading.setText(question.getString("heading"));
                questionsLayout.addView(heading);
                RadioGroup group = new RadioGroup(this);
                JSONArray answers = question.getJSONArray("answers");
                for (int j = 0; j < answers.length(); j++) {
                    JSONObject answer = answers.getJSONObject(j);
                    RadioButton choice = new RadioButton(this);
                    choice.setId(View.generateViewId());
                    choice.setText(answer.getString("text"));
                    choice.setTag(answer.getString("row_id"));
                    group.addView(choice);
                }
                questionsLayout.addView(group);
                questionIds.add(question.getString("question_id"));
                answerGroups.add(group);
            }
            doneButton.setEnabled(true);
        } catch (JSONException e) {
            finishWithError(new SMError("There was an error parsing the response from the server."));
        }
    }

    /**
     * POST surveys/{hash}/responses with {"custom_variables": {...}, "responses": [{"question_id":
     * String, "answers": [{"row_id": String}]}]} (answered questions only); the same JSON goes back
     * to the calling activity as the "smRespondent" extra.
     */
    private void sendResponse() {
        final JSONObject respondent = new JSONObject();
        try {
            JSONArray responses = new JSONArray();
            for (int i = 0; i < answerGroups.size(); i++) {
                RadioGroup group = answerGroups.get(i);
                if (group.getCheckedRadioButtonId() == View.NO_ID) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("row_id", group.findViewById(group.getCheckedRadioButtonId()).getTag());
                JSONObject response = new JSONObject();
                response.put("question_id", questionIds.get(i));
                response.put("answers", new JSONArray().put(row));
                responses.put(response);
            }
            respondent.put("custom_variables", new JSONObject(getIntent().getStringExtra(EXTRA_CUSTOM_VARIABLES)));
            respondent.put("responses", responses);
        } catch (JSONException e) {
            finishWithError(new SMError("There was a problem retrieving the user's response to this survey."));
            return;
        }
        doneButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", surveyUrl + "/responses", respondent.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, new Intent().putExtra("smRespondent", respondent.toString()));
                            finish();
                        }
                    });
                } catch (SMError error) {
                    finishOnUiThread(error);
                }
            }
        }).start();
    }

    /**
     * Sends one request to the survey service and returns the body of a 2xx answer.
     */
    private String request(String method, String url, String body) throws SMError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) {
                throw new SMError("The survey service answered " + connection.getResponseCode() + ".");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new SMError("There was an error connecting to the server.");
        }
    }

    private void finishOnUiThread(final SMError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithError(error);
            }
        });
    }

    private void finishWithError(SMError error) {
        setResult(RESULT_CANCELED, new Intent().putExtra("smError", error));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithError(new SMError("The user canceled out of the survey."));
    }
}
