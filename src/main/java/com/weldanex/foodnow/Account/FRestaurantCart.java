/*
 * Shows one restaurant's cart. Once the view exists, it reads the restaurant id from the
 * arguments, loads that restaurant's meals through CartFunctions and hands them to an
 * A_shoppingCart adapter. Row taps come back through showProduct, and checkout taps go to the host
 * activity, which must implement OnSendDataFromFragment. The checkout button label is rebuilt from
 * CartFunctions, not from the adapter. requestUpdateAdapter works only after onViewCreated has set
 * the adapter.
 */
package com.weldanex.foodnow.Account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.R;

import java.util.List;

public class FRestaurantCart extends Fragment implements A_shoppingCart.OnSendDataFromAdapter{
    private Button button;
    private Context context;
    private List<MealObject> meals;
    private A_shoppingCart adapter;
    private String restaurantid;

    public interface OnSendDataFromFragment{
        void _CartComplete();
        void _CartError();
        void _ShowMeal(String restaurantid, MealObject mealObject);
    }
    private OnSendDataFromFragment callback;

    /**
     * Lazily casts the context to the host callback on first use; returns true once it is set.
     */
    private boolean callbackCreated(){
        return callback==null?(callback = ((OnSendDataFromFragment) context)) != null:true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        Bundle args = getArguments();
        // Without arguments restaurantid stays null, and that null is what CartFunctions receives.
        if(args!=null) restaurantid = args.getString(Def.bundle_restid);

        /* button checkout */
        button = view.findViewById(R.id.cart_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbackCreated()) callback._CartComplete();
            }
        });

        updateButton();

        meals = new CartFunctions(context).retrieveMeals(restaurantid);

        /* RecyclerView - Shopping cart */
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_cart);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new A_shoppingCart(meals, this, context);
        recyclerView.setAdapter(adapter);
    }

    private void updateButton(){
        CartFunctions cartFunctions = new CartFunctions(context);
        // Label is "<quantity> <products string>, $ <checkout>", both values taken from
        // CartFunctions for this restaurant.
        String text = cartFunctions.getQuantity(restaurantid) + " " + context.getString(R.string.sc_products) + ", $ " + cartFunctions.getCheckout(restaurantid);
        button.setText(text);
    }

    @Override
    public void showProduct(MealObject mealObject) {
        if(callbackCreated()) callback._ShowMeal(restaurantid, mealObject);
    }

    /**
     * Redraws the changed meal's row and refreshes the button totals.
     */
    public void requestUpdateAdapter(String mealid){
        adapter.updateMeal(mealid);
        updateButton();
    }
}
