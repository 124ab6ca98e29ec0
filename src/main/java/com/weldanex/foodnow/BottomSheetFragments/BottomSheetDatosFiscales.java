/*
 * Fills the five fields from the stored DatosFiscales when there is one, and on Save trims the
 * text, upper-cases the RFC and rejects an empty RFC or legal name with a field error. A valid
 * entry is written to Preferences first and then passed to the host, which must implement the
 * callback interface because getContext() is cast to it.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldanex.foodnow.Account.DatosFiscales;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

/**
 * Bottom sheet for the tax-invoice data. It shows the stored data, saves what is typed and hands
 * it to the host through OnSendDataFromBottomSheetDialogFragment. RFC and legal name are required.
 */
public class BottomSheetDatosFiscales extends BottomSheetDialogFragment
{
    public interface OnSendDataFromBottomSheetDialogFragment
    {
        /**
         * Called once per successful save, with the same object that was just stored.
         */
        void _datosFiscalesFilled(DatosFiscales datosFiscales);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottomsheet_datos_fiscales, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The cast runs when the view is created, so a host without the interface fails here,
        // before any save.
        final OnSendDataFromBottomSheetDialogFragment callback = (OnSendDataFromBottomSheetDialogFragment) getContext();
        final Preferences preferences = new Preferences(getContext());

        final EditText rfc = view.findViewById(R.id.bsdf_rfc);
        final EditText razonSocial = view.findViewById(R.id.bsdf_razonsocial);
        final EditText email = view.findViewById(R.id.bsdf_email);
        final EditText domicilio = view.findViewById(R.id.bsdf_domicilio);
        final EditText cp = view.findViewById(R.id.bsdf_cp);
        Button save = view.findViewById(R.id.bsdf_save);

        // null means nothing was saved yet; the fields then keep whatever the layout gives them.
        DatosFiscales stored = preferences.getDatosFiscales();
        if (stored != null)
        {
            rfc.setText(stored.getRfc());
            razonSocial.setText(stored.getRazonSocial());
            email.setText(stored.getEmail());
            domicilio.setText(stored.getDomicilio());
            cp.setText(stored.getCp());
        }

        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimmed and upper-cased, so " abc010101xx1 " becomes "ABC010101XX1".
                String srfc = rfc.getText().toString().trim().toUpperCase();
                String srazon = razonSocial.getText().toString().trim();
                // Checks run in order, so with both fields empty only the RFC error shows; each
                // return leaves nothing stored and no callback made.
                if (srfc.equals(""))
                {
                    rfc.setError(getString(R.string.bsdf_missing_rfc));
                    return;
                }
                if (srazon.equals(""))
                {
                    razonSocial.setError(getString(R.string.bsdf_missing_razonsocial));
                    return;
                }
                // E-mail, address and postal code are optional and stored trimmed, possibly empty.
                DatosFiscales datosFiscales = new DatosFiscales(srfc, srazon,
                        email.getText().toString().trim(),
                        domicilio.getText().toString().trim(),
                        cp.getText().toString().trim());
                // Saved before the callback, so Preferences already holds the new data when the
                // host receives it.
                preferences.saveDatosFiscales(datosFiscales);
                callback._datosFiscalesFilled(datosFiscales);
            }
        });
    }
}
