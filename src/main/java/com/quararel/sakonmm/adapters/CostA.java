/*
 * Shows CostI entries as name and price rows in a RecyclerView, using one of two layouts.
 * getItemViewType records its answer in the viewType field, and onCreateViewHolder and
 * onBindViewHolder choose the layout and holder from that field rather than from their own
 * viewType argument. Rows with quantity 1 use the CostH layout, whose tap asks the hosting Cost
 * activity to show details for that row's name. Other rows use CostH2, which has no click action.
 */
package com.quararel.sakonmm.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.Cost;
import com.quararel.sakonmm.items.CostI;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;

public class CostA extends RecyclerView.Adapter {

    private MyActivity activity;

    private ArrayList<CostI> items;

    /**
     * Last value returned by getItemViewType; it starts at 3, which takes the CostH2 branch until
     * a position is asked about.
     */
    int viewType = 3;

    public CostA(MyActivity activity, ArrayList<CostI> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(this.viewType == 1)
        {
            return new CostH(LayoutInflater.from(parent.getContext()).inflate(R.layout.cost_p_i, parent, false), activity, items);

        }
        else
        {
            return new CostH2(LayoutInflater.from(parent.getContext()).inflate(R.layout.cost_c_i, parent, false), items);

        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        CostI costI = items.get(position);

       if(this.viewType == 1)
       {
           CostH costH = (CostH)holder;

           costH.nameView.setText(costI.getName());

           // Prices show with two decimals in the default locale; for example, 12.5 becomes "USD
           // 12.50".
           costH.valueView.setText("USD "+ String. format("%.2f", costI.getPrice()));
       }
       else
       {
           CostH2 costH = (CostH2) holder;

           costH.nameView.setText(costI.getName());

           costH.valueView.setText("USD "+ String. format("%.2f", costI.getPrice()));
       }

    }

    @Override
    public int getItemViewType(int position) {

        // Only a quantity of exactly 1 gives type 1; 0, 2 or more give type 0.
        if(items.get(position).getQuantity() == 1)
        {
            viewType = 1;
            return 1;
        }
        else
        {
            viewType = 0;
            return 0;
        }
    }


    class CostH extends RecyclerView.ViewHolder{

        ArrayList<CostI> items;

        MyActivity activity;

        TextView nameView;
        TextView valueView;
        CostH(@NonNull View itemView, MyActivity activity, ArrayList<CostI> items) {
            super(itemView);

            this.activity = activity;
            this.items = items;
            nameView = itemView.findViewById(R.id.cpi_name);
            valueView = itemView.findViewById(R.id.cpi_value);
            // The handler casts the activity to Cost, so this layout works only inside that
            // activity.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while the list is being updated has no position yet.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    ((Cost)activity).showCostDetail(CostA.this.items.get(getAdapterPosition()).getName());

                }
            });
        }
    }

    class CostH2 extends RecyclerView.ViewHolder {

        ArrayList<CostI> items;

        TextView nameView;

        TextView valueView;

        CostH2(@NonNull View itemView, ArrayList<CostI> items) {
            super(itemView);
            this.items = items;

            nameView = itemView.findViewById(R.id.cci_name);
            valueView = itemView.findViewById(R.id.cci_value);

        }
    }



}
