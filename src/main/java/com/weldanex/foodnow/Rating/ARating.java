/*
 * Lists the items of a service that the user can rate, one star bar per row. The constructor
 * builds a Rating for the given sid, stamped with the current time, sets every key to 5 and passes
 * the Rating to the callback. Each bar change writes the new value into that same Rating and
 * passes it again. The keys are the stored rating keys from Preferences, followed by the entries
 * of the stored service's cart.
 */
package com.weldanex.foodnow.Rating;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ARating extends RecyclerView.Adapter<ARating.ViewHolder> {

    private Callback callback;
    private List<String> keys;
    private Rating rating;

    public ARating(Context context, Callback callback, String sid){
        super();
        this.callback = callback;
        SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat,
                Locale.getDefault());
        String rateDate = sdf.format(Calendar.getInstance().getTime());
        this.rating = new Rating(sid, rateDate);
        // The callback receives the Rating before any rate is set; because the same object is
        // filled in later, the holder sees those values too.
        this.callback._updateRating(this.rating);
        this.keys = new Preferences(context).retreiveRatingKeys();
        if(this.keys == null){
            this.keys = new ArrayList<>();
        }
        for(String key:this.keys){
            rating.putRate(key, 5);
        }
        // The list is loaded again, so the cart keys below are appended to this fresh list; the
        // stored keys get 5 in both passes.
        this.keys = new Preferences(context).retreiveRatingKeys();
        if(this.keys == null){
            this.keys = new ArrayList<>();
        }
        Service service = new Preferences(context).retreiveServiceBySid(sid);
        if(service != null){
            if(service.getCart() != null){
                for(String key:service.getCart().keySet()){
                    // Customized meals are rated by their element id instead of the cart key
                    if(service.getCart().get(key).getFoodMap().size() > 0){
                        keys.add(service.getCart().get(key).getId());
                    } else {
                        keys.add(key);
                    }
                }
            }
        }
        // Every row starts at 5, matching the value each bar shows when bound.
        for(String key:keys){
            rating.putRate(key, 5);
        }
        this.callback._updateRating(this.rating);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView key;
        RatingBar ratingBar;
        public ViewHolder(View itemView) {
            super(itemView);
            this.key = itemView.findViewById(R.id.card_rating_key);
            this.ratingBar = itemView.findViewById(R.id.card_ratingbar);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ARating.ViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.card_rating,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position){
        holder.key.setText(this.keys.get(position));
        holder.ratingBar.setMax(5);
        holder.ratingBar.setRating(5);
        holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // A zero-star choice is pushed back to 1, so stored rates stay in the range 1 to
                // 5.
                if(v == 0){
                    v = 1;
                    ratingBar.setRating(v);
                }
                // The holder's current adapter position picks the key, so a row that moved after
                // binding still writes to its own key.
                rating.putRate(keys.get(holder.getAdapterPosition()), (int) v);
                callback._updateRating(rating);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.keys.size();
    }

    public interface Callback{
        void _updateRating(Rating rating);
    }
}
