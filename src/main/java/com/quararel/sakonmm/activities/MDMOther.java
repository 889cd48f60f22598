/*
 * Lets a signed-in user file a helpdesk request of one chosen type, with a typed description and
 * an optional voice note of about a minute at most. onCreate maps the intent extras (Id, MAINPAGE,
 * DISPLAYNAME, CATID, SUBCATID) onto the ticket fields componentId, categoryId, subCategoryId,
 * summary, alertType and the success text. The submit handler later sends those fields as a form
 * POST to MyConsts.TICKETS_URL. With a recording attached, a successful ticket response leads to
 * uploadAudio, which posts the Base64 audio to MyConsts.FILES_URL; AttachFiles then links the
 * returned file id to the ticket id, and only then does showSuccessAlert run. Recording, playback
 * and the one-second countdown share the flags isTicking, isStopped, isPlaying, isPlayerReset and
 * hasAudioAttached, so the order in which they are set matters.
 */
package com.quararel.sakonmm.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.persistence.room.Room;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.quararel.sakonmm.R;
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

public class MDMOther extends MyActivity {
    /**
     * Views are looked up once in onCreate. titleView lives inside the toolbar layout, so it is
     * found through toolbar rather than through the activity.
     */
    TextView titleView, messageView, fileNameView, timerView, recordMessageView;
    LinearLayout recordingLayout, fileLayout;
    GifImageView recordingGif;
    /**
     * Alias for the activity, used where lambdas and inner classes need a Context, such as the
     * snackbar calls in the Volley callbacks and in AttachFiles.
     */
    MDMOther activity = this;

    /**
     * Analytics client. It is created in onCreate, used by showSuccessAlert for one event per
     * filed request, and flushed in onDestroy.
     */
    MixpanelAPI mixpanel = null;
    /**
     * Preference store read for the auth token, the org value, the user id and the feed counter. A
     * value of "N/A" under "EE" sends the user to Register.
     */
    MyPrefs prefs;
    /**
     * Built fresh on each showSuccessAlert call.
     */
    MDMAlert alertDialog;
    /**
     * Room database opened in onCreate with main-thread queries allowed, because the ticket
     * response callback reads and inserts an InvoiceI row on the UI thread.
     */
    MyAppDb db;

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult treats both alike and
     * calls startRecording again, which then asks for whichever permission is still missing.
     */
    final int recordPermissionCode = 111;
    final int storagePermissionCode = 112;
    /**
     * Created anew for each recording by prepareRecorder. It is released in stopRecording or after
     * a failed start, so it is not used again after either.
     */
    MediaRecorder recorder;
    ImageButton recordButton, stopButton;
    ImageView playIcon;
    TextView playLabel, deleteLabel;
    /**
     * Tapping this row toggles playback of the recorded file.
     */
    private LinearLayout recordedLayout;
    EditText descriptionField;
    Button submitButton;
    View toolbar;

    /**
     * Made lazily on the first submit. uploadAudio and AttachFiles show and dismiss this same
     * instance, which relies on the submit handler having created it first.
     */
    Progress progressDialog;
    /**
     * Name of the chosen request type. The branch chain in onCreate matches on it, and
     * showSuccessAlert passes it on as requestName.
     */
    String displayName;

    /**
     * successMessage is stored with the feed entry in showSuccessAlert. timeText holds the
     * zero-padded seconds built by updateTimerText.
     */
    String successMessage, timeText;
    /**
     * encodedContent holds the Base64 audio sent by uploadAudio. filePath and fileName name the
     * current recording. statusId comes from the ticket response and is stored with the InvoiceI
     * row.
     */
    String encodedContent, filePath, fileName, hintText, statusId;
    /**
     * Passed to MDMAlert as its requestType. Most branches copy requestType into it, while the
     * first resource-based branches use their own numbers.
     */
    int alertType;
    /**
     * Both are filled from the ticket response. ticketId keys the invoice row, the audio attach
     * call, the feed entry and the analytics event; ticketSummary titles the feed entry.
     */
    String ticketId, ticketSummary;
    int assistId;

    /**
     * Starts at 0, so after onCreate adds the Id extra it equals that extra, or 1 when the extra
     * is absent. The name table is indexed by extraId - 1.
     */
    int extraId = 0;
    int extraFlag = 0;
    /**
     * Ticket fields sent by getParams. onCreate replaces these defaults: componentId before any
     * branch, categoryId from CATID, and the rest in whichever branch is chosen.
     */
    String description, subCategoryId, categoryId = "252",
    summary, componentId = "15";
    /**
     * Numeric code of the chosen request type. Most branches derive alertType from it.
     */
    int requestType;
    /**
     * Plays the recorded file. It is built on demand when isPlayerReset is true, and released on
     * submit (while playing) or on delete.
     */
    MediaPlayer player;

    /**
     * isTicking turns true at the first countdown callback and false when the chain ends.
     * isStopped ends that chain. isPlayerReset tells the next play tap to build a new player.
     * hasAudioAttached turns true in prepareRecorder and false on delete or a failed start; it
     * decides whether submit also uploads the file.
     */
    boolean isPlaying, isTicking, isStopped, hasAudioAttached, isPlayerReset;

    /**
     * Countdown value. updateTimerText lowers it by one per tick and stops the recording when it
     * reaches 0.
     */
    int secondsLeft = 60;
    /**
     * Created during construction on the main thread, so the posted countdown runnables run on the
     * UI thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * The left transition runs after super.finish(), so each call to finish on this screen plays
     * the same animation.
     */
    @Override
    public void finish() {
        super.finish();
        animateLeftTransition();
    }

    /**
     * Builds the screen and resolves the request type from the intent. It applies optional
     * MAINPAGE presets, then the Id table when neither a name nor a summary exists, then the name
     * chain that sets the ticket fields. Finally it wires the listeners for typing, recording,
     * playback and submit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFontScale(getResources().getConfiguration());
        applyThemeFromPrefs();
        setContentView(R.layout.mdm_other);


        // These lookups must follow setContentView. The title and back button are searched inside
        // the toolbar view.
        toolbar = findViewById(R.id.mdmo_toolbar);
        titleView = toolbar.findViewById(R.id.tb_title);
        messageView = findViewById(R.id.mdmo_msg);
        submitButton = findViewById(R.id.mdmo_submit);
        recordingLayout = findViewById(R.id.mdmo_recording);
        fileLayout = findViewById(R.id.mdmo_file);
        fileNameView = findViewById(R.id.mdmo_filename);
        recordButton = findViewById(R.id.mdmo_rec);
        stopButton = findViewById(R.id.mdmo_stop);
        playIcon = findViewById(R.id.imgPlay);
        playLabel = findViewById(R.id.mdmo_play);
        recordedLayout = findViewById(R.id.recordedLL);
        deleteLabel = findViewById(R.id.mdmo_delete);
        timerView = findViewById(R.id.mdmo_timer);
        recordMessageView = findViewById(R.id.mdmo_recordmsg);
        recordingGif = findViewById(R.id.gifimg);

        prefs = new MyPrefs(getApplicationContext());
        Log.v("HHH","JJJ::"+prefs.getString("EE"));
        // A stored "EE" value of "N/A" starts Register. onCreate does not return here, so the rest
        // of the screen is still set up behind it.
        if(prefs.getString("EE").equalsIgnoreCase("N/A")){
            prefs.saveString("EE", "N/A");
            startActivity(new Intent(MDMOther.this, Register.class));
        }
        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MyConsts.MIXPANEL_TOKEN);


        toolbar.findViewById(R.id.tb_back).setOnClickListener(view -> onBackPressed());
        descriptionField = findViewById(R.id.mdmo_desc);
        // With no Id extra this gives 0 + 1 = 1.
        extraId = (extraId) + getIntent().getIntExtra("Id", 1);
        hintText = "Please feel free to add any special instructions.";
        assistId = getIntent().getIntExtra("assist", -66);
        // May be null. Hardware, Email, Software and the "others" path fall back to "1830" when it
        // is.
        subCategoryId= getIntent().getStringExtra("SUBCATID");
        // Most branches below replace this value. Without a display name or a MAINPAGE value, the
        // Id extra names the request below.
        componentId = "2";
        // Replaces the field default with the CATID extra, which is null when that extra is
        // absent. The Incident branch reads this value.
        categoryId = getIntent().getStringExtra("CATID");
        displayName = getIntent().getStringExtra("DISPLAYNAME");
        // Default text. Every path below, both MAINPAGE blocks included, replaces it.
        successMessage = "Your " + displayName + " request has been submitted. You will hear back from support team shortly.";
        // allowMainThreadQueries lets the ticket response callback use the DAO directly on the UI
        // thread.
        db= Room.databaseBuilder(getApplicationContext(),MyAppDb.class,"QuararelDB").allowMainThreadQueries().build();
        // Picks the recording animation that matches the night mode in effect.
        if(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES){
            recordingGif.setImageResource(R.drawable.dark_recording);
        }else{
            recordingGif.setImageResource(R.drawable.recording);
        }



        //For Other Request
        if (getIntent().getIntExtra("MAINPAGE", -1) == 2) {

            // MAINPAGE 2 and 3 preset an Other Request with fixed component, category and
            // subcategory values. Because they set summary, the Id table below does not run. A
            // DISPLAYNAME extra still sends the flow into the name chain, which can replace these
            // values.
            requestType = 13;
            subCategoryId = "1830";
            componentId = "15";
            categoryId = "252";
            summary = getResources().getString(R.string.othr_req);
            titleView.setText("Other Requests");
            successMessage = "Your Other Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
            alertType = 14;
        }
        //For Other Request
        if (getIntent().getIntExtra("MAINPAGE", -1) == 3) {
            // Differs from MAINPAGE 2 only in its component, category and subcategory values and
            // in the singular title.
            requestType = 13;
            subCategoryId = "1944";
            componentId = "2";
            categoryId = "269";
            summary = getResources().getString(R.string.othr_req);
            successMessage = "Your Other Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
            alertType = 14;
            titleView.setText("Other Request");
        }

        // Callers that send only an Id (MDMSupport 1, Support 2 to 7, WirelessSupport 9 to 12) name
        // the request by it, filed like other general requests under category 252, subcategory 1830.
        if (displayName == null && summary == null) {
            // Indexed by extraId - 1, in the same order as the first resource branches of the
            // chain below. Id 10 never reads its 0 entry because it takes the literal "Device
            // Stolen" instead. For example, Id 3 reads names[2], the trnsfr_out string, and the
            // chain then compares against that same resource.
            int[] names = {R.string.othr_req, R.string.change_feature, R.string.trnsfr_out, R.string.no_change,
                    R.string.chng_plan, R.string.disconnect, R.string.suspend, 0, R.string.devlost, 0, R.string.repdev, R.string.switchdev};
            displayName = extraId == 10 ? "Device Stolen" : getResources().getString(names[extraId - 1]);
            // The table path files under category 252 and subcategory 1830 whatever CATID or
            // SUBCATID held. The resource branches it leads to do not change these two fields.
            categoryId = "252";
            subCategoryId = "1830";
        }

        // Reached with a name from DISPLAYNAME or from the Id table. The first branch whose text
        // matches, ignoring case, sets the fields.
        if (displayName != null) {
            titleView.setText(displayName);
            // Pick the ticket fields for the chosen request type
            if (displayName.equalsIgnoreCase(getResources().getString(R.string.othr_req))) {
                requestType = 13;
                summary = getResources().getString(R.string.othr_req);
                successMessage = "Your Other Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 14;
                componentId = "15";
                // Re-reads DISPLAYNAME. A name that came from the Id table is therefore replaced
                // by the extra's value, which is null when the extra is absent.
                displayName = getIntent().getStringExtra("DISPLAYNAME");
                titleView.setText("Other Requests");
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.change_feature))) {
                // For Change Feature through Suspend, alertType is requestType + 7; for example,
                // Change Plan's 4 gives 11. From Lost Device on, the two numbers match.
                requestType = 1;
                summary = getResources().getString(R.string.change_feature);
                hintText = "Please let us know which feature you would like to add, change or remove. Feel free to add any special instructions.";
                alertType = 8;
                successMessage = "Your request for Change Feature has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.trnsfr_out))) {
                requestType = 2;
                summary = getResources().getString(R.string.trnsfr_out);
                successMessage = "Your request for Transfer Out has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 9;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.no_change))) {
                requestType = 3;
                successMessage = "Your request for Number Change has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                summary = getResources().getString(R.string.no_change);
                alertType = 10;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.chng_plan))) {
                requestType = 4;
                summary = getResources().getString(R.string.chng_plan);
                successMessage = "Your request for Change Plan has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 11;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.disconnect))) {
                requestType = 5;
                summary = getResources().getString(R.string.disconnect);
                successMessage = "Your request for Disconnect has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 12;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.suspend))) {
                requestType = 6;
                summary = getResources().getString(R.string.suspend);
                successMessage = "Your request for Suspend has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 13;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.othr_req))) {
                requestType = 13;
                hintText = "Tell me more about your issue here and I will create a helpdesk request for you.";
                summary = getResources().getString(R.string.othr_req);
                successMessage = "Your Other Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 14;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.devlost))) {
                requestType = 15;
                summary = getResources().getString(R.string.devlost);
                componentId = "15";
                successMessage = "Your request for Lost Device has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 15;
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.repdev))) {
                requestType = 17;
                summary = getResources().getString(R.string.repdev);
                successMessage = "Your request for Replace Device has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 17;
                componentId = "15";
            } else if (displayName.equalsIgnoreCase(getResources().getString(R.string.switchdev))) {
                requestType = 18;
                summary = getResources().getString(R.string.switchdev);
                successMessage = "Your request for Switch Device has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 18;
                // Switch Device is the one resource branch filed with component 2 instead of 15.
                componentId = "2";
            } else if (displayName.equalsIgnoreCase("Hardware")) {
                // Hardware, Software and Email keep a SUBCATID when one is given and otherwise
                // fall back to 1830, always under category 252. Only Software with a SUBCATID uses
                // component 2. Each re-reads DISPLAYNAME, and the hint set here is replaced at the
                // end of the chain.
                requestType = 19;
                hintText = "Tell me more about your issue here and I will create a helpdesk request for you.";
                summary = "Hardware";
                successMessage = "Your Hardware Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                if(getIntent().getStringExtra("SUBCATID")==null){
                subCategoryId="1830";
                componentId="15";
                categoryId="252";
                }else{
                    subCategoryId= getIntent().getStringExtra("SUBCATID");
                    categoryId="252";
                    componentId="15";
                }
                summary ="Hardware";
                displayName =getIntent().getStringExtra("DISPLAYNAME");
                hintText = "Ok, Tell me more about your issue here and I will create a helpdesk request for you!.";
                titleView.setText("Hardware Request");

            } else if (displayName.equalsIgnoreCase("Software")) {
                requestType = 20;
                hintText = "Tell me more about your issue here and I will create a helpdesk request for you.";
                summary = "Software";
                successMessage = "Your Software Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                if(getIntent().getStringExtra("SUBCATID")==null){
                    subCategoryId="1830";
                    componentId="15";
                    categoryId="252";
                }else{
                    subCategoryId= getIntent().getStringExtra("SUBCATID");
                    categoryId="252";
                    componentId="2";
                }
                displayName =getIntent().getStringExtra("DISPLAYNAME");
                hintText = "Ok, Tell me more about your issue here and I will create a helpdesk request for you!.";
                titleView.setText("Software Request");
            } else if (displayName.equalsIgnoreCase("Email")) {
                requestType = 21;
                hintText = "Tell me more about your issue here and I will create a helpdesk request for you.";
                summary = "Email";
                successMessage = "Your Email Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                if(getIntent().getStringExtra("SUBCATID")==null){
                    subCategoryId="1830";
                    componentId="15";
                    categoryId="252";
                }else{
                    subCategoryId= getIntent().getStringExtra("SUBCATID");
                    categoryId="252";
                    componentId="15";
                }
                displayName =getIntent().getStringExtra("DISPLAYNAME");
                hintText = "Ok, Tell me more about your issue here and I will create a helpdesk request for you!.";
                titleView.setText("Email Request");
            }else if (displayName.equalsIgnoreCase("Incident")) {
                requestType = 22;
                successMessage =  "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                subCategoryId = getIntent().getStringExtra("SUBCATID");
                // A CATID of "269" files under component 3, category 269 and subcategory 1943; any
                // other CATID files under 15, 252 and 1829. Either way, the SUBCATID read just
                // above is replaced.
                if(categoryId.equalsIgnoreCase("269")){
                    componentId = "3";
                    categoryId="269";
                    subCategoryId= "1943";
                }else{
                    componentId = "15";
                    categoryId="252";
                    subCategoryId= "1829";
                }
                summary ="Incident";
            } else if (displayName.equalsIgnoreCase("Add International plan")) {
                // From here most branches follow one pattern: a fixed requestType, an alertType
                // equal to it, component 15, and a summary equal to the matched text, with the
                // success text quoting displayName. They leave categoryId and subCategoryId as
                // read from CATID and SUBCATID, or as set by the Id table.
                requestType = 23;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Add International plan";
            } else if (displayName.equalsIgnoreCase("Lost-Stolen Device")) {
                requestType = 24;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Lost-Stolen Device";
            } else if (displayName.equalsIgnoreCase("Replace Device")) {
                requestType = 25;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Replace Device";
            } else if (displayName.equalsIgnoreCase("Change Device Assignment")) {
                requestType = 27;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Change Device Assignment";
            } else if (displayName.equalsIgnoreCase("Request Wireless Feature")) {
                requestType = 26;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Request Wireless Feature";
            } else if (displayName.equalsIgnoreCase("Order International Service")) {
                requestType = 28;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Order International Service";
            } else if (displayName.equalsIgnoreCase("Transfer_Corporate to Personalce")) {
                requestType = 29;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Transfer_Corporate to Personal";
            } else if (displayName.equalsIgnoreCase("Add Change Domestic Plan")) {
                requestType = 30;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Add Change Domestic Plan";
            } else if (displayName.equalsIgnoreCase("Terminate Service")) {
                requestType = 31;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Terminate Service";
            } else if (displayName.equalsIgnoreCase("Suspend Service")) {
                requestType = 32;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Suspend Service";
            } else if (displayName.equalsIgnoreCase("Device Activation")) {
                requestType = 34;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Device Activation";
            } else if (displayName.equalsIgnoreCase("Transfer Service Liability")) {
                requestType = 35;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Transfer Service Liability";
            } else if (displayName.equalsIgnoreCase("Change Area Code")) {
                requestType = 36;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Change Area Code";
            } else if (displayName.equalsIgnoreCase("Recycle Device")) {
                requestType = 37;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Recycle Device";
            } else if (displayName.equalsIgnoreCase("Calling Card Request")) {
                requestType = 38;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Calling Card Request";
            } else if (displayName.equalsIgnoreCase("Request Conference Bridge")) {
                requestType = 39;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Request Conference Bridge";
            } else if (displayName.equalsIgnoreCase("Question")) {
                requestType = 40;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Question";
            } else if (displayName.equalsIgnoreCase("BYOD Enrollment")) {
                requestType = 41;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "BYOD Enrollment";
            } else if (displayName.equalsIgnoreCase("Transfer_Personal to Corporate")) {
                requestType = 42;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Transfer_Personal to Corporate";
            } else if (displayName.equalsIgnoreCase("Remove International Service")) {
                requestType = 43;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Remove International Service";
            } else if (displayName.equalsIgnoreCase("Reset Voicemail")) {
                requestType = 44;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Reset Voicemail";
            } else if (displayName.equalsIgnoreCase("Return Kit")) {
                requestType = 45;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Return Kit";
            } else if (displayName.equalsIgnoreCase("Upgrade Eligibility Date Check")) {
                requestType = 46;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Upgrade Eligibility Date Check";
            } else if (displayName.equalsIgnoreCase("BYOD De-Registration")) {
                requestType = 47;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "BYOD De-Registration";
            } else if (displayName.equalsIgnoreCase("Warranty Replacement")) {
                requestType = 48;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Warranty Replacement";
            } else if (displayName.equalsIgnoreCase("Request Stipend")) {
                requestType = 49;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Request Stipend";
            } else if (displayName.equalsIgnoreCase("Order SIM Card")) {
                requestType = 50;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Order SIM Card";
            } else if (displayName.equalsIgnoreCase("Order SIM Card")) {
                requestType = 51;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Order SIM Card";
            } else if (displayName.equalsIgnoreCase("Upload Invoice")) {
                requestType = 52;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Upload Invoice";
            } else if (displayName.equalsIgnoreCase("Airwatch Activation")) {
                requestType = 53;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Airwatch Activation";
            } else if (displayName.equalsIgnoreCase("Airwatch Activation - Windows Phone")) {
                requestType = 54;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Airwatch Activation - Windows Phone";
            } else if (displayName.equalsIgnoreCase("Broken Device")) {
                requestType = 55;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Broken Device";
            } else if (displayName.equalsIgnoreCase("Device Recovery")) {
                requestType = 56;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Device Recovery";
            } else if (displayName.equalsIgnoreCase("Zero use Confirmation")) {
                requestType = 57;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Zero use Confirmation";
            } else if (displayName.equalsIgnoreCase("Warranty Exchange")) {
                requestType = 58;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Warranty Exchange";
            } else if (displayName.equalsIgnoreCase("Change Carrier")) {
                requestType = 59;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Change Carrier";
            } else if (displayName.equalsIgnoreCase("Device Swap")) {
                requestType = 60;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Device Swap";
            } else if (displayName.equalsIgnoreCase("Device Enrollment")) {
                requestType = 61;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                // Device Enrollment is filed with component 2, unlike its neighbours.
                componentId = "2";
                summary = "Device Enrollment";
            } else if (displayName.equalsIgnoreCase("Device Repair")) {
                requestType = 62;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Device Repair";
            } else if (displayName.equalsIgnoreCase("Cellular Service Issue")) {
                requestType = 63;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Cellular Service Issue";
            } else if (displayName.equalsIgnoreCase("Device Troubleshooting")) {
                requestType = 64;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Device Troubleshooting";
            } else if (displayName.equalsIgnoreCase("Caller ID")) {
                requestType = 65;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Caller ID";
            } else if (displayName.equalsIgnoreCase("Change Account")) {
                requestType = 66;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Change Account";
            } else if (displayName.equalsIgnoreCase("SIM Swap")) {
                requestType = 67;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "SIM Swap";
            } else if (displayName.equalsIgnoreCase("Activate SIM Card")) {
                // Shares requestType and alertType 67 with SIM Swap above; only the summary tells
                // them apart.
                requestType = 67;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Activate SIM Card";
            } else if (displayName.equalsIgnoreCase("Return Device")) {
                requestType = 68;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Return Device";
            } else if (displayName.equalsIgnoreCase("Add Telephone Line")) {
                requestType = 69;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Add Telephone Line";
            } else if (displayName.equalsIgnoreCase("Stolen device")) {
                requestType = 71;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                // Matches "Stolen device" but files the summary "Lost-Stolen Device" with type 71.
                summary = "Lost-Stolen Device";
            } else if (displayName.equalsIgnoreCase("Suspend Device")) {
                requestType = 73;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Suspend Device";
            } else if (displayName.equalsIgnoreCase("Terminate Device")) {
                requestType = 74;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Terminate Device";
            } else if (displayName.equalsIgnoreCase("Remove Stipend")) {
                // These three rewrite displayName to a fixed spelling before the success text is
                // built. The text and MDMAlert therefore get this casing whatever casing arrived.
                displayName = "Remove Stipend";
                requestType = 86;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Remove Stipend";
            } else if (displayName.equalsIgnoreCase("Transfer_Corporate to Personal")) {
                displayName = "Transfer_Corporate to Personal";
                requestType = 87;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Transfer_Corporate to Personal";
            } else if (displayName.equalsIgnoreCase("Change Phone Number")) {
                displayName = "Change Phone Number";
                requestType = 88;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                componentId = "15";
                summary = "Change Phone Number";
            } else if (displayName.equalsIgnoreCase("airwatch activation - Android")) {
                // From here the branches reassign displayName only after the success text is
                // built, so the text keeps the incoming casing.
                requestType = 76;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "airwatch activation - Android";
                hintText = "Please feel free to add any special instructions.";
                componentId = "15";
                displayName = "airwatch activation - Android";
            } else if (displayName.equalsIgnoreCase("airwatch activation - Windows Phone")) {
                requestType = 77;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "airwatch activation - Windows Phone";
                hintText = "Please feel free to add any special instructions.";
                componentId = "15";
                displayName = "airwatch activation - Windows Phone";
            } else if (displayName.equalsIgnoreCase("request")) {
                requestType = 78;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "request";
                componentId = "15";
                hintText = "Please feel free to add any special instructions.";
                displayName = "request";
            } else if (displayName.equalsIgnoreCase("BYOD Enroll")) {
                requestType = 79;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "BYOD Enroll";
                componentId = "15";
                hintText = "Please feel free to add any special instructions.";
                displayName = "BYOD Enroll";
            } else if (displayName.equalsIgnoreCase("Device Stolen")) {
                requestType = 80;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "Device Stolen";
                componentId = "15";
                hintText = "Please feel free to add any special instructions.";
                displayName = "Device Stolen";
            } else if (displayName.equalsIgnoreCase("Device Lost")) {
                requestType = 81;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                summary = "Device Lost";
                componentId = "15";
                hintText = "Please feel free to add any special instructions.";
                displayName = "Device Lost";
            } else if (displayName.equalsIgnoreCase("airwatch activation ios")) {
                requestType = 75;
                successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = requestType;
                // The summary takes the incoming text as it is, so its casing follows the extra.
                summary = displayName;
                hintText = "Please feel free to add any special instructions.";
                componentId = "15";
            }
            else {
                // Handles any name no branch matched. With a DISPLAYNAME extra, the type chosen by
                // the first inner check is replaced by the second: "others" gives 83 with
                // component 15 and category 252, and anything else gives 84 with component 19.
                // Without the extra the type is 85 with component 19.
                requestType = 13;
                componentId = "2";
                summary = getResources().getString(R.string.othr_req);
                successMessage = "Your Other Request has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                alertType = 14;
                if (getIntent().hasExtra("DISPLAYNAME")) {
                    displayName = getIntent().getStringExtra("DISPLAYNAME");
                    if (displayName.equalsIgnoreCase("airwatch activation ios")) {
                        requestType = 75;
                        successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                        alertType = requestType;
                        summary = displayName;
                        hintText = "Please feel free to add any special instructions.";
                        componentId = "15";

                    } else {
                        requestType = 82;
                        successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                        alertType = requestType;
                        summary = displayName;
                        componentId = "15";
                        hintText = "Ok, Tell me more about your issue here and I will create a helpdesk request for you!.";

                    }
                    if (displayName.equalsIgnoreCase("others")) {
                        requestType = 83;
                        successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                        alertType = requestType;
                        summary = "Other Request";
                        titleView.setText("Other Request");
                        // Keeps SUBCATID when it is sent, and otherwise uses 1830.
                        if(getIntent().getStringExtra("SUBCATID")==null){
                            subCategoryId="1830";
                        }else{
                            subCategoryId= getIntent().getStringExtra("SUBCATID");
                        }
                        componentId = "15";
                        categoryId="252";
                        summary ="Other Request";
                    } else {
                        requestType = 84;
                        successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                        alertType = requestType;
                        summary = "Other Request";
                        titleView.setText("Other Request");
                        componentId = "19";
                        titleView.setText(displayName);
                    }
                } else {
                    requestType = 85;
                    successMessage = "Your request for " + displayName + " has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made.";
                    alertType = requestType;
                    summary = "Other Request";
                    titleView.setText("Other Request");
                    componentId = "19";
                    // The extra is absent on this path, so this is null and the title below
                    // becomes empty.
                    displayName = getIntent().getStringExtra("DISPLAYNAME");
                    titleView.setText(displayName);
                }

            }
            // Replaces whatever hint a branch set, so with a name present the message view shows
            // this sentence. hintText starts with the same text, so paths without a name show it
            // too.
            hintText = "Please feel free to add any special instructions.";
        }
        messageView.setText(hintText);
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button appears once text is typed while no recording is ticking. After the
                // first tick of a recording, isTicking blocks showing it and hasAudioAttached
                // blocks hiding it, so typing leaves it as startRecording set it.
                if(charSequence.length()>0 && !isTicking){
                    submitButton.setVisibility(View.VISIBLE);
                }else{
                    // keep the button while an audio recording is attached
                    if(hasAudioAttached)
                        return;
                    // With no recording attached, clearing the field hides the button again. The
                    // clear after a successful submit also ends up here.
                    submitButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });

        // Recording starts through a permission chain: the microphone here, then storage inside
        // startRecording.
        recordButton.setOnClickListener(view -> requestAudioPermission());

        stopButton.setOnClickListener(view -> stopRecording());

        // Deleting asks for confirmation first, and playback is paused before the dialog opens.
        deleteLabel.setOnClickListener(view -> confirmDeleteRecording());

        recordedLayout.setOnClickListener(v -> {
            // A tap while playing pauses. The same player is kept and isPlayerReset stays false,
            // so the next tap resumes from that point.
            if (isPlaying) {
                pausePlayback();
                return;
            }
            try {
                // A new player is built after each new recording, each release on submit and each
                // delete, since all of them set isPlayerReset. prepare() runs synchronously on the
                // UI thread.
                if (isPlayerReset) {
                    player = new MediaPlayer();
                    player.setDataSource(filePath);
                    player.prepare();
                    isPlayerReset = false;
                    // On completion the label and icon go back to play. The completed player is
                    // kept, so the next tap calls start() on it and plays from the beginning.
                    player.setOnCompletionListener(mediaPlayer -> {
                        isPlaying = false;
                        playLabel.setText("My recorded voice");
                        playIcon.setImageResource(R.drawable.play);
                    });
                }
                isPlaying = true;
                playLabel.setText(getResources().getString(R.string.pause_recording));
                playIcon.setImageResource(R.drawable.pause);
                player.start();

            } catch (IOException e) {
                // setDataSource and prepare throw IOException when the file can't be read.
                // isPlayerReset is still true then, so the next tap tries again.
                showSnackbar(activity, "Couldn't find the file or is corrupt");

            }
        });

        submitButton.setOnClickListener(v -> {
            hideKeyboard(v);
            // Trimmed, so a description of only spaces counts as empty.
            description = descriptionField.getText().toString().trim();
            if (hasAudioAttached) {
                // With audio the text is never empty: an untouched field gives "Attached audio
                // file. ", which passes the check below.
                description = "Attached audio file. " + description;
                // Only a player that is playing is released here; a paused one is left as it is.
                if (isPlaying) {
                    playLabel.setText("My recorded voice");
                    playIcon.setImageResource(R.drawable.play);
                    player.stop();
                    player.release();
                    // The next tap on the row builds a new player for the released one.
                    isPlaying = false;
                    isPlayerReset = true;
                }
            }
            if (description.isEmpty()) {
                showSnackbar(MDMOther.this, MyConsts.EMPTY_DESCRIPTION_MESSAGE);
            } else {
                // Created on first use and reused on later submits, so uploadAudio and AttachFiles
                // find it set.
                if (progressDialog == null)
                    progressDialog = new Progress(MDMOther.this);
                progressDialog.show();
                // Posts the ticket as form fields from getParams, with the headers from
                // getHeaders. Volley calls both result callbacks on the main thread.
                Request<String> request = new StringRequest(Request.Method.POST, MyConsts.TICKETS_URL,
                        response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // The response must carry Id, StatusId and Summary. A missing key
                                // throws JSONException and skips the rest of the try block.
                                ticketId = jsonObject.getString("Id");
                                statusId = jsonObject.getString("StatusId");
                                ticketSummary = jsonObject.getString("Summary");
                                // An InvoiceI row is added only when none exists yet for this id,
                                // so a repeated id does not create a second row.
                                if(db.getMyDao().getInvoice(ticketId)==null){
                                    db.getMyDao().insertInvoice(new InvoiceI("",
                                            ticketId,"",
                                            "",statusId,"","",null,""));
                                }
                                Log.d("DB", db.toString());

                                // With audio, the success alert waits until the file is uploaded
                                // and attached; AttachFiles calls showSuccessAlert on a 200.
                                if (hasAudioAttached) {
                                    uploadAudio(ticketId);
                                } else {
                                    showSuccessAlert();
                                }
                                // In the audio path this runs right after uploadAudio queued its
                                // request. The dialog is therefore hidden during the upload until
                                // AttachFiles shows it again.
                                progressDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not the response parsed. Clearing fires the
                            // TextWatcher, which hides the submit button unless audio is attached.
                            descriptionField.getText().clear();

                        }, error -> {
                            // In Volley, NoConnectionError extends NetworkError, so this check
                            // covers it as well.
                            if (error instanceof TimeoutError || error instanceof NetworkError) {
                                showSnackbar(MDMOther.this.activity, MyConsts.NETWORK_ERROR_MESSAGE);
                            } else {

                                        Log.v("Err","rr::"+error.toString());
                                        // networkResponse is null when no HTTP response arrived,
                                        // leaving no body to read.
                                        byte[] htmlBodyBytes =  error.networkResponse != null ? error.networkResponse.data:null;
                                        if(htmlBodyBytes!=null){

                                        try {
                                            // The error body is expected as {"error": {"message":
                                            // ...}}. A body of another shape only prints a stack
                                            // trace and shows no snackbar.
                                            JSONObject jsonObject = new JSONObject(new String(htmlBodyBytes));
                                            jsonObject = jsonObject.getJSONObject("error");
                                            String msg = jsonObject.getString("message");
                                            // A message containing "expired" resets "EE" to "N/A",
                                            // the marker onCreate checks, and opens Register.
                                            if (msg.contains("expired")) {
                                                showSnackbar(MDMOther.this, MyConsts.GENERIC_ERROR_MESSAGE);
                                                prefs.saveString("EE", "N/A");
                                                startActivity(new Intent(MDMOther.this, Register.class));
                                                return;
                                                } else {
                                                        Log.v("ERR","RRR::"+jsonObject.getString("message"));
                                                showSnackbar(MDMOther.this, MyConsts.GENERIC_ERROR_MESSAGE);
                                                }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        }else{
                                            showSnackbar(MDMOther.this, MyConsts.GENERIC_ERROR_MESSAGE);
                                        }


                            }
                            progressDialog.dismiss();
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // The auth token and org value are read from prefs when Volley builds the
                        // request.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                        headers.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // Id -1, ParentTicketId 0 and the fixed priority, status and estimate
                        // values are sent unchanged for every request type. Only the component,
                        // category, subcategory, summary and description vary, and Comments is
                        // sent as the text "null".
                        params.put("Id", "-1");
                        params.put("ParentTicketId", "0");
                        params.put("ComponentId", componentId);
                        params.put("CategoryId", categoryId);
                        params.put("SubCategoryId", subCategoryId);
                        params.put("Summary", summary);
                        params.put("Description", description);
                        params.put("PriorityId", "23");
                        params.put("StatusId", "40");
                        params.put("EstimateId", "28");
                        params.put("Comments", "null");
                        // The reporting user comes from the id stored in prefs.
                        params.put("ReportedById", prefs.getString(MyConsts.KEY_USER_ID));
                        return params;
                    }
                };
                // 15 s timeout with one retry. Volley's backoff grows the timeout by 15000 × 1.0,
                // so the retry waits up to 30 s, about 45 s in all.
                request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
                // Queued on the shared Volley queue from MySingleton.
                MySingleton.getInstance(activity).addToRequestQueue(request);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // A recording still running stops and releases the microphone.
        if (recorder != null && !isStopped)
            stopRecording();
        // Sends any queued analytics events before the activity goes.
        mixpanel.flush();
        super.onDestroy();
    }


    /**
     * Continues the recording flow after a permission prompt closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes lead to the same step: a grant calls startRecording, which checks storage
        // itself. A first grant for the microphone can therefore be followed by a second prompt.
        // Any other code returns with no message.
        switch (requestCode) {
            case storagePermissionCode:
            case recordPermissionCode:
                // An empty grantResults, as when the prompt is dismissed, counts as a denial and
                // falls through to the snackbar.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                    return;
                }
                break;
            default:
                return;
        }
        showSnackbar(activity, "Please enable the permission");
    }

    /**
     * Reached from requestAudioPermission once the microphone permission is held, or from
     * onRequestPermissionsResult after a grant. It switches the screen to the recording state,
     * names a new file, and starts the recorder and the countdown.
     */
    void startRecording() {

        // Checked here rather than in requestAudioPermission, so the storage prompt comes after
        // the microphone one. On a grant, onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, storagePermissionCode);
            showSnackbar(activity, "Need Storage permission to proceed");
            return;
        }
        // Submit is made invisible; stopRecording shows it again.
        recordButton.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);
        recordMessageView.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.INVISIBLE);
        isStopped = false;
        // Any older player points at the previous file, so the next play tap must build a new one.
        isPlayerReset = true;
        // The name is the prefix plus the current time in ms. A clock value of 1234567 gives
        // SMM_Rec_1234567, and the path below ends in SMM_Rec_1234567.3gp under the external
        // storage root.
        fileName = "SMM_Rec_" + new Date().getTime();
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".3gp";
        // prepareRecorder only configures the recorder, yet it already sets hasAudioAttached
        // before recording has started.
        prepareRecorder();

        // Started before prepare and start, so the timer shows 00:59 at once.
        startCountdown();
        try {
            // prepare must follow the source, format, encoder and output file that prepareRecorder
            // set, and start must follow prepare.
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException | IOException e) {
            // Nothing is recorded: the countdown stops, nothing is attached and the record button
            // comes back.
            recorder.release();
            isStopped = true;
            isTicking = false;
            secondsLeft = 60;
            hasAudioAttached = false;
            recordingLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            recordMessageView.setVisibility(View.VISIBLE);
            showSnackbar(activity, "Couldn't start the recording");
        }
    }

    /**
     * Entry point from the record button. With the microphone permission already granted it goes
     * straight to startRecording; otherwise it asks and leaves the next step to
     * onRequestPermissionsResult.
     */
    void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO
            }, recordPermissionCode);
            // The snackbar appears alongside the system prompt.
            showSnackbar(activity, "Need Audio Recording permission to proceed");
            return;
        }
        startRecording();
    }

    /**
     * Shows a non-cancelable Yes/No dialog; only Yes changes state.
     */
    void confirmDeleteRecording() {
        if (isPlaying)
            pausePlayback();
        AlertDialog.Builder builder = new AlertDialog.Builder(MDMOther.this);
        // Picks the dark or light alert style from the night mode.
        setTheme(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES?R.style.darkalert:R.style.lightalert);
        builder.setMessage("Are you sure you want to remove the recording?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                isPlaying = false;
                playLabel.setText("My recorded voice");
                playIcon.setImageResource(R.drawable.play);

                // The file view goes away and the record button returns. The file at filePath
                // stays on storage, and the next recording writes under a new name.
                fileLayout.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);
                recordMessageView.setVisibility(View.VISIBLE);
                hasAudioAttached = false;
                // stop() throws in states such as a player that is not prepared; that is ignored.
                // isPlayerReset is still set, so the next play builds a new player.
                if (player != null) {
                    try {
                        player.stop();
                        player.release();
                    } catch (Exception ignored) {

                    }
                    isPlayerReset = true;
                }
                // hasAudioAttached was cleared just above, so the text length alone decides; with
                // text present the button stays.
                if (!hasAudioAttached && descriptionField.getText().length() == 0) {
                    submitButton.setVisibility(View.INVISIBLE);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Configures a new recorder in the order MediaRecorder requires: source, then format, then
     * encoder and output file. AAC audio is written into a 3GP container at filePath, which
     * startRecording sets first.
     */
    void prepareRecorder() {
        recorder = new MediaRecorder();

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(filePath);
        // Marked attached before recording starts; a failed start in startRecording clears it
        // again.
        hasAudioAttached = true;

    }

    /**
     * Pauses without releasing and leaves isPlayerReset unchanged, so the next tap on the row
     * resumes the same player from where it stopped.
     */
    void pausePlayback() {
        isPlaying = false;
        playLabel.setText("My recorded voice");
        playIcon.setImageResource(R.drawable.play);
        if (player != null) {
            player.pause();
        }
    }


    /**
     * Runs once the ticket, and any recording, has been accepted. It adds a feed entry for the
     * ticket and raises the stored counter under MyConsts.KEY_FEED_COUNT by one. It then sends an event named
     * after the summary, carrying the ticket id, and shows the confirmation dialog.
     */
    void showSuccessAlert() {
        // Opens a second Room instance rather than using the db field. The feed row carries the
        // response summary, 0, the ticket id and the success text.
        Room.databaseBuilder(getApplicationContext(), MyAppDb.class, "QuararelDB").allowMainThreadQueries().build().getMyDao().insertFeed(new FeedsI(ticketSummary, 0, ticketId, successMessage));
        // A stored count of 4 becomes 5.
        prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);

        JSONObject props = new JSONObject();
        try {
            props.put("TicketId", ticketId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is named after the summary chosen in onCreate, for example "Device Swap", with
        // TicketId as its only property.
        mixpanel.track(summary, props);

        alertDialog = new MDMAlert(MDMOther.this, android.R.style.Theme_Light_NoTitleBar);
        // MDMAlert gets source 1, the alert type, the subcategory as its code, and the display
        // name, which can be null on paths that re-read an absent DISPLAYNAME extra.
        alertDialog.source = 1;
        alertDialog.requestType = alertType;
        alertDialog.code = subCategoryId;
        alertDialog.requestName = displayName;
        alertDialog.show();
    }


    /**
     * Drives the countdown by reposting itself every 1000 ms on handler. The first call, with
     * isTicking false, updates the text at once; each callback sets isTicking, updates again and
     * reposts. The first callback that finds isStopped set clears isTicking and posts nothing
     * more. From 60, the display reads 00:59 at once and 00:58 a second later, and the 59th
     * callback reaches 0, so a recording runs about 59 seconds.
     */
    void startCountdown() {
        if (!isStopped) {
            if (!isTicking)
                updateTimerText();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isTicking)
                        isTicking = true;
                    updateTimerText();
                    startCountdown();
                }
            }, 1000);

        } else {
            isTicking = false;
        }
    }

    /**
     * Ends a recording, either from the stop button or when the countdown reaches zero. stop() can
     * throw if the recorder never started or was already stopped. That is ignored so the screen
     * still moves to the recorded-file state, and the recorder is released either way. The
     * counter goes back to 60 for the next recording.
     */
    void stopRecording() {
        try {
            recorder.stop();

        } catch (Exception ignored) {

        }
        // Releasing frees the microphone. A released recorder can't be used again, which is why
        // startRecording builds a new one through prepareRecorder.
        recorder.release();
        isTicking = false;
        isStopped = true;
        secondsLeft = 60;
        recordingLayout.setVisibility(View.GONE);
        // Shows the bare name; the .3gp extension is only in filePath.
        fileNameView.setText(fileName);
        fileLayout.setVisibility(View.VISIBLE);
        // Submit becomes available even with an empty description, since the recording alone gives
        // a non-empty description at submit.
        submitButton.setVisibility(View.VISIBLE);
    }

    /**
     * Lowers secondsLeft by one before formatting and pads single digits: 9 shows as 00:09 and 45
     * as 00:45. Reaching 0 calls stopRecording, which resets secondsLeft to 60 before the text is
     * built.
     */
    void updateTimerText() {
        --secondsLeft;
        if (secondsLeft == 0)
            stopRecording();
        timeText = "";
        if (secondsLeft < 10)
            timeText += "0";
        timeText += secondsLeft;
        timerView.setText("00:" + timeText);
    }


    /**
     * Links an uploaded file to a ticket over a plain HttpURLConnection; execute(ticketId, fileId)
     * sends both as JSON. The result is the response body, "NI" on an I/O failure, or null after a
     * malformed URL, and onPostExecute turns it into a snackbar or the success alert. The lint
     * suppression covers this inner class holding the activity, whose views and dialog it uses.
     */
    @SuppressLint("StaticFieldLeak")
    class AttachFiles extends AsyncTask<String, String, String> {
        /**
         * Written in doInBackground and read in onPostExecute; it stays 0 when no response code
         * was read.
         */
        int statusCode;

        @Override
        protected String doInBackground(String... args) {
            try {
                // Runs on a background thread, so blocking connect and read calls are allowed;
                // both time out after 15 s.
                URL url = new URL(MyConsts.TICKET_FILES_URL);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                //set to true to read the response
                conn.setDoInput(true);
                //set to true to write post data
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                // Only the auth header is sent here; the org header used when creating the ticket
                // is not.
                conn.setRequestProperty("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);


                //send the request
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                //write the ticket and file ids
                JSONObject jsonObject = new JSONObject();
                try {
                    // args[0] is the ticket id and args[1] the file id returned by the upload.
                    jsonObject.put("TicketId", args[0]);
                    jsonObject.put("FileId", args[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();
                os.close();
                // getResponseCode waits for the server's status after the written body; only 200
                // counts as success below.
                statusCode = conn.getResponseCode();
                InputStream is = (statusCode == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
                // No body (an error sent without one, or another success code) reads as empty text.
                if (is == null) is = new ByteArrayInputStream(new byte[0]);

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                // Reads line by line, appending a newline after each line, and trims the end
                // before returning.
                for (String line; (line = reader.readLine()) != null; ) {
                    total.append(line).append('\n');
                }
                conn.disconnect();
                return total.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                // Any I/O failure, a timeout included, becomes the marker "NI", which
                // onPostExecute shows as the network error.
                return "NI";
            }
            // Reached only after a MalformedURLException.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground; the dialog is dismissed first on every
            // outcome.
            progressDialog.dismiss();
            // The concatenation turns a null result into the text "null", so the equals call below
            // never meets null.
            result = "" + result;
            if (result.equals("NI")) {
                showSnackbar(activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                // A non-200 body is parsed as {"error": {"message": ...}} and its message shown. A
                // body of another shape, such as the text "null", only prints a stack trace.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        jsonObject = jsonObject.getJSONObject("error");
                        String msg = jsonObject.getString("message");
                        showSnackbar(activity, msg);
                        // An expired session opens Register. Unlike the ticket error path, "EE" is
                        // not changed here.
                        if (msg.contains("expired"))
                            startActivity(new Intent(getApplicationContext(), Register.class));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    // The request counts as done only now, with the file linked to the ticket.
                    showSuccessAlert();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog on the UI thread before the background work starts; onPostExecute
            // dismisses it.
            progressDialog.show();
        }
    }

    /**
     * Reads the whole recording into memory, encodes it as Base64 and posts it as form fields to
     * MyConsts.FILES_URL. The response's Id is the new file id, which AttachFiles links to
     * ticketId.
     */
    void uploadAudio(final String ticketId) {
        progressDialog.show();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(new File(filePath));
            // Copies 1024 bytes at a time until read returns -1 at the end of the file.
            byte[] buffer = new byte[1024];

            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
            // Base64.DEFAULT pads the output and breaks lines every 76 characters. Each 3 input
            // bytes become 4 characters, so a 30,000-byte file yields 40,000 characters plus line
            // breaks.
            encodedContent = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } catch (Exception ignored) {

        }
        Request<String> request = new StringRequest(Request.Method.POST, MyConsts.FILES_URL,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The ticket id passed to this method and the returned file id go to
                        // AttachFiles, which takes over the dialog and the final alert.
                        new AttachFiles().execute(ticketId, jsonObject.getString("Id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // The same network-failure check as the ticket request, with NoConnectionError named
            // explicitly.
            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                showSnackbar(MDMOther.this.activity, MyConsts.NETWORK_ERROR_MESSAGE);
            } else {
                try {
                    // As for the attach step, only an expired session goes back to Register.
                    JSONObject jsonObject = new JSONObject(errorBody(error));
                    jsonObject = jsonObject.getJSONObject("error");
                    showSnackbar(activity, jsonObject.getString("message"));
                    if (jsonObject.getString("message").contains("expired"))
                        startActivity(new Intent(MDMOther.this, Register.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs for every error kind, including after the Register redirect.
            progressDialog.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Only Accept and the auth token are sent; there is no org header here.
                headers.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the file as OriginalName, the Base64 text and Id -1; the name given is the
                // same for every upload.
                params.put("OriginalName", "my_recorded_audio.wav");
                params.put("x64EncodedContent", encodedContent);
                params.put("Id", "-1");
                return params;
            }
        };
        // Same policy as the ticket request: 15 s, then one retry with up to 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        // Queued on the shared Volley queue from MySingleton, using the application context.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }


}
