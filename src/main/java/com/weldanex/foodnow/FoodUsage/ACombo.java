/*
 * Shows the combos of the restaurant in Vars.restaurant as rows with an image and a text line. The
 * id of a tapped combo goes to the hosting context, which must implement OnSendDataFromAdapter.
 * The constructor also asks RestaurantInfo whether that restaurant must be open and stores the
 * answer in isOpen.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Vars;

import java.util.List;

public class ACombo extends RecyclerView.Adapter<ACombo.ViewHolder> {

    private List<Combo> comboList;
    private OnSendDataFromAdapter mSendData;
    private Context context;
    private boolean isOpen = false;

    public ACombo(List<Combo> comboList, Context context) {
        this.comboList = comboList;
        this.context = context;
        // The cast fails at construction if the context lacks the interface.
        mSendData = (OnSendDataFromAdapter) context;

        RestaurantInfo ri = new RestaurantInfo(context);
        isOpen = ri.mustBeOpen(Vars.restaurant.getId(), false);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView info;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.card_combo_img);
            info = itemView.findViewById(R.id.card_combo_info);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The combo is looked up at tap time by the row's current adapter position.
                    mSendData._AComboSelectCombo(comboList.get(getAdapterPosition()).getId());
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_combo, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Combo combo = comboList.get(position);

        // The image load is queued on the view's message queue, so it runs after this bind returns
        // rather than inside it.
        holder.imageView.post(new Runnable() {
            @Override
            public void run() {
                String rid = Vars.restaurant.getId();
                new Functions(context).loadBitmap(holder.imageView, rid , combo.getId());
            }
        });

        // The text is the id, then the description when non-empty, then the price. Example: id
        // "C1", description "" and price "5" give "C1 $5".
        String info = combo.getId();
        if (!combo.getDescription().equals("")) {
            info += " " + combo.getDescription();
        }
        info += " $" + combo.getPrice();

        holder.info.setText(info);
    }

    @Override
    public int getItemCount() {
        return comboList.size();
    }

    public interface OnSendDataFromAdapter{
        void _AComboSelectCombo(String comboid);
    }
}
