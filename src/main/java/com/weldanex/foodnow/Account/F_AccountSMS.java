/*
 * Takes an SMS code for the stored account, either typed and confirmed with the verify button or
 * passed in through setSMS. Either way it writes the code into the Account from Preferences, saves
 * it and tells the host through Callback._SMSVerify. The host context must implement Callback.
 * setSMS depends on onViewCreated having already set the account, field and preferences.
 */
package com.weldanex.foodnow.Account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

public class F_AccountSMS extends Fragment{
    public interface Callback{
        void _SMSVerify();
        void _SMSGoToCategories();
    }

    private EditText etSMS;

    private Preferences preferences;

    private Account account;

    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_f_sms, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callback = (Callback) getContext();

        etSMS = view.findViewById(R.id.et_account_sms);

        preferences = new Preferences(getContext());
        account = preferences.getAccount();

        view.findViewById(R.id.account_signup_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account.setSmsCode(etSMS.getText().toString());
                preferences.saveAccount(account);
                callback._SMSVerify();
            }
        });

    }

    private void verify(){
        preferences.saveAccount(account);
        callback._SMSVerify();
    }

    /**
     * Fills the field as well, so the screen shows the code that was saved and verified with no
     * tap needed.
     */
    public void setSMS(String sms){
        account.setSmsCode(sms);
        etSMS.setText(sms);
        verify();
    }
}
