/*
 * Binds restaurant offers to promo cards. Each card shows the offer id, an amount suffix taken
 * from the offer's extra field, a dash list of its triggers, and a nested seven-column grid of
 * weekday letters driven by an APromoDays adapter. The weekday letters are built once in the
 * constructor from string resources and shared by every card. The offer list passed in is kept as
 * given, and the lookup methods return positions in it so callers can address single cards. The
 * notification helpers post to the main looper.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class APromo extends RecyclerView.Adapter<APromo.ViewHolder> {
    
    private Context context;
    private List<Offer> offers = new ArrayList<>();
    private List<String> dayList = new ArrayList<>();
    /**
     * Weekday name resources from Monday to Sunday; this order is the order of the letters in each
     * card's grid.
     */
    private int[] days = new int[]{R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};
    
    public APromo(Context context, List<Offer> dataList) {
        dayList = new ArrayList<>();
        this.context = context;
        for (int i : days) {
            // Only the first character of each localized day name is kept, giving seven single
            // letters.
            dayList.add(context.getString(i).substring(0, 1));
        }
        offers = dataList;
    }
    
    public Offer getOffer(int position) {
        return offers.get(position);
    }
    
    /**
     * Compares ids, so a different Offer instance with the same id is found; returns the index of
     * the first match or -1.
     */
    public int getPositionById(Offer promo) {
        for (Offer p : offers) {
            if (promo.getId().equals(p.getId())) {
                return offers.indexOf(p);
            }
        }
        return -1;
    }
    
    /**
     * Same search by a bare id string; -1 means no offer has that id.
     */
    public int getPositionById(String id) {
        for (Offer p : offers) {
            if (id.equals(p.getId())) {
                return offers.indexOf(p);
            }
        }
        return -1;
    }
    
    /**
     * Each helper posts its notification to the main looper, so a change requested on another
     * thread reaches the RecyclerView on the UI thread.
     */
    private void itemInserted(final int position) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(position);
            }
        });
    }
    
    private void itemRemoved(final int pos) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemRemoved(pos);
            }
        });
    }
    
    private void itemChanged(final int pos) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(pos);
            }
        });
    }
    
    private void itemsChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_promo, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Offer dataObject = offers.get(position);
        String id = dataObject.getId();
        // extra has the form "type|amount". An extra that is not exactly two parts, or whose type
        // is neither cash nor percentage, leaves the id unchanged.
        if (!dataObject.getExtra().equals("")) {
            // Pattern.quote is needed because a bare "|" is regex alternation and would match the
            // empty string, splitting between every character.
            String[] extra = dataObject.getExtra().split(Pattern.quote("|"));
            if (extra.length == 2) {
                String aext = "";
                if (extra[0].equals(Def.discount_type_cash)) {
                    // Example: id "Promo" with cash amount "5" is shown as "Promo ($ 5)"; with
                    // percentage amount "10" it is shown as "Promo (10%)".
                    aext = " ($ " + extra[1] + ")";
                } else if (extra[0].equals(Def.discount_type_percentage)) {
                    aext = " (" + extra[1] + "%)";
                }
                if (!aext.equals("")) {
                    id += aext;
                }
            }
        }
        holder.id.setText(id);
        String list = "";
        if (!dataObject.getTriggerList().isEmpty()) {
            for (String i : dataObject.getTriggerList()) {
                // Each trigger gets its own "- " line; for triggers A and B the text becomes "-
                // A\n- B".
                list = list + "- " + i + "\n";
            }
            // Drops the newline left after the last trigger.
            list = list.substring(0, list.length() - 1);
            holder.list.setText(list);
            holder.list.setVisibility(View.VISIBLE);
        } else {
            // The trigger text is hidden when the offer has no triggers, and shown again when a
            // recycled card is bound to one that has them.
            holder.list.setVisibility(View.GONE);
        }
        // A new days adapter and grid layout manager are set on every bind, because a recycled
        // card still holds the previous offer's days.
        APromoDays adapter = new APromoDays(dayList, dataObject);
        holder.recyclerView.setHasFixedSize(true);
        // Seven columns, matching the seven letters in dayList.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 7);
        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        holder.recyclerView.setAdapter(adapter);
    }
    
    @Override
    public int getItemCount() {
        return offers.size();
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView id, list;
        private RecyclerView recyclerView;
        
        public ViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.card_promo_title);
            list = itemView.findViewById(R.id.promo_list);
            recyclerView = itemView.findViewById(R.id.promo_days_recyclerview);
            
        }
    }
    
    public interface OnSendDataFromAdapter {
        void _getPromoValue(Offer p);
    }
}
