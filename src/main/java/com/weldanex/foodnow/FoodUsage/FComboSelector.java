/*
 * Lets the user fill a combo, identified by an id in the fragment arguments, with meals before
 * adding it to the cart. After loading the combo, it records how many meals it needs, clears its
 * meal map and shows its image and an AComboContainer list. The adapter reports each pick or
 * unpick through _comboElementAdd, which keeps a running count and shows the finish button only at
 * the exact maximum. Finishing copies the selections from the adapter's auxiliary combos into the
 * combo and passes it to the host, which must implement OnSendDataFromFragment.
 */
package com.weldanex.foodnow.FoodUsage;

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
import android.widget.ImageView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.Combo;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Vars;

import java.util.HashMap;
import java.util.List;

public class FComboSelector extends Fragment implements AComboSelector.OnSendDataFromAdapter{

    private AComboContainer adapter;
    private Button finishButton;
    private Combo combo;
    private Context context;
    private OnSendDataFromFragment mSendData;

    /**
     * Number of meals the combo needs, and the number picked so far.
     */
    private int comboEMax = 0;
    private int comboE = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_combo_selector, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast without a check; a host that does not implement the interface throws
        // ClassCastException here.
        mSendData = (OnSendDataFromFragment) getContext();

        Bundle bundle = getArguments();

        context = getContext();

        // Without arguments or a combo id, nothing is built and the finish button stays unwired.
        if(bundle != null && bundle.containsKey(Def.bundle_comboid)){

            String comboid = bundle.getString(Def.bundle_comboid);

            FoodFunctions foodFunctions = new FoodFunctions(context);

            combo = foodFunctions.getCombo(comboid);

            if(combo == null){

                mSendData._fcomboError();

            } else {

                comboEMax = foodFunctions.getMaxMealsinCombo(combo);
                // Clearing the map starts the combo with no selections; the finish click fills it
                // from the adapter.
                combo.setMeals(new HashMap<String, List<String>>());

                ImageView imageView = view.findViewById(R.id.fcombo_img);

                new Functions(context).loadBitmap(imageView, Vars.restaurant.getId(), comboid);

                adapter = new AComboContainer(combo, this, context);

                RecyclerView recyclerView = view.findViewById(R.id.fcombo_recyclerview);
                recyclerView.setHasFixedSize(false);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

                recyclerView.setAdapter(adapter);

                // Posting to the view queues the callback on the UI thread, so the host hears of
                // completion after onViewCreated returns rather than during it.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSendData._fcomboLoadComplete();
                    }
                });

            }

            finishButton = view.findViewById(R.id.fcombo_button);
            // Stays hidden until _comboElementAdd sees the count reach the maximum.
            finishButton.setVisibility(View.GONE);

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Selections are copied by meal type. If several auxiliary combos share a
                    // type, the last one's list wins.
                    for(Combo c: adapter.getAuxComboList()){

                        for(String mtype: c.getMeals().keySet()){

                            HashMap<String,List<String>> mealM = combo.getMeals();

                            mealM.put(mtype,c.getMeals().get(mtype));

                            combo.setMeals(mealM);

                        }

                    }

                    mSendData._fcomboAddToCart(combo);
                }
            });

        }

    }

    /**
     * true counts a pick and false an unpick. With a maximum of 3, the third pick shows the
     * button, and a fourth pick or any unpick hides it again.
     */
    @Override
    public void _comboElementAdd(boolean add) {
        if(add){
            comboE++;
        } else {
            comboE--;
        }

        if(comboEMax == comboE){
            finishButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.GONE);
        }

    }

    public interface OnSendDataFromFragment{
        void _fcomboAddToCart(Combo combo);
        void _fcomboError();
        void _fcomboLoadComplete();
    }

}
