/*
 * Shows the signed-in user's pending SurveyMonkey surveys in a list, lets the user open one in the
 * SurveyMonkey SDK, and reports completion or deletion back to the server through Retrofit.
 * onCreate wires the views and starts loadSurveys, whose response fills the shared surveys list
 * and builds the adapter. A row tap stores selectedPosition and surveyId, then launches the SDK
 * feedback activity; onActivityResult later sends a completed status through updateSurvey, which
 * drops that row. confirmDelete and SurveyUpdateCallback send the same update request and also
 * remove a row from surveys, so every path relies on selectedPosition and surveys matching what
 * the adapter shows. In the Retrofit callbacks the progress bar is hidden on failure and on
 * responses with a body.
 */
package com.quararel.sakonmm.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.SurveyMonkeyItem;
import com.quararel.sakonmm.items.SurveyMonkeyResponse;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.networkretrofit.GetDataService;
import com.quararel.sakonmm.networkretrofit.RetrofitClientInstance;
import com.quararel.sakonmm.networkretrofit.request.MonkeyRequest;
import com.quararel.sakonmm.networkretrofit.request.UpdateSurveyRequest;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SurveyMonkeyList extends MyActivity implements View.OnClickListener {
    private Context context;
    RecyclerView surveyList;
    TextView headerText,questionText,titleText, emptyView;
    ImageView closeButton;
    View toolbar;
    LinearLayout mainLayout;
    ImageButton backButton;
    private float scale = 0;
    SurveyMonkeyItem adapter;
    /**
     * Same object as this; setSurveyAdapter passes both to the adapter, this as the context and
     * this field as the activity argument.
     */
    SurveyMonkeyList activity = this;
    ProgressBar progressBar;
    MyPrefs prefs;
    /**
     * Hash of the survey whose row was last tapped; it is passed to the SDK and later read by
     * onActivityResult to mark that survey completed.
     */
    public String surveyId = "";
    /**
     * Index into surveys of the last tapped row. As an int field it starts at 0, so a completion
     * before any tap removes the first row; confirmDelete and SurveyUpdateCallback treat -1 as a
     * request to remove the first row.
     */
    int selectedPosition;
    /**
     * Stays null until loadSurveys gets a response body; after that it is the list given to the
     * adapter, so every removal from it is followed by an adapter refresh.
     */
    ArrayList<SurveyMonkeyResponse> surveys;
    private SurveyMonkey surveyMonkey = new SurveyMonkey();
    /**
     * Posts the user's email, the survey hash and the status, then on any response removes the row
     * at selectedPosition, whatever the server returned. For example, with three surveys and
     * selectedPosition 1, the second survey is removed and two remain.
     */
    private void updateSurvey(String surveyHash, String status){
        final UpdateSurveyRequest updateRequest = new UpdateSurveyRequest();
        updateRequest.setUserEmail(prefs.getString(MyConsts.KEY_EMAIL));
        updateRequest.setSurveyId(surveyHash);
        updateRequest.setStatus(status);
        Log.v("JJ", "REQU UPDATE::"+updateRequest.getSurveyId()+"\n"+updateRequest.getUserEmail()+"\n"+updateRequest.getStatus());
        progressBar.setVisibility(View.VISIBLE);
        Call<ResponseBody> updatedCall = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class)
                .updateSurvey(updateRequest);
        updatedCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.v("Error","ERROR SURVEY UP::"+t.toString());
                String errorMsg = t.toString();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Removal runs before the body check, so the row disappears even when the response
                // carries no body.
                if(surveys !=null && surveys.size()>0){
                    surveys.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
                // The confirmation dialog is shown, and the progress bar hidden, only when a body
                // came back.
                if(response.body() != null){
                    Log.v("Res;;","HH::"+ response.body());
                    progressBar.setVisibility(View.GONE);
                    final Dialog dialog = new Dialog(SurveyMonkeyList.this, R.style.PauseDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alertcustom);
                    dialog.show();
                    TextView closeBut = dialog.findViewById(R.id.close_alert_tv);
                    TextView okBut = dialog.findViewById(R.id.ok_alert_tv);
                    // Closing the dialog also switches to the empty-state view once the last
                    // survey is gone; the OK button below only dismisses.
                    closeBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if(surveys.size()==0){
                                emptyView.setVisibility(View.VISIBLE);
                                questionText.setVisibility(View.GONE);
                                headerText.setVisibility(View.GONE);
                            }
                        }
                    });

                    okBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }
    /**
     * Replaces any earlier adapter with a new one over the given list, so callers can pass the
     * edited surveys list to redraw it.
     */
    private void setSurveyAdapter(ArrayList<SurveyMonkeyResponse> surveys){
        adapter = new SurveyMonkeyItem(this, activity, surveys);
        surveyList.setAdapter(adapter);
    }
    /**
     * Fetches the pending surveys for the stored email and, on a response with a body, shows the
     * list and builds the adapter; on failure only the progress bar is hidden.
     */
    private void loadSurveys(){
        MonkeyRequest listRequest = new MonkeyRequest();
        listRequest.setUserEmail(prefs.getString(MyConsts.KEY_EMAIL));
        progressBar.setVisibility(View.VISIBLE);
        Call<List<SurveyMonkeyResponse>> surveyCall = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class)
                .getSurveyList(listRequest);
        surveyCall.enqueue(new retrofit2.Callback<List<SurveyMonkeyResponse>>() {
            @Override
            public void onFailure(Call<List<SurveyMonkeyResponse>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<List<SurveyMonkeyResponse>> call, Response<List<SurveyMonkeyResponse>> response) {
                if(response.body() != null){
                    // finish() does not return from this method, so the lines after this block
                    // still run and set an adapter over the empty list.
                    if(response.body().size()==0){
                        emptyView.setVisibility(View.VISIBLE);
                        questionText.setVisibility(View.GONE);
                        headerText.setVisibility(View.GONE);
                        finish();
                    }
                    Log.v("Response","Monkey::"+response.body().size());
                    // A new ArrayList is filled from the body, and this is the list that all later
                    // removals edit.
                    surveys = new ArrayList<>();
                    surveys.addAll(response.body());
                    surveyList.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                    setSurveyAdapter(surveys);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyThemeFromPrefs();
        setContentView(R.layout.dialog_survey_list);
        prefs = new MyPrefs(this);
        mainLayout = findViewById(R.id.main_survey_ll);
        progressBar = findViewById(R.id.progres_bar);
        closeButton = findViewById(R.id.cd_close);
        headerText = findViewById(R.id.cd_usage);
        questionText = findViewById(R.id.cd_amount);
        surveyList = findViewById(R.id.cd_list);
        emptyView = findViewById(R.id.no_survey);
        headerText.setText("YOU HAVE SURVEYS PENDING FOR FEEDBACK");
        questionText.setText("Would you like to participate?");
        questionText.setVisibility(View.VISIBLE);
        questionText.setOnClickListener(this);
        toolbar = findViewById(R.id.ab_toolbar);
        backButton = toolbar.findViewById(R.id.tb_back);
        backButton.setVisibility(View.VISIBLE);
        titleText = toolbar.findViewById(R.id.tb_title);
        titleText.setText("Surveys");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        surveyList.setLayoutManager(new LinearLayoutManager(context));
        surveyList.setHasFixedSize(true);
        closeButton.setOnClickListener(this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The SDK onStart call below runs with surveyId not yet set by any row tap.
        loadSurveys();
        JSONObject customVariables = new JSONObject();
        // If put throws, the exception is ignored and the SDK receives an object without
        // UserEmail.
        try {
            customVariables.put("UserEmail", prefs.getString(MyConsts.KEY_EMAIL));
        } catch (JSONException e) {
        }
        surveyMonkey.onStart(this, "Example Mobile App", 0, surveyId, customVariables);
    }
    @Override
    public void onClick(View v) {
        // Handles clicks on views that use this activity as their listener: the close control and
        // the survey rows.
        switch (v.getId()) {
            case R.id.cd_close:
                finish();
                overridePendingTransition(0,0);
                break;
            // Row tap: the clicked view's tag must hold an Integer, used as the row's position in
            // surveys.
            case R.id.cosi_name:
            selectedPosition = (int) v.getTag();
                // Only the child views RecyclerView currently holds are visited; the tapped one is
                // highlighted and the rest are made transparent, and onResume clears them again.
                for(int i=0; i<surveyList.getChildCount(); i++){
                    // Night mode decides the highlight colour: cloudy_blue_10 in dark mode,
                    // grey_10 otherwise.
                    if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
                        setTheme(R.style.DarkTheme);
                        if(selectedPosition==i){
                            surveyList.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.cloudy_blue_10));
                        }else{
                            surveyList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }else{
                        setTheme(R.style.LightTheme);
                        if(selectedPosition==i){
                        surveyList.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.grey_10));
                        }else{
                            surveyList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
                // The progress bar stays visible until onActivityResult hides it when the SDK
                // activity returns.
                progressBar.setVisibility(View.VISIBLE);
                // surveyId must be set before the SDK starts, since onActivityResult uses it to
                // report completion.
                surveyId = surveys.get(selectedPosition).getSurveyHash();
                JSONObject customVariables = new JSONObject();
                try {
                    customVariables.put("UserEmail", prefs.getString(MyConsts.KEY_EMAIL));
                } catch (JSONException e) {
                }
                surveyMonkey.startSMFeedbackActivityForResult(this, 0, surveyId, customVariables);
                break;
        }
    }
    /**
     * Asks for confirmation, then sends the given status for surveyHash. On any response it removes
     * the row at position, or the first row when selectedPosition is -1.
     */
    public void confirmDelete(String surveyHash, String status, final int position) {
        // The dialog stays open until a response arrives or Cancel is tapped.
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertcustom_yes_no);
        dialog.show();
        TextView closeBut = dialog.findViewById(R.id.close_alert_tv);
        TextView okBut = dialog.findViewById(R.id.ok_alert_tv);
        // Both buttons of the yes/no layout are shown and relabelled: close_alert_tv becomes
        // Delete and ok_alert_tv becomes Cancel.
        okBut.setVisibility(View.VISIBLE);
        closeBut.setVisibility(View.VISIBLE);
        closeBut.setText("Delete");
        okBut.setText("Cancel");
        // Delete sends the same update request as updateSurvey, built from the given hash and
        // status rather than from surveyId.
        closeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UpdateSurveyRequest updateRequest = new UpdateSurveyRequest();
                updateRequest.setUserEmail(prefs.getString(MyConsts.KEY_EMAIL));
                updateRequest.setSurveyId(surveyHash);
                updateRequest.setStatus(status);
                Log.v("JJ", "REQU UPDATE::"+updateRequest.getSurveyId()+"\n"+updateRequest.getUserEmail()+"\n"+updateRequest.getStatus());
                progressBar.setVisibility(View.VISIBLE);
                Call<ResponseBody> updatedCall = RetrofitClientInstance.getRetrofitInstance().create(GetDataService.class)
                        .updateSurvey(updateRequest);
                updatedCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.v("Error","ERROR SURVEY UP::"+t.toString());
                        String errorMsg = t.toString();
                        progressBar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Any response, with or without a body, closes the dialog and goes on to
                        // remove a row.
                        dialog.dismiss();
                        if(surveys !=null && surveys.size()>0){
                            // The -1 check reads selectedPosition, but the removal below uses the
                            // position argument. The two can point at different rows.
                            if(selectedPosition==-1){
                                surveys.remove(0);
                            }else{
                                surveys.remove(position);
                            }
                            adapter.notifyDataSetChanged();
                            setSurveyAdapter(surveys);
                        }
                        if(response.body() != null){
                            Log.v("Res;;","HH::"+ response.body());
                            progressBar.setVisibility(View.GONE);
                        }
                        // Runs whether or not the body was null, so the empty state appears as
                        // soon as the last row is gone.
                        if(surveys.size()==0){
                            emptyView.setVisibility(View.VISIBLE);
                            questionText.setVisibility(View.GONE);
                            headerText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        progressBar.setVisibility(View.GONE);
        // Check result code
        if (resultCode == Activity.RESULT_OK) {
            try {
                // On RESULT_OK the SDK's respondent data is read as a JSON string from the
                // smRespondent extra.
                String jsonString = data.getStringExtra("smRespondent");
                Log.d("SM", jsonString);
                JSONObject respondent = null;
                try {
                    respondent = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The responses array is scanned for one question id and, inside its answers, for
                // either of two row ids; a match sets selectedAnswer and both loops stop at the
                // first one found.
                final JSONArray responses = respondent.getJSONArray("responses");
                boolean selectedAnswer = false;
                // Checks whether one of the given rows was answered for this question
                for (int i = 0; i < responses.length(); i++) {
                    JSONObject questionResponse = responses.getJSONObject(i);
                    String questionId = questionResponse.getString("question_id");
                    if (questionId.equals("813797519")) {
                        final JSONArray answers = questionResponse.getJSONArray("answers");
                        for (int j = 0; j < answers.length(); j++) {
                            JSONObject answer = answers.getJSONObject(j);
                            String rowId = answer.getString("row_id");
                            if (rowId.equals("9082377273") || rowId.equals("9082377274")) {
                                selectedAnswer = true;
                                break;
                            }
                        }
                        if (selectedAnswer) {
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing key or bad array element ends the scan here without rethrowing.
                Log.getStackTraceString(e);
            }
            // This call sits outside the try, so the survey is reported completed whenever the
            // result is OK, even if parsing threw.
            updateSurvey(surveyId, "completed");
        } else if (data != null) {
            // Retrieve error from SurveyMonkey; backing out of the survey returns no data
            SMError error = (SMError) data.getSerializableExtra("smError");
            Log.d("SM-ERROR", error.getDescription());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(int i=0; i<surveyList.getChildCount(); i++){
            surveyList.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Static form of the update callback that reaches the activity through its activity field;
     * that field must be assigned before the callback is enqueued, because every method
     * dereferences it. Its logic matches the callback in confirmDelete, except that
     * selectedPosition serves both as the -1 test and as the index removed.
     */
    static class SurveyUpdateCallback implements retrofit2.Callback<ResponseBody> {
        SurveyMonkeyList activity;
        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.v("Error","ERROR SURVEY UP::"+t.toString());
            String errorMsg = t.toString();
            activity.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // With surveys [A, B, C], selectedPosition -1 removes A and selectedPosition 2 removes
            // C; the adapter is then rebuilt over the shorter list.
            if(activity.surveys !=null && activity.surveys.size()>0){
                if(activity.selectedPosition==-1){
                    activity.surveys.remove(0);
                }else{
                    activity.surveys.remove(activity.selectedPosition);
                }
                activity.adapter.notifyDataSetChanged();
                activity.setSurveyAdapter(activity.surveys);
            }
            // As in the other callbacks, the progress bar is hidden here only when the response
            // has a body.
            if(response.body() != null){
                Log.v("Res;;","HH::"+ response.body());
                activity.progressBar.setVisibility(View.GONE);
            }
            // Once the last survey has been removed, the header and question give way to the
            // empty-state view.
            if(activity.surveys.size()==0){
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.questionText.setVisibility(View.GONE);
                activity.headerText.setVisibility(View.GONE);
            }
        }
    }
}
