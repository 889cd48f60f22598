/*
 * Lists feed entries, each with a title line built from a type-based prefix and the entry's
 * content, a header line, and a delete button. onBindViewHolder picks the prefix from the entry's
 * type. A delete tap removes the entry's database row through MyAppDb's DAO, then asks the Feeds
 * fragment to drop the same position. The adapter and its holders read the same feedsList object,
 * so changes the fragment makes to that list reach both.
 */
package com.quararel.sakonmm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.fragments.Feeds;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyAppDb;

import java.util.List;

public class FeedsA extends RecyclerView.Adapter<FeedsA.FeedsH>{
    /**
     * Every holder is handed this same list object, and delete taps look up rows in it.
     */
    private List<FeedsI> feedsList;
    private Feeds feeds;
    private MyAppDb appDb;

    public FeedsA(Feeds feeds, List<FeedsI> feedsList, MyAppDb appDb){
        this.feeds = feeds;
        this.feedsList = feedsList;
        this.appDb = appDb;
    }

    @Override
    public int getItemCount(){
        return feedsList.size();
    }

    @Override
    public FeedsH onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflating the layout
        return new FeedsH(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_i, parent, false),feeds,feedsList,appDb);
    }

    @Override
    public void onBindViewHolder(FeedsH holder, int position) {
        FeedsI result = feedsList.get(position);
        // A type outside 0 to 21 matches no case and leaves this empty, so the title becomes a
        // single space followed by the content.
        String prefixText = "";
        // Type 0 uses the entry's own title plus " :" instead of a fixed label. For example, title
        // "Alert" with content "Done" shows "Alert : Done".
        if(result.getType() == 0){
            prefixText = result.getTitle()+" :";
        }else{
            // Labels for types 1 to 14 end in ": " and those for 15 to 21 end in ":" alone. With
            // the space added below, type 1 with content "X" shows "Change Feature :  X" with two
            // spaces, while type 15 shows "Device Lost : X".
            switch (result.getType()){
                case 1:
                    prefixText = "Change Feature : ";
                    break;
                case 2:
                    prefixText = "Transfer Out : ";
                    break;
                case 3:
                    prefixText = "Number Change : ";
                    break;
                case 4:
                    prefixText = "Change Plan : ";
                    break;
                case 5:
                    prefixText = "Disconnection : ";
                    break;
                case 6:
                    prefixText = "Suspension : ";
                    break;
                case 7:
                    prefixText = "Transfer In : ";
                    break;
                case 8:
                    prefixText = "Schedule Call : ";
                    break;
                case 9:
                    prefixText = "Uploaded Invoice Request Id : ";
                    break;
                case 10:
                    prefixText = "Approved Invoice Request Id : ";
                    break;
                case 11:
                    prefixText = "Disapproved Invoice Request Id : ";
                    break;
                case 12:
                    prefixText = "Cancel Invoice Request Id : ";
                    break;
                case 13:
                    prefixText = "Other : ";
                    break;
                case 14:
                    prefixText = "International Plan : ";
                    break;
                case 15:
                    prefixText = "Device Lost :";
                    break;
                case 16:
                    prefixText = "Device Stolen :";
                    break;
                case 17:
                    prefixText = "Replace Device :";
                    break;
                case 18:
                    prefixText = "Switch Device :";
                    break;
                case 19:
                    prefixText = "Hardware :";
                    break;
                case 20:
                    prefixText = "Software :";
                    break;
                case 21:
                    prefixText = "Email :";
                    break;
            }
        }
        holder.titleView.setText(prefixText+" "+result.getContent());
        // titleView gets the prefix plus the content, while the view named contentView gets the
        // header.
        holder.contentView.setText(result.getHeader());
    }

    static class FeedsH extends RecyclerView.ViewHolder{
        Feeds feeds;
        List<FeedsI> feedsList;
        MyAppDb appDb;
        TextView titleView, contentView, deleteButton;

        FeedsH(View itemView, final Feeds feeds, final List<FeedsI> feedsList, final MyAppDb appDb) {
            super(itemView);
            this.feedsList = feedsList;
            this.feeds = feeds;
            this.appDb = appDb;
            titleView = itemView.findViewById(R.id.fei_title);
            contentView = itemView.findViewById(R.id.fei_content);
            deleteButton = itemView.findViewById(R.id.fei_delete);

            // The listener is attached once per holder and finds its row at tap time through
            // getAdapterPosition, so a recycled holder deletes the entry it currently shows.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The database delete is keyed by the feed's row id. That id is read before
                    // removeFeed runs.
                    appDb.getMyDao().deleteFeed(feedsList.get(getAdapterPosition()).feedId);
                    // The database delete has already run when this is called; the fragment gets
                    // the same adapter position the delete looked up.
                    feeds.removeFeed(getAdapterPosition());
                }
            });
        }
    }
}
