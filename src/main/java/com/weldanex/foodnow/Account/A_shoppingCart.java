/*
 * Adapts a list of meals into cart rows, keeps that list and the screen in step as items are
 * added, changed or removed, and works out totals. The constructor keeps the caller's list itself,
 * so every change made here also reaches whoever owns that list. Every row is labelled with its
 * restaurant id. That label lets offers and totals be worked out per restaurant, through
 * OfferFunctions, and summed. A tap on a row goes back through OnSendDataFromAdapter to the host.
 * Row highlighting and meal comments live in shared static state in Vars.
 */
package com.weldanex.foodnow.Account;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class A_shoppingCart extends RecyclerView.Adapter<A_shoppingCart.ViewHolder> {
    public interface OnSendDataFromAdapter{
        void showProduct(MealObject meal);
    }
    /**
     * Receiver of row taps; it must be set before any row is tapped, since the click handler calls
     * it directly.
     */
    public OnSendDataFromAdapter mSendData;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView cardTitle;
        private TextView cardPrice;
        private TextView cardQua;
        private ImageView cardImg;
        private RelativeLayout container;

        public ViewHolder(View itemView) {
            super(itemView);

            cardTitle = itemView.findViewById(R.id.cart_tv_title);
            cardPrice = itemView.findViewById(R.id.cart_tv_price);
            cardQua = itemView.findViewById(R.id.cart_tv_quantity);
            cardImg = itemView.findViewById(R.id.cart_img_product);
            container = itemView.findViewById(R.id.cart_sc_container);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While any row is highlighted, or the row has no position (being removed or
                    // laid out), taps open nothing.
                    if(Vars.itemsHighlighted.isEmpty() && getAdapterPosition() != RecyclerView.NO_POSITION)
                        mSendData.showProduct(items.get(getAdapterPosition()));
                }
            });
        }
    }
    /**
     * The list the rows are drawn from; every change to it here is paired with a notify call so
     * the RecyclerView stays in step.
     */
    private List<MealObject> items = new ArrayList<>();

    private Context context;
    private FoodFunctions foodf;

    public A_shoppingCart(List<MealObject> items, OnSendDataFromAdapter listener, Context context) {
        this.items = items;
        this.context = context;
        foodf = new FoodFunctions(context);
        try {
            mSendData = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends at the end and tags the meal with the current restaurant's id, which
     * getRestaurantList and getItemsByRestaurant later group by.
     */
    public void addItem(MealObject m){
        int pos;
        m.setAscendent(Vars.restaurant.getId());

        pos = getItemCount();

        items.add(pos, m);
        notifyItemInserted(pos);
    }

    /**
     * Inserts at a chosen index; an index past the end goes to the front instead, e.g. size 3 and
     * posInput 5 inserts at 0.
     */
    public void addItem(MealObject m, int posInput) {

        if(posInput>items.size())
            posInput = 0;

        m.setAscendent(Vars.restaurant.getId());

        items.add(posInput, m);
        notifyItemInserted(posInput);
    }

    /**
     * Replaces the last item whose id matches, since getItemPosition scans backwards, and redraws
     * every row; returns false and changes nothing when no id matches.
     */
    public boolean updateItemWithoutSizeCondition(MealObject mealObject){
        boolean updated = false;
        MealObject m = mealObject;

        int position = getItemPosition(m);

        if(position!=-1){
            items.set(position, m);
            notifyDataSetChanged();
            updated = true;
        }

        return updated;
    }

    /**
     * Returns the argument itself (not the stored item) when any item shares its id, otherwise
     * null.
     */
    public MealObject getItemForComparison(MealObject comparison){
        MealObject mealObject = null;

        for(MealObject m:items){
            if(comparison.getId().equals(m.getId())){
                mealObject = comparison;
                break;
            }
        }

        return mealObject;
    }

    /**
     * Redraws only the first row whose id equals mealid; an unknown id does nothing.
     */
    public void updateMeal(String mealid){
        for(MealObject mo:items){
            if(mo.getId().equals(mealid)){
                int position = items.indexOf(mo);
                notifyItemChanged(position);
                break;
            }
        }
    }


    /**
     * Returns true if Meal is found in shopping cart
     */
    public boolean contains(MealObject m){
        boolean isFound = false;

        for(MealObject mo:items)
            if(mo.getId().equals(m.getId()))
            {
                isFound = true;
                break;
            }

        return isFound;
    }

    /**
     * Ignores -1, so the "not found" result of getItemPosition can be passed straight in.
     */
    public void removeItem(int position){
        if (position!=-1) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Scans from the end, so with duplicate ids the last match wins; -1 means none.
     */
    private int getItemPosition(MealObject m){
        int position = -1;
        for(int i = getItemCount()-1; i>=0;i--){
            MealObject mealObject = items.get(i);
            if(mealObject.getId().equals(m.getId()))
            {
                position=i;
                break;
            }
        }

        return position;

    }
    private int getItemPosition(String id){
        int position = -1;
        for(int i = getItemCount()-1; i>=0;i--){
            MealObject mealObject = items.get(i);
            if(mealObject.getId().equals(id))
            {
                position=i;
                break;
            }
        }

        return position;

    }

    /**
     * Stores the comment by meal id in shared state, then redraws the row so the change shows.
     */
    public void addComment(String comment, int pos){
        Vars.mealsComments.put(items.get(pos).getId(), comment);
        notifyItemChanged(pos);
    }

    /**
     * Returns {total quantity, total price minus the summed offer discounts of every restaurant}.
     * Items priced 0 add nothing, not even their quantity. An item with an empty or null price is
     * removed from the list and the whole sum restarts by recursion, discounts included. For
     * example, two items at "2.5" x 3 and "4" x 1 with a discount of 1.5 give {4, 10.0}.
     */
    public float[] getCheckout(){
        double discount = 0;

        for(String rid:getRestaurantList()){
            OfferFunctions offerFunctions = new OfferFunctions(context);
            discount = discount + offerFunctions.applyOffers(getItemsByRestaurant(rid));
        }
        float cart[] = {0,0};

        for(MealObject mealObject:items)
        {
            String priceS = mealObject.getPrice();
            if(priceS!=null&&!priceS.equals("")) {
                Float price = Float.valueOf(mealObject.getPrice());
                if (price != 0) {
                    int qua = Integer.valueOf(mealObject.getQua());
                    cart[0] += qua;
                    cart[1] += (qua * price);
                }
            }else{
                int index = items.indexOf(mealObject);
                items.remove(index);
                notifyItemRemoved(index);
                return getCheckout();
            }
        }

        cart[1] = (float) (cart[1] - discount);

        return cart;
    }

    /**
     * Total for one restaurant's meals after its offers. The discount is subtracted only when the
     * fee is larger than it, e.g. fee 10 and discount 12 stays 10. Meals with no price are removed
     * from the adapter's list, and getCheckout is then called for its clean-up of any others.
     */
    public String getCheckOutByRestaurant(List<MealObject> meals){
        OfferFunctions offerFunctions = new OfferFunctions(context);
        double discount = offerFunctions.applyOffers(meals);
        double fee = 0f;

        for(MealObject mo:meals){
            String priceS = mo.getPrice();
            if(priceS!=null&&!priceS.equals("")) {
                Float price = Float.valueOf(mo.getPrice());
                if (price != 0) {
                    int qua = Integer.valueOf(mo.getQua());
                    fee += (qua * price);
                }
            }else{
                int index = items.indexOf(mo);
                items.remove(index);
                notifyItemRemoved(index);
                getCheckout();
            }
        }

        if(fee>discount)
            fee = fee - discount;

        return Utils.getDecimalFormat(fee);
    }

    /**
     * Sums price times quantity over all items with no offers applied, returned as the text of a
     * double.
     */
    public String getCheckoutFee(){
        double fee = 0f;
        for(MealObject mealObject:items)
        {
            Float price = Float.valueOf(mealObject.getPrice());
            if (price != 0) {
                int qua = Integer.valueOf(mealObject.getQua());
                fee = fee + (qua * price);
            }
        }
        return String.valueOf(fee);
    }

    public boolean isEmpty(){
        return getItemCount() == 0;
    }

    public void updateCard(int position){
        notifyItemChanged(position);
    }

    @Override
    public A_shoppingCart.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_cart, parent, false);
        return new ViewHolder(view);
    }

    /**
     * An index at or past the end yields a new placeholder meal instead of an item from the list.
     */
    public MealObject getItem(int pos){
        return pos<getItemCount()?items.get(pos):new MealObject("Error");
    }

    /**
     * Distinct restaurant ids of the items, in the order they first appear.
     */
    public List<String> getRestaurantList(){
        List<String> rList = new ArrayList<>();

        for(MealObject mo:items){
            String parentid = mo.getAscendent();
            if(!rList.contains(parentid))
                rList.add(parentid);
        }

        return rList;
    }

    public List<MealObject> getItemsByRestaurant(String restaurant){
        List<MealObject> itemObjs = new ArrayList<>();

        for(MealObject mo:items){
            if(mo.getAscendent().equals(restaurant)){
                itemObjs.add(mo);
            }
        }

        return itemObjs;
    }

    /**
     * Sums the quantities, which are stored as text and parsed to int, of one restaurant's items.
     */
    public int getItemCountByRestaurant(String restaurant){
        int count = 0;

        List<MealObject> meals = getItemsByRestaurant(restaurant);
        for(MealObject mo:meals){
            count+= Integer.parseInt(mo.getQua());
        }

        return count;
    }


    @Override
    public void onBindViewHolder(A_shoppingCart.ViewHolder holder, int position) {
        // Ids holding "~|" mark a customised meal; the title shows the text before the first
        // marker plus the "custom" string, e.g. "Burger~|x" becomes "Burger, " followed by that
        // string.
        MealObject mealObject = items.get(position);

        String s = mealObject.getId();

        if (s.contains("~|")){
            try{
                String[] split = s.split(Pattern.quote("~|"));
                s = split[0] + ", "+context.getString(R.string.custom);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /* sets the normal texts for meal objects*/
        holder.cardTitle.setText(s);
        // Offers are applied to the whole restaurant group before the row price is asked for, so
        // the shown price reflects offers from that group.
        OfferFunctions offerFunctions = new OfferFunctions(context);
        offerFunctions.applyOffers(getItemsByRestaurant(mealObject.getAscendent()));
        holder.cardPrice.setText(offerFunctions.getShoppingCardPrice(mealObject));
        s = context.getString(R.string.card_qua) + " " + mealObject.getQua();
        holder.cardQua.setText(s);

        // Highlighted positions are stored as strings, so the int position is converted before the
        // lookup.
        if(Vars.itemsHighlighted.contains(String.valueOf(position)))
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorHighlighted));
        else
            holder.container.setBackgroundColor(0);

        new Functions(context).loadBitmap(holder.cardImg, mealObject.getAscendent(), mealObject.getId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
