package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the menu
 * Contains the Views for the menu and the action when clicking on them
 */

public class AMainMenu extends RecyclerView.Adapter<AMainMenu.ViewHolder> {
    /**
     * Receives restaurant clicks; set from the context in the constructor and re-read in menuClick
     * if null.
     */
    private OnSendDataFromAdapter mSendData;

    /**
     * olist keeps the caller's order and is never reordered, so each orderElements pass starts
     * from the same base.
     */
    private List<String> olist;//List with the original order
    private List<String> rlist;//List with reordered elements
    private OfferFunctions offerFunctions;
    private Context context;

    /**
     * The context must implement OnSendDataFromAdapter, or the cast below throws
     * ClassCastException.
     */
    public AMainMenu(List<String> list, Context context) {
        olist = list;
        rlist = list;
        this.context = context;
        offerFunctions = new OfferFunctions(context);
        orderElements();
        mSendData = (OnSendDataFromAdapter) context;
    }

    /**
     * Posts to the main looper so reordering and notifyDataSetChanged run on the UI thread; the
     * whole list is rebuilt because an open/closed change can move the item.
     */
    private void itemChanged() {
        final AMainMenu menu = this;
        // you might want to cache the handler somewhere instead
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread, possibly affecting UI elements
                orderElements();
                menu.notifyDataSetChanged();
            }
        });
    }

    /**
     * Ids not in the list are ignored.
     */
    public void itemChanged(String id) {
        if (rlist.contains(id))
            itemChanged();
    }

    private int indexOf(String rest) {
        for (String s : rlist)
            if (rest.equals(s))
                return rlist.indexOf(s);
        return -1;
    }

    public void menuClick(String rest) {
        if (mSendData == null)
            mSendData = (OnSendDataFromAdapter) context;
        mSendData._requestShowRestaurant(rest);
    }

    /**
     * Stable partition: open restaurants first, then the rest, each group in original order.
     * Example: olist [A, B, C] with only C open gives [C, A, B].
     */
    private void orderElements() {
        List<String> neworder = new ArrayList<>();
        // 1. Restaurants that are open now go first
        RestaurantInfo restaurantInfo = new RestaurantInfo(context);
        for (String s : olist) {
            if (restaurantInfo.mustBeOpen(s, false))
                neworder.add(s);
        }
        // 2. Append the other elements
        for (String s : olist)
            if (!neworder.contains(s))
                neworder.add(s);
        // A new list is assigned; olist is untouched.
        rlist = neworder;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {//Select Card UI
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // rest is later turned into display text, so the image is loaded with the plain id first.
        String rest = rlist.get(position);
        (new Functions(context)).loadBitmap(holder.cardImg, rest, rest);
        RestaurantInfo restaurantInfo = new RestaurantInfo(context);
        if (restaurantInfo.mustBeOpen(rest, false)) {//Restaurant is open now
            holder.closedText.setVisibility(View.GONE);
            //For offers:
            rest = rest + "    " + offerFunctions.getTodayOffers(rest);//Add offers to the string
        } else {
            holder.closedText.setVisibility(View.VISIBLE);
            //open today?
            if (restaurantInfo.opensToday(rest)) {
                //When?
                String opensat = restaurantInfo.willOpensAt(rest);//Only if its opens_at is after the current time
                // An empty result means no opening time remains today, so the "closes" text is
                // shown instead.
                if (opensat.equals("")) {
                    rest = rest + "    " + context.getString(R.string.sch_today_closes);
                } else
                    rest = rest + "    " + context.getString(R.string.sch_opens_at) + " " + opensat + " hrs";
            }
        }
        holder.textView.setText(rest);
    }

    @Override
    public int getItemCount() {
        return rlist.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView closedText;
        // each data item is just a string in this case
        private TextView textView;
        private ImageView cardImg;

        public ViewHolder(View itemView) {
            super(itemView);
            cardImg = itemView.findViewById(R.id.card_img_menu);
            textView = itemView.findViewById(R.id.card_id_textview);
            closedText = itemView.findViewById(R.id.card_id_closed);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be -1 while an update is pending; the range check
                    // avoids an out-of-bounds get.
                    int index = getAdapterPosition();
                    if (index < getItemCount() && index >= 0) {
                        menuClick(rlist.get(index));
                    }
                }
            });
        }
    }

    //Interface - send function to the activity
    public interface OnSendDataFromAdapter {
        void _requestShowRestaurant(String rest);
    }

}
