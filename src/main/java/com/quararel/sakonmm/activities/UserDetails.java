/*
 * Fills a read-only profile screen from values stored in MyPrefs. onCreate binds the views of the
 * user_details layout, then writes one display string into each field. Most fields share one rule:
 * an empty value shows "-", and anything else passes through toTitleCase. Phone numbers, the type
 * and status codes and the manager name each have their own branches. The toolbar shows the
 * capitalized full name, its back button goes through onBackPressed, and finish adds a left slide
 * animation.
 */
package com.quararel.sakonmm.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class UserDetails extends MyActivity {
	
	TextView toolbarTitle;
	TextView employeeId;
	TextView departmentId;
	TextView mobileNo;
	TextView desktopNo;
	TextView employeeType;
	TextView status;
	TextView priority;
	TextView mobileType;
	TextView managerId;
	TextView costCenter;
	TextView businessUnit;
	TextView businessGroup;
	TextView accountCode;
	TextView businessEntity;
	TextView businessLocation;
	LinearLayout linkedInDetails;
	TextView emailAddress;
	
	MyPrefs prefs;
	
	View toolbar;
	ImageButton backButton;

	// Capitalizes each space-separated word; the result keeps a trailing space.
	public String toTitleCase(String input) {

	    // Splitting on a single space leaves empty tokens for runs of spaces, which the loop
	    // skips, so "ab  cD" becomes "Ab Cd ". An empty input yields "", and a null input throws
	    // at split.
	    String[] words = input.split(" ");
	    StringBuilder titleCase = new StringBuilder();

	    for (String word : words) {
	        if (word.isEmpty()) {
	            continue;
	        }
	        // Only the first character is upper-cased and the rest lower-cased, so "McDONALD"
	        // becomes "Mcdonald ".
	        String capitalized = word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
	        titleCase.append(capitalized + " ");
	    }

	    return titleCase.toString();
	}
	
	@Override
	public void finish() {
		// The left transition runs after super.finish, so every close of this screen through
		// finish is animated the same way.
		super.finish(); animateLeftTransition();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Both calls run before setContentView, so whatever they configure is in place when the
		// layout is inflated.
		resetFontScale(getResources().getConfiguration());
		applyThemeFromPrefs();
		
		setContentView(R.layout.user_details);
		toolbar = findViewById(R.id.ud_toolbar);
		
		// The title and back button are looked up inside the toolbar view rather than the whole
		// window.
		toolbarTitle = toolbar.findViewById(R.id.tb_title);
		backButton = toolbar.findViewById(R.id.tb_back);
		
		employeeId = findViewById(R.id.ud_empid);
		departmentId = findViewById(R.id.ud_deptid);
		mobileNo = findViewById(R.id.ud_mobileno);
		desktopNo = findViewById(R.id.ud_desktopno);
		employeeType = findViewById(R.id.ud_emptype);
		status = findViewById(R.id.ud_status);
		priority = findViewById(R.id.ud_priority);
		mobileType = findViewById(R.id.ud_mobtype);
		managerId = findViewById(R.id.ud_managerid);
		costCenter = findViewById(R.id.ud_costcenter);
		businessUnit = findViewById(R.id.ud_businessunit);
		businessGroup = findViewById(R.id.ud_businessgrp);
		accountCode = findViewById(R.id.ud_acccode);
		businessEntity = findViewById(R.id.ud_businessentity);
		businessLocation = findViewById(R.id.ud_businessloc);
		linkedInDetails = findViewById(R.id.ud_linkedindet);
		emailAddress = findViewById(R.id.ud_emailadd);
		
		
		prefs = new MyPrefs(getApplicationContext());
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// Each name gets its first letter upper-cased and the rest lower-cased, so "aNNA" and
		// "SMITH" give the title "Anna Smith". An empty last name leaves a trailing space after
		// the first name.
		String fname = prefs.getString(MyConsts.KEY_FIRST_NAME);
		
		if (prefs.getString(MyConsts.KEY_FIRST_NAME).length() > 0 && prefs.getString(MyConsts.KEY_FIRST_NAME) != null) {
		    fname = fname.substring(0, 1).toUpperCase() + fname.substring(1).toLowerCase();
		}
		
		String lname = prefs.getString(MyConsts.KEY_LAST_NAME);
		
		if (prefs.getString(MyConsts.KEY_LAST_NAME).length() > 0 && prefs.getString(MyConsts.KEY_LAST_NAME) != null) {
			lname = lname.substring(0, 1).toUpperCase() + lname.substring(1).toLowerCase();
		    }
		
		String userName = fname+" "+lname;
		Log.v("User", "USER NAME::"+prefs.getString(MyConsts.KEY_FIRST_NAME) +" "+prefs.getString(MyConsts.KEY_LAST_NAME) );
		toolbarTitle.setText(userName);
		
		// The employee id has no "-" fallback, so an empty value shows as empty text.
		employeeId.setText(toTitleCase(prefs.getString(MyConsts.KEY_EMPLOYEE_ID)));
		
		// This is the pattern most fields below share: an empty preference shows "-", and
		// otherwise the value is title-cased, keeping its trailing space.
		if (prefs.getString(MyConsts.KEY_DEPARTMENT).isEmpty()) {
			departmentId.setText("-");
		} else {
			departmentId.setText(toTitleCase(prefs.getString(MyConsts.KEY_DEPARTMENT)));
		}
		
		 // A stored "0" is shown as "N/A" instead of being formatted.
		 if (prefs.getString(MyConsts.KEY_MOBILE).equalsIgnoreCase("0")) { this.mobileNo.setText("N/A");
		   }else{ 
		Log.v("KJ::", "KL::"+MyConsts.formatPhoneNumber(prefs.getString(MyConsts.KEY_MOBILE)).length());
		   // The check uses the length of MyConsts.formatPhoneNumber's result, but the raw value is what gets
		   // formatted. The last 9 characters are split 3-3-3 and everything before them becomes
		   // the prefix, e.g. "15551234567" gives "+15 (551) 234-567". The raw value must have at
		   // least 9 characters for these substrings.
		   if(MyConsts.formatPhoneNumber(prefs.getString(MyConsts.KEY_MOBILE)).length()==16){
			 String phoneNo = prefs.getString(MyConsts.KEY_MOBILE);
			 phoneNo = "+"+phoneNo.substring(0, phoneNo.length() - 9) +
			   		" (" +  phoneNo.substring(phoneNo.length() - 9, phoneNo.length() - 6) + ")"
			   		+ " " + phoneNo.substring(phoneNo.length() - 6, phoneNo.length() - 3) + "-" +
			   		phoneNo.substring(phoneNo.length() -3); this.mobileNo.setText( phoneNo); }
		   
		  
			else {
			// For any other length, the formatPhoneNumber result is shown as it is.
			this.mobileNo.setText(MyConsts.formatPhoneNumber(prefs.getString(MyConsts.KEY_MOBILE)));
		} 
		 }

		 // The desk phone follows the same "0" rule but gets no formatting; digits pass through
		 // toTitleCase unchanged except for the trailing space.
		 if (prefs.getString(MyConsts.KEY_DESK_PHONE).equalsIgnoreCase("0")) { desktopNo.setText("N/A"); }
		 else{
		 desktopNo.setText(toTitleCase(prefs.getString(MyConsts.KEY_DESK_PHONE)));
		 }
		
		// Only the exact codes "110" and "111" get HR labels; every other value, including an
		// empty one, shows "Non - HR".
		String empType = prefs.getString(MyConsts.KEY_TYPE_ID);
		if(empType.equals("110")){
			employeeType.setText("Default - HR");
		}else if(empType.equals("111")){
			employeeType.setText("Custom - HR");
		}else{
			employeeType.setText("Non - HR");
		}
		
		// Any status id other than "138", including an empty one, is shown as "Inactive".
		if(prefs.getString(MyConsts.KEY_STATUS_ID).equals("138")){
			status.setText("Active");
		}else{
			status.setText("Inactive");
		}
		
		if (prefs.getString(MyConsts.KEY_MOBILITY_TYPE).isEmpty()) {
			mobileType.setText("-");
		} else {
			mobileType.setText(toTitleCase(prefs.getString(MyConsts.KEY_MOBILITY_TYPE)));
		}
		
		String space = " ";
		
		// The manager name is written into the priority view. The appended space changes nothing
		// visible: trim makes a blank or whitespace-only name show "-", and the whitespace split
		// drops the trailing space. Only the first word is shown, so "JOHN SMITH" gives "John ".
		String managerNameWithSpace = prefs.getString(MyConsts.KEY_MANAGER_NAME)+space;
		if (TextUtils.isEmpty(managerNameWithSpace.trim())) {
			priority.setText("-");
		} else {
			String[] managerNameWords = managerNameWithSpace.split("\\s+");
			priority.setText(toTitleCase(managerNameWords[0]));
		}
		
		if (prefs.getString(MyConsts.KEY_MANAGER_ID).isEmpty()) {
			managerId.setText("-");
		} else {
			managerId.setText(toTitleCase(prefs.getString(MyConsts.KEY_MANAGER_ID)));
		}
		
		if (prefs.getString(MyConsts.KEY_COST_CENTER).isEmpty()) {
			costCenter.setText("-");
		} else {
			costCenter.setText(toTitleCase(prefs.getString(MyConsts.KEY_COST_CENTER)));
		}
		
		// The business unit is shown raw, with no "-" fallback and no title-casing.
		businessUnit.setText(prefs.getString(MyConsts.KEY_BUSINESS_UNIT));
		
		if (prefs.getString(MyConsts.KEY_BUSINESS_GROUP).isEmpty()) {
			businessGroup.setText("-");
		} else {
			businessGroup.setText(toTitleCase(prefs.getString(MyConsts.KEY_BUSINESS_GROUP)));
		}
		
		if (prefs.getString(MyConsts.KEY_ACCOUNT_CODE).isEmpty()) {
			accountCode.setText("-");
		} else {
			accountCode.setText(toTitleCase(prefs.getString(MyConsts.KEY_ACCOUNT_CODE)));
		}
		
		if (prefs.getString(MyConsts.KEY_BUSINESS_ENTITY).isEmpty()) {
			businessEntity.setText("-");
		} else {
			businessEntity.setText(toTitleCase(prefs.getString(MyConsts.KEY_BUSINESS_ENTITY)));
		}
		
		if (prefs.getString(MyConsts.KEY_BUSINESS_LOCATION).isEmpty()) {
			businessLocation.setText("-");
		} else {
			businessLocation.setText(toTitleCase(prefs.getString(MyConsts.KEY_BUSINESS_LOCATION)));
		}
		
		// The LinkedIn section is made visible only when the flag is set; otherwise it keeps the
		// visibility the layout gives it.
		if(prefs.getBoolean(MyConsts.LINKEDIN_CONNECTED)){
			linkedInDetails.setVisibility(View.VISIBLE);
			emailAddress.setText(prefs.getString(MyConsts.KEY_LINKEDIN_EMAIL));
		}
	}
}
