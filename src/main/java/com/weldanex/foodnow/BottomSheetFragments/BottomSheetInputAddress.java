/*
 * Collects an address the user types and passes it, trimmed, to the host, which must implement
 * Callback because getContext() is cast to it when the view is created. The Search button and the
 * keyboard's search action both end in sendAddress, which ignores blank text and closes the
 * keyboard before calling back.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldanex.foodnow.AndroidOSFunctions.OSFunctions;
import com.weldanex.foodnow.R;

/**
 * Bottom sheet where the user types an address to look up on the map. The host gets the text
 * through Callback.
 */
public class BottomSheetInputAddress extends BottomSheetDialogFragment
{
    public interface Callback
    {
        void _bshInputAddress(String addressString);
    }

    /**
     * Both fields are set in onViewCreated; sendAddress reads them, so it only works once the view
     * exists.
     */
    private Callback callback;
    private EditText editText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottomsheet_input_address, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        callback = (Callback) getContext();
        editText = view.findViewById(R.id.bsia_edittext);
        Button search = view.findViewById(R.id.bsia_search_button);

        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendAddress();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the search action is consumed; returning false for others leaves the
                // EditText's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    sendAddress();
                    return true;
                }
                return false;
            }
        });
    }

    private void sendAddress()
    {
        String address = editText.getText().toString().trim();
        // Blank or whitespace-only text does nothing: the keyboard stays and no callback is made.
        if (address.equals(""))
        {
            return;
        }
        // The keyboard is hidden before the callback, so it is already closing when the host
        // reacts.
        new OSFunctions(getContext()).showSoftKeyboard(editText, false);
        callback._bshInputAddress(address);
    }
}
