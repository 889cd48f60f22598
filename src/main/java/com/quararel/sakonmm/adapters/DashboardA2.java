/*
 * Binds a list of DetailsI items into dashboard rows of three layouts and turns taps on row
 * buttons into screen launches. getItemViewType reads each item's row type, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills that holder's views from the
 * item at the same position. Each holder attaches its click listeners once, in its constructor,
 * and finds its item through getAdapterPosition when tapped, so a recycled holder launches for the
 * row it currently shows. The adapter's devType and position are set at construction and are
 * passed to the launched screens as intent extras.
 */
package com.quararel.sakonmm.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Cost;
import com.quararel.sakonmm.activities.MDMDetails;
import com.quararel.sakonmm.activities.MDMSupport;
import com.quararel.sakonmm.activities.ServiceDetails;
import com.quararel.sakonmm.activities.Support;
import com.quararel.sakonmm.activities.WirelessSupport;
import com.quararel.sakonmm.items.DetailsI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;
import com.quararel.sakonmm.mystuffs.MyPrefs;

import java.util.ArrayList;

/**
 * Adapter for one dashboard list whose rows come in three layouts, chosen by each item's row type.
 * Holders keep a reference to the same list, so click handlers read whatever the list holds at
 * click time.
 */
public class DashboardA2 extends RecyclerView.Adapter{
    /**
     * getItemCount, binding and every holder's click handlers all index into this one list object.
     */
    private ArrayList<DetailsI> details;
    private MyActivity activity;
    MyPrefs prefs;
    /**
     * These describe the whole list, not one row. devType is read by the H3 click handlers.
     * position is copied into each H2 holder and read directly by H3 handlers as the "POSTION1"
     * extra.
     */
    int devType, position;

    /**
     * Nothing in this class reassigns devType or position after the constructor sets them.
     */
    public DashboardA2(MyActivity activity, ArrayList<DetailsI> details, int type, int listPosition){
        this.details = details;
        this.activity = activity;
        devType = type;
        // The support click handlers do not use this instance; each builds its own MyPrefs from
        // the activity.
        prefs = new MyPrefs(activity);
        position = listPosition;
    }


    @Override
    public int getItemCount(){
        // The count is read from the list on every call, so items added to or removed from the
        // shared list show once RecyclerView is notified.
        return details.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is whatever getItemViewType returned, so only 1, 2 or 3 arrive here, and the
        // final else builds the H3 holder for 3.
        if(viewType == 1){
            return new DashboardH1(LayoutInflater.from(parent.getContext()).inflate(R.layout.details1_i,parent,false),activity,details);
        }else if(viewType == 2){
            // Only H2 receives the list position as an argument; H3 is an inner class and reads
            // the adapter's field itself.
            return new DashboardH2(LayoutInflater.from(parent.getContext()).inflate(R.layout.details2_i,parent,false),activity,details,position);
        }else{
            return new DashboardH3(LayoutInflater.from(parent.getContext()).inflate(R.layout.details3_i,parent,false),activity,details);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is fetched once, and each branch asks getItemViewType again for the same
        // position. Each cast matches the holder that onCreateViewHolder built for that view type,
        // because RecyclerView binds a holder only to rows of the type it was created for.
        DetailsI det = this.details.get(position);
        if (getItemViewType(position) == 1) {
            DashboardH1 rowHolder = (DashboardH1) holder;
            String phno = MyConsts.formatPhoneNumber(det.getPhoneNumber());
            String model = det.getModel();
            // An empty model shows the default text instead. A null model throws on isEmpty().
            if (model.isEmpty()) model = MyConsts.NOT_AVAILABLE;
            // Each label is built as the localized string, one space, then the value. For example,
            // the phno string followed by the formatted number.
            rowHolder.phoneText.setText(activity.getResources().getString(R.string.phno)+ " "+ phno);
            // A cleared cost flag hides the cost button, and a set one shows it.
            if(!det.isCostEnabled()){
                rowHolder.costButton.setVisibility(View.GONE);
            }else{
                rowHolder.costButton.setVisibility(View.VISIBLE);
            }
            rowHolder.modelText.setText(activity.getResources().getString(R.string.model)+ " "+ model);
            // A carrier of "0" shows the carrier name text. Any other value shows the icon that
            // MyConsts maps from the carrier.
            if(det.getCarrier().equals("0")){
                rowHolder.carrierNameText.setVisibility(View.VISIBLE);
                rowHolder.carrierIcon.setVisibility(View.GONE);
            }else{
                rowHolder.carrierNameText.setVisibility(View.GONE);
                rowHolder.carrierIcon.setVisibility(View.VISIBLE);
                rowHolder.carrierIcon.setImageResource(MyConsts.getCarrierIcon(det.getCarrier(), activity));
            }
        }else if (getItemViewType(position) == 2){
            DashboardH2 rowHolder = (DashboardH2) holder;
            String model = det.getModel();
            if (model.isEmpty()) model = MyConsts.NOT_AVAILABLE;
            // The device icon comes from the item's device type, not its model.
            rowHolder.deviceImage.setImageResource(deviceIcon(det.getDeviceType()));
            // The title shows the model on its own, with no label in front.
            rowHolder.titleText.setText(model);
            // String concatenation turns a null IMEI or serial into the text "null" rather than
            // throwing.
            rowHolder.imeiText.setText(activity.getResources().getString(R.string.imeino)+ " "+ det.getImei());
            rowHolder.serialText.setText(activity.getResources().getString(R.string.serialno)+ " "+ det.getSerialNumber());
            // For this row the cost flag works the other way from H1: a set flag hides the view and
            // support buttons.
            if(det.isCostEnabled()){
                rowHolder.viewButton.setVisibility(View.GONE);
                rowHolder.supportButton.setVisibility(View.GONE);
            }else{
                rowHolder.viewButton.setVisibility(View.VISIBLE);
                rowHolder.supportButton.setVisibility(View.VISIBLE);
            }
        }else{
            DashboardH3 rowHolder = (DashboardH3) holder;
            // H3 rows use the same label-space-value pattern as H2 for IMEI and serial but have no
            // model title.
            rowHolder.imeiText.setText(activity.getResources().getString(R.string.imeino)+ " "+ det.getImei());
            rowHolder.serialText.setText(activity.getResources().getString(R.string.serialno)+ " "+ det.getSerialNumber());
            // This reads the app-wide default night mode, not the view's current configuration.
            // Only MODE_NIGHT_YES picks the dark_ drawables; follow-system and every other mode
            // use the light ones.
            if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
                // Platform values other than "Intune" and "MobileIron" leave the icon as the layout
                // set it.
                if(det.getPlatform().equals("Intune")){
                    rowHolder.platformIcon.setImageResource(R.drawable.dark_microsoft);
                }else if(det.getPlatform().equals("MobileIron")){
                    rowHolder.platformIcon.setImageResource(R.drawable.dark_mobile_iron);
                }
            }else{
                if(det.getPlatform().equals("Intune")){
                    rowHolder.platformIcon.setImageResource(R.drawable.intune);
                }else if(det.getPlatform().equals("MobileIron")){
                    rowHolder.platformIcon.setImageResource(R.drawable.mobileiron);
                }
            }
        }
    }

    /**
     * Row types 1, 2 and 3 map to their own layouts. Any other row type falls back to layout 1.
     */
    @Override
    public int getItemViewType(int position){
        if(details.get(position).getRowType() == 1){
            return 1;
        }else if(details.get(position).getRowType() == 2){
            return 2;
        }else if(details.get(position).getRowType() == 3){
            return 3;
        }else return 1;
    }

    /**
     * Maps a device type to its icon, with def_device for unknown types. A null string throws
     * NullPointerException, because a switch on a String calls hashCode.
     */
    private int deviceIcon(String deviceType){
        int icon;
        // Matching is exact and case-sensitive, so "smartphone" or "Laptop " with a trailing space
        // falls through to def_device.
        switch (deviceType) {
            case "Smartphone":
                icon = R.drawable.phone;
                break;
            case "Laptop":
                icon = R.drawable.laptop;
                break;
            case "Tablet":
                icon = R.drawable.tablet;
                break;
            case "Mobile Hotspot":
                icon = R.drawable.hotspot;
                break;
            default:
                icon = R.drawable.def_device;
                break;
        }
        return icon;
    }

    /**
     * Holder for row-type-3 rows. It is an inner class, so devType and position below are the
     * adapter's fields.
     */
    class DashboardH3 extends RecyclerView.ViewHolder{
        TextView imeiText,serialText,viewButton,supportButton,costButton;
        ArrayList<DetailsI> details;
        MyActivity activity;
        ImageView platformIcon, deviceImage;

        DashboardH3(View view, final MyActivity activity, final ArrayList<DetailsI> detailsList){
            // detailsList is the adapter's own list. Keeping a reference to it lets each tap read
            // the item that is current at that moment.
            super(view);
            details = detailsList;
            this.activity = activity;
            imeiText = view.findViewById(R.id.dei3_imei);
            serialText = view.findViewById(R.id.dei3_serial);
            viewButton = view.findViewById(R.id.dei3_view);
            supportButton = view.findViewById(R.id.dei3_support);
            platformIcon = view.findViewById(R.id.dei3_wifi);
            deviceImage = view.findViewById(R.id.dei3_img);
            costButton = view.findViewById(R.id.dei1_cost);

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every value travels as a string-keyed extra that MDMDetails must read back
                    // under the same name. "from" is 3 here and 2 in the H2 view click, so that
                    // extra tells the two row kinds apart.
                    Intent viewIntent = new Intent(new Intent(activity,MDMDetails.class));
                    int posi = getAdapterPosition();
                    viewIntent.putExtra("DevId", details.get(posi).getDeviceId());
                    viewIntent.putExtra("from",3);
                    // "DevType" here is the adapter's devType. The H1 view click puts the item's
                    // devType under the same key.
                    viewIntent.putExtra("DevType",devType);
                    viewIntent.putExtra("DevType2", details.get(posi).getDevType());
                    // DevTypeTestBool carries the adapter's int devType, the same value as the
                    // DevType extra.
                    viewIntent.putExtra("DevTypeTestBool", devType);
                    viewIntent.putExtra("Carrier", details.get(posi).getCarrier());
                    viewIntent.putExtra("PhNo", details.get(posi).getPhoneNumber());
                    // From here on, each extra re-reads the item through a fresh
                    // getAdapterPosition call instead of reusing posi.
                    viewIntent.putExtra("COSTBOOL", details.get(getAdapterPosition()).isCostEnabled());
                    viewIntent.putExtra("SERIAL", details.get(getAdapterPosition()).getSerialNumber());
                    viewIntent.putExtra("DEVICECLASS", details.get(getAdapterPosition()).getDeviceClass());
                    viewIntent.putExtra("DOS", details.get(getAdapterPosition()).getOsVersion());
                    viewIntent.putExtra("OWNER", details.get(getAdapterPosition()).getOwnership());
                    viewIntent.putExtra("DEVCATCORP", details.get(getAdapterPosition()).getCorpCategory());
                    viewIntent.putExtra("DEVTYPECORP", details.get(getAdapterPosition()).getCorpDeviceType());
                    viewIntent.putExtra("OSNAMECORP", details.get(getAdapterPosition()).getCorpOsName());
                    // POSTION1 is the list position the adapter was created with. POSTION2 is this
                    // row's index inside the list. Both keys are used with the spelling shown.
                    viewIntent.putExtra("POSTION1",position);
                    viewIntent.putExtra("POSTION2",getAdapterPosition());
                    Log.v("Click","Dash2::"+"2");
                    // Every launch in this adapter calls animateRightTransition on the same
                    // activity right after startActivity.
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });

            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before opening its support screen, each support tap stores false under
                    // NOSHORT through a fresh MyPrefs.
                    MyPrefs mdmPrefs = new MyPrefs(activity);
                    mdmPrefs.saveBoolean("NOSHORT",false);
                    Intent viewIntent = new Intent(activity,MDMSupport.class);
                    // MDMSupport receives only the adapter-wide devType and no data from the
                    // tapped row.
                    viewIntent.putExtra("DevType",devType);
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });

            costButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent costIntent = new Intent(activity,Cost.class);
                    // Phone number and device id are read from the row's current position at tap
                    // time.
                    costIntent.putExtra("PhNo", details.get(getAdapterPosition()).getPhoneNumber());
                    costIntent.putExtra("DevId", details.get(getAdapterPosition()).getDeviceId());
                    activity.startActivity(costIntent);
                    activity.animateRightTransition();
                }
            });
        }
    }

    /**
     * Holder for row-type-2 rows. It keeps its own copy of the adapter's list position for the
     * "POSTION1" extra.
     */
    class DashboardH2 extends RecyclerView.ViewHolder{
        TextView imeiText,serialText,titleText,viewButton,supportButton;
        ArrayList<DetailsI> details;
        MyActivity activity;
        ImageView deviceImage;
        /**
         * A copy of the adapter's position, taken when the holder was created, and used as
         * POSTION1 in this holder's launches.
         */
        int position;

        DashboardH2(View view, final MyActivity activity, final ArrayList<DetailsI> detailsList, int listPosition){
            super(view);
            details = detailsList;
            this.activity = activity;
            this.position = listPosition;
            titleText = view.findViewById(R.id.dei2_title);
            imeiText = view.findViewById(R.id.dei2_imei);
            serialText = view.findViewById(R.id.dei2_serial);
            viewButton = view.findViewById(R.id.dei2_view);
            supportButton = view.findViewById(R.id.dei2_support);
            deviceImage = view.findViewById(R.id.dei2_img);

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Compared with the H3 view click, this launch adds IMEI and MODEL and leaves
                    // out DevType and DevTypeTestBool.
                    Intent viewIntent = new Intent(new Intent(activity,MDMDetails.class));
                    int posi = getAdapterPosition();
                    viewIntent.putExtra("DevId", details.get(posi).getDeviceId());
                    viewIntent.putExtra("from",2);
                    viewIntent.putExtra("PhNo", details.get(posi).getPhoneNumber());
                    viewIntent.putExtra("IMEI", details.get(posi).getImei());
                    Log.v("Device","TYPE::"+details.get(posi).getDevType());
                    viewIntent.putExtra("DevType2", details.get(posi).getDevType());
                    viewIntent.putExtra("Carrier", details.get(posi).getCarrier());
                    viewIntent.putExtra("COSTBOOL", details.get(getAdapterPosition()).isCostEnabled());
                    // MODEL is the raw model, which can be empty, not the NOT_AVAILABLE text shown
                    // on the row.
                    viewIntent.putExtra("MODEL", details.get(getAdapterPosition()).getModel());
                    viewIntent.putExtra("SERIAL", details.get(getAdapterPosition()).getSerialNumber());
                    viewIntent.putExtra("SERIAL", details.get(getAdapterPosition()).getSerialNumber());
                    viewIntent.putExtra("DEVICECLASS", details.get(getAdapterPosition()).getDeviceClass());
                    viewIntent.putExtra("DOS", details.get(getAdapterPosition()).getOsVersion());
                    viewIntent.putExtra("OWNER", details.get(getAdapterPosition()).getOwnership());
                    // POSTION1 here comes from the holder's own copy rather than the adapter
                    // field.
                    viewIntent.putExtra("POSTION1",position);
                    viewIntent.putExtra("POSTION2",getAdapterPosition());
                    Log.v("Click","Dash2::"+"1");
                    viewIntent.putExtra("DEVCATCORP", details.get(getAdapterPosition()).getCorpCategory());
                    viewIntent.putExtra("DEVTYPECORP", details.get(getAdapterPosition()).getCorpDeviceType());
                    Log.v("Click","Dash2::"+details.get(getAdapterPosition()).getCorpOsName());
                    viewIntent.putExtra("OSNAMECORP", details.get(getAdapterPosition()).getCorpOsName());
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });

            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyPrefs mdmPrefs = new MyPrefs(activity);
                    mdmPrefs.saveBoolean("NOSHORT",false);
                    // WirelessSupport is started with no extras. The H1 support button sends a
                    // phone number and the H3 one sends devType.
                    Intent viewIntent = new Intent(activity,WirelessSupport.class);
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });
        }
    }

    /**
     * Holder for row-type-1 rows. The view button opens ServiceDetails instead of MDMDetails.
     */
    class DashboardH1 extends RecyclerView.ViewHolder{
        TextView phoneText,modelText,viewButton,supportButton,costButton,carrierNameText;
        ArrayList<DetailsI> details;
        MyActivity activity;
        ImageView carrierIcon,deviceImage;

        DashboardH1(View view, final MyActivity activity, final ArrayList<DetailsI> details){
            super(view);
            this.details = details;
            this.activity = activity;
            phoneText = view.findViewById(R.id.dei1_phno);
            modelText = view.findViewById(R.id.dei1_model);
            viewButton = view.findViewById(R.id.dei1_view);
            supportButton = view.findViewById(R.id.dei1_support);
            costButton = view.findViewById(R.id.dei1_cost);
            carrierIcon = view.findViewById(R.id.dei1_carrier);
            carrierNameText = view.findViewById(R.id.dei1_carrierna);
            deviceImage = view.findViewById(R.id.dei1_img);

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ServiceDetails receives the phone number, the item's devType, model, cost
                    // flag and serial. The model is the raw value, not the NOT_AVAILABLE fallback
                    // shown on the row.
                    Intent viewIntent = new Intent(activity,ServiceDetails.class);
                    viewIntent.putExtra("PhNo", details.get(getAdapterPosition()).getPhoneNumber());
                    // Here "DevType" carries the item's devType, not the adapter's.
                    viewIntent.putExtra("DevType",details.get(getAdapterPosition()).getDevType());
                    Log.v("TYpe","One::"+details.get(getAdapterPosition()).getPlatform());
                    viewIntent.putExtra("Model", details.get(getAdapterPosition()).getModel());
                    viewIntent.putExtra("COSTBOOL", details.get(getAdapterPosition()).isCostEnabled());
                    viewIntent.putExtra("SERIAL", details.get(getAdapterPosition()).getSerialNumber());
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });

            supportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyPrefs mdmPrefs = new MyPrefs(activity);
                    mdmPrefs.saveBoolean("NOSHORT",false);
                    Intent viewIntent = new Intent(activity,Support.class);
                    // Support receives only the tapped row's phone number.
                    viewIntent.putExtra("PhNo", details.get(getAdapterPosition()).getPhoneNumber());
                    activity.startActivity(viewIntent);
                    activity.animateRightTransition();
                }
            });

            costButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cost screen gets the item's phone number and device id, the same pair the
                    // H3 cost button sends.
                    Intent costIntent = new Intent(activity,Cost.class);
                    costIntent.putExtra("PhNo", details.get(getAdapterPosition()).getPhoneNumber());
                    costIntent.putExtra("DevId", details.get(getAdapterPosition()).getDeviceId());
                    activity.startActivity(costIntent);
                    activity.animateRightTransition();
                }
            });
        }
    }
}
