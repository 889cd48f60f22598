/*
 * Binds a list of DashboardI items to a RecyclerView, picking one of three row layouts from each
 * item's devType. getItemViewType maps the type, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder fills in that holder's views. All three holders share the
 * adapter's items list and activity. Tapping a row or its buttons starts another activity with
 * extras read from the tapped item. The night-mode check and the CANCEL_UPLOAD preference choose
 * colours, icons and whether the upload button is shown.
 */
package com.quararel.sakonmm.adapters;

import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.BYODPolicy;
import com.quararel.sakonmm.activities.Dashboard2;
import com.quararel.sakonmm.activities.InvoiceUpload;
import com.quararel.sakonmm.items.DashboardI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.util.ArrayList;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder casts the holder to the class that
 * getItemViewType chose for that position.
 */
public class DashboardA extends RecyclerView.Adapter {
    private MyActivity activity;
    /**
     * This same list is passed to every holder, so the adapter and the click handlers read the
     * same items and size.
     */
    private ArrayList<DashboardI> items;
    /**
     * DisplayMetrics.density is the screen scale factor relative to 160 dpi, for example 3.0 on a
     * 480 dpi screen; textSizeForDensity uses it to pick a pixel size.
     */
    private float density;
    MyPrefs prefs;

  public DashboardA(ArrayList<DashboardI> items, MyActivity activity) {
    this.items = items;
    this.activity = activity;
    this.density=activity.getResources().getDisplayMetrics().density;
    // Read in the type 3 bind to decide whether the upload button is shown for status "40".
    prefs=new MyPrefs(activity);
  }
  @Override
  public int getItemCount() {
    return items.size();
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    // Only 1, 2 or 3 can arrive here because getItemViewType maps any other devType to 1, so the
    // final else handles type 3.
    if(viewType==1) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard1_i, viewGroup, false);
      return new DashboardH1(view, activity, items);
    }else if(viewType==2){
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard2_i, viewGroup, false);
      return new DashboardH2(view, activity, items);
    }
    else{
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard3_i, viewGroup, false);
      return new DashboardH3(view, activity, items);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    // Each branch below is picked again by getItemViewType, so the cast inside it matches the
    // holder built in onCreateViewHolder for the same type.
    DashboardI item = items.get(position);
    if (getItemViewType(position) == 1 ){

      DashboardH1 dHolder = (DashboardH1) viewHolder;
      // For position 2 of 12 items this builds "3/12". Splitting on "/" gives "3", so the span
      // covers only the first character and enlarges the index but not the total.
      String count=""+(position+1)+"/"+items.size();
      String[] splits=count.split("/");
      SpannableString spannableString = new SpannableString(count);
      // AbsoluteSizeSpan with an int size is in pixels, so the value comes from textSizeForDensity
      // and not from scaled sp.
      spannableString.setSpan(new AbsoluteSizeSpan(textSizeForDensity()), 0, splits[0].length(), 0);

      dHolder.countView.setText(spannableString);
      dHolder.nameView.setText(item.getTitle());
      // Only type 1 rows show a phone number or a carrier; the type 2 and type 3 branches set
      // neither.
      dHolder.numberView.setText(MyConsts.formatPhoneNumber(item.getPhoneNumber()));
      dHolder.deviceView.setText(item.getManufacturer());
      if(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES){
        // getPlatform() must not be null here. A platform other than "Intune" or "MobileIron" leaves
        // whatever image the recycled view already had.
        if(item.getPlatform().equals("Intune")){
          dHolder.platformView.setImageResource(R.drawable.dark_microsoft);
        }else if(item.getPlatform().equals("MobileIron")){
          dHolder.platformView.setImageResource(R.drawable.dark_mobile_iron);
        }
      }else{
        if(item.getPlatform().equals("Intune")){
          dHolder.platformView.setImageResource(R.drawable.intune);
        }else if(item.getPlatform().equals("MobileIron")){
          dHolder.platformView.setImageResource(R.drawable.mobileiron);
        }
      }
      // A carrier of "0" shows the carrier name text instead of an icon. Any other carrier is passed
      // to MyConsts.getCarrierIcon.
      if(item.getCarrier().equals("0")){
        dHolder.carrierNameView.setVisibility(View.VISIBLE);
        dHolder.carrierView.setVisibility(View.GONE);
      }else{
        dHolder.carrierNameView.setVisibility(View.GONE);
        dHolder.carrierView.setVisibility(View.VISIBLE);
        dHolder.carrierView.setImageResource(MyConsts.getCarrierIcon(item.getCarrier(),activity));
      }
    }else if (getItemViewType(position) == 2 ){

      // Type 2 rows use the same count and platform logic as type 1, but the title goes through
      // breakAfterColon, and they have no number or carrier views.
      DashboardH2 dHolder = (DashboardH2) viewHolder;
      String count=""+(position+1)+"/"+items.size();
      String[] splits=count.split("/");
      SpannableString spannableString = new SpannableString(count);
      spannableString.setSpan(new AbsoluteSizeSpan(textSizeForDensity()), 0, splits[0].length(), 0);

      dHolder.countView.setText(spannableString);
      // breakAfterColon throws StringIndexOutOfBoundsException if the title ends with its first
      // colon, because the second substring would start past the end.
      dHolder.nameView.setText(breakAfterColon(item.getTitle()));
      dHolder.deviceView.setText(item.getManufacturer());
      if(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES){
        if(item.getPlatform().equals("Intune")){
          dHolder.platformView.setImageResource(R.drawable.dark_microsoft);
        }else if(item.getPlatform().equals("MobileIron")){
          dHolder.platformView.setImageResource(R.drawable.dark_mobile_iron);
        }
      }else{
        if(item.getPlatform().equals("Intune")){
          dHolder.platformView.setImageResource(R.drawable.intune);
        }else if(item.getPlatform().equals("MobileIron")){
          dHolder.platformView.setImageResource(R.drawable.mobileiron);
        }
      }
    }
    else if (getItemViewType(position) == 3 ){

      DashboardH3 dHolder = (DashboardH3) viewHolder;
      String count=""+(position+1)+"/"+items.size();
      String[] splits=count.split("/");
      SpannableString spannableString = new SpannableString(count);
      spannableString.setSpan(new AbsoluteSizeSpan(textSizeForDensity()), 0, splits[0].length(), 0);

      dHolder.countView.setText(spannableString);
      // Type 3 rows have no device or platform views; they show the invoice upload state and two
      // tick steps.
      dHolder.nameView.setText(breakAfterColon(item.getTitle()));
      // Switching on a String throws NullPointerException when getInvoiceStatus() is null. Statuses
      // other than "40" and "14" leave uploadView as the recycled view had it. Only status "14"
      // ticks the third step.
      dHolder.rb3View.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
      switch (item.getInvoiceStatus()) {
        case "40":
          // When the CANCEL_UPLOAD preference is set, the upload button is hidden for status "40"
          // instead of being shown with its text.
          if(prefs.getBoolean("CANCEL_UPLOAD")){
            dHolder.uploadView.setVisibility(View.GONE);
          }else {
            dHolder.uploadView.setVisibility(View.VISIBLE);
            dHolder.uploadView.setText(MyConsts.UPLOAD_TEXT);
          }
          if(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES){
            dHolder.uploadView.setTextColor(activity.getResources().getColor(R.color.cloudy_blue));
          }else {
            dHolder.uploadView.setTextColor(activity.getResources().getColor(R.color.grey));
          }
          // A transparent background here makes the button look like plain text. The isActive
          // check below runs after this and can replace it with grey.
          dHolder.uploadView.setBackgroundColor(activity.getResources().getColor(R.color.trans));
          break;
        case "14":
          dHolder.uploadView.setVisibility(View.VISIBLE);
          dHolder.uploadView.setText(MyConsts.UPLOADED_TEXT);
          if(AppCompatDelegate.getDefaultNightMode()==AppCompatDelegate.MODE_NIGHT_YES){
            dHolder.uploadView.setTextColor(activity.getResources().getColor(R.color.cloudy_blue));
          }else {
            dHolder.uploadView.setTextColor(activity.getResources().getColor(R.color.grey));
          }
          // Status "14" shows the uploaded text and ticks the third step, while "40" only restyles
          // the button.
          dHolder.rb3View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick_dark, 0, 0, 0);
          dHolder.uploadView.setBackgroundColor(activity.getResources().getColor(R.color.trans));
          break;
      }
      // An active item ticks the first step and enables the button at full opacity. An inactive
      // item clears the tick, disables the button, paints its background grey and drops its alpha
      // to 0.5. Because this comes after the switch, the grey overrides the transparent background
      // set for status "40" or "14".
      if(item.isActive()){
        dHolder.rb1View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick_dark, 0, 0, 0);
        dHolder.uploadView.setEnabled(true);
        dHolder.uploadView.setAlpha(1f);
      }else{
        dHolder.rb1View.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        dHolder.uploadView.setEnabled(false);
        dHolder.uploadView.setBackgroundColor(activity.getResources().getColor(R.color.grey));
        dHolder.uploadView.setAlpha(0.5f);
      }

    }
  }

  @Override
  public int getItemViewType(int position) {
    // Calls items.get once per comparison, so a devType of 3 is read three times before it
    // matches.
    if(items.get(position).getDevType()==1){
      return 1;
    }else if(items.get(position).getDevType()==2){
      return 2;
    }else if(items.get(position).getDevType()==3){
      return 3;
    }
    // Any devType other than 1, 2 or 3 falls back to the first layout. This means onCreateViewHolder
    // only ever receives 1, 2 or 3.
    return 1;
  }

  /**
   * Holds the views of the type 1 layout and starts Dashboard2 with the full device details when
   * the row is tapped.
   */
  class DashboardH1 extends RecyclerView.ViewHolder{
    MyActivity activity;
    ArrayList<DashboardI> items;
    TextView countView,nameView,deviceView,numberView,carrierNameView;
    ImageView platformView,carrierView;

    DashboardH1(View itemView, final MyActivity activity,final ArrayList<DashboardI> items) {
      super(itemView);
      this.activity=activity;
      this.items=items;
      countView = itemView.findViewById(R.id.di1_count);
      nameView = itemView.findViewById(R.id.di1_name);
      deviceView = itemView.findViewById(R.id.di1_device);
      numberView = itemView.findViewById(R.id.di1_number);
      platformView = itemView.findViewById(R.id.di1_wifi);
      carrierView= itemView.findViewById(R.id.di1_carrier);
      carrierNameView = itemView.findViewById(R.id.di1_carrierna);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, Dashboard2.class);
          // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's position is
          // pending, and items.get(-1) then throws IndexOutOfBoundsException.
          int position = getAdapterPosition();
          // The extras use the Dashboard2 key names; the model is sent as "DevName".
          intent.putExtra("DevType", items.get(position).getDevType());
          intent.putExtra("DevId", items.get(position).getDeviceId());
          intent.putExtra("IMEI", items.get(position).getImei());
          intent.putExtra("PhNo", items.get(position).getPhoneNumber());
          intent.putExtra("DevName", items.get(position).getModel());
          intent.putExtra("Carrier", items.get(position).getCarrier());

          // position + 1 is added as an int before the "/" is appended, so position 2 of 5 items
          // gives "3/5 " followed by the title.
          intent.putExtra("Title", String.valueOf(position + 1 + "/" + items.size()) + " " + items.get(position).getTitle());
          // Sent as a separate int extra along with the "index/total" prefix inside "Title".
          intent.putExtra("POSITION",getAdapterPosition());
        Log.v("PP","Dash1::"+getAdapterPosition());
          activity.startActivity(intent);
          activity.animateRightTransition();
        }
      });
    }
  }

  /**
   * Type 2 rows open Dashboard2 with only DevType, DevId, Carrier and Title; unlike type 1 they
   * send no IMEI, PhNo or DevName.
   */
  class DashboardH2 extends RecyclerView.ViewHolder{
    MyActivity activity;
    ArrayList<DashboardI> items;
    TextView countView,nameView,deviceView;
    ImageView platformView;
    DashboardH2(View itemView, final MyActivity activity,final ArrayList<DashboardI> items) {
      super(itemView);
      this.activity=activity;
      this.items=items;
      countView = itemView.findViewById(R.id.di2_count);
      nameView = itemView.findViewById(R.id.di2_name);
      deviceView = itemView.findViewById(R.id.di2_device);
      platformView= itemView.findViewById(R.id.di2_wifi);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, Dashboard2.class);
          int position = getAdapterPosition();
          intent.putExtra("DevType", items.get(position).getDevType());
          Log.v("Device type","TYPE::"+ items.get(position).getTitle());
          intent.putExtra("DevId", items.get(position).getDeviceId());
          intent.putExtra("Carrier", items.get(position).getCarrier());

          // Gives the same "index/total title" string as the type 1 handler, for example "1/4 "
          // followed by the title for the first of four items.
          intent.putExtra("Title", String.valueOf(position + 1 + "/" + items.size()) + " " + items.get(position).getTitle());
          activity.startActivity(intent);
          activity.animateRightTransition();
        }
      });
    }
  }
  /**
   * Only the upload and privacy views react to clicks here; the row itself has no click listener.
   */
  class DashboardH3 extends RecyclerView.ViewHolder {
    MyActivity activity;
    ArrayList<DashboardI> items;
    TextView countView, nameView, rb1View, rb3View, uploadView, privacyView;

    DashboardH3(View itemView, final MyActivity activity, final ArrayList<DashboardI> items) {
      super(itemView);
      this.activity=activity;
      this.items=items;
      countView = itemView.findViewById(R.id.di3_count);
      nameView = itemView.findViewById(R.id.di3_name);
      rb1View = itemView.findViewById(R.id.di3_rb1);
      rb3View = itemView.findViewById(R.id.di3_rb3);
      uploadView = itemView.findViewById(R.id.di3_upload);
      privacyView = itemView.findViewById(R.id.di3_privacy);
      // ORs in UNDERLINE_TEXT_FLAG so the view's existing paint flags are kept while the text
      // becomes underlined.
      privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      // onBindViewHolder disables this button for inactive items, and a disabled view does not
      // deliver clicks, so the listener fires only for active rows.
      uploadView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int position=getAdapterPosition();
          Intent intent=new Intent(activity, InvoiceUpload.class);
          // The title here has only the "index/total" part, with no tile title appended.
          intent.putExtra("Title", String.valueOf(position + 1 + "/" + items.size()));
          // Count is whatever getTotal returns for the item, sent with the carrier so
          // InvoiceUpload can show them.
          intent.putExtra("Count", items.get(position).getTotal());
          intent.putExtra("Carrier",items.get(position).getCarrier());
          activity.startActivity(intent);
          activity.animateRightTransition();
        }
      });
      // Opens BYODPolicy without extras, so every type 3 row leads to the same screen.
      privacyView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(activity,BYODPolicy.class));
            activity.animateRightTransition();
        }
      });
    }
  }

  // Puts a line break after the first colon and drops the character that follows it
  private String breakAfterColon(String sentence){
    // "Plan: Basic" has its colon at 4, so this gives "Plan:" plus a newline plus "Basic". With no
    // colon, indexOf returns -1, so the first part is empty and the result is a newline followed
    // by the sentence minus its first character.
    return sentence.substring(0,sentence.indexOf(":")+1)+"\n"+sentence.substring(sentence.indexOf(":")+2);
  }



  /**
   * Checks thresholds from highest to lowest, so the first one met wins. Density 4.0 and up gives
   * 75 px, 2.0 up to below 4.0 gives 50, 1.5 up to below 2.0 gives 40, and anything below 1.5 also
   * gives 50. A 2.625 screen falls to the 2.0 case and gets 50.
   */
  private int textSizeForDensity(){
    if(density>=4.0){
      return 75;
    }else if(density>=3.0){
      return 50;
    }else if(density>=2.0){
      return 50;
    }else if(density>=1.5){
      return 40;
    }else
      return 50;
  }

}
