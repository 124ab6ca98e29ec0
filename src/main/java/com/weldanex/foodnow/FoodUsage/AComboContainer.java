/*
 * Lays out one row per group key of a combo's max-meals map, each titled with the group name and
 * the number of picks it allows, and each holding a two-column grid. A group whose name is itself
 * a combo gets a nested AComboContainer for that combo, so combos can contain combos at any depth.
 * Any other group gets an AComboSelector of its meals. Every level shares the same selection
 * callback.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.R;

import java.util.ArrayList;
import java.util.List;

public class AComboContainer extends RecyclerView.Adapter<AComboContainer.ViewHolder> {

    /**
     * Each nested combo is appended here when its row binds, and the list is exposed through
     * getAuxComboList; rebinding a row appends the combo again.
     */
    public List<Combo> auxCombos;
    private Combo combo;
    private Context context;
    private AComboSelector.OnSendDataFromAdapter callback;
    private List<String> groups, completeGroups = new ArrayList<>();


    public List<Combo> getAuxComboList() {
        return auxCombos;
    }

    public AComboContainer(Combo combo, AComboSelector.OnSendDataFromAdapter callback, Context context) {
        this.context = context;
        this.combo = combo;
        this.callback = callback;

        auxCombos = new ArrayList<>();
        groups = new ArrayList<>();
        // Row order follows the key iteration of the max-meals map.
        for (String s : combo.getMaxMeals().keySet()) {
            groups.add(s);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.card_combo_c_title);
            recyclerView = itemView.findViewById(R.id.card_combo_c_recyclerview);

        }
    }

    @Override
    public AComboContainer.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AComboContainer.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_combo_group_container, parent, false));
    }

    @Override
    public void onBindViewHolder(AComboContainer.ViewHolder holder, int position) {

        String s = groups.get(position);

        // Example: group "Drinks" with a max of 2 gives "Drinks, " followed by the can_select
        // string, a space and 2.
        String title = s+", "+context.getString(R.string.can_select)+" "+String.valueOf(combo.getMaxMeals().get(s));

        holder.textView.setText(title);

        holder.recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());


        FoodFunctions ff = new FoodFunctions(context);
        if (ff.isCombo(s)) {
            // This local combo shadows the field, so the nested adapter works on the group's own
            // combo.
            Combo combo = ff.getCombo(s);
            auxCombos.add(combo);
            holder.recyclerView.setAdapter(new AComboContainer(combo, callback, context));
        } else {
            // The selector gets the outer combo, whose max-meals entry for s limits the picks.
            holder.recyclerView.setAdapter(new AComboSelector(combo, s, callback, context));
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
