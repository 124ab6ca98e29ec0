/*
 * Shows the category list in a vertical RecyclerView inflated from the shared recyclerview layout,
 * with rows supplied by ACategories.
 */
package com.weldanex.foodnow.FoodUsage;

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

/**
 * Category list. ACategories takes the host activity as its Callback, so the adapter is built with
 * the fragment's context, which is that activity.
 */
public class FCategories extends Fragment
{
    /**
     * The empty public constructor lets the framework re-create the fragment, for example after a
     * configuration change.
     */
    public FCategories() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is attached every time the view is created, so coming back to the fragment
        // rebuilds the list from ACategories.
        recyclerView.setAdapter(new ACategories(getContext()));
    }
}
