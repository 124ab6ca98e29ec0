/*
 * Shows a bottom sheet where the user types a comment for one meal, then hands the result to the
 * host context through OnSendDataFromBottomSheetDialogFragment. onViewCreated reads the meal id
 * from the fragment arguments, casts the context to the listener and wires both buttons. Send
 * passes the typed text only when a meal id is present. Cancel passes the same id with a null
 * comment.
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

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.R;

public class BottomSheetAddComments extends BottomSheetDialogFragment
{
    /**
     * Read from the arguments under Def.bundle_mealid. It stays null when no arguments were given,
     * which makes the send button do nothing.
     */
    private String mealid = null;
    private OnSendDataFromBottomSheetDialogFragment mSendData; //listener field

    public interface OnSendDataFromBottomSheetDialogFragment
    {
        void _bSAddComm(String mealid, String comments);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.modal_bottom_sheet_add_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();

        if(args != null)
        {
            mealid = args.getString(Def.bundle_mealid);
        }

        try
        {
            // The host context is expected to implement the interface. A failed cast is only
            // logged, so both buttons end up calling through a null listener.
            mSendData = (OnSendDataFromBottomSheetDialogFragment)getContext();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final EditText editText = view.findViewById(R.id.mbs_addcomment_edittext);
        Button sendbutton = view.findViewById(R.id.mbs_addcomment_send_button);
        Button cancelbutton = view.findViewById(R.id.mbs_addcomment_cancel_button);

        sendbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Send is ignored when mealid is null or "". The comment text itself may be empty
                // and is still sent.
                if(mealid != null && !mealid.equals(""))
                {
                    mSendData._bSAddComm(mealid, editText.getText().toString());
                }
            }
        });

        cancelbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel reports a null comment with the current meal id, which may itself be
                // null.
                mSendData._bSAddComm(mealid, null);
            }
        });
    }
}
