/*
 * Hosts the services list: it loads stored services from Preferences into A_Services, lets the
 * user swipe cards away, and passes card actions on to its activity. A swipe removes the service
 * from the adapter and from Preferences and offers an undo that writes it back and puts it back at
 * its old position. If the service has a sid and a status that blocks removal, the card is
 * restored instead. Adapter callbacks and the start-chat button reach the activity through
 * OnSendDataFromFragment, looked up from getActivity on first use.
 */
package com.weldanex.foodnow.Service;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

public class F_Services extends Fragment implements A_Services.OnSendDataFromAdapter {

    private Context context;
    private RecyclerView recyclerView;
    private A_Services adapter;
    /**
     * Set on first use by casting the activity, so the host activity must implement
     * OnSendDataFromFragment or the cast throws ClassCastException.
     */
    private F_Services.OnSendDataFromFragment callback;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.services_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field because the undo snackbar reads it later for the action colour.
        context = getContext();

        /**** RECYCLERVIEW ****/
        recyclerView = view.findViewById(R.id.services_rv);
        recyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A_Services reverses this list in place, so cards appear in the reverse of the stored
        // order.
        adapter = new A_Services(getContext(),new Preferences(context).retreiveServices(),this);
        recyclerView.setAdapter(adapter);

        // No drag directions and swipes in both directions; onMove returns false, so cards are
        // never reordered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // The position is read once and reused both for the removal and for the undo
                // insert.
                int position = viewHolder.getAdapterPosition();
                final Service service = adapter.getService(position);
                if(service == null) return;

                boolean continueWithRemove = true;
                String status =  new ServiceFunctions(getContext()).getServiceStatus(service);

                // Only log_serviceComplete allows removal. The other listed statuses block it,
                // and any unlisted status leaves removal allowed.
                switch (status) {
                    case Def.log_serviceCanceled:
                    case Def.log_serviceCreated:
                    case Def.log_preparing:
                    case Def.log_serviceShipped:
                        continueWithRemove = false;
                        break;
                    case Def.log_serviceComplete:
                        continueWithRemove = true;
                        break;
                }

                final Preferences preferences = new Preferences(getContext());

                // A service without a sid can be removed whatever its status; only services with a
                // sid go through the status check above.
                if(!service.getSid().equals("") && !continueWithRemove) {
                    // Service cannot be removed in this status: restore the card
                    adapter.notifyItemChanged(position);
                    return;
                }

                // The card leaves the adapter first, then Preferences deletes the stored copy;
                // undo restores both.
                adapter.remove(position);
                preferences.removeService(service);

                // The snackbar is anchored to the root view passed to onViewCreated.
                Snackbar.make(view, R.string.snack_service_removed, Snackbar.LENGTH_LONG)
                        .setAction(R.string.snack_action_undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Undo stores the service again through updateService and
                                // reinserts its card at the position it was swiped from.
                                preferences.updateService(service);
                                adapter.insert(position,service);
                            }
                        }).setActionTextColor(ContextCompat.getColor(context,R.color.colorPrimary))
                        .show();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.services_startchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback == null) callback = (F_Services.OnSendDataFromFragment) getActivity();
                // Passes null where the card chat button passes a service.
                if(callback != null) callback.setChatFragment(null);
            }
        });
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public A_Services getAdapter() { return adapter; }

    @Override
    public void _AServices_ShowServiceInfo(Service service) {
        if(callback == null) callback = (F_Services.OnSendDataFromFragment) getActivity();
        if(callback != null) callback._FServicesShowServiceInfo(service);
    }

    @Override
    public void _AServicesStartChat(Service service) {
        if(callback == null) callback = (F_Services.OnSendDataFromFragment) getActivity();
        if(callback != null) callback.setChatFragment(service);
    }

    /**
     * Implemented by the host activity to show a service's details or open the chat fragment, with
     * a service or with null.
     */
    public interface OnSendDataFromFragment {
        void _FServicesShowServiceInfo(Service service);
        void setChatFragment(Service s);
    }
}
