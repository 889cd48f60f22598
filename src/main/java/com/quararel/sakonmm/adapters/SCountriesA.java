/*
 * Lists selected countries by name, each row with a remove button. A remove tap passes the
 * country's name and its adapter position to the Countries activity's deselectCountry, then calls
 * disableListsTemporarily on it. Each holder casts the given MyActivity to Countries when it is
 * created, so any other activity type throws ClassCastException as soon as the first row is made.
 */
package com.quararel.sakonmm.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Countries;
import com.quararel.sakonmm.items.CountryI;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;

public class SCountriesA extends RecyclerView.Adapter<SCountriesA.SCountriesH>{
    private ArrayList<CountryI> countries;
    private MyActivity activity;

    public SCountriesA(MyActivity activity, ArrayList<CountryI> countries){
        this.activity = activity;
        this.countries = countries;
    }

    @Override
    public int getItemCount(){
        return countries.size();
    }

    @Override
    public SCountriesH onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder shares the adapter's activity and country list.
            return new SCountriesH(LayoutInflater.from(parent.getContext()).inflate(R.layout.country_s_i, parent, false),activity,countries);
    }

    @Override
    public void onBindViewHolder(SCountriesH holder, int position) {
        holder.nameText.setText(countries.get(position).getName());
    }

    static class SCountriesH extends RecyclerView.ViewHolder{
        TextView nameText;
        ImageButton removeButton;
        ArrayList<CountryI> countries;
        MyActivity activity;
        SCountriesH(View itemView, final MyActivity activity, final ArrayList<CountryI> countryList){
            super(itemView);
            this.activity = activity;
            countries = countryList;
            // The cast runs once per holder, and the listener below keeps the cast reference.
            final Countries countriesActivity = (Countries) activity;
            nameText = itemView.findViewById(R.id.cosi_name);
            removeButton = itemView.findViewById(R.id.cosi_remove);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read once, so the name lookup and the deselect call use the
                    // same index.
                    int posi = getAdapterPosition();
                    countriesActivity.deselectCountry(countryList.get(posi).getName(),posi);
                    // This runs after deselectCountry on every remove tap.
                    countriesActivity.disableListsTemporarily();
                }
            });
        }
    }
}
