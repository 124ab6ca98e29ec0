/*
 * Lists the offers of the shared Vars.restaurant in a vertical RecyclerView through APromo,
 * reading that static once when the view is created.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Vars;

/**
 * The offers of the current restaurant, Vars.restaurant.
 */
public class FRestaurantPromos extends Fragment {

    /**
     * The empty constructor lets the framework re-create the fragment.
     */
    public FRestaurantPromos() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a current restaurant the RecyclerView gets no layout manager or adapter, so the
        // screen stays empty instead of failing.
        if (Vars.restaurant == null) {
            return;
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The offer list is taken at view creation; a later change to Vars.restaurant shows only
        // after the view is rebuilt.
        recyclerView.setAdapter(new APromo(getContext(), Vars.restaurant.getOffers()));
    }
}
