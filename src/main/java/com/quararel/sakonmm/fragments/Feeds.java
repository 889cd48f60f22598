/*
 * Shows the stored feed items in a list and lets rows be removed. onCreateView opens a Room
 * database, reads every feed synchronously, reverses the list and hands that same list object to
 * the adapter. removeFeed later edits the shared list and notifies the adapter, and onDestroyView
 * closes the database.
 */
package com.quararel.sakonmm.fragments;

import android.arch.persistence.room.Room;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.adapters.FeedsA;
import com.quararel.sakonmm.dialogs.Progress;
import com.quararel.sakonmm.items.FeedsI;
import com.quararel.sakonmm.mystuffs.MyAppDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Feeds extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    List<FeedsI> feedsList;
    FeedsA adapter;
    Progress progress;
    TextView emptyText;
    MyAppDb database;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feeds, container, false);
        recyclerView = view.findViewById(R.id.fe_list);
        feedsList = new ArrayList<>();
        progress = new Progress(getActivity());
        emptyText = view.findViewById(R.id.fe_allcaught);
        // allowMainThreadQueries is what lets getAllFeeds run directly on the UI thread below.
        database = Room.databaseBuilder(getActivity(),MyAppDb.class,"QuararelDB").allowMainThreadQueries().build();

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        feedsList = database.getMyDao().getAllFeeds();
        // Reversing in place flips the DAO's order, e.g. rows returned as A, B, C are shown as C,
        // B, A.
        Collections.reverse(feedsList);

        // The empty message is only ever switched on here; its starting visibility comes from the
        // layout.
        if (feedsList.size()==0)
            emptyText.setVisibility(View.VISIBLE);

        adapter = new FeedsA(this,feedsList,database);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each new view opens its own database in onCreateView.
        database.close();
    }

    /**
     * position must be a valid index into feedsList, or remove throws IndexOutOfBoundsException.
     * The list is removed from first and the adapter, which holds the same list, is notified
     * after, so both stay in step.
     */
    public void removeFeed(int position) {
        feedsList.remove(position);
        adapter.notifyItemRemoved(position);
        if (feedsList.size()==0)
            emptyText.setVisibility(View.VISIBLE);
    }
}
