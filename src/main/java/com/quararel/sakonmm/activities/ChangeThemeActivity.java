/*
 * Lets the user pick a dark, light or system-default theme. A click on one of the three rows goes
 * to applyTheme, which redraws the check marks, stores three flags with exactly one true,
 * broadcasts "refreshTheme" and calls setTheme. onClick then finishes and restarts the activity
 * with its own intent. onCreate reads the stored flags to decide which row starts checked.
 */
package com.quararel.sakonmm.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyPrefs;

public class ChangeThemeActivity extends MyActivity implements View.OnClickListener {
  MyPrefs mPrefs;
  private ImageView darkCheck, lightCheck, defaultCheck;
  private TextView darkLabel, lightLabel, defaultLabel;
  private RelativeLayout darkLayout, lightLayout,defaultLayout;
  View toolbar;
  private TextView titleView;

  /**
   * All three marks are cleared first, so only the clicked row ends up checked.
   */
  private void applyTheme(int clickedId) {
    darkCheck.setImageResource(R.drawable.cb_unchecked);
    lightCheck.setImageResource(R.drawable.cb_unchecked);
    defaultCheck.setImageResource(R.drawable.cb_unchecked);
    if (clickedId == darkLayout.getId()) {
      darkCheck.setImageResource(R.drawable.cb_checked);
      // Writing all three flags keeps exactly one of them true, which onCreate relies on when it
      // picks the checked row.
      mPrefs.saveBoolean("isDarkMode", true);
      mPrefs.saveBoolean("isLightMode", false);
      mPrefs.saveBoolean("isDefaultMode", false);
      Intent intent = new Intent();
      intent.setAction("refreshTheme");
      // The "refreshTheme" action is sent as a broadcast to any receiver registered for it.
      this.sendBroadcast(intent);
      setTheme(R.style.DarkTheme);
    } else if (clickedId == lightLayout.getId()) {
      lightCheck.setImageResource(R.drawable.cb_checked);
      mPrefs.saveBoolean("isDarkMode", false);
      mPrefs.saveBoolean("isLightMode", true);
      mPrefs.saveBoolean("isDefaultMode", false);
      setTheme(R.style.LightTheme);
      Intent intent = new Intent();
      intent.setAction("refreshTheme");
      this.sendBroadcast(intent);
    } else if(clickedId==defaultLayout.getId()){
      defaultCheck.setImageResource(R.drawable.cb_checked);
      mPrefs.saveBoolean("isDarkMode", false);
      mPrefs.saveBoolean("isLightMode", false);
      mPrefs.saveBoolean("isDefaultMode", true);
      // The default choice follows the system night mode: UI_MODE_NIGHT_YES picks the dark style
      // and UI_MODE_NIGHT_NO the light one. If the mode is undefined, neither setTheme nor the
      // broadcast runs, though the flags are already saved.
      switch (this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
        case Configuration.UI_MODE_NIGHT_YES:
          setTheme(R.style.DarkTheme);
          Intent intent = new Intent();
          intent.setAction("refreshTheme");
          this.sendBroadcast(intent);
          break;

        case Configuration.UI_MODE_NIGHT_NO:
          setTheme(R.style.LightTheme);
          Intent lightIntent = new Intent();
          lightIntent.setAction("refreshTheme");
          this.sendBroadcast(lightIntent);
          break;
      }

    }
  }

  private void bindViews() {
    darkLabel = findViewById(R.id.tvDark);
    lightLabel = findViewById(R.id.tvLight);
    defaultLabel = findViewById(R.id.tvDefault);
    defaultLayout = findViewById(R.id.defaultRL);
    darkLayout = findViewById(R.id.darkRL);
    lightLayout = findViewById(R.id.lightRL);
    defaultCheck = findViewById(R.id.imgDefaultCheck);
    darkCheck = findViewById(R.id.imgDarkCheck);
    lightCheck = findViewById(R.id.imgLightCheck);
    darkLayout.setOnClickListener(this);
    lightLayout.setOnClickListener(this);
    defaultLayout.setOnClickListener(this);

  }

  @Override
  public void onClick(View v) {
    // Ids other than the three rows return early, so they neither change the theme nor restart the
    // screen.
    int id = v.getId();
    switch (id){
      default:
        return;
      case R.id.darkRL:
      case R.id.lightRL:
      case R.id.defaultRL:
        applyTheme(id);
        break;

    }
    // Finishing and then starting the same intent rebuilds the screen, so onCreate runs again with
    // the newly stored flags.
    Intent intent = getIntent();
    this.finish();
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is applied before setContentView so the layout inflates with it.
    applyThemeFromPrefs();
    setContentView(R.layout.activity_change_theme);
    mPrefs=new MyPrefs(this.getApplicationContext());
    bindViews();
    if (mPrefs.getBoolean("isDarkMode")) {
      darkCheck.setImageResource(R.drawable.cb_checked);
      lightCheck.setImageResource(R.drawable.cb_unchecked);
      defaultCheck.setImageResource(R.drawable.cb_unchecked);
    } else if (mPrefs.getBoolean("isLightMode")) {
      darkCheck.setImageResource(R.drawable.cb_unchecked);
      lightCheck.setImageResource(R.drawable.cb_checked);
      defaultCheck.setImageResource(R.drawable.cb_unchecked);
    } else{
      mPrefs.saveBoolean("isDefaultMode", true);
      darkCheck.setImageResource(R.drawable.cb_unchecked);
      lightCheck.setImageResource(R.drawable.cb_unchecked);
      defaultCheck.setImageResource(R.drawable.cb_checked);
    }
    toolbar = findViewById(R.id.cp_toolbar);
    titleView = toolbar.findViewById(R.id.tb_title);
    titleView.setText(getResources().getString(R.string.select_theme));
    findViewById(R.id.tb_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }
}
