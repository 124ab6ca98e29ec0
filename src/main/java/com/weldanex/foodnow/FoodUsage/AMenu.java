/*
 * Fills a RecyclerView with the menu entries found under a parent id, optionally preceded by one
 * row that holds a horizontal nested list of combos. The constructor loads menu entries and combos
 * through FoodFunctions. When combos exist, it inserts a blank MenuObject at index 0, so adapter
 * positions and list indices line up. The restaurant's open state, read from RestaurantInfo,
 * decides whether each card shows its closed label, and reload redraws the list only when that
 * state flips. Card clicks look up the entry's descendant type and forward the id to the hosting
 * context, which must implement OnSendDataFromAdapter.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.FoodObjs.MenuObject;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.List;

public class AMenu extends RecyclerView.Adapter<AMenu.ViewHolder>{

    private Context context;
    private FoodFunctions foodFunctions;
    private String parentid;
    private List<MenuObject> menuObjectList;
    private List<Combo> comboList;
    private RestaurantInfo restaurantInfo;
    /**
     * Cached result of mustBeOpen for the current restaurant; reload compares the fresh value
     * against it.
     */
    private boolean isOpen = false;
    /**
     * When true, position 0 is the combos row and menuObjectList holds a blank placeholder at
     * index 0.
     */
    private boolean hasCombos = false;

    private OnSendDataFromAdapter mSendData;

    public AMenu(String parentid, Context context){
        // The cast runs first, so a context that does not implement the callback interface makes
        // construction fail with ClassCastException.
        mSendData = (OnSendDataFromAdapter) context;
        this.parentid = parentid;
        foodFunctions = new FoodFunctions(context);
        this.context = context;
        menuObjectList = foodFunctions.getMenuObjectList(parentid);
        if(menuObjectList == null)menuObjectList = new ArrayList<>();
        comboList = foodFunctions.getComboObjectList();
        if(comboList== null)comboList = new ArrayList<>();
        hasCombos = !comboList.isEmpty();
        // The placeholder makes the list size include the combos row: 3 menu entries plus combos
        // gives 4 items, with the entries at positions 1 to 3.
        if(hasCombos)menuObjectList.add(0,new MenuObject());
        restaurantInfo = new RestaurantInfo(context);
        isOpen = restaurantInfo.mustBeOpen(Vars.restaurant.getId(),false);
    }

    public void reload(){

        boolean lastS = isOpen;
        isOpen = restaurantInfo.mustBeOpen(Vars.restaurant.getId(),false);

        // XOR is true only when the state changed: false then true gives true, while true then
        // true gives false and triggers no redraw.
        boolean result = isOpen ^ lastS;

        if(result)itemsChanged();

    }

    /**
     * Posting to the main looper lets this be called from any thread; the notify runs later on the
     * UI thread, after this method has returned.
     */
    private void itemInserted(final int position){
        final AMenu menu = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                menu.notifyItemInserted(position);
            }
        });
    }

    private void itemRemoved(final int position){
        final AMenu menu = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                menu.notifyItemRemoved(position);
            }
        });
    }

    private void itemChanged(final int position){
        final AMenu menu = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                menu.notifyItemChanged(position);
            }
        });
    }

    private void itemsChanged(){
        final AMenu menu = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                menu.notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates a menu card; any other value, here the -1 from getItemViewType,
        // inflates the plain recyclerview layout for the combos row.
        return viewType == 0 ? new MenuCard(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_menu, parent, false)) : new CombosContainer(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Same test as getItemViewType, so the cast always matches the holder that
        // onCreateViewHolder built for this position.
        if(position == 0 && hasCombos){

            CombosContainer holder = (CombosContainer) viewHolder;
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.recyclerView.setHasFixedSize(false);

            // A new horizontal layout manager and ACombo adapter are attached each time the combos
            // row is bound.
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL ,false);
            holder.recyclerView.setLayoutManager(layoutManager);
            holder.recyclerView.setItemAnimator(new DefaultItemAnimator());

            ACombo adapter  = new ACombo(comboList,context);
            holder.recyclerView.setAdapter(adapter);

        } else{

            MenuCard holder = (MenuCard) viewHolder;

            // The position indexes the list directly, because any combos placeholder already
            // occupies index 0.
            MenuObject menuObject = menuObjectList.get(position);

            String id = menuObject.getId();
            String restaurantid = Vars.restaurant.getId();

            holder.textView.setText(id);

            // Both branches set visibility because holders are recycled; setting it in only one
            // branch would carry a label over from an earlier row.
            if(isOpen){
                holder.closedText.setVisibility(View.GONE);
            } else {
                holder.closedText.setVisibility(View.VISIBLE);
            }

            // The card image is looked up by the current restaurant's id and the menu entry's id.
            new Functions(context).loadBitmap(holder.cardImg, restaurantid, id);

        }

    }

    @Override
    public int getItemCount() {
        return menuObjectList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 marks the combos row; every menu card uses type 0.
        return position == 0 && hasCombos ? -1 : 0;
    }

    public void itemClick(int position){

        // getAdapterPosition gives NO_POSITION for a holder that is being removed or not yet laid
        // out, and such clicks are ignored.
        if(position != RecyclerView.NO_POSITION){
            MenuObject menuObject = menuObjectList.get(position);

            if(menuObject != null){

                String selectedid = menuObject.getId();

                // Stays 0 when the descendant type is neither a menu nor a meal, and then no
                // callback is sent.
                int action = 0;

                switch (foodFunctions.getDescendentType(menuObject.getId())){

                    case Def.type_menu:
                        action = 1;
                        break;

                    case Def.type_meal:
                        action = 2;
                        break;

                }

                switch (action){

                    case 1:
                        mSendData._AMenuRequestMenu(selectedid);
                        break;

                    case 2:
                        mSendData._AMenuRequestMeal(selectedid);
                        break;

                }


            }
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);

        }

    }

    /**
     * Holder for the combos row; its layout must contain a view with id recyclerv.
     */
    public class CombosContainer extends ViewHolder {

        RecyclerView recyclerView;

        public CombosContainer(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.recyclerv);
        }
    }

    public class MenuCard extends ViewHolder{

        private ImageView cardImg;
        private TextView textView;
        private TextView closedText;

        public MenuCard(View itemView) {
            super(itemView);

            cardImg = itemView.findViewById(R.id.card_img_menu);
            textView = itemView.findViewById(R.id.card_id_textview);
            closedText = itemView.findViewById(R.id.card_id_closed);

            // The listener reads the adapter position at click time, so a recycled card reports
            // the row it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(getAdapterPosition());
                }
            });

        }
    }

    /**
     * Implemented by the hosting context. Menu ids open a submenu, and meal ids open a meal.
     */
    public interface OnSendDataFromAdapter {
        void _AMenuRequestMenu(String menuid);
        void _AMenuRequestMeal(String mealid);
    }
}
