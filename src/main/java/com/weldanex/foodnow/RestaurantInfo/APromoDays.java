/*
 * Binds each letter of dayList to a row and styles it from the offer's days bitmask. A row
 * position becomes a Calendar DAY_OF_WEEK bit that is tested against Offer.getDays(); running days
 * get the primary background and white text, the others are dimmed back to the text colors saved
 * when the holder was built.
 */
package com.weldanex.foodnow.RestaurantInfo;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldanex.foodnow.R;

import java.util.List;

/**
 * The seven day letters of an offer, Monday to Sunday; the days the offer runs are highlighted.
 */
public class APromoDays extends RecyclerView.Adapter<APromoDays.ViewHolder> {

    private List<String> dayList;
    private Offer offer;

    public APromoDays(List<String> dayList, Offer offer) {
        this.dayList = dayList;
        this.offer = offer;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView day;
        private ColorStateList textColors;

        public ViewHolder(View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.promo_day_text);
            // The layout's own colors are kept because a recycled holder may have been turned
            // white; the else branch restores them.
            textColors = day.getTextColors();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_promo_day, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.day.setText(dayList.get(position));
        // Position 0 is Monday (DAY_OF_WEEK 2) and position 6 Sunday (DAY_OF_WEEK 1).
        int dayOfWeek = (position + 1) % 7 + 1;
        // Position 5, Saturday: (5+1)%7+1 = 7, 1<<7 = 128, and the byte cast gives -128, the same
        // value Offer's byte holds for that bit; with days 254 every position matches.
        byte mask = (byte) (1 << dayOfWeek);
        // Both sides widen to int with sign extension, so the Saturday mask -128 still equals the
        // masked value when that bit is set.
        if ((offer.getDays() & mask) == mask) {
            holder.day.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
            holder.day.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorWhite));
            holder.day.setAlpha(1f);
        } else {
            // A transparent background and 0.4 alpha mark the days the offer does not run.
            holder.day.setBackgroundColor(0);
            holder.day.setTextColor(holder.textColors);
            holder.day.setAlpha(0.4f);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows dayList; positions past 6 wrap back to Monday in the weekday mapping.
        return dayList.size();
    }
}
