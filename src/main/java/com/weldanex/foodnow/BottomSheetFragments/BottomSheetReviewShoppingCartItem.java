/*
 * Shows a bottom sheet for reviewing one cart item: image, title, ingredient description, unit
 * price, quantity and total. The user can change the quantity and type a comment. Results go back
 * to the host context through OnSendDataFromBottomSheetDialogFragment. The meal arrives as JSON
 * under Def.bundle_mealobject and the restaurant id under Def.bundle_restid. Each quantity click
 * changes mealObject, refreshes the price labels through updateTextviews and is reported at once
 * with _bSDReviewQuaUpdate. Comments are kept in the global Vars.mealsComments, keyed by meal id,
 * rather than in the meal. On send, itemUpdated compares against the values captured at load and
 * passes either the meal or null to _bSDReview.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.FoodIngredient;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;

public class BottomSheetReviewShoppingCartItem extends BottomSheetDialogFragment
{
    /**
     * Parsed near the end of onViewCreated. The button listeners registered earlier read it only
     * when clicked, which happens after onViewCreated has finished.
     */
    private MealObject mealObject;
    private Context context;
    private String restaurantid;
    /**
     * The quantity when the sheet opened. itemUpdated compares the current quantity against it.
     */
    private int loadedQua;
    /**
     * The comment when the sheet opened, never null. itemUpdated compares the current comment
     * against it.
     */
    private String loadedComments;
    private TextView quantity;
    private TextView unitfee;
    private TextView totalfee;
    Button sendbutton;

    private OnSendDataFromBottomSheetDialogFragment mSendData; //listener field

    public interface OnSendDataFromBottomSheetDialogFragment
    {
        void _bSDReview(String restaurantid, MealObject mealObject);
        void _bSDReviewQuaUpdate(String restaurantid, MealObject mealObject);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The pre-Lollipop layout uses plain Buttons with the same ids. onViewCreated must branch
        // on the same test so its view types match the inflated views.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            return inflater.inflate(R.layout.modal_bottom_sheet_review_item, container, false);
        }
        else
        {
            return inflater.inflate(R.layout.modal_bottom_sheet_review_item_prelollipop, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept so updateTextviews can resolve string resources.
        context = getContext();
        Bundle args = getArguments();

        if(args != null) {
            restaurantid = args.getString(Def.bundle_restid);
        }

        try
        {
            // The host context is expected to implement the interface. A failed cast is only
            // logged.
            mSendData = (OnSendDataFromBottomSheetDialogFragment)context;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            FloatingActionButton fabremove = view.findViewById(R.id.mbs_review_fabremove);
            FloatingActionButton fabadd = view.findViewById(R.id.mbs_review_fabadd);

            fabadd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The quantity is stored as a String, so each click parses it, adds one and
                    // writes it back. For example, "2" becomes "3", and the labels are refreshed
                    // before the host is told.
                    int q = Integer.valueOf(mealObject.getQua());
                    mealObject.setQua(String.valueOf(q + 1));
                    updateTextviews();
                    mSendData._bSDReviewQuaUpdate(restaurantid, mealObject);
                }
            });

            fabremove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int q = Integer.valueOf(mealObject.getQua());
                    // Decrementing stops at zero. At "0" the click changes nothing and sends
                    // nothing, so zero is a reachable quantity.
                    if(q > 0)
                    {
                        mealObject.setQua(String.valueOf(q - 1));
                        updateTextviews();
                        mSendData._bSDReviewQuaUpdate(restaurantid, mealObject);
                    }
                }
            });
        }
        else
        {
            // Same ids as the Lollipop layout, typed as Button for the older layout.
            Button bremove = view.findViewById(R.id.mbs_review_fabremove);
            Button badd = view.findViewById(R.id.mbs_review_fabadd);

            // Same add logic as the Lollipop branch, here on a plain Button.
            badd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int q = Integer.valueOf(mealObject.getQua());
                    mealObject.setQua(String.valueOf(q + 1));
                    updateTextviews();
                    mSendData._bSDReviewQuaUpdate(restaurantid, mealObject);
                }
            });

            // Same remove logic as the Lollipop branch, stopping at zero.
            bremove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int q = Integer.valueOf(mealObject.getQua());
                    if(q > 0)
                    {
                        mealObject.setQua(String.valueOf(q - 1));
                        updateTextviews();
                        mSendData._bSDReviewQuaUpdate(restaurantid, mealObject);
                    }
                }
            });
        }

        ImageView imageView = view.findViewById(R.id.mbs_review_img);
        TextView title = view.findViewById(R.id.mbs_review_title);
        TextView description = view.findViewById(R.id.mbs_review_description);
        unitfee = view.findViewById(R.id.mbs_review_unitfee);
        quantity = view.findViewById(R.id.mbs_review_quantity);
        totalfee = view.findViewById(R.id.mbs_review_fee);

        TextView commentstitle = view.findViewById(R.id.mbs_addcomment_title);
        // The layout shared with the comment sheet gets the single-item title here.
        commentstitle.setText(R.string.mbs_addc_title_sinle);
        Button cancelbutton = view.findViewById(R.id.mbs_addcomment_cancel_button);
        // INVISIBLE keeps the button's space in the layout. The listener set below stays attached,
        // but a hidden button cannot be clicked.
        cancelbutton.setVisibility(View.INVISIBLE);

        sendbutton = view.findViewById(R.id.mbs_addcomment_send_button);
        final EditText comment = view.findViewById(R.id.mbs_addcomment_edittext);

        cancelbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSendData._bSDReview(restaurantid, null);
            }
        });

        sendbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               // Sending an unchanged item reports null, which is the same result as the cancel
               // handler.
               if(itemUpdated())
               {
                   mSendData._bSDReview(restaurantid, mealObject);
               }
               else
               {
                   mSendData._bSDReview(restaurantid, null);
               }
            }
        });

        if(args!= null)
        {
            // Everything below depends on the parsed meal. When it is null, the labels keep their
            // inflated text and no comment watcher is added.
            mealObject = GsonF.getMealObject(args.getString(Def.bundle_mealobject));

            if (mealObject != null)
            {
                Functions functions = new Functions(getContext());
                functions.loadBitmap(imageView, mealObject.getAscendent(), mealObject.getId());

                // Baseline captured before any click, so later quantity changes can be detected.
                loadedQua = Integer.valueOf(mealObject.getQua());
                loadedComments = Vars.mealsComments.get(mealObject.getId());
                // A meal with no stored comment gets "" as its baseline, matching how itemUpdated
                // reads a missing entry.
                if(loadedComments == null)
                {
                    loadedComments = "";
                }

                functions.loadBitmap(imageView, mealObject.getAscendent(), mealObject.getId());
                title.setText(mealObject.getId());

                StringBuilder sb = new StringBuilder();
                FoodFunctions ff = new FoodFunctions(getContext());
                String s;

                // Combos get a description built by FoodFunctions.getMealsDescription. Other meals
                // get one block per ingredient group that appears in the meal's food map.
                if (mealObject.getCombo() != null)
                {
                    sb.append(ff.getMealsDescription(restaurantid, mealObject));
                }
                else
                {
                    // Groups are visited in the order getFoodIngredientList returns them, and only
                    // those whose title is a key in getFoodMap are written.
                    for (FoodIngredient fi : ff.getFoodIngredientList(restaurantid))
                    {
                        String fiid = fi.getTitle();
                        if (mealObject.getFoodMap().containsKey(fiid))
                        {
                            sb.append(fiid).append("\n ");

                            for (int i = 0; i < fi.getIngredients().size(); i++)
                            {
                                Long fmap = mealObject.getFoodMap().get(fiid);
                                // Bit i of the group's Long marks ingredient i as chosen. For
                                // example, a value of 5 (binary 101) selects ingredients 0 and 2,
                                // and 2 (binary 10) selects only ingredient 1.
                                Long bPosition = (long) Math.pow(2, i);
                                if (fmap != null && (fmap & bPosition) == bPosition)
                                {
                                    sb.append(ff.getIngredientName(fiid, i)).append(", ");
                                }
                            }
                            // Only a group shown here has a trailing ", " or "\n " to trim.
                            s = sb.toString();
                            // The cut always removes the builder's last two characters. For
                            // example, "Salsa\n Red, Green, " becomes "Salsa\n Red, Green", and
                            // the following "\n" ends the group's block.
                            if (s.length() > 2)
                            {
                                s = s.substring(0, s.length() - 2);
                            }
                            sb = new StringBuilder(s);
                            sb.append("\n");
                        }
                    }
                }
                s = sb.toString();

                // Only combo text is parsed as HTML. The two-argument fromHtml exists from API 24,
                // so older devices use the one-argument form.
                if (mealObject.getCombo() != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        description.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY));
                    }
                    else
                    {
                        description.setText(Html.fromHtml(s));
                    }
                }
                else
                {
                    if (s.equals("\n\n\n"))
                    {
                        s = "";
                    }
                    // Non-combo text is shown as plain text, keeping its newlines.
                    description.setText(s);
                }

                // First fill of the three price labels. Later refreshes come from the quantity
                // buttons.
                updateTextviews();

                comment.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                        // Written on every change, so the text stays in Vars.mealsComments even if
                        // the sheet closes without sending.
                        Vars.mealsComments.put(mealObject.getId(), charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {

                    }
                });
            }
        }
    }

    private void updateTextviews()
    {
        // The unit price string is shown as stored; only the total goes through formatting.
        String s = context.getString(R.string.mbs_review_unit_fee) + " $ " + mealObject.getPrice();
        unitfee.setText(s);

        s = context.getString(R.string.card_quantity) + " " + mealObject.getQua();
        quantity.setText(s);

        // The total is the price parsed as a double times the integer quantity. For example, price
        // "12.5" with quantity "3" gives 37.5 before Utils.getDecimalFormat formats it.
        s = context.getString(R.string.mbs_review_fee) + " $ " + Utils.getDecimalFormat(Utils.doubleValue(mealObject.getPrice()) * Integer.valueOf(mealObject.getQua()));
        totalfee.setText(s);
    }

    private boolean itemUpdated()
    {
        // Raising the quantity and lowering it back to the opening value counts as unchanged.
        // A comment never written reads as "", as the baseline does.
        String comments = Vars.mealsComments.get(mealObject.getId());
        // For example, a loaded quantity of 2 that is now 3 gives true. Quantity 2 with the
        // comment changed from "" to "no onion" also gives true.
        return (loadedQua != Integer.valueOf(mealObject.getQua())
                || !loadedComments.equals(comments == null ? "" : comments));
    }
}
