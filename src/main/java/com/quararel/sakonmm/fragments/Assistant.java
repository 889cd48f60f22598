/*
 * Drives a scripted chat-style support assistant. Sections of one layout are revealed one after
 * another, most showing a spinner for two seconds before their text, and the user's taps choose
 * which chain runs next. On creation it resets two pending-request flags and queries existing
 * self-service tickets, setting the flags again if one carries the SubCategoryId that this
 * fragment itself posts. The phone path collects a number on a digit keypad and a call time from a
 * date picker, while the email path submits at once; both post a ticket through submitRequest and
 * then show the ticket number and a follow-up prompt. Topic choices on the request path hand off
 * to MDMOther instead. The shared Handler and the fields written by earlier steps (phoneNumber,
 * callDateTime, selectedOption, ticketId) tie the steps together, and the steps depend on the call
 * order bindViews, setupClickListeners, showIntro.
 */
package com.quararel.sakonmm.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.arch.persistence.room.Room;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.Gson;
import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.activities.MainPage;
import com.quararel.sakonmm.activities.Register;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.DynamicSupportResponse;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyAppDb;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;
import com.quararel.sakonmm.mystuffs.MySingleton;
import com.quararel.sakonmm.spinkitlib.SpinKitView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Assistant extends Fragment {

    View rootView;
    /**
     * Each section is one step of the conversation, found by id in bindViews; keypadSection holds
     * the digit pad and emailSection holds the reply for the email path.
     */
    View sectionOne, sectionTwo, sectionThree, sectionFour, sectionFive, sectionSix, sectionSeven, sectionEight, sectionNine, sectionTen, sectionEleven, keypadSection, sectionThirteen, sectionFourteen, sectionFifteen, sectionSixteen, sectionSeventeen, sectionEighteen, sectionNineteen, sectionTwenty, sectionTwentyOne, sectionTwentyTwo, sectionTwentyThree, emailSection;
    /**
     * Spinners shown inside a section until its delay ends, then set GONE so the section's text
     * can take their place.
     */
    SpinKitView sectionOneLoader, sectionTwoLoader, sectionThreeLoader, sectionSixLoader, sectionSevenLoader, sectionEightLoader, sectionTenLoader, sectionElevenLoader, sectionFourteenLoader, sectionSixteenLoader, sectionSeventeenLoader, sectionEighteenLoader, sectionNineteenLoader, sectionTwentyTwoLoader, emailLoader;
    TextView emailText;
    ImageView sectionOneLogo, sectionSixLogo, sectionElevenLogo, sectionFourteenLogo, sectionSixteenLogo, sectionTwentyTwoLogo, emailLogo;
    TextView introText1, introText2, introText3, sectionSixText, sectionSevenText, sectionEightText, sectionTenText, sectionElevenText1, sectionElevenText2, sectionFourteenText1, sectionFourteenText2, sectionSixteenText, sectionSeventeenText, sectionEighteenText, sectionNineteenText, sectionTwentyTwoText;
    LinearLayout sectionElevenTexts, sectionFourteenTexts;
    ScrollView scrollContainer;
    RelativeLayout noTicketLayout;
    TextView retryButton;
    //Keypad View
    EditText phoneInput;
    /**
     * Digit keys; each one appends only its own digit to phoneInput.
     */
    TextView keypadZero, keypadOne, keypadTwo, keypadThree, keypadFour, keypadFive, keypadSix, keypadSeven, keypadEight, keypadNine;
    ImageButton backspaceButton, doneButton;
    //Header Title Textviews
    TextView requestTitle, contactMethodTitle, phoneNumberText, followUpTitle;
    //Assistant options
    TextView supportOrderSimOption, addLineOption, transferInOption, requestOption, phoneOption, emailOption, smsOption;
    TextView supportOrderSimAgainOption, supportAddLineOption, supportNoHelpOption;
    TextView hardwareOption, softwareOption, emailTopicOption, othersOption;
    Button submitButton;
    //Loaders
    Progress progressDialog;
    /**
     * Lets the user pick a call time; bindViews sets its earliest and default value to eight hours
     * after binding, and the submit button copies its value into callDateTime.
     */
    SingleDateAndTimePicker dateTimePicker;
    //Date
    Date callDateTime = new Date();
    //IDs
    String phoneNumber, ticketId, callDate, callTime;

    /**
     * Holds 1 for the scheduled-call path and 2 for the email path; the retry button resubmits
     * with it, and showSectionSixteen uses it to decide whether the call-time confirmation
     * appears.
     */
    int selectedOption;
    MyPrefs prefs;
    /**
     * Read from the "num" argument; a value of 2 swaps the conversation for the no-ticket layout
     * in bindViews, and any other value shows the conversation.
     */
    int ticketState = 1;

    /**
     * Filled once in onCreateView and returned as-is by fetchSupportTickets' getHeaders, so the
     * token and org values are the ones stored when the view was created.
     */
    Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Runs every delayed reveal step; it is created on the thread that constructs the fragment, so
     * those steps run on that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Label of the last tapped option or key; openMdmActivity sends it as DISPLAYNAME, so each
     * caller sets it before that call.
     */
    String selectedTitleText = "";

    //Volley
    public String fetchSupportTickets(final int reqMethod, final String url) {
        // The request is sent asynchronously through the app's queue and handled only in the
        // listeners, so the returned string says nothing about the outcome.
        StringRequest stringRequest = new StringRequest(reqMethod, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DynamicSupportResponse dynamicSupportResponse = new Gson().fromJson(response, DynamicSupportResponse.class);
                Log.v("DYNAMIC", "DYNAMIC TICKET::" + dynamicSupportResponse.getResults().size());
                int tsLength = dynamicSupportResponse.getResults().size();
                // Any result whose SubCategoryId text equals 1830, ignoring case, sets both flags;
                // with no match the flags keep the false values that onCreateView wrote before
                // this call.
                for (int i = 0; i < dynamicSupportResponse.getResults().size(); i++) {
                    if (dynamicSupportResponse.getResults().get(i).getSubCategoryId().toString().equalsIgnoreCase("1830")) {
                        prefs.saveBoolean("otherRequestAssist", true);
                        prefs.saveBoolean(MyConsts.OTHER_REQ_PENDING, true);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops once the fragment is detached, because getActivity and startActivity need
                // a host.
                if (!isAdded()) return;
                // Timeouts and lost connections get the generic network message; other errors
                // carry a JSON body whose error.message is inspected.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    MyActivity.showSnackbar(getActivity(), MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject errorObject = new JSONObject(MyActivity.errorBody(error));
                        errorObject = errorObject.getJSONObject("error");
                        // A message containing "expired" also opens the Register screen.
                        if (errorObject.getString("message").contains("expired")) {
                            MyActivity.showSnackbar(getActivity(), "Something went wrong");
                            startActivity(new Intent(getActivity(), Register.class));
                        }
                        MyActivity.showSnackbar(getActivity(), "Something went wrong");
                    } catch (JSONException e) {
                        // A body that is not the expected JSON is only logged.
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Uses the shared map built in onCreateView, whereas submitRequest rebuilds its
                // headers on every call.
                return requestHeaders;
            }
        };

        // Allows 15 seconds per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);

        return "Done";
    }

    /**
     * Removes the final character of the text and does nothing when the text is empty; for "123",
     * delete(2, 3) leaves "12".
     */
    void deleteLastDigit(EditText input) {
        int currentLength = input.getText().length();
        if (currentLength > 0) {
            input.getText().delete(currentLength - 1, currentLength);
        }
    }

    /**
     * Adds the character at the end of the existing text.
     */
    void appendDigit(EditText input, String character) {
        input.append(character);
    }

    /**
     * Opens MDMOther with the topic code passed in (13, 14, 15 or 8 from the topic options), the
     * last tapped label as display name, and fixed assist and MAINPAGE extras.
     */
    void openMdmActivity(int assistId) {
        Intent openMdmIntent = new Intent(getActivity(), MDMOther.class);
        openMdmIntent.putExtra("DISPLAYNAME", selectedTitleText);
        openMdmIntent.putExtra("assist", 9999);
        openMdmIntent.putExtra("MAINPAGE", 2);
        openMdmIntent.putExtra("Id", assistId);
        startActivity(openMdmIntent);
    }

    /**
     * Fades the view to transparent while resetting its vertical offset, and removes it from
     * layout only when the animation ends. The listener stays on the view's animator, which is why
     * fadeInView clears it before animating the same view back in.
     */
    void fadeOutView(final View view) {
        view.animate().translationY(0).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the support ticket for either path and, on success, continues the conversation at
     * section sixteen. It reads phoneNumber, callDateTime and the stored user details, so on the
     * phone path the keypad and picker steps come first. On the email path, callDateTime keeps
     * whatever it last held, which is the fragment's construction time unless a picker date was
     * copied earlier.
     */
    void submitRequest(final int optionCode) {
        progressDialog.show();
        // Hides a retry control left visible by an earlier failure while this attempt runs.
        if (retryButton.getVisibility() == View.VISIBLE) {
            retryButton.setVisibility(View.GONE);
        }
        // The date enters the summary through Date.toString, in the device's default time zone,
        // separately from the formatted callDate and callTime below.
        final String summary = "User Requested to schedule a call for support, below are the details of user:\n\nPhone Number: " + phoneNumber + "\nEmail: " + prefs.getString(MyConsts.KEY_EMAIL) + "\nFirst Name: " + prefs.getString(MyConsts.KEY_FIRST_NAME) + "\nLast Name: " + prefs.getString(MyConsts.KEY_LAST_NAME) + "\nCall Date & Time: " + callDateTime;
        // The English locale keeps digits and the AM/PM marker in English whatever the device
        // language. For 14:05 the time pattern gives "02:05 PM"; the date pattern gives a
        // two-digit day, a two-digit month and a four-digit year joined by hyphens.
        SimpleDateFormat viewFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        callDate = viewFormat.format(callDateTime);
        viewFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        callTime = viewFormat.format(callDateTime);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MyConsts.TICKETS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The user may have left the screen before the answer came.
                if (!isAdded()) return;
                progressDialog.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // showSectionEighteen later displays ticketId, so it has to be set before the
                    // success chain starts.
                    ticketId = responseObj.getString("Id");
                    // Builds a Room handle named QuararelDB on each success and permits the insert
                    // on the main thread, where this listener runs.
                    MyAppDb myDb = Room.databaseBuilder(getActivity(), MyAppDb.class, "QuararelDB").allowMainThreadQueries().build();
                    // Records the new ticket in the local feed list under its Id.
                    myDb.getMyDao().insertFeed(new FeedsI("", 7, responseObj.getString("Id"), "Your request for Transfer In has been submitted and assigned to an analyst for processing. You will receive a notification as progress is made."));
                    // Increments the stored feed count and pushes it to the host's counter; the
                    // cast requires the hosting activity to be MainPage.
                    prefs.saveInt(MyConsts.KEY_FEED_COUNT, prefs.getInt(MyConsts.KEY_FEED_COUNT) + 1);
                    ((MainPage) getActivity()).showCounter(prefs.getInt(MyConsts.KEY_FEED_COUNT));
                    // The date picker section is removed only if it is showing, as it is on the
                    // phone path.
                    if (sectionFifteen.getVisibility() == View.VISIBLE) {
                        fadeOutView(sectionFifteen);
                    }
                    // Brings back the conversation if an earlier failure hid it for the retry
                    // screen.
                    if (scrollContainer.getVisibility() != View.VISIBLE) {
                        scrollContainer.setVisibility(View.VISIBLE);
                    }
                    showSectionSixteen(optionCode);
                } catch (JSONException e) {
                    // A response without an Id stops here: the dialog is already dismissed, but
                    // the conversation does not advance.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) return;
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                    MyActivity.showSnackbar(getActivity(), MyConsts.NETWORK_ERROR_MESSAGE);
                } else {
                    try {
                        JSONObject errorObject = new JSONObject(MyActivity.errorBody(error));
                        errorObject = errorObject.getJSONObject("error");
                        // Shows the server's own message text.
                        MyActivity.showSnackbar(getActivity(), errorObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Whatever the error type, the conversation is replaced by the retry control,
                // which resubmits with selectedOption.
                retryButton.setVisibility(View.VISIBLE);
                scrollContainer.setVisibility(View.GONE);
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Rebuilt on every call from the currently stored token and org value.
                HashMap<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
                params.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Fixed ticket fields. SubCategoryId 1830 is the value fetchSupportTickets looks
                // for to flag a pending request, and Description carries the summary built above.
                params.put("Id", "-1");
                params.put("ParentTicketId", "0");
                params.put("ComponentId", "15");
                params.put("CategoryId", "252");
                params.put("SubCategoryId", "1830");
                params.put("Summary", "Transfer In");
                params.put("Description", summary);
                params.put("PriorityId", "23");
                params.put("StatusId", "41");
                params.put("EstimateId", "28");
                params.put("Comments", "null");
                params.put("ReportedById", prefs.getString(MyConsts.KEY_USER_ID));
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);

    }

    /**
     * Shows the view after 500 ms, starting fully transparent and fading to opaque while moving by
     * its own height, then scrolls down. Clearing the listener keeps an earlier fadeOutView
     * listener from hiding the view again when this animation ends.
     */
    void fadeInView(final View view) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0.0f);

                view.animate().translationY(view.getHeight()).alpha(1.0f).setListener(null);
                scrollToBottom();
            }
        }, 500);
    }

    /**
     * Shows the confirmation bubble and, two seconds later, its text. Option code 1 goes on to the
     * call-time message in section seventeen; any other code goes straight to the ticket number in
     * section eighteen.
     */
    void showSectionSixteen(final int optionCode) {
        sectionSixteen.setVisibility(View.VISIBLE);
        sectionSixteenLogo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionSixteenLoader.setVisibility(View.GONE);
                sectionSixteenText.setVisibility(View.VISIBLE);
                scrollToBottom();
                if (optionCode == 1) {
                    showSectionSeventeen();
                } else {
                    showSectionEighteen();
                }
            }
        }, 2000);
    }

    /**
     * Wires every interactive control; bindViews has to run first, because each reference used
     * here comes from its lookups.
     */
    void setupClickListeners() {
        supportOrderSimOption.setBackgroundResource(R.color.grey);
        addLineOption.setBackgroundResource(R.color.grey);
        transferInOption.setBackgroundResource(R.color.grey);

        transferInOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Request path: hides the main choices, echoes the choice as the user's reply in section
        // five, then starts the reveal chain at section six.
        requestOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = requestOption.getText().toString();
                fadeOutView(sectionFour);
                sectionFive.setVisibility(View.VISIBLE);
                requestTitle.setText("Request");
                showSectionSix();
            }
        });
        smsOption.setBackgroundResource(R.color.grey);
        // Phone path: echoes "Phone" in section ten and leads through section eleven to the digit
        // keypad.
        phoneOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = phoneOption.getText().toString();
                fadeOutView(sectionNine);
                sectionTen.setVisibility(View.VISIBLE);
                contactMethodTitle.setText("Phone");
                showSectionEleven();
            }
        });
        // Email path: echoes "Email" and shows the email reply, which submits the ticket on its
        // own after two seconds.
        emailOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = emailOption.getText().toString();
                fadeOutView(sectionNine);
                sectionTen.setVisibility(View.VISIBLE);
                contactMethodTitle.setText("Email");
                showEmailSection();
            }
        });
        supportOrderSimAgainOption.setBackgroundResource(R.color.grey);
        supportAddLineOption.setBackgroundResource(R.color.grey);
        // Replaces the follow-up choices with the user's reply and ends the conversation with the
        // farewell in section twenty-two.
        supportNoHelpOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = supportNoHelpOption.getText().toString();
                fadeOutView(sectionTwenty);
                sectionTwentyOne.setVisibility(View.VISIBLE);
                followUpTitle.setText("No, I am good");
                showSectionTwentyTwo();
            }
        });

        // Each topic stores its label before openMdmActivity reads it, then opens MDMOther with
        // its own code.
        hardwareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = hardwareOption.getText().toString();
                openMdmActivity(13);
            }
        });
        softwareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = softwareOption.getText().toString();
                openMdmActivity(14);
            }
        });
        emailTopicOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = emailTopicOption.getText().toString();
                openMdmActivity(15);
            }
        });
        othersOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = othersOption.getText().toString();
                openMdmActivity(8);
            }
        });
        // Resubmits with the option of the last attempt; both paths set selectedOption before
        // their first submit.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest(selectedOption);
            }
        });
        // The picker value is copied into callDateTime before submitRequest, which formats it into
        // the summary, callDate and callTime.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = submitButton.getText().toString();
                callDateTime = dateTimePicker.getDate();
                selectedOption = 1;
                submitRequest(selectedOption);
            }
        });
        // Every digit key also replaces selectedTitleText with its label before appending its
        // digit.
        keypadZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadZero.getText().toString();
                appendDigit(phoneInput, "0");
            }
        });
        keypadOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadOne.getText().toString();
                appendDigit(phoneInput, "1");
            }
        });
        keypadTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadTwo.getText().toString();
                appendDigit(phoneInput, "2");
            }
        });
        keypadThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadThree.getText().toString();
                appendDigit(phoneInput, "3");
            }
        });
        keypadFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadFour.getText().toString();
                appendDigit(phoneInput, "4");
            }
        });
        keypadFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadFive.getText().toString();
                appendDigit(phoneInput, "5");
            }
        });
        keypadSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadSix.getText().toString();
                appendDigit(phoneInput, "6");
            }
        });
        keypadSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadSeven.getText().toString();
                appendDigit(phoneInput, "7");
            }
        });
        keypadEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadEight.getText().toString();
                appendDigit(phoneInput, "8");
            }
        });
        keypadNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTitleText = keypadNine.getText().toString();
                appendDigit(phoneInput, "9");
            }
        });
        // Accepts the entered number unless it is empty, puts a "+" in front, shows it as the
        // user's reply and moves on to the call-time step; input "123" is stored and shown as
        // "+123".
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumber = phoneInput.getText().toString();
                if (phoneNumber.isEmpty()) {
                    MyActivity.showSnackbar(getActivity(), "Phone number should not be empty");
                } else {
                    fadeOutView(keypadSection);
                    sectionThirteen.setVisibility(View.VISIBLE);
                    phoneNumber = "+".concat(phoneNumber);
                    phoneNumberText.setText(phoneNumber);
                    showSectionFourteen();
                }
            }
        });
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteLastDigit(phoneInput);
            }
        });
    }

    /**
     * Looks up every view and fills in the fixed texts; prefs has to be set beforehand, since this
     * reads the stored first name, email and phone number.
     */
    void bindViews() {
        scrollContainer = rootView.findViewById(R.id.as_scroll);
        noTicketLayout = rootView.findViewById(R.id.no_ticket);
        if (ticketState == 2) {
            scrollContainer.setVisibility(View.GONE);
            noTicketLayout.setVisibility(View.VISIBLE);
        } else {
            scrollContainer.setVisibility(View.VISIBLE);
            noTicketLayout.setVisibility(View.GONE);
        }
        sectionOne = rootView.findViewById(R.id.as_v1);
        sectionTwo = rootView.findViewById(R.id.as_v2);
        sectionThree = rootView.findViewById(R.id.as_v3);
        sectionFour = rootView.findViewById(R.id.as_v4);
        sectionFive = rootView.findViewById(R.id.as_v5);
        sectionSix = rootView.findViewById(R.id.as_v6);
        sectionSeven = rootView.findViewById(R.id.as_v7);
        sectionEight = rootView.findViewById(R.id.as_v8);
        sectionNine = rootView.findViewById(R.id.as_v9);
        sectionTen = rootView.findViewById(R.id.as_v10);
        sectionEleven = rootView.findViewById(R.id.as_v11);
        keypadSection = rootView.findViewById(R.id.as_v12);
        sectionThirteen = rootView.findViewById(R.id.as_v13);
        sectionFourteen = rootView.findViewById(R.id.as_v14);
        sectionFifteen = rootView.findViewById(R.id.as_v15);
        sectionSixteen = rootView.findViewById(R.id.as_v16);
        sectionSeventeen = rootView.findViewById(R.id.as_v17);
        sectionEighteen = rootView.findViewById(R.id.as_v18);
        sectionNineteen = rootView.findViewById(R.id.as_v19);
        sectionTwenty = rootView.findViewById(R.id.as_v20);
        sectionTwentyOne = rootView.findViewById(R.id.as_v21);
        sectionTwentyTwo = rootView.findViewById(R.id.as_v22);
        sectionTwentyThree = rootView.findViewById(R.id.as_v23);
        emailSection = rootView.findViewById(R.id.as_email);
        // The sections reuse the same inner ids (c1_*, c2_*, c3b_*, cri_text), so each lookup is
        // scoped to its own section; a rootView lookup would return the first match in the layout.
        emailLoader = emailSection.findViewById(R.id.c1_loader);
        emailText = emailSection.findViewById(R.id.c1_text);
        emailLogo = emailSection.findViewById(R.id.c1_logo);

        introText1 = sectionOne.findViewById(R.id.c1_text);
        introText2 = sectionTwo.findViewById(R.id.c1_text);
        introText3 = sectionThree.findViewById(R.id.c1_text);
        sectionSixText = sectionSix.findViewById(R.id.c1_text);
        sectionSevenText = sectionSeven.findViewById(R.id.c1_text);
        sectionEightText = sectionEight.findViewById(R.id.c1_text);
        sectionTenText = sectionTen.findViewById(R.id.c1_text);
        sectionSixteenText = sectionSixteen.findViewById(R.id.c1_text);
        sectionSeventeenText = sectionSeventeen.findViewById(R.id.c1_text);
        sectionEighteenText = sectionEighteen.findViewById(R.id.c1_text);
        sectionNineteenText = sectionNineteen.findViewById(R.id.c1_text);
        sectionTwentyTwoText = sectionTwentyTwo.findViewById(R.id.c1_text);

        sectionElevenText1 = sectionEleven.findViewById(R.id.c2_text1);
        sectionElevenText2 = sectionEleven.findViewById(R.id.c2_text2);
        sectionFourteenText1 = sectionFourteen.findViewById(R.id.c2_text1);
        sectionFourteenText2 = sectionFourteen.findViewById(R.id.c2_text2);

        sectionOneLoader = sectionOne.findViewById(R.id.c1_loader);
        sectionTwoLoader = sectionTwo.findViewById(R.id.c1_loader);
        sectionThreeLoader = sectionThree.findViewById(R.id.c1_loader);
        sectionSixLoader = sectionSix.findViewById(R.id.c1_loader);
        sectionSevenLoader = sectionSeven.findViewById(R.id.c1_loader);
        sectionEightLoader = sectionEight.findViewById(R.id.c1_loader);
        sectionTenLoader = sectionTen.findViewById(R.id.c1_loader);
        sectionElevenLoader = sectionEleven.findViewById(R.id.c2_loader);
        sectionFourteenLoader = sectionFourteen.findViewById(R.id.c2_loader);
        sectionSixteenLoader = sectionSixteen.findViewById(R.id.c1_loader);
        sectionSeventeenLoader = sectionSeventeen.findViewById(R.id.c1_loader);
        sectionEighteenLoader = sectionEighteen.findViewById(R.id.c1_loader);
        sectionNineteenLoader = sectionNineteen.findViewById(R.id.c1_loader);
        sectionTwentyTwoLoader = sectionTwentyTwo.findViewById(R.id.c1_loader);
        sectionElevenTexts = sectionEleven.findViewById(R.id.c2_texts);
        sectionFourteenTexts = sectionFourteen.findViewById(R.id.c2_texts);

        requestTitle = sectionFive.findViewById(R.id.cri_text);
        contactMethodTitle = sectionTen.findViewById(R.id.cri_text);
        phoneNumberText = sectionThirteen.findViewById(R.id.cri_text);
        followUpTitle = sectionTwentyOne.findViewById(R.id.cri_text);

        sectionOneLogo = sectionOne.findViewById(R.id.c1_logo);
        sectionSixLogo = sectionSix.findViewById(R.id.c1_logo);
        sectionElevenLogo = sectionEleven.findViewById(R.id.c2_logo);
        sectionFourteenLogo = sectionFourteen.findViewById(R.id.c2_logo);
        sectionSixteenLogo = sectionSixteen.findViewById(R.id.c1_logo);
        sectionTwentyTwoLogo = sectionTwentyTwo.findViewById(R.id.c1_logo);

        keypadSection = rootView.findViewById(R.id.as_v12);
        phoneInput = keypadSection.findViewById(R.id.ke_ip);
        keypadZero = keypadSection.findViewById(R.id.ke_zero);
        keypadOne = keypadSection.findViewById(R.id.ke_one);
        keypadTwo = keypadSection.findViewById(R.id.ke_two);
        keypadThree = keypadSection.findViewById(R.id.ke_three);
        keypadFour = keypadSection.findViewById(R.id.ke_four);
        keypadFive = keypadSection.findViewById(R.id.ke_five);
        keypadSix = keypadSection.findViewById(R.id.ke_six);
        keypadSeven = keypadSection.findViewById(R.id.ke_seven);
        keypadEight = keypadSection.findViewById(R.id.ke_eight);
        keypadNine = keypadSection.findViewById(R.id.ke_nine);
        backspaceButton = keypadSection.findViewById(R.id.ke_backspace);
        doneButton = keypadSection.findViewById(R.id.ke_done);

        supportOrderSimOption = sectionFour.findViewById(R.id.c3b_one);
        addLineOption = sectionFour.findViewById(R.id.c3b_two);
        transferInOption = sectionFour.findViewById(R.id.c3b_three);
        requestOption = sectionFour.findViewById(R.id.c3b_four);
        phoneOption = sectionNine.findViewById(R.id.c3b_one);
        emailOption = sectionNine.findViewById(R.id.c3b_two);
        smsOption = sectionNine.findViewById(R.id.c3b_three);
        supportOrderSimAgainOption = sectionTwenty.findViewById(R.id.c3b_one);
        supportAddLineOption = sectionTwenty.findViewById(R.id.c3b_two);
        supportNoHelpOption = sectionTwenty.findViewById(R.id.c3b_three);
        hardwareOption = sectionTwentyThree.findViewById(R.id.c3b_one);
        softwareOption = sectionTwentyThree.findViewById(R.id.c3b_two);
        emailTopicOption = sectionTwentyThree.findViewById(R.id.c3b_three);
        othersOption = sectionTwentyThree.findViewById(R.id.c3b_four);

        submitButton = sectionFifteen.findViewById(R.id.pd_submit);

        retryButton = rootView.findViewById(R.id.as_retry);
        dateTimePicker = sectionFifteen.findViewById(R.id.pd_sdtp);
        dateTimePicker.setIsAmPm(true);
        // The default and earliest selectable time are eight hours after binding: if the screen
        // opens at 10:00, the picker starts at 18:00 and cannot go earlier.
        final Calendar calendar = Calendar.getInstance();
        final Date date = new Date();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, 8);
        dateTimePicker.setDefaultDate(calendar.getTime());
        dateTimePicker.setMinDate(calendar.getTime());

        dateTimePicker.setSelectedTextColor(getResources().getColor(R.color.grey));
        dateTimePicker.setSelectorColor(getResources().getColor(R.color.white));
        introText1.setText("What can I help you with today?");
        introText2.setText("Please don't make fun of me, I am still only able to handle one request, but I am applying myself and will soon be able to do more for you");
        introText3.setText("Please select from one of the items below...");
        sectionSixText.setText("Awesome!");
        sectionSevenText.setText("Though its a complex process, we have a team to take care of it.");
        sectionEightText.setText(" To speed things up, what is your request related to?");
        sectionElevenText1.setText("Cool!");
        sectionElevenText1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.emoji, 0);
        sectionElevenText2.setText("If the phone number selected is right, just tap on the tick or, enter the right phone number to connect with you.");
        sectionFourteenText1.setText("Awesome!");
        sectionFourteenText2.setText("Just one more step, let me know what time would be ideal to call you.");
        // The first name is read once here, not when the bubble appears.
        sectionSixteenText.setText("Great " + prefs.getString(MyConsts.KEY_FIRST_NAME) + ", your request for Transfer in has been registered.");
        sectionNineteenText.setText("Is there anything else that I can help you with?");
        sectionTwentyTwoText.setText("Cool. Have a great day!");
        emailText.setText("We will reach you at " + prefs.getString(MyConsts.KEY_EMAIL));
        supportOrderSimOption.setText("Order Sim");
        addLineOption.setText("Add a new line");
        transferInOption.setText("Transfer In");
        requestOption.setText("Request");
        phoneOption.setText("Phone");
        emailOption.setText("Email");
        smsOption.setText("SMS");
        supportOrderSimAgainOption.setText("Order Sim");
        supportAddLineOption.setText("Add a new line");
        supportNoHelpOption.setText("No, I am good");
        hardwareOption.setText("Hardware");
        softwareOption.setText("Software");
        emailTopicOption.setText("Email");
        othersOption.setText("Others");
        // Pre-fills the keypad input with the stored number, so done can be tapped without typing.
        phoneInput.setText(prefs.getString(MyConsts.PHONE_NUMBER_KEY));

    }

    /**
     * Posting queues the scroll behind pending work, so a section that was just made visible is
     * laid out before the view scrolls to its end.
     */
    void scrollToBottom() {
        scrollContainer.post(new Runnable() {
            @Override
            public void run() {
                scrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Starts the greeting chain of section one, then three, then two, each text appearing two
     * seconds after its bubble; the texts appear at 2, 4 and 6 seconds, and the main choices fade
     * in 500 ms after that.
     */
    void showIntro() {
        sectionOneLogo.setVisibility(View.VISIBLE);
        sectionOne.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionOneLoader.setVisibility(View.GONE);
                introText1.setVisibility(View.VISIBLE);
                scrollToBottom();
                showSectionThree();
            }
        }, 2000);
    }

    void showSectionThree() {
        sectionThree.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionThreeLoader.setVisibility(View.GONE);
                introText3.setVisibility(View.VISIBLE);
                scrollToBottom();
                showSectionTwo();
            }
        }, 2000);
    }

    void showSectionTwo() {
        sectionTwo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionTwoLoader.setVisibility(View.GONE);
                introText2.setVisibility(View.VISIBLE);
                introText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.promise, 0);
                scrollToBottom();
                fadeInSectionFour();
            }
        }, 2000);

    }

    void fadeInSectionFour() {
        fadeInView(sectionFour);
    }

    /**
     * Request path: six, then seven, then eight, then the topic choices that open MDMOther.
     */
    void showSectionSix() {
        sectionSix.setVisibility(View.VISIBLE);
        sectionSixLogo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionSixLoader.setVisibility(View.GONE);
                sectionSixText.setVisibility(View.VISIBLE);
                scrollToBottom();
                sectionSeven.setVisibility(View.VISIBLE);
                // Section seven's loader appears at once; RevealSectionSeven replaces it with text
                // two seconds later and goes on to section eight.
                handler.postDelayed(new RevealSectionSeven(Assistant.this), 2000);
            }
        }, 2000);
    }


    /**
     * Last bubble of the request path; once its text appears, the topic choices in section
     * twenty-three fade in.
     */
    void showSectionEight() {
        sectionEight.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionEightLoader.setVisibility(View.GONE);
                sectionEightText.setVisibility(View.VISIBLE);
                scrollToBottom();
                fadeInView(sectionTwentyThree);
            }
        }, 2000);
    }

    /**
     * Email-path reply quoting the stored email; after two seconds it submits without further
     * input.
     */
    void showEmailSection() {
        emailSection.setVisibility(View.VISIBLE);
        emailLoader.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                emailLoader.setVisibility(View.GONE);
                emailText.setVisibility(View.VISIBLE);
                scrollToBottom();
                submitOptionTwo();
            }
        }, 2000);
    }

    /**
     * Marks the email path, so a retry and showSectionSixteen treat it as option 2.
     */
    void submitOptionTwo() {
        selectedOption = 2;
        submitRequest(selectedOption);

    }

    /**
     * Phone-path prompt; once its texts appear, the keypad fades in.
     */
    void showSectionEleven() {
        sectionEleven.setVisibility(View.VISIBLE);
        sectionElevenLogo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionElevenLoader.setVisibility(View.GONE);
                sectionElevenTexts.setVisibility(View.VISIBLE);
                scrollToBottom();
                fadeInKeypad();
            }
        }, 2000);
    }

    void fadeInKeypad() {
        fadeInView(keypadSection);
    }

    /**
     * Shown after a number is accepted; the date picker section fades in next.
     */
    void showSectionFourteen() {
        sectionFourteen.setVisibility(View.VISIBLE);
        sectionFourteenLogo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionFourteenLoader.setVisibility(View.GONE);
                sectionFourteenTexts.setVisibility(View.VISIBLE);
                scrollToBottom();
                fadeInDatePicker();
            }
        }, 2000);
    }

    void fadeInDatePicker() {
        fadeInView(sectionFifteen);
    }

    /**
     * Uses phoneNumber plus the callTime and callDate formatted by submitRequest, so it belongs
     * only after a successful phone-path submit.
     */
    void showSectionSeventeen() {
        sectionSeventeen.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionSeventeenLoader.setVisibility(View.GONE);
                sectionSeventeenText.setVisibility(View.VISIBLE);
                sectionSeventeenText.setText("We will contact you over " + phoneNumber + " at " + callTime + " on " + callDate + " to guide you through next steps.");
                scrollToBottom();
                showSectionEighteen();
            }
        }, 2000);
    }

    /**
     * Shows the ticket Id from the last successful response, then the next-step prompt.
     */
    void showSectionEighteen() {
        sectionEighteen.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionEighteenLoader.setVisibility(View.GONE);
                sectionEighteenText.setVisibility(View.VISIBLE);
                sectionEighteenText.setText("Service Request Number: " + ticketId);
                scrollToBottom();
                showNextStepPrompt();
            }
        }, 2000);
    }

    /**
     * Asks whether more help is needed, then fades in the follow-up choices in section twenty.
     */
    void showNextStepPrompt() {
        sectionNineteen.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionNineteenLoader.setVisibility(View.GONE);
                sectionNineteenText.setVisibility(View.VISIBLE);
                scrollToBottom();
                fadeInSectionTwenty();
            }
        }, 2000);
    }

    void fadeInSectionTwenty() {
        fadeInView(sectionTwenty);
    }

    /**
     * Farewell bubble; no further step is scheduled after it.
     */
    void showSectionTwentyTwo() {
        sectionTwentyTwo.setVisibility(View.VISIBLE);
        sectionTwentyTwoLogo.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sectionTwentyTwoLoader.setVisibility(View.GONE);
                sectionTwentyTwoText.setVisibility(View.VISIBLE);
                scrollToBottom();
            }
        }, 2000);
    }

    /**
     * Needs an arguments bundle, because getArguments is dereferenced directly; a missing "num"
     * key defaults to 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.assistant, container, false);
        ticketState = getArguments().getInt("num", 1);
        prefs = new MyPrefs(getActivity());
        prefs = new MyPrefs(getActivity());
        // Clears both pending-request flags before the ticket lookup, so only a match found by
        // this lookup sets them again.
        prefs.saveBoolean("otherRequestAssist", false);
        prefs.saveBoolean(MyConsts.OTHER_REQ_PENDING, false);
        // The headers go into the map before the request is queued, because fetchSupportTickets'
        // getHeaders returns this map.
        requestHeaders.put("Accept", "application/json");
        requestHeaders.put("gsg-auth", prefs.getString(MyConsts.KEY_AUTH_TOKEN));
        requestHeaders.put("gsg-org", prefs.getString(MyConsts.KEY_LEVEL_VALUE));
        Log.v("ASsist", "LEVEL::" + prefs.getString(MyConsts.KEY_LEVEL_VALUE));

        //Check for Other Requests//
        fetchSupportTickets(Request.Method.GET, MyConsts.SELF_SERVICE_TICKETS_URL);
        // The order matters: views are bound, then listeners are attached, and the dialog exists
        // before the intro can lead to any submit.
        bindViews();
        setupClickListeners();
        progressDialog = new Progress(getActivity());
        showIntro();

        return rootView;
    }
}
