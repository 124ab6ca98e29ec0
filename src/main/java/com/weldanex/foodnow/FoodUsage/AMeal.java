/*
 * Fills a RecyclerView with the meals of one parent category, loaded through FoodFunctions when
 * the adapter is built, and draws each meal as one of three card types chosen by getItemViewType:
 * a regular meal, a user custom meal, or a custom meal in edit mode. Binding reads the cart
 * quantity, favourites and stock for the restaurant taken from Vars. Click handlers change the
 * cart or the stored preferences, then refresh the affected row. Taps that need the food screen go
 * to the host activity through OnSendDataFromAdapter, and cart additions from the regular and
 * custom cards are reported to the FMeal fragment through OnSendDataToParent. Edit mode is a
 * single stored index that long clicks toggle.
 */
package com.weldanex.foodnow.FoodUsage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the card that show the food info in the food (parent)
 */
public class AMeal extends RecyclerView.Adapter<AMeal.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; 300 also falls through to the default branch in both.
     */
    private final int custom = 100;
    private final int customEdit = 200;
    private final int meal = 300;
    /**
     * Cast from the constructor's context, so that context must implement OnSendDataFromAdapter or
     * construction throws ClassCastException.
     */
    private OnSendDataFromAdapter mSendData;
    private OnSendDataToParent callback;
    private List<MealObject> mealObjectList = new ArrayList<>();
    private String parentid = "";//Home category (FMeal)
    /**
     * Holds -1 when no row is in edit mode; because only one index is kept, at most one custom row
     * uses the edit layout at a time.
     */
    private int editmodeIndex = -1;//Index of the item which edit mode is enabled
    private String restaurant = "";
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Filled once in the constructor, with one entry for each meal loaded then; an entry is true
     * when that meal has at least one food item.
     */
    private boolean[] isEditableArray;//If the Meal can be edited
    private FoodFunctions foodFunctions;
    /**
     * Cached favourite ids for the restaurant, read again after each add, remove or favourite
     * toggle so the star icons follow the stored preferences.
     */
    private List<String> favlist;
    private Preferences preferences;
    private CartFunctions cartFunctions;
    private Functions functions;

    /**
     * Loads the meals for parentid and uses an empty list when none are returned; the restaurant
     * id is read from Vars once here and kept for the adapter's lifetime.
     */
    public AMeal(String parentid, FMeal parentContext, Context context, RecyclerView recyclerView) {
        mSendData = (OnSendDataFromAdapter) context;
        callback = parentContext;
        this.recyclerView = recyclerView;
        this.context = context;
        this.parentid = parentid;
        foodFunctions = new FoodFunctions(context);
        mealObjectList = foodFunctions.getMealObjectList(parentid);
        if (mealObjectList == null) mealObjectList = new ArrayList<>();
        isEditableArray = new boolean[mealObjectList.size()];
        // For example, a meal whose food map holds two items gets true, and one with an empty map
        // gets false.
        for (int i = 0; i < mealObjectList.size(); ++i)
            isEditableArray[i] = !mealObjectList.get(i).getFoodMap().isEmpty();
        // Vars.restaurant must already be set when the adapter is built.
        restaurant = Vars.restaurant.getId();
        favlist = foodFunctions.getFav(restaurant);
        preferences = new Preferences(context);
        cartFunctions = new CartFunctions(context);
        functions = new Functions(context);
    }

    public int getEditIndex() {
        return editmodeIndex;
    }

    public void setEditIndex(int index) {
        editmodeIndex = index;
    }

    /**
     * Positions past the end are clamped: inserting at 7 into a 5-item list appends at 5. Negative
     * positions are not clamped. Undo relies on this when the list has shrunk since the removal.
     */
    public void add(MealObject mealObject, int position) {
        if (position > getItemCount()) position = getItemCount();
        mealObjectList.add(position, mealObject);
        notifyItemInserted(position);
        favlist = foodFunctions.getFav(restaurant);
    }

    /**
     * Out-of-range positions, including NO_POSITION (-1) from a detached holder, are ignored. The
     * favourite is dropped first so the preferences don't keep the id of a meal that is no longer
     * listed.
     */
    public void remove(int position) {
        if (position >= 0 && position < getItemCount()) {
            if (foodFunctions.isFav(restaurant, mealObjectList.get(position).getId()))
                preferences.removeFav(restaurant, mealObjectList.get(position).getId());//If removing, don't forget about FAVs
            mealObjectList.remove(position);
            notifyItemRemoved(position);
            favlist = foodFunctions.getFav(restaurant);//update
        }
    }

    /**
     * Returns null for positions at or past the end; negative positions are not checked.
     */
    public MealObject getItem(int position) {
        return position < getItemCount() ? mealObjectList.get(position) : null;
    }

    /**
     * Posts to the main looper so that code running on another thread can still refresh a row,
     * since adapter notifications must happen on the UI thread.
     */
    private void itemChanged(final int position) {
        final AMeal meal = this;
        // you might want to cache the handler somewhere instead
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread, possibly affecting UI elements
                meal.notifyItemChanged(position);
            }
        });
    }


    /**
     * The layout follows the type from getItemViewType, so each bound holder can be cast to the
     * class matching its type.
     */
    @Override//CREATE VIEW HOLDER
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        switch (viewType) {
            case custom:
                holder = new CustomMealViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_meal_custommeal,
                        parent, false));
                break;
            case customEdit:
                holder = new CustomEditMealViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_meal_custommealeditmode,
                        parent, false));
                break;
            default:
                holder = new MealViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_meal,
                        parent, false));
                break;
        }
        return holder;
    }


    @Override//BIND VIEW HOLDER
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The position passed to bind is used only here and for isEditableArray; click handlers
        // read getAdapterPosition at click time because rows may have moved since binding.
        final MealObject mealObject = mealObjectList.get(position);
        switch (viewHolder.getItemViewType()) {
            case custom: {
                final CustomMealViewHolder holder = (CustomMealViewHolder) viewHolder;
                holder.cardTitle.setText(mealObject.getId());
                // The favourite star is set or cleared on every bind because recycled views keep
                // the drawable from their previous meal.
                if (favlist.contains(mealObject.getId()))
                    holder.cardTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.star_color, 0);
                else
                    holder.cardTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                String s = "$ " + mealObject.getPrice();
                holder.cardPrice.setText(s);
                // The cart quantity is written back into the meal object, so the minus-icon check
                // below and a later edit-mode bind of the same meal see the current count.
                int qua = cartFunctions.getQuantity(mealObject.getId(), restaurant);
                s = context.getString(R.string.card_quantity) + " " + String.valueOf(qua);
                mealObject.setQua(String.valueOf(qua));
                holder.cardQua.setText(s);
                // Loading is queued on the view so it runs after this bind returns rather than
                // inside it.
                holder.cardImg.post(new Runnable() {
                    @Override
                    public void run() {
                        functions.loadBitmap(holder.cardImg, restaurant, mealObject.getId());
                    }
                });
                holder.cardImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSendData._AMealShowFood(parentid, mealObject.getId());
                    }
                });
                String desc = mealObject.getDesc();
                holder.cardDesc.setText(desc);
                // The minus icon appears only when the meal is in the cart, for example at
                // quantity 2. A tap removes the meal through CartFunctions, rebinds the row and
                // tells the fragment.
                if (Integer.valueOf(mealObject.getQua()) > 0) {
                    holder.cardQua.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.minus_circle_outline, 0);
                    holder.cardQua.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cartFunctions.removeMeal(mealObject, restaurant);
                            notifyItemChanged(viewHolder.getAdapterPosition());
                            callback._updatedCart();
                        }
                    });
                } else
                    holder.cardQua.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            }
            case customEdit: {
                final CustomEditMealViewHolder cmeholder = (CustomEditMealViewHolder) viewHolder;
                // The image loads the same way as on the plain custom card, queued after the bind.
                cmeholder.imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        functions.loadBitmap(cmeholder.imageView, restaurant, mealObject.getId());
                    }
                });
                cmeholder.title.setText(mealObject.getId());
                // Uses the quantity that an earlier custom-card bind stored in the meal object.
                // Edit mode is reached only through a long click on that card, so the object has
                // already been bound there.
                if (Integer.valueOf(mealObject.getQua()) == 0) cmeholder.minus.setVisibility(View.GONE);
                else {
                    cmeholder.minus.setVisibility(View.VISIBLE);
                    cmeholder.minus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {//Remove the quantity
                            cartFunctions.removeMeal(mealObject, restaurant);
                            notifyItemChanged(viewHolder.getAdapterPosition());
                        }
                    });
                }
                //REMOVES USER OBJECTS
                if (foodFunctions.isUserCustomMeal(mealObject.getId())) {
                    cmeholder.remove.setVisibility(View.VISIBLE);
                    cmeholder.remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is captured before removal so Undo can put the meal
                            // back where it was; if the list has shrunk, add clamps it to the end.
                            final int removedPosition = viewHolder.getAdapterPosition();
                            remove(removedPosition);
                            // The meal leaves both the list and stored preferences. Undo restores
                            // both, so dismissing the snackbar makes the deletion permanent.
                            preferences.removeUserMealObject(mealObject);
                            // showing snack bar with Undo option
                            Snackbar snackbar = Snackbar
                                    .make(recyclerView, R.string.snack_item_removed, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.snack_action_undo, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            add(mealObject, removedPosition);
                                            preferences.saveUserMealObject(mealObject);//Saves the meal
                                        }
                                    });
                            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                            snackbar.show();
                        }
                    });
                } else
                    cmeholder.remove.setVisibility(View.GONE);
                // The star state comes from FoodFunctions at bind time, and the click handler
                // below checks it again at click time, so a toggle always acts on the current
                // stored state.
                if (foodFunctions.isFav(restaurant, mealObject.getId()))
                    cmeholder.fav.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.star, 0, 0);
                else
                    cmeholder.fav.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.star_outline, 0, 0);
                cmeholder.fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (foodFunctions.isFav(restaurant, mealObject.getId()))
                            preferences.removeFav(restaurant, mealObject.getId());
                        else
                            preferences.addFav(restaurant, mealObject.getId());
                        // The cached list is refreshed before the rebind so the star on the
                        // non-edit custom card matches once edit mode ends.
                        favlist = foodFunctions.getFav(restaurant);//update
                        notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                });
                // Looked up by the bind position, so it refers to the meal at that index when the
                // adapter was built.
                if (isEditableArray[position]) {
                    cmeholder.custom.setVisibility(View.VISIBLE);
                    cmeholder.custom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSendData._AMealShowFood(parentid, mealObject.getId());
                        }
                    });
                } else
                    cmeholder.custom.setVisibility(View.GONE);
                break;
            }
            case meal:
            default: {
                final MealViewHolder mHolder = (MealViewHolder) viewHolder;
                mHolder.id.setText(mealObject.getId());
                mHolder.desc.setText(mealObject.getDesc());
                String s = "$ " + mealObject.getPrice();
                mHolder.fee.setText(s);
                // The quantity is read from CartFunctions on each bind, so after an addition the
                // rebind shows the new count.
                mHolder.qua.setText(String.valueOf(cartFunctions.getQuantity(mealObject.getId(), restaurant)));
                // Once the thumbnail view is laid out with a non-zero size that differs from the
                // cached one, the cached size is replaced and all cached thumbnails are dropped so
                // they reload at the new size. Zero sizes before layout are skipped; the first
                // non-zero size removes the listener, as each bind adds a new one.
                ViewTreeObserver vto = mHolder.iv.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = mHolder.iv.getWidth();
                        int h = mHolder.iv.getHeight();
                        if (w > 0 && h > 0) {
                            mHolder.iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (w != Vars.thumbnailWidth || h != Vars.thumbnailHeight) {
                                Vars.thumbnailWidth = w;
                                Vars.thumbnailHeight = h;
                                Vars.thumbnails.clear();
                            }
                        }
                    }
                });
                // The thumbnail loads after the bind; the layout listener above may clear the
                // thumbnail cache in the meantime if the view size changed.
                mHolder.iv.post(new Runnable() {
                    @Override
                    public void run() {
                        functions.loadThumbnail(mHolder.iv, restaurant, mealObject.getId());
                    }
                });
                //Listener for FAB
                mHolder.fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Out-of-stock meals only show a toast. Meals with food items open the
                        // food screen to be chosen there; any other meal is added to the cart
                        // straight away and the fragment is told.
                        if (Utils.inStock(restaurant, mealObject.getId())) {
                            if (canCustomize(mealObject)) {
                                mSendData._AMealShowFood(parentid, mealObject.getId());
                            } else {
                                cartFunctions.addMeal(mealObject, restaurant);
                                notifyItemChanged(mHolder.getAdapterPosition());
                                callback._updatedCart();
                            }
                        } else Toast.makeText(context, R.string.card_outofstock_info, Toast.LENGTH_SHORT).show();
                    }
                });
                //If it's out of stock...
                if (!Utils.inStock(restaurant, mealObject.getId()))
                    mHolder.outOfStockContainer.setVisibility(View.VISIBLE);
                else
                    mHolder.outOfStockContainer.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Serialising to JSON and reading it back yields a separate object, so changes to the copy
     * don't reach the list entry.
     */
    private MealObject cloneMeal(MealObject mealObject){
        //Clone the object (otherwise, modifications will be global)
        String gson = GsonF.serializeMealObject(mealObject);
        return GsonF.getMealObject(gson);
    }

    @Override
    public int getItemCount() {
        return mealObjectList.size();
    }

    /**
     * Meals that are not user custom meals always use the regular layout whatever editmodeIndex
     * holds; custom meals use the edit layout only at that index.
     */
    @Override
    public int getItemViewType(int position) {
        if (!foodFunctions.isUserCustomMeal(mealObjectList.get(position).getId())) return meal;
        return position == editmodeIndex ? customEdit : custom;
    }

    /**
     * Any food item makes a meal customizable, whatever its quantity.
     */
    private boolean canCustomize(MealObject mealObject) {
        return !mealObject.getFoodMap().isEmpty();
    }

    /**
     * Example: a food map of {fries: 0, drink: 0} gives true, {fries: 1, drink: 0} gives false,
     * and an empty map gives false.
     */
    private boolean mustCustomize(MealObject mealObject){//Customization is required only when every item quantity is zero
        boolean customreq = true;
        if (mealObject.getFoodMap().size() > 0) {
            for (String f : mealObject.getFoodMap().keySet()) {//ITEM NAME / QUANTITY
                if (mealObject.getFoodMap().get(f) > 0) {
                    customreq = false;
                    break;
                }
            }
        } else
            customreq = false;//No items: nothing to customize
        return customreq;
    }

    //Interface - send function to the activity
    public interface OnSendDataFromAdapter {
        void _AMealShowFood(String headid, String bodyid);
    }

    //Interface - send function to Fragment
    public interface OnSendDataToParent {
        void _AMealShowImage(Bitmap bitmap);

        void _updatedCart();
    }

    /**
     * Common base class for the three card holders, so the adapter can be typed on a single class
     * and cast in bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    //CARD VIEW HOLDER FOR MEAL
    public class MealViewHolder extends ViewHolder {
        private TextView id;
        private TextView desc;
        private TextView fee;
        private TextView qua;
        private ImageView iv;
        private FloatingActionButton fab;
        private RelativeLayout outOfStockContainer;
        private RelativeLayout fabContainer;

        public MealViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.card_meal_imgv);
            id = itemView.findViewById(R.id.card_meal_id);
            desc = itemView.findViewById(R.id.card_meal_desc);
            fee = itemView.findViewById(R.id.card_meal_fee);
            qua = itemView.findViewById(R.id.card_meal_quantity);
            fab = itemView.findViewById(R.id.card_meal_fabadd);
            outOfStockContainer = itemView.findViewById(R.id.card_meal_outofstock_container);
            fabContainer = itemView.findViewById(R.id.card_meal_fab_container);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row with no position (being removed or laid out) opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Reads the meal by its current position; the rule that follows is the same as
                    // for the floating button.
                    MealObject mealObject = mealObjectList.get(getAdapterPosition());
                    if (Utils.inStock(restaurant, mealObject.getId())) {
                        if (canCustomize(mealObject)) {
                            mSendData._AMealShowFood(parentid, mealObject.getId());
                        } else {
                            cartFunctions.addMeal(mealObject, restaurant);
                            notifyItemChanged(getAdapterPosition());
                            callback._updatedCart();
                        }
                    } else Toast.makeText(context, R.string.card_outofstock_info, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //CARD VIEW HOLDER FOR CUSTOM MEALS
    private class CustomMealViewHolder extends ViewHolder {
        private TextView cardDesc;
        private TextView cardTitle;
        private TextView cardPrice;
        private TextView cardQua;
        private ImageView cardImg;

        private CustomMealViewHolder(View itemView) {
            super(itemView);
            cardTitle = itemView.findViewById(R.id.card_tv_title);
            cardPrice = itemView.findViewById(R.id.card_tv_price);
            cardQua = itemView.findViewById(R.id.card_tv_quantity);
            cardImg = itemView.findViewById(R.id.card_img_product);
            cardDesc = itemView.findViewById(R.id.card_tv_description);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//v is the view of ViewHolder
                    // Custom cards open the food screen only when mustCustomize is true; otherwise
                    // one unit is added to the cart.
                    // A row with no position (being removed or laid out) adds nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Unlike regular cards, a custom meal that has food items is added directly
                    // unless mustCustomize holds, meaning every food item has quantity zero.
                    final MealObject mealObject = mealObjectList.get(getAdapterPosition());
                    if (mustCustomize(mealObject)) {
                        mSendData._AMealShowFood(parentid, mealObject.getId());
                    } else {
                        cartFunctions.addMeal(mealObject, restaurant);
                        notifyItemChanged(getAdapterPosition());
                        callback._updatedCart();
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click on the row that is already in edit mode clears edit mode; on
                    // any other row it moves edit mode there. The rebind then switches this row's
                    // layout through getItemViewType.
                    int pos = getAdapterPosition();
                    if (editmodeIndex == pos)
                        editmodeIndex = -1;//Disable the editing function
                    else
                        editmodeIndex = pos;
                    notifyItemChanged(pos);
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }
    }

    //CARD VIEW HOLDER FOR CUSTOM MEALS (WITH EDIT MODE)
    private class CustomEditMealViewHolder extends ViewHolder {
        private ImageView imageView;
        private TextView title;
        private TextView custom;
        private TextView remove;
        private TextView minus;
        private TextView fav;

        private CustomEditMealViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.card_cme_img);
            title = itemView.findViewById(R.id.card_cme_title);
            custom = itemView.findViewById(R.id.card_cme_custom);
            remove = itemView.findViewById(R.id.card_cme_remove);
            minus = itemView.findViewById(R.id.card_cme_minus1);
            fav = itemView.findViewById(R.id.card_cme_fav);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The edit layout switches back to the plain custom layout on rebind, since
                    // getItemViewType no longer matches this position.
                    editmodeIndex = -1;//Disable edit mode
                    notifyItemChanged(getAdapterPosition());
                    return false;
                }
            });
        }
    }

}
