/*
 * Lists the food categories that have at least one restaurant in the saved main menu, and reports
 * taps and reload requests to the hosting context, which must implement Callback. The constructor
 * builds or reuses the shared Vars.ridsincat map from category name to restaurant ids, and only
 * categories present in that map become rows. Binding loads each category image and shows a count
 * from openRestaurants when that map has an entry for the category.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FilesFunctios.FilesFunctions;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ACategories extends RecyclerView.Adapter<ACategories.ViewHolder> {
    private List<String> categories;
    private HashMap<String, Integer> openRestaurants;
    private Callback callback;
    private Functions functions;

    public interface Callback {
        void _ACategoriesSelected(String category);
        void _ACategoriesReload();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView;
        private Button button;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.card_category_img);
            textView = itemView.findViewById(R.id.card_category_info);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback._ACategoriesSelected(categories.get(getAdapterPosition()));
                    }
                }
            });


        }
    }

    public ACategories(Context context) {
        functions = new Functions(context);
        // The cast runs here, so a context without Callback fails as soon as the adapter is built.
        callback = (Callback) context;

        Preferences pref = new Preferences(context);
        openRestaurants = new HashMap<>();
        categories = new ArrayList<>();

        List<String> auxCat = pref.getCategories();

        // With no saved categories the list stays empty, downloads of the categories and the
        // city's main menu are started, and the host is asked to reload. The empty list then
        // leaves Vars.ridsincat empty, so the next adapter rebuilds it.
        if (auxCat == null) {
            auxCat = new ArrayList<>();

            FilesFunctions ff = new FilesFunctions(context);
            ff.downloadCategories();
            ff.downloadMainMenu(pref.getCity());


            callback._ACategoriesReload();

        }

        // The map is built once and kept in Vars; later adapters only filter the saved category
        // order against its keys.
        if (Vars.ridsincat == null || Vars.ridsincat.size() == 0) {
            Vars.ridsincat = new HashMap<>();
            List<String> rids = pref.getMainMenu().getOrder();

            //hashmap with category, with listof rids
            for (int i = 0; i < auxCat.size(); i++) {
                List<String> rincat = new ArrayList<>();

                // Category i matches bit i of a restaurant's category mask, and index 0 takes
                // every restaurant found. Example: a mask of 6 (binary 110) puts a restaurant in
                // categories 0, 1 and 2, while a mask of 4 puts it in 0 and 2.
                long bin = (long) Math.pow(2, i);
                for (String rid : rids) {
                    // Ids with no saved restaurant are skipped in every category.
                    Restaurant r = pref.getRestaurant(rid);
                    if (r != null) {
                        if (bin == 1) {
                            rincat.add(rid);
                        } else if ((r.getCategories() & bin) == bin) {
                            rincat.add(rid);
                        }
                    }
                }

                // Categories without restaurants get neither a map entry nor a row.
                if (rincat.size() > 0){
                    Vars.ridsincat.put(auxCat.get(i), rincat);
                    categories.add(auxCat.get(i));
                }
            }

        } else {
            for (String cat : auxCat) {
                if (Vars.ridsincat.containsKey(cat)) {
                    categories.add(cat);
                }
            }
        }
    }

    public void showOpenRests() {

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ACategories.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_category_img, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String category = categories.get(position);
        functions.loadBitmap(holder.imageView, Def.categories, category);
        // Without an entry for the category the count is hidden, so recycled rows do not keep an
        // earlier number.
        if (openRestaurants.containsKey(category)) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(String.valueOf(openRestaurants.get(category)));
        } else {
            holder.textView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
