/*
 * Shows one card per restaurant id in the cart summary list. For each card it builds a temporary
 * Service from the meals stored in the cart for that restaurant. It hands that Service to
 * ServiceFunctions to get the description text, then fills in the image, the closed label, the
 * product count and the checkout total. The id list is the caller's own list, which remove changes
 * in place before it notifies the RecyclerView. A tap on a card sends that card's restaurant id
 * through OnSendDataFromAdapter.
 */
package com.weldanex.foodnow.Resume;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.ServiceElement;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.Storage.Preferences;

import java.util.HashMap;
import java.util.List;

public class ResumeCartAdapter extends RecyclerView.Adapter<ResumeCartAdapter.ViewHolder> {

    private RestaurantInfo restaurantInfo;
    private Preferences preferences;
    private CartFunctions cartFunctions;
    private FoodFunctions ff;
    private Functions functions;
    /**
     * Restaurant ids, one per card; the list object passed in is kept, so remove also changes the
     * caller's list.
     */
    private List<String> restaurants;
    private OnSendDataFromAdapter callback;
    private Context context;

    /**
     * Helper objects are built once from the context rather than per bind; callback may be null,
     * in which case taps do nothing.
     */
    public ResumeCartAdapter(List<String> restaurants,
                             OnSendDataFromAdapter callback,
                             Context context)
    {
        this.context = context;
        cartFunctions = new CartFunctions(context);
        restaurantInfo = new RestaurantInfo(context);
        preferences = new Preferences(context);
        ff = new FoodFunctions(context);
        functions = new Functions(context);
        this.restaurants = restaurants;
        this.callback = callback;
    }

    /**
     * Positions outside the list are ignored, so a stale index from a tap or swipe changes nothing
     * instead of throwing.
     */
    public void remove(int pos) {
        if(pos >= 0 && pos < getItemCount()) {
            restaurants.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Returns an empty string when i is at or past the end, e.g. i = 3 with three ids.
     */
    public String getRestid(int i) {
        return i < getItemCount() ? restaurants.get(i) : "";
    }

    @Override
    public ResumeCartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_resume_cart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        String rid = restaurants.get(position);
        functions.loadBitmap(holder.imageView,rid,rid,true);
        holder.restid.setText(rid);

        int quantity = cartFunctions.getQuantity(rid);

        Service service = new Service();
        HashMap<String, ServiceElement> cart = new HashMap<>();
        HashMap<String, List<String>> userMealMap = preferences.getUserMealMap();
        FoodFunctions ff = new FoodFunctions(context);

        // The cart map is keyed by meal id, so each distinct entry needs its own key or a later
        // put replaces an earlier one.
        for(MealObject mo : cartFunctions.retrieveMeals(rid)) {

            // Meals whose quantity is "0" stay in the stored cart but are left out of the card
            // description.
            if(mo.getQua().equals("0")) continue;

            boolean usercustom = this.ff.isUserCustomMeal(mo.getId());
            boolean custom = this.ff.isCustomMeal(rid,mo);
            String id = mo.getId();

            // Custom meals get their ascendent and id as description and a key extended by an id
            // built from their food map, so two custom versions of one meal id stay separate
            // entries.
            if(usercustom || custom) {
                mo.setDesc(mo.getAscendent() + ", " + mo.getId());
                id = id + ff.getCustomId(mo.getFoodMap());
            }

            cart.put(id,new ServiceElement(mo,userMealMap,usercustom,custom) );
        }

        // When mustBeOpen returns true for this restaurant the closed label is hidden; otherwise
        // it is shown.
        if(restaurantInfo.mustBeOpen(rid,true)) {
            holder.closed.setVisibility(View.GONE);
        }
        else {
            holder.closed.setVisibility(View.VISIBLE);
        }

        service.setCart(cart);

        holder.desc.setText( new ServiceFunctions(context).getMeals(service) );

        // The count text is the cart quantity, a space and the products string, e.g. 3 gives "3 "
        // followed by that string.
        String qua = String.valueOf(cartFunctions.getQuantity(rid)) +
                " " + context.getString(R.string.sc_products) ;

        // Singular form: drop the trailing plural letter
        if(quantity == 1) {
            qua = qua.substring(0,qua.length() - 1);
        }

        holder.qua.setText(qua);
        // The same variable is reused for the total: "$ " followed by the checkout value
        // cartFunctions gives for this restaurant.
        qua = "$ " + cartFunctions.getCheckout(rid);
        holder.fee.setText(qua);

    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView restid;
        TextView desc;
        TextView qua;
        TextView fee;
        TextView closed;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.resume_meals_img);
            restid = view.findViewById(R.id.resume_cart_rid);
            desc = view.findViewById(R.id.resume_cart_description);
            qua = view.findViewById(R.id.resume_cart_qua);
            fee = view.findViewById(R.id.resume_cart_fee);
            closed = view.findViewById(R.id.resume_closed_text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the card's current position, so the id stays
                    // correct after earlier cards are removed. It is NO_POSITION while the card's
                    // removal or a data change is pending, and such taps are ignored.
                    if(callback != null && getAdapterPosition() != RecyclerView.NO_POSITION) callback.CartCardPressed(restaurants.get(getAdapterPosition()));
                }
            });

        }
    }


    /**
     * Implemented by the host to receive the restaurant id of a tapped card.
     */
    public interface OnSendDataFromAdapter {
        void CartCardPressed(String rid);
    }
}
