/*
 * Shows one ingredient group of a meal as a list of checkboxes and writes the picks back into the
 * meal. The group's selection is a bitmask stored in the meal's food map under the group title,
 * where list position n is bit 2^n. The constructor counts the set bits to learn how many are
 * already chosen. Each toggle updates the mask, the food map and the meal price, then notifies the
 * host through OnSendDataFromAdapter.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Utils;

import java.util.HashMap;
import java.util.List;

public class SubAFood extends RecyclerView.Adapter<SubAFood.ViewHolder> {
    private List<FoodIngredient.Ingredient> ingredients;
    private String fiid;
    private HashMap<String, Long> fmap;
    /**
     * Bitmask of selected positions for this group.
     */
    private long ings;
    /**
     * Number of positions currently selected, checked against max.
     */
    private int count;
    private int max;
    private FoodFunctions foodFunctions;
    private OnSendDataFromAdapter mSendData;
    private FoodIngredient foodIngredient;
    private MealObject mealObject;

    public SubAFood(FoodIngredient fo, MealObject mo, OnSendDataFromAdapter callback, Context c) {
        mSendData = callback;
        mealObject = mo;
        foodIngredient =fo;
        ingredients = foodIngredient.getIngredients();
        foodFunctions = new FoodFunctions(c);
        fiid = fo.getTitle();
        fmap = mealObject.getFoodMap();
        // The food map and the max map must already hold entries for this group title, since both
        // values are unboxed here.
        ings = fmap.get(fiid);
        max=Integer.valueOf(mealObject.getMaxIMap().get(fiid));
        // A cap of 0 means no cap: every ingredient in the group may be picked.
        if (max==0){
            max=ingredients.size();
        }
        // count the bits set in the ingredient mask
        long i = 0;
        // Tests powers of two until one reaches or passes the mask: for 5 (binary 101) bits 1 and
        // 4 are set and bit 2 is not, so count is 2. A mask of 0 skips the loop and leaves count
        // at 0.
        long bit = 0;
        count=0;
        while (bit < ings) {
            bit = (long) Math.pow(2, i);
            i++;
            if ((ings & bit) == bit) {
                count++;
            }
        }

    }

    @Override
    public SubAFood.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubAFood.ViewHolder holder, int position) {
        String s = ingredients.get(position).getCheckboxString();
        // Position 3 maps to bit 8.
        final long bPosition = (long) Math.pow(2, position);
        // The listener of the row's previous item is dropped first, so setting this item's state
        // does not change the previous item.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked((ings & bPosition) == bPosition);
        holder.checkBox.setText(s);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    count++;
                    if (count>max){
                        holder.checkBox.setChecked(false);
                        count--;
                    }else{
                        // Adding a pick sets its bit and raises the meal price by that
                        // ingredient's price; unticking clears the bit and subtracts the same
                        // price.
                        ings = ings | bPosition;
                        double price = Utils.doubleValue(mealObject.getPrice());
                        double sumPrice = foodFunctions.getIngredientPrice(fiid, holder.getAdapterPosition());
                        fmap.put(fiid, ings);
                        mealObject.setFoodMap(fmap);
                        mealObject.setPrice(String.valueOf(price+sumPrice));
                        // The host is told only after the meal object holds the new map and price.
                        mSendData._SubAFoodUpdateMealObject();
                    }
                } else {
                    count--;
                    ings = ings & ~bPosition;
                    double price = Utils.doubleValue(mealObject.getPrice());
                    double sumPrice = foodFunctions.getIngredientPrice(fiid, holder.getAdapterPosition());
                    fmap.put(fiid, ings);
                    mealObject.setFoodMap(fmap);
                    mealObject.setPrice(String.valueOf(price-sumPrice));
                    mSendData._SubAFoodUpdateMealObject();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.subaFood_checkBox);
        }
    }

    /**
     * Implemented by the host to refresh its view after a selection changes the meal.
     */
    public interface OnSendDataFromAdapter {
        void _SubAFoodUpdateMealObject();

    }
}
