/*
 * Lists country names in a RecyclerView and reports taps to the hosting Countries activity. Each
 * holder keeps the list and the activity, and its click handler passes the tapped name and
 * position to selectCountry, then calls disableListsTemporarily.
 */
package com.quararel.sakonmm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Countries;
import com.quararel.sakonmm.items.CountryI;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;

public class CountriesA extends RecyclerView.Adapter <CountriesA.CountriesH>{

    private MyActivity activity;

    private ArrayList<CountryI> items;

    public CountriesA(MyActivity activity, ArrayList<CountryI> items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CountriesH holder, int position)
    {
        CountryI currentItem = items.get(position);

        // Only the name is bound; the holder keeps the whole list for its click lookup.
        holder.nameView.setText(currentItem.getName());

    }

    @Override
    public CountriesH onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The activity must be a Countries, since each holder casts it when it is created.
        return new CountriesH(LayoutInflater.from(parent.getContext()).inflate(R.layout.country_i, parent, false), activity, items);
    }

    static class CountriesH extends RecyclerView.ViewHolder {


        ArrayList<CountryI> items;
        MyActivity activity;

        TextView nameView;

        CountriesH(View itemView, MyActivity activity, ArrayList<CountryI> items) {
            super(itemView);
            this.activity = activity;
            this.items = items;

            nameView = itemView.findViewById(R.id.coi_name);

            final Countries countries = (Countries) activity;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectCountry runs before disableListsTemporarily; an
                    // ArrayIndexOutOfBoundsException from the lookup or from either call is
                    // caught, and the tap then does nothing.
                    try
                    {
                        countries.selectCountry(CountriesH.this.items.get(getAdapterPosition()).getName(), CountriesH.this.getAdapterPosition());
                        countries.disableListsTemporarily();
                    }catch (ArrayIndexOutOfBoundsException e){}
                }
            });
        }
    }

}
