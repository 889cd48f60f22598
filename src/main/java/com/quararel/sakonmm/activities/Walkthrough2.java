/*
 * Runs a timed chat script. Each show method appends one bot message to the list behind ChatA,
 * refreshes the adapter and posts the next step on the shared handler. The script therefore
 * advances on its own until the action button reappears. The stage field is set just before each
 * reappearance and tells the click listener which branch to continue. The list, adapter and
 * handler must exist before showGreeting starts the chain.
 */
package com.quararel.sakonmm.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.ChatA;
import com.quararel.sakonmm.dialogs.OTP;
import com.quararel.sakonmm.dialogs.PhNoAlert;
import com.quararel.sakonmm.items.ChatI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.util.ArrayList;

/**
 * Scripted chat intro. Bot messages are chained through handler delays, and one button provides
 * two user replies, chosen by stage. The script ends by asking for the phone number, which
 * PhNoAlert and OTP register before Congratulations opens.
 */
public class Walkthrough2 extends MyActivity {

	View titleView;
	TextView titleText;
	TextView subtitleText;

	View buttonContainer;
	Button actionButton;
	/**
	 * Stage starts at 0. The delayed runnables set it to 1 before the first reply is offered and
	 * to 2 before the second; the listener treats anything but 1 as the second reply.
	 */
	int stage;

	ListView chatList;
	ArrayList<ChatI> messages;
	ChatA chatAdapter;

	MyPrefs prefs;
	Handler handler;

	/**
	 * Fades the view to transparent at its original position, then sets GONE at the end so the
	 * hidden button also gives up its layout space.
	 */
	void fadeOut(final View view) {
		view.animate()
		.translationY(0)
		.alpha(0)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation); view.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shows the view 1000 ms after the call, starting transparent and fading in while sliding down
	 * by its own height.
	 */
	void fadeIn(final View view) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
				view.setAlpha(0);
				// setListener(null) is needed because the view's animator keeps fadeOut's
				// listener; without clearing it, the end of the fade-in would set the view GONE
				// again.
				view.animate()
				.translationY(view.getHeight())
				.alpha(1)
				.setListener(null);
			}
		}, 1000);
	}

	/**
	 * User replies pass 4 as the first ChatI argument, where every bot message here passes 1.
	 */
	public void addUserMessage(String message) { messages.add(new ChatI(4, message)); refreshChat(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); applyThemeFromPrefs();

		setContentView(R.layout.walkthrough);

		titleView = findViewById(R.id.wt_title);
		this.titleText = titleView.findViewById(R.id.ti_title);
		this.subtitleText = titleView.findViewById(R.id.ti_subtitle);

		this.chatList = findViewById(R.id.wt_list);

		this.buttonContainer = findViewById(R.id.wt_btn);
		this.actionButton = buttonContainer.findViewById(R.id.bo_one);

		this.prefs = new MyPrefs(getApplicationContext());

		this.messages = new ArrayList<ChatI>();

		this.titleText.setText(getResources().getString(R.string.app_name2));
		this.subtitleText.setText(getResources().getString(R.string.login));

		this.chatAdapter = new ChatA(this, messages);
		this.chatList.setAdapter(chatAdapter);

		// The handler is created on the main thread before showGreeting posts the first delayed
		// step on it.
		this.handler = new Handler();

		showGreeting();

		this.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fadeOut(buttonContainer);
				addUserMessage(actionButton.getText().toString());
				// Stage 1 leads to the basics message and a second reply; any other stage
				// continues toward phone registration.
				if (stage == 1) { showBasicsOut(); } else { showAlright(); }
			}
		});
	}

	void refreshChat() { this.chatAdapter.notifyDataSetChanged(); }

	/**
	 * The greeting appears at once, and the next three messages at 1500, 3500 and 5500 ms. At 7500
	 * ms stage becomes 1 and fadeIn is posted, so the first reply button shows at about 8500 ms.
	 */
	void showGreeting() {
		messages.add(new ChatI(1, true, String.format(getResources().getString(R.string.hiuser),
																prefs.getString("FirstName")), R.drawable.emoji));
		refreshChat(); 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { showWelcome(); }
		}, 1500);
	}

	void showWelcome() { messages.add(new ChatI(1, false, getResources().getString(R.string.welcome), R.color.trans)); refreshChat();
						 handler.postDelayed(new Runnable() {
							@Override
							public void run() { showSetup(); }
						}, 2000);
	}

	void showSetup() {
		messages.add(new ChatI(1, false, getResources().getString(R.string.setup), R.color.trans)); refreshChat();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { showGetStarted(); }
		}, 2000);
	}

	void showGetStarted() { messages.add(new ChatI(1, false, getResources().getString(R.string.getstarted), R.color.trans)); refreshChat();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {  fadeIn(buttonContainer); stage = 1; actionButton.setText(getResources().getString(R.string.yeahcool)); }
			}, 2000);
	}

	/**
	 * After 1500 ms, stage becomes 2 and the button text changes before fadeIn. With fadeIn's own
	 * 1000 ms wait, the second reply appears about 2500 ms after the click.
	 */
	void showBasicsOut() { messages.add(new ChatI(1, true, getResources().getString(R.string.basicsout), R.color.trans));
						   refreshChat();
						   handler.postDelayed(new Runnable() {
							@Override
							public void run() { stage = 2; actionButton.setText(getResources().getString(R.string.ok)); fadeIn(buttonContainer); }
						}, 1500);
	}

	/**
	 * From here each step waits 2000 ms, so the phone number dialog opens about 6000 ms after the
	 * second click.
	 */
	void showAlright() {
		messages.add(new ChatI(1, true, getResources().getString(R.string.alright), R.color.trans));
		refreshChat();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { showRegisterPhone(); }
		}, 2000);
	}

	void showRegisterPhone() {
		messages.add(new ChatI(1, false, getResources().getString(R.string.registerphno), R.color.trans)); refreshChat();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { showEnterBelow(); }
		}, 2000);
	}

	void showEnterBelow() {
		messages.add(new ChatI(1, false, getResources().getString(R.string.enterbelow), R.color.trans)); refreshChat();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { showPhoneNumberAlert(); }
		}, 2000);
	}

	/**
	 * Asks for the phone number; PhNoAlert sends the one-time code and calls showOtpDialog.
	 */
	public void showPhoneNumberAlert() {
		new PhNoAlert(this).show();
	}

	/**
	 * Asks for the code sent to phoneNumber; OTP calls openCongratulations once otpCode is typed,
	 * or showPhoneNumberAlert to change the number.
	 */
	public void showOtpDialog(String phoneNumber, String otpCode) {
		new OTP(this, phoneNumber, otpCode).show();
	}

	/**
	 * Passes on the onboarding flags this screen was started with; without them (Splash resumes
	 * here with none) both count as on, as in Register and SSO when the organization is unknown.
	 */
	public void openCongratulations() {
		Intent intent = new Intent(getApplicationContext(), Congratulations.class);
		intent.putExtra("isPrivacyPolicy", getIntent().getBooleanExtra("isPrivacyPolicy", true));
		intent.putExtra("isOnboarding", getIntent().getBooleanExtra("isOnboarding", true));
		startActivity(intent);
		// animateRightTransition runs right after startActivity, so the slide applies to opening
		// Congratulations.
		animateRightTransition();
	}



}
