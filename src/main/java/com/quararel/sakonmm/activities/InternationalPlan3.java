/*
 * Collects an optional typed note and an optional voice recording of up to 60 seconds, then files
 * a support ticket whose description joins the note with the dates and countries from the
 * launching intent. Submitting posts the ticket first. Its response gives the ticket id, which is
 * saved locally and, when a recording is attached, leads to a file upload and then a call that
 * links the returned file id to that ticket. Each successful path ends in onRequestSubmitted,
 * which shows the confirmation, adds a feed entry and logs an analytics event. Shared flags such
 * as hasAttachment, playing and playerNeedsSetup tie the recorder, the player and the submit path
 * together.
 */
package com.quararel.sakonmm.activities;

import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quararel.sakonmm.dialogs.MDMAlert;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.items.InvoiceI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Relies on MyActivity for showSnackbar, errorBody and the transition animations used throughout.
 */
public class InternationalPlan3 extends MyActivity {

    /**
     * filePath and fileName are set anew by each started recording; encodedContent holds the
     * Base64 text of the last file read by uploadRecording and is what the upload request sends.
     */
    String phoneNumber = "", toDate = "", fromDate = "", countries = "", filePath, fileName, encodedContent;
    TextView headingOne, messageText, countText, headingTwo, fileNameText, timerText, playButton, deleteButton,
            toolbarTitle;
    EditText descriptionInput;
    Button proceedButton;
    MyPrefs prefs;
    View toolbar, footer;
    LinearLayout recordingLayout, fileLayout, contentLayout;
    ImageButton recordButton, stopButton;
    MyAppDb database;
    /**
     * playerNeedsSetup means the next play must build a new MediaPlayer; playing tracks whether
     * audio is sounding; timerActive only decides whether scheduleTick updates the countdown at
     * once; hasAttachment decides whether submission uploads the recording; recordingStopped ends
     * the countdown loop.
     */
    boolean playerNeedsSetup, playing, timerActive, hasAttachment, recordingStopped;
    Progress progressDialog;
    String ticketId, statusId, summary, description, timerValue;
    /**
     * secondsLeft counts the recording down from 60 and is put back to 60 whenever a recording
     * ends.
     */
    int secondsLeft = 60, pendingCount = 0, maxCount = 0;
    MediaPlayer mediaPlayer;
    MediaRecorder recorder;
    /**
     * Created during construction, so it posts to the thread that built the activity, and the
     * countdown ticks it runs update views there.
     */
    private Handler handler = new Handler();
    MixpanelAPI analytics = null;
    GifImageView recordingGif;

    /**
     * Lets the anonymous listeners and the AttachFiles task pass the activity where a bare this
     * would mean the inner object.
     */
    InternationalPlan3 activity = this;

    @Override
    public void finish() {

        super.finish();

        animateLeftTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        resetFontScale(getResources().getConfiguration());

        applyThemeFromPrefs();

        setContentView(com.quararel.sakonmm.R.layout.international_plan);

        toolbar = findViewById(com.quararel.sakonmm.R.id.ip_toolbar);
        toolbarTitle = toolbar.findViewById(com.quararel.sakonmm.R.id.tb_title);
        // Appending to an empty string turns a missing extra into the text null instead of a null
        // reference; the same holds for the three extras read below.
        phoneNumber += getIntent().getStringExtra("PhNo");
        toolbarTitle.setText(MyConsts.INTERNATIONAL_PLAN_TITLE);

        toDate += getIntent().getStringExtra("To");
        fromDate += getIntent().getStringExtra("From");
        countries += getIntent().getStringExtra("Countries");
        // With From set to A, To set to B and Countries set to C, this gives From Date A To Date
        // B, a line break, then Selected Countries: C and a closing line break. The submit handler
        // may later add text in front of it.
        description = "From Date " + fromDate + " To Date " + toDate + "\nSelected Countries: " + countries + "\n";

        headingOne = findViewById(com.quararel.sakonmm.R.id.ip_h1);
        messageText = findViewById(com.quararel.sakonmm.R.id.ip_msg);
        countText = findViewById(com.quararel.sakonmm.R.id.ip_count);
        headingTwo = findViewById(com.quararel.sakonmm.R.id.ip_h2);
        descriptionInput = findViewById(com.quararel.sakonmm.R.id.ip_desc);
        footer = findViewById(com.quararel.sakonmm.R.id.ip_footer);
        proceedButton = findViewById(com.quararel.sakonmm.R.id.ip_proceed);
        contentLayout = findViewById(com.quararel.sakonmm.R.id.ip3_lay);
        recordingGif = findViewById(com.quararel.sakonmm.R.id.gifimg1);

        headingOne.setText(getResources().getString(com.quararel.sakonmm.R.string.excellent));
        messageText.setText(getResources().getString(com.quararel.sakonmm.R.string.ip3_msg));
        countText.setText("3");
        headingTwo.setText(getResources().getString(com.quararel.sakonmm.R.string.instructions));
        contentLayout.setVisibility(View.VISIBLE);
        proceedButton.setVisibility(View.VISIBLE);
        proceedButton.setText(getResources().getString(com.quararel.sakonmm.R.string.submit_req));

        recordingLayout = findViewById(com.quararel.sakonmm.R.id.mdmo_recording);
        fileLayout = findViewById(com.quararel.sakonmm.R.id.mdmo_file);
        fileNameText = findViewById(com.quararel.sakonmm.R.id.mdmo_filename);
        timerText = findViewById(com.quararel.sakonmm.R.id.mdmo_timer);
        recordButton = findViewById(com.quararel.sakonmm.R.id.mdmo_rec);
        stopButton = findViewById(com.quararel.sakonmm.R.id.mdmo_stop);
        playButton = findViewById(com.quararel.sakonmm.R.id.mdmo_play);
        deleteButton = findViewById(com.quararel.sakonmm.R.id.mdmo_delete);

        // allowMainThreadQueries is needed because the DAO calls below run inside Volley response
        // listeners, which Volley delivers on the main thread.
        database = Room.databaseBuilder(getApplicationContext(), MyAppDb.class, "QuararelDB")
                .allowMainThreadQueries()
                .build();

        // The animation shown while recording follows the app-wide night mode, read once here.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            recordingGif.setImageResource(com.quararel.sakonmm.R.drawable.dark_recording);
        else
            recordingGif.setImageResource(com.quararel.sakonmm.R.drawable.recording);

        prefs = new MyPrefs(getApplicationContext());

        // The same analytics instance is flushed in onDestroy and used by onRequestSubmitted.
        analytics = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);

        toolbar.findViewById(com.quararel.sakonmm.R.id.tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The submit button becomes INVISIBLE, keeping its space, so no ticket goes out
                // mid-recording; stopRecording makes it visible again.
                recordButton.setVisibility(View.GONE);
                recordingLayout.setVisibility(View.VISIBLE);
                startRecording();

                proceedButton.setVisibility(View.INVISIBLE);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopRecording();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmDelete();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap while audio is sounding pauses it; otherwise the player is built if needed
                // and started or resumed.
                if (playing)
                    pausePlayback();
                else {

                    try {

                        // A player is built only after a new recording or after the previous one
                        // was released; after a pause the existing player resumes from its
                        // position.
                        if (playerNeedsSetup) {

                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(filePath);
                            // prepare is synchronous, so a missing or unreadable file fails here
                            // with IOException before playing is set, and the button keeps its
                            // play state.
                            mediaPlayer.prepare();

                            playerNeedsSetup = false;

                            // Playing to the end resets the flag and the button but keeps the
                            // player, so the next tap starts it again from the beginning without
                            // rebuilding.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    playing = false;
                                    playButton.setText(getResources().getString(com.quararel.sakonmm.R.string.play_recording));
                                    playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.quararel.sakonmm.R.drawable.play, 0, 0, 0);
                                }
                            });
                        }

                        playing = true;
                        playButton.setText(getResources().getString(com.quararel.sakonmm.R.string.pause_recording));
                        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.quararel.sakonmm.R.drawable.pause, 0, 0, 0);

                        mediaPlayer.start();
                    } catch (IOException e) {

                        showSnackbar(activity, "Couldn't find the file or is corrupt");
                    }
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is created once and reused; uploadRecording and AttachFiles show and
                // dismiss this same instance, and they are only reached from this handler.
                if (progressDialog == null)
                    progressDialog = new Progress(activity);

                // Typed text goes in front of the built description. Typing Please call gives
                // Please call, a line break, then the date and country lines; with a recording,
                // Attached audio file. is then placed before all of it.
                if (!TextUtils.isEmpty(descriptionInput.getText().toString()))
                    description = descriptionInput.getText().toString() + "\n" + description;

                progressDialog.show();

                if (hasAttachment) {

                    description = "Attached audio file. " + description;

                    if (playing) {

                        playButton.setText(getResources().getString(com.quararel.sakonmm.R.string.play_recording));
                        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.quararel.sakonmm.R.drawable.play, 0, 0, 0);

                        mediaPlayer.stop();
                        mediaPlayer.release();
                        // The next tap on play builds a new player for the released one.
                        playing = false;
                        playerNeedsSetup = true;
                    }
                }

                StringRequest stringRequest = new StringRequest(Request.Method.POST, MyConsts.TICKETS_URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The dialog is dismissed before parsing; uploadRecording shows it again
                        // when a file follows.
                        progressDialog.dismiss();

                        try {

                            JSONObject jsonObject = new JSONObject(response);

                            // Id is the ticket id used by the invoice row, the upload, the
                            // confirmation alert and the feed entry; StatusId goes into the
                            // invoice row.
                            ticketId = jsonObject.getString("Id");
                            statusId = jsonObject.getString("StatusId");
                            summary = jsonObject.getString("Summary");

                            // The invoice row is inserted only if none exists for this ticket id,
                            // so a repeated id does not add a second row.
                            if (database.getMyDao().getInvoice(ticketId) == null)
                                database.getMyDao().insertInvoice(new InvoiceI("", ticketId,
                                        "", "", statusId, "", "", null, ""));

                            // Without a recording the flow ends here; with one, onRequestSubmitted
                            // runs only after both the upload and the link call succeed.
                            if (hasAttachment)
                                uploadRecording(ticketId);
                            else
                                onRequestSubmitted();
                        } catch (JSONException e) {

                            // A response missing Id, StatusId or Summary lands here: it is only
                            // logged, the dialog is already gone and no confirmation is shown.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Timeouts and connection failures get the shared network message; other
                        // errors are expected to carry a ResponseStatus object whose Message is
                        // shown, and a body of any other shape is only logged.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {

                            showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                        } else {

                            try {

                                JSONObject jsonObject = new JSONObject(errorBody(error));
                                JSONObject error_root = jsonObject.getJSONObject("ResponseStatus");
                                String message = error_root.getString("Message");

                                showSnackbar(activity, message);
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                        // Reached on every branch of this listener, so the dialog does not stay up
                        // after a failed ticket request.
                        progressDialog.dismiss();
                    }
                }) {
                    @Override
                    public String getBodyContentType() {

                        return super.getBodyContentType();
                    }

                    @Override
                    public Map<String, String> getHeaders() {

                        // Auth token and organisation are read from stored prefs when Volley asks
                        // for the headers.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));

                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {

                        // StringRequest sends these as form fields. Apart from Description and
                        // ReportedById every value is a fixed literal, including Comments, which
                        // is sent as the text null.
                        Map<String, String> params = new HashMap<>();
                        params.put("Id", "-1");
                        params.put("ParentTicketId", "0");
                        params.put("ComponentId", "15");
                        params.put("CategoryId", "252");
                        params.put("SubCategoryId", "1839");
                        params.put("Summary", "International Plan");
                        params.put("Description", description);
                        params.put("PriorityId", "23");
                        params.put("StatusId", "41");
                        params.put("EstimateId", "28");
                        params.put("Comments", "null");
                        params.put("ReportedById", prefs.getString(MyConsts.KEY_USER_ID));

                        return params;
                    }
                };

                // Volley grows the timeout by the timeout times the multiplier on each retry, so
                // with 1 a retry waits 30000 ms instead of 15000.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1);
                stringRequest.setRetryPolicy(policy);

                MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
            }
        });

        ///////////// FOOTER LISTENERS /////////////

        footer.findViewById(com.quararel.sakonmm.R.id.fo_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyPrefs prefs = new MyPrefs(getApplicationContext());
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the address is
                // the support email saved in prefs.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + prefs.getString(MyConsts.KEY_SUPPORT_EMAIL)));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                startActivity(Intent.createChooser(intent, "Send feedback"));
            }
        });

        footer.findViewById(com.quararel.sakonmm.R.id.fo_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These footer links open their screens on top of this one without finishing it.
                startActivity(new Intent(getApplicationContext(), SendSMS.class));
                animateRightTransition();
            }
        });

        footer.findViewById(com.quararel.sakonmm.R.id.fo_talk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplicationContext(), TalkToUs.class));
                animateRightTransition();
            }
        });
    }

    @Override
    protected void onDestroy() {

        // A recording still running stops and releases the microphone.
        if (recorder != null && !recordingStopped)
            stopRecording();
        // Sends queued analytics events before the activity goes away.
        analytics.flush();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 111 is the code startRecording passes, and results arrive in the requested order, audio
        // first and storage second.
        if (requestCode == 111) {

            // Calling startRecording again after both grants passes its permission check and
            // begins recording; a denial of either only shows a message.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                startRecording();
            else
                showSnackbar(activity, "Please enable the permissions");
        }
    }

    void startRecording() {

        // Both permissions are checked: audio to capture sound and external storage because the
        // file is written to the storage root.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    111);
        } else {

            // Flags are reset before the recorder is built so the countdown loop keeps running and
            // the next play builds a player for the new file.
            recordingStopped = false;
            playerNeedsSetup = true;
            // The name is SMM_Rec_ followed by the current time in milliseconds, so each recording
            // gets its own .3gp file at the storage root.
            fileName = "SMM_Rec_" + new Date().getTime();
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".3gp";
            setupRecorder();
            // The countdown starts before prepare; when timerActive is false its first call shows
            // 00:59 at once.
            scheduleTick();

            try {

                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException | IOException e) {
                // Nothing is recorded: the countdown stops, nothing is attached and the record
                // button comes back.
                recorder.release();
                recordingStopped = true;
                timerActive = false;
                secondsLeft = 60;
                hasAttachment = false;
                recordingLayout.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                showSnackbar(activity, "Couldn't start the recording");
            }
        }
    }

    /**
     * Playback is paused first so audio does not continue behind the dialog; only Yes changes any
     * other state.
     */
    void confirmDelete() {

        if (playing)
            pausePlayback();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int theme = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? com.quararel.sakonmm.R.style.darkalert : com.quararel.sakonmm.R.style.lightalert;

        // Applies the dark or light alert style to the activity according to the night mode.
        setTheme(theme);

        builder.setMessage("Are you sure you want to remove the recording?").setCancelable(false).
                setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {

                        di.dismiss();
                    }
                });

        builder.setPositiveButton(getResources().getString(com.quararel.sakonmm.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {

                // Clearing hasAttachment makes the next submit skip the upload. The recorded file
                // itself stays on storage; only the row, the button and the flag are reset.
                playing = false;
                playButton.setText(getResources().getString(com.quararel.sakonmm.R.string.play_recording));
                playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.quararel.sakonmm.R.drawable.play, 0, 0, 0);

                fileLayout.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                hasAttachment = false;

                if (mediaPlayer != null) {

                    try {

                        // Errors from stop or release are ignored; either way the next play must
                        // build a fresh player.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } catch (Exception e) {

                    }

                    playerNeedsSetup = true;
                }

                di.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if a Support screen is already in the back stack, the
     * activities above it, this one included, are closed and it comes to the front. Passes the
     * phone number and a fromIP flag set to true.
     */
    public void openSupport() {

        Intent intent = new Intent(getApplicationContext(), Support.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PhNo", phoneNumber);
        intent.putExtra("fromIP", true);
        startActivity(intent);

        animateRightTransition();
    }

    /**
     * MediaRecorder needs this order: audio source, then output format, then encoder and output
     * file, all before the prepare call in startRecording.
     */
    void setupRecorder() {

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);

        // hasAttachment turns true before prepare; the failure path in startRecording sets it back
        // to false.
        hasAttachment = true;
    }

    /**
     * Runs the link call off the main thread; the SuppressLint covers the inner task holding the
     * activity, whose prefs, dialog and snackbar it uses.
     */
    @SuppressLint("StaticFieldLeak")
    class AttachFiles extends AsyncTask<String, String, String> {

        int responseCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        /**
         * strings[0] is the ticket id and strings[1] the file id. Returns the trimmed response
         * body, NI for any IO failure, or null for a malformed URL.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(MyConsts.TICKET_FILES_URL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setRequestProperty("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                // Sent as a JSON body, unlike the two Volley requests, which send form fields.
                JSONObject postValues = new JSONObject();
                try {
                    postValues.put("TicketId", strings[0]);
                    postValues.put("FileId", strings[1]);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                writer.write(postValues.toString());
                writer.flush();
                writer.close();

                os.close();
                // The body must be fully written and its streams closed before the status is read.
                responseCode = httpURLConnection.getResponseCode();

                InputStream in = responseCode == HttpURLConnection.HTTP_OK ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
                // No body (an error sent without one, or another success code) reads as empty text.
                if (in == null) in = new ByteArrayInputStream(new byte[0]);

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                StringBuilder sb = new StringBuilder();
                String next = "";

                // Each line gets a newline, and trim then drops the last one; a body of a and b on
                // two lines reads back as a, newline, b.
                while ((next = reader.readLine()) != null) {
                    sb.append(next + "\n");
                }

                httpURLConnection.disconnect();
                return sb.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {

                return "NI";
            }

            // Only the malformed URL path reaches this return.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            // Prepending an empty string turns a null result into the text null, which then fails
            // JSON parsing in the error branch and is only logged, since responseCode is still 0.
            result = "" + result;

            if (result.equals("NI")) {

                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {

                // Any status other than 200 takes this branch, even another 2xx, and its body is
                // expected to hold error.message.
                if (responseCode != HttpURLConnection.HTTP_OK) {

                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject errorJson = jsonObject.getJSONObject("error");
                        String msg = errorJson.getString("message");

                        showSnackbar(activity, msg);

                        // A message containing expired opens the Register screen after the message
                        // is shown.
                        if (msg.contains("expired"))
                            startActivity(new Intent(getApplicationContext(), Register.class));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else
                    onRequestSubmitted();
            }
        }
    }

    /**
     * Keeps the player and leaves playerNeedsSetup unchanged, so the next play resumes where it
     * paused.
     */
    void pausePlayback() {

        playing = false;
        playButton.setText(getResources().getString(com.quararel.sakonmm.R.string.play_recording));
        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(com.quararel.sakonmm.R.drawable.play, 0, 0, 0);

        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    /**
     * Shows the dialog, reads the recording into memory, uploads it as Base64 in a form field, and
     * hands the returned file id to AttachFiles.
     */
    void uploadRecording(final String ticketId) {

        progressDialog.show();

        try {

            InputStream inputStream = null;
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // The whole recording is held in memory before encoding, since the file is copied in
            // full into byteBuffer.
            inputStream = new FileInputStream(new File(filePath));

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;

            // read returns -1 at end of file and otherwise the count filled, which may be less
            // than 1024 on the last chunk; only that many bytes are copied.
            while (-1 != (len = inputStream.read(buffer)))
                byteBuffer.write(buffer, 0, len);

            // Base64.DEFAULT breaks the output into lines. A 3000-byte file gives 4000 characters
            // before the line breaks. If any read fails, encodedContent keeps its
            // earlier value.
            encodedContent = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
        }

        // The dialog stays up on success; AttachFiles shows it again and dismisses it when the
        // link call ends.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MyConsts.FILES_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // The ticket Id and the returned file Id go to AttachFiles in this order. That
                    // task reads them as strings[0] and strings[1].
                    new AttachFiles().execute(ticketId, jsonObject.getString("Id"));
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors here are read from an error object with a message field, not the
                // ResponseStatus shape used for the ticket request.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {

                    showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
                } else {

                    try {

                        JSONObject jsonObject = new JSONObject(errorBody(error));
                        JSONObject error_root = jsonObject.getJSONObject("error");
                        String message = error_root.getString("message");

                        showSnackbar(activity, message);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }

                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                // OriginalName and Id are fixed; only the content differs between uploads.
                Map<String, String> params = new HashMap<>();
                params.put("OriginalName", "my_recorded_audio.wav");
                params.put("x64EncodedContent", encodedContent);
                params.put("Id", "-1");

                return params;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1);
        stringRequest.setRetryPolicy(policy);

        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    void onRequestSubmitted() {

        // The alert receives the phone number as its subject and the ticket id from the latest
        // response; the other fields are fixed values.
        MDMAlert mdmAlert = new MDMAlert(activity, android.R.style.Theme_Light_NoTitleBar);
        mdmAlert.source = 5;
        mdmAlert.requestType = 7;
        mdmAlert.subject = phoneNumber;
        mdmAlert.requestNumber = ticketId;
        mdmAlert.code = "1839";
        mdmAlert.requestName = "Add International plan";
        mdmAlert.show();

        // A second database handle is built here rather than using the field; both open the same
        // QuararelDB file.
        MyAppDb database = Room.databaseBuilder(getApplicationContext(), MyAppDb.class, "QuararelDB")
                .allowMainThreadQueries()
                .build();

        // Adds one feed row per completed submission, tied to the ticket id.
        database.getMyDao().insertFeed(new FeedsI("", 14, ticketId, "Your request for Add international plan has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made."));

        // Adds one to the stored feed count, so a stored 4 becomes 5.
        prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);

        JSONObject props = new JSONObject();

        try {

            // The property key is the literal TicketId: with its colon and trailing space.
            props.put("TicketId: ", ticketId);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        analytics.track("International Plan Ticket", props);
    }

    /**
     * Drives the countdown once per second while a recording runs. When timerActive is false the
     * display updates at once; each posted tick then marks the timer active, updates and
     * reschedules itself. The first call after recordingStopped turns true ends the loop, so one
     * already posted tick can still run after a stop.
     */
    void scheduleTick() {

        if (!recordingStopped) {

            if (!timerActive)
                updateCountdown();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!timerActive)
                        timerActive = true;

                    updateCountdown();
                    scheduleTick();
                }
            }, 1000);
        } else
            timerActive = true;
    }

    /**
     * MediaRecorder.stop() throws a RuntimeException if no usable audio was captured. That is
     * ignored here, and the file row is still shown. The recorder is released either way.
     */
    void stopRecording() {

        try {

            recorder.stop();
        } catch (Exception e) {

        }
        recorder.release();

        // recordingStopped ends the tick loop at its next call, and resetting secondsLeft lets the
        // next recording count from 60 again.
        recordingStopped = true;
        timerActive = false;
        secondsLeft = 60;
        recordingLayout.setVisibility(View.GONE);
        // The row shows the generated name without the .3gp extension.
        fileNameText.setText(fileName);
        fileLayout.setVisibility(View.VISIBLE);

        proceedButton.setVisibility(View.VISIBLE);
    }

    void updateCountdown() {

        // At 60 the first tick shows 00:59, and a value of 9 shows 00:09. When it reaches 0,
        // stopRecording runs and resets it to 60 before the text is built, so the now hidden timer
        // reads 00:60.
        secondsLeft--;
        if (secondsLeft == 0)
            stopRecording();

        timerValue = (secondsLeft < 10 ? "0" : "") + secondsLeft;
        timerText.setText("00:" + timerValue);
    }
}
