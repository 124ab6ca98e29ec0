/*
 * Lists the meals of one group of a combo and records picks in comboMap under the group key as a
 * list of meal ids, where a repeated id counts as another portion. A row tap adds one pick through
 * selectitem while the group holds fewer than maxMeals ids, and a tap on the quantity text removes
 * one. Each change reports true or false to the callback and rebinds only the touched row, whose
 * bind recounts that meal's occurrences.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AComboSelector extends RecyclerView.Adapter<AComboSelector.ViewHolder> {

    private List<MealObject> mealObjects;
    private HashMap<String, List<String>> comboMap;
    private String groupkey;
    private int maxMeals = 0;
    private FoodFunctions ff;
    private Context context;
    private OnSendDataFromAdapter callback;

    public AComboSelector(Combo combo, String s, OnSendDataFromAdapter callback, Context context) {
        this.groupkey = s;
        this.callback = callback;
        this.context = context;

        ff = new FoodFunctions(context);
        mealObjects = ff.getMealObjectList(s);

        // s must be a key of the combo's max-meals map, since the value is unboxed into an int.
        maxMeals = combo.getMaxMeals().get(s);
        comboMap = combo.getMeals();
        // A combo without a meals map starts from an empty one, so the lookups below never see a
        // null map.
        if (comboMap == null) {
            comboMap = new HashMap<>();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, qua;
        ImageView imageView;
        Button substract, custom;


        public ViewHolder(View itemView) {
            super(itemView);

            title= itemView.findViewById(R.id.card_combo_e_title);
            description = itemView.findViewById(R.id.card_combo_e_description);
            qua = itemView.findViewById(R.id.card_combo_e_qua);
            imageView = itemView.findViewById(R.id.card_combo_e_img);
            substract = itemView.findViewById(R.id.card_combo_e_substract);
            custom = itemView.findViewById(R.id.card_combo_e_custom);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row with no position (being removed or laid out) adds nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    selectitem(getAdapterPosition());
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_combo_element, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MealObject mo = mealObjects.get(position);
        final String mealid = mo.getId();

        holder.title.setText(mealid);
        final String info = ff.getIngredientString(mo);
        String desc = mo.getDesc()+"\n"+info;
        // The line break alone means no description and no ingredients.
        if (desc.equals("\n")) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(desc);
        }

        new Functions(context).loadBitmap(holder.imageView, Vars.restaurant.getId(), mealid);

        String qua;
        // The quantity is the number of times this meal id appears in the group list. Example: the
        // list [A, B, A] shows 2 for A and 1 for B, and a meal not in the list shows 0 with no
        // minus icon.
        if (comboMap.containsKey(groupkey)) {
            //si la lista asociada a la llave ya tiene el elemento contado
            if (comboMap.get(groupkey).contains(mealid)) {
                int counter = 0;
                for (String s : comboMap.get(groupkey)) {
                    if (s.equals(mealid)) {
                        counter++;
                    }
                }
                qua = context.getString(R.string.card_qua)+" " + String.valueOf(counter);

                if (counter > 0) {
                    holder.qua.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.minus_circle_outline, R.color.accent), null);
                } else {
                    holder.qua.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                holder.substract.setVisibility(View.GONE);
                holder.qua.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                qua = context.getString(R.string.card_qua)+" 0";
            }
        } else {
            holder.substract.setVisibility(View.GONE);
            holder.qua.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            qua = context.getString(R.string.card_qua)+" 0";
        }

        holder.qua.setText(qua);

        // List.remove(Object) drops only the first occurrence, so each tap takes away one portion.
        // Taps on a meal with no picks do nothing and send no callback.
        holder.qua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comboMap.containsKey(groupkey)) {
                    if (comboMap.get(groupkey).contains(mealid)){
                        comboMap.get(groupkey).remove(mealid);
                        callback._comboElementAdd(false);
                        // Rebinding recounts from comboMap, which updates the number and the icon.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                }
            }
        });

    }

    /**
     * Tints the icon with the given color using PorterDuff OVERLAY blending.
     */
    private Drawable getDrawable(int id, int color) {
        Drawable d = ContextCompat.getDrawable(context, id);
        d.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.OVERLAY);
        return  d;
    }

    public void selectitem(int position) {

        MealObject mo = mealObjects.get(position);
        String mealid = mo.getId();

        // The limit counts all picks in the group, not picks per meal. Example: with maxMeals 2,
        // the list [A, B] ignores a third tap and sends no callback, while [A] still accepts B or
        // another A.
        List<String> auxSArray = comboMap.get(groupkey);

        if (auxSArray == null) {
            auxSArray = new ArrayList<>();
        }

        //preguntar que pasa cuando se quiere agregar mas elementos
        //que los requeridos

        if (maxMeals > auxSArray.size()) {
            auxSArray.add(mealid);
            callback._comboElementAdd(true);
        }

        // Putting the list back stores it in the map when it was created above for the group's
        // first pick.
        comboMap.put(groupkey, auxSArray);

        // Only this row is refreshed; the counts in other rows do not change, since they count
        // other ids.
        notifyItemChanged(position);
    }


    @Override
    public int getItemCount() {
        return mealObjects.size();
    }

    public interface OnSendDataFromAdapter{
        void _comboElementAdd(boolean isAdd);
    }
}
