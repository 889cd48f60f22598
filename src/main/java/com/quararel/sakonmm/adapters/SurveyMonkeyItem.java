/*
 * Lists surveys by name, each with a remove button. Taps on a name go to a listener supplied by
 * the caller, which tells rows apart by the position stored as the view's tag. Taps on the remove
 * button ask the owning SurveyMonkeyList to confirm deletion of that survey's hash.
 */
package com.quararel.sakonmm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.SurveyMonkeyList;
import com.quararel.sakonmm.items.SurveyMonkeyResponse;

import java.util.ArrayList;
import java.util.List;

public class SurveyMonkeyItem extends RecyclerView.Adapter<SurveyMonkeyItem.SurveyHolder> {
    private View.OnClickListener clickListener;
    private SurveyMonkeyList list;
    private ArrayList<SurveyMonkeyResponse> items;

    public SurveyMonkeyItem(View.OnClickListener listener, SurveyMonkeyList list, ArrayList<SurveyMonkeyResponse> items) {
        this.list = list;
        this.items = items;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SurveyHolder holder, final int position) {
        holder.nameView.setText(items.get(position).getSurveyName());
        // The tag carries the position for the shared click listener, which receives only the
        // tapped view.
        holder.nameView.setTag(position);
        holder.nameView.setOnClickListener(clickListener);
        holder.nameView.setTag(position);
        // Replaces the listener the holder's constructor put on the remove button. The position
        // captured here is the one at bind time, and it goes to confirmDelete together with the
        // survey hash and the status "rejected".
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.confirmDelete(items.get(position).getSurveyHash(), "rejected", position);
            }
        });
    }

    @Override
    public SurveyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.survey_s_i, parent, false);
        return new SurveyHolder(v, list, items, clickListener);
    }

    static class SurveyHolder extends RecyclerView.ViewHolder {
        SurveyMonkeyList list;
        List<SurveyMonkeyResponse> items;
        View.OnClickListener clickListener;
        TextView nameView;
        ImageView removeButton;

        SurveyHolder(View itemView, SurveyMonkeyList list, ArrayList<SurveyMonkeyResponse> items, View.OnClickListener clickListener) {
            super(itemView);
            this.list = list;
            this.items = items;
            this.clickListener = clickListener;

            nameView = itemView.findViewById(R.id.cosi_name);
            removeButton = itemView.findViewById(R.id.cosi_remove);
            // These listeners and tags are set once, at creation. onBindViewHolder later sets the
            // name tag again with the bound position and gives the remove button its own listener.
            nameView.setOnClickListener(this.clickListener);
            nameView.setTag(getAdapterPosition());
            removeButton.setTag(getAdapterPosition());
            removeButton.setOnClickListener(this.clickListener);
        }
    }
}
