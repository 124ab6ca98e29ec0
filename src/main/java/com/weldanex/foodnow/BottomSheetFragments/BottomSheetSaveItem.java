/*
 * Shows a bottom sheet that lets the user save a meal under a new name and passes the result back
 * to the host context through OnSendDataFromBottomSheetDialogFragment. onViewCreated binds the
 * host to that interface, reads the meal as JSON from the arguments through GsonF, and wires the
 * save and cancel buttons. Saving rewrites the meal's description and id. requestSaveMealObject
 * then rejects the name if another meal under the same ascendent matches it; otherwise it hands
 * the edited meal to _bSDSave. Cancelling calls _bSDSave with null.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.R;

import java.util.List;

public class BottomSheetSaveItem extends BottomSheetDialogFragment {

    /**
     * Set from getContext() in onViewCreated and read by attachToActivity, the toasts and
     * requestSaveMealObject, so none of these may run before onViewCreated.
     */
    private Context context;

    public interface OnSendDataFromBottomSheetDialogFragment {
        void _bSDSave(MealObject mealObject);
        void _bSDCancel();
    }

    public MealObject mealObject;
    public OnSendDataFromBottomSheetDialogFragment mSendData;
    public EditText editText;

    /**
     * The cast works only when the host context implements the interface. Otherwise the exception
     * is printed and mSendData keeps its value, which is null on a fresh fragment, so the null
     * checks below skip the callback.
     */
    public void attachToActivity() {
        try {
            mSendData = (OnSendDataFromBottomSheetDialogFragment) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.modal_bottom_sheet_save_item,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // Must follow the line above, because attachToActivity casts the context that line stores.
        attachToActivity();

        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey(Def.bundle_mealobject))
                mealObject = GsonF.getMealObject(bundle.getString(Def.bundle_mealobject));
            // _bSDCancel fires when arguments exist but hold no meal key or GsonF yields null;
            // with no arguments at all nothing is reported.
            if (mealObject == null)
                mSendData._bSDCancel();
        }

        editText = view.findViewById(R.id.mbs_saveitem_edittext);
        Button save = view.findViewById(R.id.mbs_saveitem_save_button);
        Button cancel = view.findViewById(R.id.mbs_saveitem_cancel_button);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Functions(getContext()).hideSoftKeyboard(editText);
                // An empty name only shows a toast and leaves the sheet open; a name of only
                // spaces passes this check.
                if (editText.getText().toString().length() == 0) {
                    Toast toast = Toast.makeText(context, R.string.fooditem_snack_has_no_name, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // Order matters. The old ascendent and id go into the description before the
                    // id becomes the typed name. For example, ascendent "A" and id "B" give the
                    // description "A / B".
                    mealObject.setDesc(mealObject.getAscendent()+" / "+mealObject.getId());
                    mealObject.setId(editText.getText().toString());
                    requestSaveMealObject(mealObject);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSendData != null) {
                    // Cancel is reported as a save with a null meal, not through _bSDCancel.
                    mSendData._bSDSave(null);
                }
            }
        });
    }

    /**
     * Does nothing when the meal or its ascendent is null. Names are compared after lowercasing
     * and removing spaces, so "Pasta Bake" clashes with "pastabake". The first clash shows a toast
     * and returns without calling back.
     */
    private void requestSaveMealObject(MealObject mealObject) {
        if (mealObject != null && mealObject.getAscendent() != null) {
            List<MealObject> myList = new FoodFunctions(context).getMealObjectList(mealObject.getAscendent());
            for (MealObject mo : myList) {
                if (mo.getId().toLowerCase().replace(" ", "").equals(mealObject.getId().toLowerCase().replace(" ", ""))) {
                    Toast toast = Toast.makeText(context, R.string.fooditem_snack_name_already_exist, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            if (mSendData != null) {
                mSendData._bSDSave(mealObject);
            }
        }
    }
}
