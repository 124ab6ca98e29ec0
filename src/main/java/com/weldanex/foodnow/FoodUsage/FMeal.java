/*
 * Shows the meals under one menu in a grid whose column count comes from
 * Preferences.getMealsViewPerRow. The menu id read from Def.bundle_menuid is handed to AMeal,
 * which also gets this fragment as its parent callback. The same id is the key suffix for the
 * scroll position kept in Vars.recyclerviewposition across pauses. A button in the layout asks the
 * host activity to open the cart summary.
 */
package com.weldanex.foodnow.FoodUsage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

public class FMeal extends Fragment implements AMeal.OnSendDataToParent
{
    private View view;
    private OnSendDataFromFragment mSendData;
    private RecyclerView recyclerView;

    /**
     * Menu id from the arguments; used both for the adapter and for the scroll-position key.
     */
    private String parentid = "";

    public FMeal() {}


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recyclerview_meals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The host must implement OnSendDataFromFragment, or the cast throws ClassCastException.
        mSendData = (OnSendDataFromFragment) getContext();

        view.findViewById(R.id.meal_rv_gotocart).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mSendData != null)
                {
                    mSendData._FMealGoToResume();
                }
            }
        });

        _updatedCart();


        this.view = view.findViewById(R.id.meals_overlay);
        this.recyclerView = view.findViewById(R.id.meal_recyclerview);

        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager;
        // The column count is read from Preferences each time; changeView repeats this after the
        // setting changes.
        layoutManager = new GridLayoutManager(getContext(), new Preferences(getContext()).getMealsViewPerRow());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            // Without Def.bundle_menuid no adapter is attached, and changeView would then fail on
            // getAdapter().
            parentid = bundle.getString(Def.bundle_menuid);

            if(parentid != null)
            {
                AMeal adapter = new AMeal(parentid, this, getContext(), recyclerView);
                recyclerView.setAdapter(adapter);

                // The key is Def.ftag_meals plus the menu id, so each menu keeps its own position.
                if(Vars.recyclerviewposition.containsKey(Def.ftag_meals + parentid))
                {
                    recyclerView.scrollToPosition(Vars.recyclerviewposition.get(Def.ftag_meals + parentid));
                }
            }


            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END)
            {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
                {
                }
            };

            // Created but not attached to the RecyclerView, so swiping has no effect
            new ItemTouchHelper(simpleItemTouchCallback);
        }
    }

    /**
     * Rebuilds the grid with the current per-row count and redraws all items; it needs the adapter
     * set in onViewCreated.
     */
    public void changeView()
    {
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new GridLayoutManager(getContext(), new Preferences(getContext()).getMealsViewPerRow());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Skipped when onPause runs before the view was created.
        if(recyclerView != null)
        {
            if(recyclerView.getLayoutManager() != null)
            {
                // If parentid is null, string concatenation stores the entry under Def.ftag_meals
                // followed by "null".
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                Vars.recyclerviewposition.put(Def.ftag_meals + parentid, firstVisibleItem);
            }
        }
    }

    @Override
    public void _AMealShowImage(Bitmap bitmap)
    {

    }

    @Override
    public void _updatedCart()
    {
    }

    /**
     * Callbacks the host activity implements; of these, the code here calls only _FMealGoToResume.
     */
    public interface OnSendDataFromFragment
    {
        void _FMealGoToResume();
        void _FMeal_invalidateOptionsMenu();
        void _FMealFinish();
    }
}
