/*
 * Runs a phone sign-up screen that fills name, phone and email from the stored account, lets the
 * user pick a city, and moves the account's register status through a server exchange and an SMS
 * code check. signup is the central state machine: it saves the edited fields, then, by register
 * status, sends a register request, waits up to a minute for a six-digit code, restarts at regInit
 * after a phone change, or offers to continue. requestRegister posts the account and, on the main
 * thread, advances the status from the server's reply and notifies the host through Callback. The
 * shared account field is edited by signup and replaced from Preferences by showSmsField, setSms
 * and startVerification.
 */
package com.weldanex.foodnow.Register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.weldanex.foodnow.AndroidOSFunctions.OSFunctions;
import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.HttpRequest.HttpRequest;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.Cities;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentSignup extends Fragment
{
    private EditText etName, etPhone, etEmail, etSMS;
    private Button button;
    /**
     * Working copy of the stored account; signup edits and saves it, and several methods replace
     * it by reloading it from Preferences.
     */
    private Account account;
    private Context context;
    private Preferences preferences;
    private Spinner citiesSpinner;

    private ProgressBar progressBar;
    private TextView progress;
    /**
     * Root view kept so snackbars can be anchored from listeners and network callbacks.
     */
    private View view;
    private Callback callback;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.account_f_signup, container, false);
    }

    /**
     * Binds the views, loads the stored account and wires the listeners; signup, updateCitiesList
     * and the public SMS methods all rely on the fields set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // The context must implement Callback; otherwise this cast throws ClassCastException when
        // the view is created.
        callback = (Callback)context;
        this.view = view;
        preferences = new Preferences(context);
        account = preferences.getAccount();
        etName = view.findViewById(R.id.et_account_name);
        etSMS = view.findViewById(R.id.et_account_sms);
        progressBar = view.findViewById(R.id.account_progressbar);
        progress = view.findViewById(R.id.account_progresstext);
        citiesSpinner = view.findViewById(R.id.account_spinner_cities);
        TextView terms = view.findViewById(R.id.account_terms_conditions);
        terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        terms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app.example/avisos/terminos_condiciones.pdf"));
                context.startActivity(intent);
            }
        });
        etPhone = view.findViewById(R.id.et_account_phone);
        // Keeps the phone at most 10 characters. In onTextChanged the last argument is the number
        // of characters just inserted, so a single paste of more than 10 is cut with a warning;
        // afterTextChanged cuts any longer result, such as typing an eleventh digit. Pasting
        // 123456789012 leaves 1234567890. setText re-enters this watcher, but the new text is 10
        // long, so neither check fires again.
        etPhone.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                if(i2 > 10)
                {
                    Snackbar.make(view, context.getString(R.string.snack_maxPhoneLenght), Snackbar.LENGTH_LONG).show();
                    String phoneN = charSequence.toString().substring(0, 10);
                    etPhone.setText(phoneN);
                    etPhone.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if(editable.length() > 10)
                {
                    String phoneN = editable.toString().substring(0, 10);
                    etPhone.setText(phoneN);
                }
            }
        });
        etEmail = view.findViewById(R.id.et_account_email);
        button = view.findViewById(R.id.account_signup_register);
        // A null account leaves the fields empty and the button in its layout state.
        if(account != null)
        {
            switch(account.getRegisterStatus())
            {
                // With status regComplete the profile fields are locked and the register controls
                // are hidden. Any other status shows the register button.
                case Def.regComplete:
                    etName.setEnabled(false);
                    etPhone.setEnabled(false);
                    etEmail.setEnabled(false);
                    button.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    break;
                default:
                    button.setText(context.getString(R.string.account_register));
                    button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_plus, 0);
                    button.setVisibility(View.VISIBLE);
                    break;
            }

            // The stored values are shown for every status, including the locked regComplete case.
            etName.setText(account.getName());
            etPhone.setText(account.getPhone());
            etEmail.setText(account.getEmail());
        }
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                signup();
                new OSFunctions(context).showSoftKeyboard(button, false);
            }
        });
    }

    /**
     * Rebuilds the city spinner from the stored cities on each resume, so a list saved while the
     * fragment was paused is shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateCitiesList(preferences.retreiveCities());
    }

    /**
     * A null or empty list leaves the spinner untouched. Otherwise the stored city is selected if
     * the list holds it; if not, or if none is stored, the first city is selected and stored, so
     * once a non-empty list arrives a city is always saved.
     */
    public void updateCitiesList(Cities cities)
    {
        final Cities finalCities = cities;
        if(cities != null && cities.getCityL().size() != 0)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cities.getCityL());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citiesSpinner.setAdapter(adapter);
            String city = preferences.getCity();
            if(!city.equals("") && cities.getCityL().contains(city))
            {
                citiesSpinner.setSelection(cities.getCityL().indexOf(city));
            }
            else
            {
                citiesSpinner.setSelection(0);
                preferences.setCity(finalCities.getCityL().get(0));
            }
            citiesSpinner.setEnabled(true);
            citiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    String ncity = finalCities.getCityL().get(i);
                    // Only a real change clears and stores the city and asks the host to update
                    // its menu; a selection event for the city already stored, such as one for the
                    // setSelection above, does nothing.
                    if(!preferences.getCity().equals(ncity))
                    {
                        preferences.clearCity();
                        preferences.setCity(ncity);
                        callback._updateMenu();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });
        }
    }

    // Six-digit code in the range 100000..999999
    private String getSnCode()
    {
        // nextInt(900000) yields 0..899999, and adding min shifts that range, so 0 becomes 100000
        // and 899999 becomes 999999.
        int min = 100000;
        return String.valueOf(new SecureRandom().nextInt(900000) + min);
    }

    /**
     * Reached from the button, setSms, startVerification and its own restarts. The three text
     * fields are written into account and saved before the status switch, so every branch and any
     * nested call work on the edited values.
     */
    private void signup()
    {
        // The old phone is read before it is overwritten, so later branches can tell whether the
        // user changed it.
        String prevPhone = account.getPhone();
        account.setName(etName.getText().toString());
        account.setPhone(etPhone.getText().toString());
        account.setEmail(etEmail.getText().toString());
        preferences.saveAccount(account);
        // This pattern must match the parse of the stored register date in the regWaitingSms
        // branch. It only has second precision, so the one-minute window is in whole seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
        switch(account.getRegisterStatus())
        {
            case Def.regInit:
                // A code left from an earlier attempt is cleared, so the next request does not
                // carry it.
                if(!account.getSmsCode().equals(""))
                {
                    account.setSmsCode("");
                    preferences.saveAccount(account);
                }
                // The snCode is generated only when empty, so retries keep the same value.
                if(account.getSnCode().equals(""))
                {
                    account.setSnCode(getSnCode());
                    preferences.saveAccount(account);
                }
                // The server is contacted only when the profile meets its minimum and a city is
                // stored. The date stored here starts the one-minute wait checked in the
                // regWaitingSms branch.
                if(account.hasMinReq() && !preferences.getCity().equals(""))
                {
                    callback._updateMenu();
                    preferences.storeRegisterDate(dateFormat.format(Calendar.getInstance().getTime()));
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    progress.setText(R.string.regpro_connecting);
                    requestRegister();
                }
                else
                {
                    // With a missing requirement or no stored city, nothing is sent; the bar is
                    // reset to an empty determinate state and the text asks for a complete
                    // profile.
                    progressBar.setProgress(0);
                    progressBar.setIndeterminate(false);
                    progress.setText(R.string.snack_incomplete_profile);
                }
                break;
            case Def.regWaitingSms:
                // The recursion cannot loop, because the phone was already written to the account
                // above, so the nested call sees the same old and new phone. Status regInit is
                // persisted by that call's saveAccount.
                if(!prevPhone.equals(etPhone.getText().toString()))
                {
                    account.setRegisterStatus(Def.regInit);
                    signup();
                }
                else
                {
                    boolean newRequest = false;
                    try
                    {
                        // A new request is made once a minute has passed since the last one
                        Date date = dateFormat.parse(preferences.retreiveRegisterDate());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.add(Calendar.MINUTE, 1);
                        date = calendar.getTime();
                        // The comparison is strict. With a stored date of 10:00:30 the deadline is
                        // 10:01:30: at 10:01:10 the code waits, at exactly 10:01:30 it still
                        // waits, and at 10:01:31 a new request is made.
                        if(Calendar.getInstance().getTime().after(date))
                        {
                            newRequest = true;
                        }
                        else
                        {
                            progressBar.setIndeterminate(true);
                            progress.setText(R.string.regpro_waitingsms);
                            showSmsField();
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse failure is only logged; newRequest stays false, so the entered
                        // code is still checked below.
                        e.printStackTrace();
                    }
                    if(!newRequest)
                    {
                        String sms = etSMS.getText().toString();
                        // Exactly six characters are required. The code is saved on the account
                        // before requestRegister serializes it; any other length shows the
                        // wrong-code message and sends nothing.
                        if(sms.length() == 6)
                        {
                            progressBar.setIndeterminate(true);
                            progress.setText(R.string.regpro_codeverification);
                            account.setSmsCode(sms);
                            preferences.saveAccount(account);
                            requestRegister();
                        }
                        else
                        {
                            Snackbar.make(view, R.string.snack_register_wrongcode, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Once the minute has elapsed, the account falls back to regInit and is
                        // saved. The nested call then stores a fresh register date and sends a new
                        // register request.
                        account.setRegisterStatus(Def.regInit);
                        preferences.saveAccount(account);
                        signup();
                    }
                }
                break;
            // Any other status, such as regSmsResponse or regComplete: a changed phone restarts at
            // regInit, otherwise the user is told the profile is complete and offered an action
            // that hands control to the host through _registerComplete.
            default:
                if(!prevPhone.equals(etPhone.getText().toString()))
                {
                    account.setRegisterStatus(Def.regInit);
                    signup();
                }
                else
                {
                    Snackbar.make(view, R.string.snack_complete_profile, Snackbar.LENGTH_SHORT).setActionTextColor(ContextCompat.getColor(context, R.color.colorPrimary)).setAction(R.string.goto_categories, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            callback._registerComplete();
                        }
                    }).show();
                }
                break;
        }
    }

    /**
     * Switches the screen to code entry only while the SMS field is hidden, so repeated calls from
     * signup's waiting branch change nothing. The account is reloaded only on that first switch.
     */
    public void showSmsField()
    {
        if(etSMS.getVisibility() != View.VISIBLE)
        {
            progressBar.setIndeterminate(true);
            progress.setText(R.string.regpro_waitingsms);
            etSMS.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            button.setText(context.getString(R.string.account_verify));
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_check, 0);
            // Replaces the working account with the saved copy, so later signup calls see the
            // status that requestRegister just saved.
            account = preferences.getAccount();
        }
    }

    /**
     * Fills in a received code and starts verification. The account is reloaded, given the code
     * and status regWaitingSms, and saved before the deferred signup reads it.
     */
    public void setSms(String sms)
    {
        button.setVisibility(View.VISIBLE);
        button.setText(context.getString(R.string.account_verify));
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.account_check, 0);
        account = preferences.getAccount();
        etSMS.setVisibility(View.VISIBLE);
        etSMS.setText(sms);
        account.setSmsCode(sms);
        account.setRegisterStatus(Def.regWaitingSms);
        preferences.saveAccount(account);
        progressBar.setIndeterminate(true);
        progress.setText(R.string.regpro_codeverification);
        // Deferring the call lets the SMS field and button updates take effect before signup runs.
        // By then the saved status is regWaitingSms, so signup takes the verification path.
        etSMS.postOnAnimation(new Runnable()
        {
            @Override
            public void run()
            {
                signup();
            }
        });
    }

    /**
     * Reloads the account from Preferences and runs signup, which acts on whatever register status
     * is saved.
     */
    public void startVerification()
    {
        progressBar.setIndeterminate(true);
        progress.setText(R.string.regpro_startverification);
        account = preferences.getAccount();
        signup();
    }

    /**
     * Passes the account, serialized by GsonF at call time, to HttpRequest.register, then starts
     * the request with a listener. Callers therefore set and save fields and codes before calling
     * this.
     */
    private void requestRegister()
    {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.register(GsonF.serializeAccount(account));
        httpRequest.startRegister(new StringRequestListener()
        {
            @Override
            public void onResponse(String response)
            {
                final Account responseAccount = GsonF.parseAccount(response);
                // A null parse result shows the same generic register error as a network failure
                // and leaves the status unchanged.
                if(responseAccount != null)
                {
                    // The status switch is posted to the main looper, so the view and Preferences
                    // updates run on the UI thread whichever thread delivers the response.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switch(responseAccount.getRegisterStatus())
                            {
                                // A reply of regInit means the request was accepted, so the local
                                // account moves to regWaitingSms and waits for the SMS code. A
                                // reply of regWaitingSms marks it finished as regSmsResponse.
                                // Any other status is ignored.
                                case Def.regInit:
                                    callback._registerStart();
                                    account.setRegisterStatus(Def.regWaitingSms);
                                    preferences.saveAccount(account);
                                    showSmsField();
                                    break;
                                case Def.regWaitingSms:
                                    account.setRegisterStatus(Def.regSmsResponse);
                                    preferences.saveAccount(account);
                                    // _registerComplete is posted again, so it runs in a later
                                    // main-loop turn, after the status save and this switch have
                                    // finished.
                                    new Handler(Looper.getMainLooper()).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            callback._registerComplete();
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
                else
                {
                    Snackbar.make(view, R.string.regerror_message, Snackbar.LENGTH_SHORT).show();
                }
            }

            // A failed request only shows a short error. The status is not changed, so pressing
            // the button again retries from the same state.
            @Override
            public void onError(ANError anError)
            {
                Snackbar.make(view, R.string.regerror_message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Hooks the host implements. _updateMenu runs after a city change or when a register request
     * starts, _registerStart when the server accepts a request, and _registerComplete when the
     * server confirms the code or the user takes the snackbar action.
     */
    public interface Callback
    {
        void _registerComplete();
        void _registerStart();
        void _updateMenu();
    }
}
