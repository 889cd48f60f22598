/*
 * Shows a full-screen breakdown of cost items under a usage title, with their price total and a
 * scrolling list of the items. The constructor only stores its arguments; onCreate sums the
 * prices, fills the header and hands the same list and activity to a CostA adapter.
 */
package com.quararel.sakonmm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.CostA;
import com.quararel.sakonmm.items.CostI;
import com.quararel.sakonmm.mystuffs.MyActivity;

import java.util.ArrayList;

public class CostDetail extends Dialog {

    private String usage;
    private MyActivity activity;
    private float total = 0.0f;

    private Context context;
    private ArrayList<CostI> items;

    public CostDetail(Context context, int theme, MyActivity activity, String usage, ArrayList<CostI> items) {
        super(context, theme);
        this.context = context;
        this.activity = activity;
        this.usage = usage;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DiStuff.applyWindowStyle(this, android.R.color.transparent, Gravity.NO_GRAVITY,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true, false, false);
        setContentView(R.layout.cost_detail);

        // The items list must be non-null; an empty list leaves the total at 0 and shows "USD
        // 0.0".
        for (CostI item: items) {
            total += item.getPrice();
        }

        TextView title = findViewById(R.id.cd_usage);
        TextView amount = findViewById(R.id.cd_amount);
        RecyclerView recycler = findViewById(R.id.cd_list);

        // Plain float concatenation rather than currency formatting: prices 10.5 and 4.25 give
        // "USD 14.75".
        amount.setText("USD " + total);

        recycler.setLayoutManager(new LinearLayoutManager(context));
        // Fixed size tells the RecyclerView that adapter changes don't alter its own size, so it
        // can skip relaying itself out on updates.
        recycler.setHasFixedSize(true);
        CostA adapter = new CostA(activity, items);
        recycler.setAdapter(adapter);

        title.setText(usage);

        findViewById(R.id.cd_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
