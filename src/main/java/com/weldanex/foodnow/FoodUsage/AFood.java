/*
 * Shows one meal for customising, with the meal image as row 0 and then one row per ingredient
 * group key of the meal's food map. Each group row looks up its FoodIngredient by title among the
 * restaurant's groups and, according to the meal's max map, shows either a multi-choice grid of
 * SubAFood or a single-choice spinner. Spinner choices rewrite the meal's price and food map and
 * call _AFoodUpdateMealObject on the callback. Group keys missing from the max map are removed
 * from the list after the bind. The callback must also implement SubAFood.OnSendDataFromAdapter,
 * as loadAdapter casts it.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AFood extends RecyclerView.Adapter<AFood.ViewHolder> {

    private MealObject mealObject;
    private List<FoodIngredient> ingredients;
    private List<String> ingredientKeys;
    private Context context;
    private OnSendDataFromAdapter mSendData;
    private HashMap<String, Long> fMap;
    private HashMap<String, String> maxMap;
    private FoodFunctions foodFunctions;
    /**
     * imgType marks row 0 and ingType every other row; onCreateViewHolder and onBindViewHolder
     * both branch on these values.
     */
    private int imgType = 1, ingType = 2;

    public AFood(MealObject mealObject, OnSendDataFromAdapter callback, Context context) {
        this.mealObject = mealObject;
        this.context = context;

        foodFunctions = new FoodFunctions(context);
        ingredients = foodFunctions.getFoodIngredientList(Vars.restaurant.getId());

        // fMap supplies the group keys and, for spinner groups, the chosen option bit; maxMap
        // holds each group's limit as text.
        fMap = mealObject.getFoodMap();
        maxMap = mealObject.getMaxIMap();

        mSendData = callback;

        ingredientKeys = new ArrayList<>();
        // The entry at index 0 holds the image row's place, so ingredient keys line up with
        // adapter positions from 1.
        ingredientKeys.add(0,"");
        for (String s : fMap.keySet()) {
            ingredientKeys.add(s);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class IngViewHolder extends ViewHolder {
        private TextView textView;
        private Spinner spinner;
        private RecyclerView recyclerView;

        public IngViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.foodcard_textview);
            spinner = itemView.findViewById(R.id.foodcard_spinner);
            recyclerView = itemView.findViewById(R.id.foodcard_recyclerview);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
    public class ImgViewHolder extends ViewHolder {
        private ImageView imageView;
        public ImgViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ingType) {
            return new IngViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.food_card, parent, false));
        } else {
            return new ImgViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.imageview, parent, false));
        }
    }

    /**
     * Returns the first group whose title equals the key, or null when the restaurant has no group
     * with that title.
     */
    private FoodIngredient getFoodIngredientByKey(final String key) {
        for (FoodIngredient fi : ingredients) {
            if (key.equals(fi.getTitle())) {
                return fi;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (holder.getItemViewType() == imgType) {

            final ImgViewHolder ivh = (ImgViewHolder) holder;

            // The image is looked up under the meal's ascendent id and the meal's own id.
            new Functions(context).loadBitmap(ivh.imageView, mealObject.getAscendent(), mealObject.getId());

        } else {

            final IngViewHolder ivh = (IngViewHolder) holder;
            // A recycled row may still show the spinner or grid of another group; the case below
            // shows the one this group uses.
            ivh.spinner.setVisibility(View.GONE);
            ivh.recyclerView.setVisibility(View.GONE);

            final FoodIngredient fi = getFoodIngredientByKey(ingredientKeys.get(position));

            //if null, entonces ingrediente no existe
            if (fi == null) {
                // A key with no matching group leaves the row with spinner and grid hidden and its
                // text untouched.
                return;
            }

            final String fiid = fi.getTitle();

            //Warning, puede haber caso donde max map no tenga el dato del ingrediente
            //en ese caso lo quito de la lista
            String s;

            //checo si existe
            if (maxMap.containsKey(fiid)) {
                // A max value of "0" or a number shows the multi-choice grid; "-1" shows a
                // spinner, where the food-map value is a one-bit mask of the chosen option.
                switch (maxMap.get(fiid)) {
                    case "0":
                        s = fi.getTitle();
                        loadAdapter(ivh.recyclerView, fi, mealObject);
                        break;
                    case "-1":
                        s = fi.getTitle();
                        ivh.spinner.setVisibility(View.VISIBLE);

                        List<String> elements = fi.getSpinnerOptions();
                        if (elements == null) {
                            elements = new ArrayList<>();
                        }

                        int p = -1;

                        // The chosen option index is the bit position. Example: a mask of 4
                        // (binary 100) selects option 2, and a mask of 0 leaves the spinner on its
                        // own default selection.
                        if (fMap.get(fiid) != 0) {
                            p = Long.numberOfTrailingZeros(fMap.get(fiid));
                        }

                        final String ss = s;

                        // The listener is attached in a later main-thread message, after the
                        // adapter and the selection below have been set.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ivh.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                        // The price moves from the old option's extra to the new
                                        // option's extra. Example: a price of 10 with an old extra
                                        // of 2 and a new extra of 1.5 gives 9.5. Choosing the
                                        // stored option again subtracts and re-adds the same
                                        // extra, leaving the price as it was.
                                        double lastPrice = Utils.doubleValue(mealObject.getPrice());

                                        int lastposition = Long.numberOfTrailingZeros(mealObject.getFoodMap().get(ss));
                                        double extra = foodFunctions.getIngredientPrice(ss, lastposition);
                                        if (extra > 0) {
                                            lastPrice -= extra;
                                        }

                                        // The new choice is stored as a one-bit mask, so option 3
                                        // becomes 8.
                                        long fmap = (long) Math.pow(2, position);
                                        extra = foodFunctions.getIngredientPrice(ss, position);
                                        if (extra > 0) {
                                            lastPrice += extra;
                                        }


                                        mealObject.setPrice(String.valueOf(lastPrice));
                                        fMap.put(fiid, fmap);
                                        mealObject.setFoodMap(fMap);
                                        mSendData._AFoodUpdateMealObject();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            }
                        });

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, elements);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ivh.spinner.setAdapter(adapter);

                        if (p != -1) {
                            ivh.spinner.setSelection(p);
                        }

                        break;
                    default:
                        // A non-numeric max value throws NumberFormatException here.
                        int ings = Integer.valueOf(maxMap.get(fiid));

                        // The title notes the limit only when it is below the number of options.
                        // Example: a max of "2" over 5 options gives the title, the
                        // multiple_option string and 2, while a max of 5 over 5 options gives the
                        // bare title.
                        if (ings < fi.getIngredients().size()) {
                            if (ings == 1) {
                                s = fi.getTitle() + ", " + context.getString(R.string.single_option);
                            } else {
                                s = fi.getTitle() + ", " + context.getString(R.string.multiple_option)+" "+maxMap.get(fiid);
                            }
                        } else {
                            s = fi.getTitle();
                        }

                        loadAdapter(ivh.recyclerView, fi, mealObject);
                        break;
                }
                ivh.textView.setText(s);
            } else {
                //checo los que no existen
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ingredientKeys.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());
                    }
                });
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 holds the image; every later position is an ingredient group.
        if (position == 0) {
            return imgType;
        } else {
            return ingType;
        }
    }

    private void loadAdapter(RecyclerView recyclerView, FoodIngredient fi, MealObject mo) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(false);

        // Example: 2 ingredients give 2 columns, and 7 give 3.
        int ings = fi.getIngredients().size();
        // Columns are capped at 3. A group with no ingredients still gets one column, as
        // GridLayoutManager rejects a span count of 0.
        if (ings >= 3) {
            ings = 3;
        }
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, Math.max(ings, 1));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // mSendData is cast here, so a callback that lacks SubAFood's interface throws when a grid
        // row binds.
        recyclerView.setAdapter(new SubAFood(fi, mo, (SubAFood.OnSendDataFromAdapter) mSendData, context));
    }

    @Override
    public int getItemCount() {
        return ingredientKeys.size();
    }

    public interface OnSendDataFromAdapter{
        void _AFoodUpdateMealObject();
    }
}
