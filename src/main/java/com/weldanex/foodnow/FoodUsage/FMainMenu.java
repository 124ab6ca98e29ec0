/*
 * Lists main menu entries in a RecyclerView driven by AMainMenu. The entry order comes from a
 * serialized list in the arguments, or from Preferences when none is given. The layout, a list or
 * a two-column grid, follows a stored preference that setRecyclerViewLayout can flip. The first
 * fully visible row is saved in Vars.recyclerviewposition on pause and restored on the next view
 * creation. A floating button asks the host activity to open the cart summary when the cart is not
 * empty.
 */
package com.weldanex.foodnow.FoodUsage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.util.List;

public class FMainMenu extends Fragment
{
    private RecyclerView recyclerView;
    private AMainMenu adapter;

    private OnSendDataFromFragment callback;

    public FMainMenu() {}


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recyclerview_menu_products, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        List<String> order = null;

        // getActivity() must implement OnSendDataFromFragment, or the cast throws
        // ClassCastException.
        callback = (OnSendDataFromFragment) getActivity();

        Bundle bundle = getArguments();
        if(bundle != null)
        {
            if(bundle.containsKey(Def.bundle_menuid))
            {
                // Def.bundle_menuid holds a serialized string list.
                String str = bundle.getString(Def.bundle_menuid);
                order = GsonF.getStringList(str);
            }
        }

        // Reached when there are no arguments, the key is absent, or GsonF.getStringList yields
        // null.
        if(order == null)
        {
            Preferences preferences = new Preferences(getContext());
            order = preferences.getMainMenu().getOrder();
        }

        recyclerView = view.findViewById(R.id.meal_recyclerview);
        recyclerView.setHasFixedSize(true);

        // Runs before the adapter exists and with false, so it only applies the stored layout.
        setRecyclerViewLayout(false);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new AMainMenu(order, getContext());
        recyclerView.setAdapter(adapter);



        // Restores the row that onPause saved under Def.ftag_mainmenu.
        if(Vars.recyclerviewposition.containsKey(Def.ftag_mainmenu))
        {
            recyclerView.scrollToPosition(Vars.recyclerviewposition.get(Def.ftag_mainmenu));
        }

        FloatingActionButton fab = view.findViewById(R.id.rcv_fab);

        // The cart state is read once here; the button does not change until the view is created
        // again.
        if(!new CartFunctions(getContext()).isEmpty())
        {
            fab.show();

            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(callback != null)
                    {
                        callback._FMainMenuGoToResume();
                    }
                }
            });
        }

        else
        {
            fab.hide();
        }
    }

    /**
     * With changeStatus true the stored flag is flipped, saved and the adapter redrawn. Example:
     * stored false and changeStatus true gives grid true, a two-column GridLayoutManager, and true
     * written back to Preferences.
     */
    public void setRecyclerViewLayout(boolean changeStatus)
    {
        Preferences preferences = new Preferences(getContext());
        boolean grid = preferences.isGridView();

        if(changeStatus)
        {
            grid = !grid ? true : false;
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        if(grid)
        {
            layoutManager = new GridLayoutManager(getContext(), 2);
        }

        recyclerView.setLayoutManager(layoutManager);

        if(changeStatus)
        {
            preferences.showGridView(grid);

            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(recyclerView != null)
        {
            if(recyclerView.getLayoutManager() != null)
            {
                // The cast also covers GridLayoutManager, which extends LinearLayoutManager;
                // NO_POSITION is stored as is when no row is fully visible.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                Vars.recyclerviewposition.put(Def.ftag_mainmenu, firstVisibleItem);
            }
        }
    }

    /**
     * Must be called after onViewCreated, since adapter is null until then.
     */
    public void updateRestaurantStatus(String id)
    {
        adapter.itemChanged(id);
    }

    public interface OnSendDataFromFragment
    {
        void _FMainMenuGoToResume();
    }
}
