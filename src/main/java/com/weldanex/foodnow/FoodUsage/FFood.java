/*
 * Shows one meal's ingredients for editing and decides what the main button does with the edited
 * copy. onViewCreated reads the meal and parent ids from the arguments and looks the meal up
 * through FoodFunctions. loadAdapter keeps that meal in mealObject as the reference and gives
 * AFood a copy, eMealObject, to edit. Each edit reported back by AFood or SubAFood runs
 * compareMeals and then changeColor, which restyles the button and shows or hides the save button.
 * A click then either adds eMealObject to the cart through CartFunctions or loads a listed meal
 * that matches it, and the host activity receives saved meals and the request to move on.
 */
package com.weldanex.foodnow.FoodUsage;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

public class FFood extends Fragment  implements AFood.OnSendDataFromAdapter,
        SubAFood.OnSendDataFromAdapter
{

    //UI
    private RecyclerView recyclerView;
    private OnSendDataFromFragment mSendData;
    private Button saveButton;

    /**
     * Reference meal that edits are compared against; every path through onViewCreated sets it,
     * and loadAdapter replaces it.
     */
    private MealObject mealObject;
    /**
     * Working copy bound to the adapter; it is the meal that gets priced, saved and added to the
     * cart.
     */
    private MealObject eMealObject;
    private FoodFunctions foodFunctions;

    String mealid = "";
    String parentid = "";

    private Context context;

    private Button button;

    /**
     * Read when the fragment is constructed, so Vars.restaurant must already be set or
     * construction throws NullPointerException.
     */
    String restautantid = Vars.restaurant.getId();

    private CartFunctions cartFunctions;

    public FFood() {}


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_food, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        // The cast throws ClassCastException if the hosting activity does not implement
        // OnSendDataFromFragment.
        mSendData = (OnSendDataFromFragment) context;

        foodFunctions = new FoodFunctions(getContext());
        cartFunctions = new CartFunctions(getContext());

        eMealObject = new MealObject("");

        button = view.findViewById(R.id.fooditem_button);
        // The runnable reads the eMealObject field when it runs, not when it is posted, so it
        // shows the price of whatever meal the field holds by then.
        button.post(new Runnable()
        {
            @Override
            public void run()
            {
                String str = context.getString(R.string.fooditem_ready) + " ($ " + eMealObject.getPrice() + ")";
                button.setText(str);
            }
        });

        saveButton = view.findViewById(R.id.fooditem_savebutton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tags the edited meal with the parent id from the arguments before the host saves
                // it.
                eMealObject.setAscendent(parentid);
                mSendData._FFoodSaveUserMeal(eMealObject);
            }
        });

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(compareMeals())
                {
                    // Unchanged meal: add it to the cart and let the host move on.
                    case R.string.fooditem_ready:
                        cartFunctions.addMeal(eMealObject, restautantid);
                        mSendData._FFoodSetLastFragment();
                        break;

                    case R.string.fooditem_disable:
                        // Every listed meal with the same ingredients is loaded in turn, so the
                        // last match in the list ends up displayed.
                        for(MealObject mo : foodFunctions.getMealObjectList())
                        {
                            if(mo.hasSameIngredients(eMealObject))
                            {
                                loadAdapter(mo);
                            }
                        }
                        break;


                    // Reached for R.string.save, an edit that matches no listed meal.
                    default:

                        // When the cart has no meal to compare with, the quantity is reset to "1"
                        // before adding; otherwise eMealObject is added with the quantity it
                        // already carries.
                        MealObject scartMeal = cartFunctions.getMealForComparision(eMealObject, restautantid);

                        if(scartMeal != null)
                        {
                            if(scartMeal.hasSameIngredients(eMealObject))
                            {
                                cartFunctions.addMeal(eMealObject, restautantid);
                                mSendData._FFoodSetLastFragment();
                            }

                            else
                            {
                                cartFunctions.addMeal(eMealObject, restautantid);
                                mSendData._FFoodSetLastFragment();
                            }
                        }

                        else
                        {
                            eMealObject.setQua("1");
                            cartFunctions.addMeal(eMealObject, restautantid);
                            mSendData._FFoodSetLastFragment();
                        }

                        break;
                }
            }
        });

        // Def.bundle_mealid carries the meal id and Def.bundle_parentid the parent id.
        Bundle bundle = getArguments();
        if(bundle != null)
        {
            mealid = bundle.getString(Def.bundle_mealid);
            parentid = bundle.getString(Def.bundle_parentid);

            mealObject = foodFunctions.getMealObject(mealid);
            // The list is set up only when mealid resolves to a meal.
            if(mealObject != null)
            {
                // Broadcasts the parent id as the title and the meal id as the subtitle.
                updateToolbar(parentid, mealObject.getId());

                recyclerView = view.findViewById(R.id.foodfragment_recyclerview);
                recyclerView.setHasFixedSize(true);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());


                loadAdapter(mealObject);
            }
            else
            {
                // A meal id that matches no meal leaves the placeholders, as without arguments.
                mealObject = new MealObject("");
            }
        }

        else
        {
            mealObject = new MealObject("");
        }
    }

    private void updateToolbar(String title, String sub)
    {
        // Sent through LocalBroadcastManager with action "toolbar", so only receivers registered
        // in this process for that action get it.
        Intent intent = new Intent("toolbar");
        intent.putExtra("title", title);
        intent.putExtra("subtitle", sub);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Replaces the reference meal, builds a fresh editable copy and a new AFood over it, then
     * restyles the button for the new pair. Needs recyclerView, which onViewCreated sets only when
     * the argument meal id resolved to a meal.
     */
    public void loadAdapter(MealObject nmealobj)
    {
        mealObject = nmealobj;
        eMealObject = cloneMeal(mealObject);

        AFood adapter = new AFood(eMealObject, this, context);
        recyclerView.setAdapter(adapter);

        changeColor(compareMeals());
    }

    /**
     * Round-trips the meal through GsonF's string form; the result is what the adapter edits,
     * while mealObject stays the reference that compareMeals checks against.
     */
    public MealObject cloneMeal(MealObject meal)
    {
        String mealStr = GsonF.serializeMealObject(meal);
        return GsonF.getMealObject(mealStr);
    }

    /**
     * Returns a string resource id that doubles as a status. Example: if the user removes an
     * ingredient and the result has the same ingredients as another meal in getMealObjectList, the
     * loop stops there and returns fooditem_disable; if no meal matches, R.string.save is
     * returned; with no change at all, fooditem_ready.
     */
    public int compareMeals()
    {
        if(!mealObject.hasSameIngredients(eMealObject))
        {
            int str = R.string.save;

            for(MealObject mo : foodFunctions.getMealObjectList())
            {
                if(eMealObject.hasSameIngredients(mo))
                {
                    str = R.string.fooditem_disable;
                    break;
                }
            }

            return str;
        }

        else
        {
            return R.string.fooditem_ready;
        }
    }

    public void changeColor(int status)
    {
        String check = button.getText().toString();
        // Nothing changes when the button text already equals the bare label for status.
        if(!check.equals(context.getString(status)))
        {
            // The cast requires the button background to be a ColorDrawable.
            int colorFrom = ((ColorDrawable)button.getBackground()).getColor();
            String str = context.getString(status) + " ($ " + Utils.getDecimalFormat(eMealObject.getPrice()) + ")";

            int colorTo;

            if(status == R.string.fooditem_ready)
            {
                showSaveButton(false);
                colorTo = ContextCompat.getColor(context, R.color.accent);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.check), null);
            }

            else if(status == R.string.save)
            {
                // The save status keeps the ready label and check icon on the main button and only
                // adds the save button, so the edited meal can be either ordered or saved.
                showSaveButton(true);
                str = context.getString(R.string.fooditem_ready) + " ($ " + Utils.getDecimalFormat(eMealObject.getPrice()) + ")";

                colorTo = ContextCompat.getColor(context, R.color.accent);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.check), null);
            }

            else
            {
                // fooditem_disable: red background and download icon; a click then loads the
                // matching meal.
                showSaveButton(false);
                colorTo = ContextCompat.getColor(context, R.color.colorRedMaterial);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.download), null);
            }

            button.setText(str);


            // Fades from the current background color to the status color over Def.anim_duration.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(Def.anim_duration);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animator)
                {
                    button.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });

            colorAnimation.start();
        }
    }

    public void showSaveButton(boolean visible)
    {
        AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        if(visible)
        {
            saveButton.setVisibility(View.VISIBLE);
        }

        else
        {
            saveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void _AFoodUpdateMealObject()
    {
        // Both adapters report an edit the same way: recheck the status and restyle.
        changeColor(compareMeals());
    }

    @Override
    public void _SubAFoodUpdateMealObject()
    {
        changeColor(compareMeals());
    }

    /**
     * Implemented by the host activity: one call receives a meal to save, the other is made after
     * a meal goes to the cart.
     */
    public interface OnSendDataFromFragment
    {
        void _FFoodSaveUserMeal(MealObject mo);
        void _FFoodSetLastFragment();
    }
}
