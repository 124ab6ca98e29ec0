/*
 * Lists the entries of one menu level through AMenu. Nothing is set up unless Vars.restaurant is
 * set, and recyclerView stays null otherwise. The menu id comes from Def.bundle_menuid, falling
 * back to Def.parent_root, and feeds both the adapter and the Vars.recyclerviewposition key for
 * the scroll position saved on pause. An empty adapter is reported to the host through
 * _FMenuError, and a floating button opens the cart summary when the cart holds something.
 * setRecyclerViewLayout switches between a list and a two-column grid from a stored preference.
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
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

public class FMenu extends Fragment
{
    private RecyclerView recyclerView;
    private AMenu adapter;

    private String menuid;

    private OnSendDataFromFragment callback;

    public FMenu() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.recyclerview_menu_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(Vars.restaurant != null)
        {
            // getActivity() must implement OnSendDataFromFragment, or the cast throws
            // ClassCastException.
            callback = (OnSendDataFromFragment) getActivity();

            Bundle bundle = getArguments();

            FloatingActionButton fab = view.findViewById(R.id.rcv_fab);

            // The cart state is read once per view creation.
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
                            callback._FMenuGoToResume();
                        }
                    }
                });
            }

            else
            {
                fab.hide();
            }

            recyclerView = view.findViewById(R.id.meal_recyclerview);
            recyclerView.setHasFixedSize(false);

            // Runs before the adapter is created, so only the stored layout is applied.
            setRecyclerViewLayout(false);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // Without arguments no adapter is attached and menuid stays null.
            if (bundle != null)
            {
                menuid = bundle.getString(Def.bundle_menuid);

                // A missing menu id falls back to the fixed id Def.parent_root.
                if (menuid == null)
                {
                    menuid = Def.parent_root;
                }

                adapter = new AMenu(menuid, getContext());

                // An empty menu is reported to the host, but the adapter is still attached and the
                // saved position still restored.
                if(adapter.getItemCount() == 0)
                {
                    callback._FMenuError();
                }

                recyclerView.setAdapter(adapter);

                if(Vars.recyclerviewposition.containsKey(Def.ftag_menus + menuid))
                {
                    recyclerView.scrollToPosition(Vars.recyclerviewposition.get(Def.ftag_menus + menuid));
                }
            }
        }
    }

    /**
     * Needs recyclerView, so it works only after onViewCreated ran with Vars.restaurant set.
     * Example: stored true and changeStatus true gives grid false, a LinearLayoutManager, and
     * false written back to Preferences.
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
                // The cast also covers GridLayoutManager, which extends LinearLayoutManager.
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                // With no arguments menuid is null, and the entry is stored under Def.ftag_menus
                // followed by "null".
                Vars.recyclerviewposition.put(Def.ftag_menus + menuid, firstVisibleItem);
            }
        }
    }

    /**
     * Does nothing while no adapter exists, as before onViewCreated or when there were no
     * arguments.
     */
    public void reloadAdapter()
    {
        if (adapter != null)
        {
            adapter.reload();
        }
    }

    public interface OnSendDataFromFragment
    {
        void _FMenuGoToResume();
        void _FMenuError();
    }
}
