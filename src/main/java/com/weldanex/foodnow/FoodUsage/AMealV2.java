/*
 * Defines the row views for a meal card list. The nested view holder finds the card's image, id,
 * description, fee and quantity views once, by resource id, and keeps them for binding. The
 * adapter itself reports zero items, so a RecyclerView using it asks for no holders.
 */
package com.weldanex.foodnow.FoodUsage;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.R;

public class AMealV2 extends RecyclerView.Adapter<AMealV2.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{


        private ImageView iv;
        private TextView id;
        private TextView desc;
        private TextView fee;
        private TextView qua;
        private FloatingActionButton fab;

        /**
         * Each lookup runs once per holder, so rebinding a recycled card reuses the stored views.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            iv = itemView.findViewById(R.id.card_meal_imgv);
            id = itemView.findViewById(R.id.card_meal_id);
            desc = itemView.findViewById(R.id.card_meal_desc);
            fee = itemView.findViewById(R.id.card_meal_fee);
            qua = itemView.findViewById(R.id.card_meal_quantity);

        }
    }
}
