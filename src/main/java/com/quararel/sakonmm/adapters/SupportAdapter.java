/*
 * Lists support ticket sub-categories from a DynamicSupportResponse as tappable rows, showing only
 * the sub-categories that the screen's mode (and, for mode 3, subMode) selects and collapsing
 * every other row. The adapter hands the activity, response and phone number to each
 * SupportHolder. The holder's click listener reads the tapped result by adapter position and opens
 * the next activity. Filtering happens at bind time against fixed sub-category ids, so the item
 * count is always the full result list, hidden rows included.
 */
package com.quararel.sakonmm.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.InternationalPlan1;
import com.quararel.sakonmm.activities.MDMOther;
import com.quararel.sakonmm.items.DynamicSupportResponse;
import com.quararel.sakonmm.mystuffs.MyActivity;

public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.SupportHolder> {
    private MyActivity activity;
    private DynamicSupportResponse response;
    private String phoneNumber;
    /**
     * Selects which id list onBindViewHolder filters by. Modes 1, 2 and 3 each have a list, and
     * any other value binds nothing; the initial 1 is always replaced by the constructor argument.
     */
    private int mode = 1;
    /**
     * Read only when mode is 3: the value 2 picks one id list, and every other value picks the
     * other.
     */
    int subMode;

    public SupportAdapter(MyActivity activity, DynamicSupportResponse response, String phoneNumber, int mode, int subMode) {
        this.activity = activity;
        this.response = response;
        this.phoneNumber = phoneNumber;
        this.mode = mode;
        this.subMode = subMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView creates a
        // separate holder per position and reuses a holder only for the same position. A row
        // collapsed with GONE is therefore not handed to a different position.
        return position;
    }

    @Override
    public int getItemCount() {
        // Counts every result, hidden or not; onBindViewHolder collapses the rows the mode
        // excludes instead of removing them from the list.
        return response.getResults().size();
    }

    @Override
    public SupportHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.support_item, parent, false);
        // The holder keeps its own references to the activity, response and phone number so its
        // click listener can act without going back to the adapter.
        return new SupportHolder(v, activity, response, phoneNumber);
    }

    @Override
    public void onBindViewHolder(SupportHolder holder, final int position) {

        // Each mode only shows the sub-categories that belong to it; the rest are hidden
        if (mode == 1) {
            // A row is kept only if its sub-category id is one of those listed; otherwise it is
            // collapsed and its title is left unset. Example: in mode 1, an item with id 1839
            // passes and gets its title, while one with 1836 is hidden.
            if (response.getResults().get(position).getSubCategoryId()!=1933
                    && response.getResults().get(position).getSubCategoryId()!=1850
                    && response.getResults().get(position).getSubCategoryId()!=1852
                    && response.getResults().get(position).getSubCategoryId()!=1838
                    && response.getResults().get(position).getSubCategoryId()!=1831
                    && response.getResults().get(position).getSubCategoryId()!=1833
                    && response.getResults().get(position).getSubCategoryId()!=1839
                    && response.getResults().get(position).getSubCategoryId()!=1829
                    && response.getResults().get(position).getSubCategoryId()!=1834
                    && response.getResults().get(position).getSubCategoryId()!=1835
                    && response.getResults().get(position).getSubCategoryId()!=1840
                    && response.getResults().get(position).getSubCategoryId()!=1841
                    && response.getResults().get(position).getSubCategoryId()!=1934
                    && response.getResults().get(position).getSubCategoryId()!=1935
                    && response.getResults().get(position).getSubCategoryId()!=1938
                    && response.getResults().get(position).getSubCategoryId()!=1991
                    && response.getResults().get(position).getSubCategoryId()!=2014
                    && response.getResults().get(position).getSubCategoryId()!=2016
                    && response.getResults().get(position).getSubCategoryId()!=2021
                    && response.getResults().get(position).getSubCategoryId()!=2025
                    && response.getResults().get(position).getSubCategoryId()!=2026
                    && response.getResults().get(position).getSubCategoryId()!=2027
                    && response.getResults().get(position).getSubCategoryId()!=2028
                    && response.getResults().get(position).getSubCategoryId()!=2030
                    ) {
                holder.itemLayout.setVisibility(View.GONE);
                return;
            }
        } else if (mode == 2) {
            // Same test with the mode 2 id list. None of these ids appear in the mode 1 list, so
            // for instance 1836 shows in mode 2 but not in mode 1.
            if (response.getResults().get(position).getSubCategoryId()!=1836
                    && response.getResults().get(position).getSubCategoryId()!=1947
                    && response.getResults().get(position).getSubCategoryId()!=1936
                    && response.getResults().get(position).getSubCategoryId()!=1987
                    && response.getResults().get(position).getSubCategoryId()!=1830
                    && response.getResults().get(position).getSubCategoryId()!=1832
                    && response.getResults().get(position).getSubCategoryId()!=1837
                    && response.getResults().get(position).getSubCategoryId()!=1937
                    && response.getResults().get(position).getSubCategoryId()!=1946
                    && response.getResults().get(position).getSubCategoryId()!=2012
                    && response.getResults().get(position).getSubCategoryId()!=2015
                    && response.getResults().get(position).getSubCategoryId()!=2017
                    && response.getResults().get(position).getSubCategoryId()!=2022
                    && response.getResults().get(position).getSubCategoryId()!=2029
                    && response.getResults().get(position).getSubCategoryId()!=2020
                    && response.getResults().get(position).getSubCategoryId()!=2011) {
                holder.itemLayout.setVisibility(View.GONE);
                return;
            }
        } else if (mode == 3) {
            // Mode 3 splits into two id lists: subMode 2 uses the first, and every other subMode
            // uses the second.
            if (subMode == 2) {
                if (response.getResults().get(position).getSubCategoryId()!=1849
                        && response.getResults().get(position).getSubCategoryId()!=1851
                        && response.getResults().get(position).getSubCategoryId()!=1945
                        && response.getResults().get(position).getSubCategoryId()!=1989
                        && response.getResults().get(position).getSubCategoryId()!=1990
                        && response.getResults().get(position).getSubCategoryId()!=2002) {
                    holder.itemLayout.setVisibility(View.GONE);
                    return;
                }
            } else {
                if (response.getResults().get(position).getSubCategoryId()!=1944
                        && response.getResults().get(position).getSubCategoryId()!=2003
                        && response.getResults().get(position).getSubCategoryId()!=2004
                        && response.getResults().get(position).getSubCategoryId()!=2005
                        && response.getResults().get(position).getSubCategoryId()!=1943
                        && response.getResults().get(position).getSubCategoryId()!=1939) {
                    holder.itemLayout.setVisibility(View.GONE);
                    return;
                }
            }

        } else {
            // For any mode other than 1, 2 or 3, the row is left as inflated, with no title set
            // and its visibility untouched.
            return;
        }
        // Reached only by rows whose id passed the mode's list; these rows show the result's
        // ticket display name.
        holder.titleView.setText(response.getResults().get(position).getTicketDisplayName());
    }

    static class SupportHolder extends RecyclerView.ViewHolder {
        MyActivity activity;
        DynamicSupportResponse response;
        String phoneNumber;
        TextView titleView;
        LinearLayout itemLayout;

        SupportHolder(View itemView, final MyActivity activity, final DynamicSupportResponse response, final String phoneNumber) {
            super(itemView);
            this.activity = activity;
            this.response = response;
            this.phoneNumber = phoneNumber;

            titleView = itemView.findViewById(R.id.support_tv);
            itemLayout = itemView.findViewById(R.id.support_ll);
            // The listener is set once per holder and finds its item at tap time through
            // getAdapterPosition, so it follows the row the holder currently shows.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    String itemTitle = response.getResults().get(position).getTicketDisplayName();

                    int subId = response.getResults().get(position).getSubCategoryId();
                    // Sub-category 1839 opens InternationalPlan1 with the phone number under
                    // "PhNo"; every other id opens MDMOther with the ids and the name as extras.
                    if (subId == 1839) {
                        activity.startActivity(new Intent(activity, InternationalPlan1.class)
                                .putExtra("PhNo", phoneNumber));
                    } else {
                        Intent intent = new Intent(activity, MDMOther.class);

                        // The ids are sent as strings via toString(), so MDMOther receives, for
                        // example, "1850" rather than an int.
                        intent.putExtra("SUBCATID", response.getResults().get(position).getSubCategoryId().toString());
                        intent.putExtra("CATID", response.getResults().get(position).getCategoryId().toString());
                        intent.putExtra("DISPLAYNAME", response.getResults().get(position).getTicketDisplayName().toString());

                        activity.startActivity(intent);
                    }
                }
            });
        }
    }
}
