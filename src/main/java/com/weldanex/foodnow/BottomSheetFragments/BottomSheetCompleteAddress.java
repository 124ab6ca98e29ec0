/*
 * Shows a bottom sheet form for finishing an address, prefilled from an AddressObj passed as JSON
 * in the fragment arguments. On save, every field is copied back into that object; a complete
 * address goes to the host through Callback._bsa_save. An incomplete one shows a Snackbar naming
 * the first empty field found. Cancel reports null through the same callback. When the boolean
 * argument is set, edits to street or locality also push the formatted address to
 * Callback._addrUpdated once the object meets its location requirement. onViewCreated sets
 * callback, addressObj and coordinator, and the listeners read those fields later.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

public class BottomSheetCompleteAddress extends BottomSheetDialogFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottomsheet_complete_new_address, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A host context that does not implement Callback makes this cast throw ClassCastException
        // while the view is being created.
        callback = (Callback)getContext();
        // notifyUser anchors its Snackbars to this coordinator, so it is looked up before any
        // listener can fire.
        coordinator = view.findViewById(R.id.bsa_coordinator);

        Bundle args = getArguments();
        if(args != null)
        {
            // The address arrives as JSON under Def.bundle. When parsing yields null, no field is
            // filled and neither button gets a listener.
            addressObj = GsonF.getAddressObj(args.getString(Def.bundle));
            if(addressObj != null)
            {
                // Only street, locality, sublocality and zipcode are prefilled. The id, number,
                // intnumber and comments fields start empty.
                final EditText id = view.findViewById(R.id.bsa_id);
                final EditText street = view.findViewById(R.id.bsa_street);
                street.setText(addressObj.getStreet());
                final EditText locality = view.findViewById(R.id.bsa_locality);
                String loc = addressObj.getLocality();
                // A missing or empty locality falls back to the city stored in Preferences, so ""
                // becomes the saved city.
                if(loc == null || loc.equals(""))
                {
                    loc = new Preferences(getContext()).getCity();
                }
                locality.setText(loc);
                final EditText sublocality = view.findViewById(R.id.bsa_sublocality);
                sublocality.setText(addressObj.getSublocality());
                final EditText number = view.findViewById(R.id.bsa_number);
                final EditText intnumber = view.findViewById(R.id.bsa_intnumber);
                final EditText zipcode = view.findViewById(R.id.bsa_zipcode);
                zipcode.setText(addressObj.getZipcode());
                final EditText comments = view.findViewById(R.id.bsa_comments);
                view.findViewById(R.id.bsa_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All eight fields are copied back before the check, so the object
                        // reported matches what is on screen at the moment of the click.
                        addressObj.setAddrId(id.getText().toString());
                        addressObj.setStreet(street.getText().toString());
                        addressObj.setLocality(locality.getText().toString());
                        addressObj.setSublocality(sublocality.getText().toString());
                        addressObj.setNumber(number.getText().toString());
                        addressObj.setIntnumber(intnumber.getText().toString());
                        addressObj.setZipcode(zipcode.getText().toString());
                        addressObj.setComments(comments.getText().toString());


                        // AddressObj.isComplete decides whether to save. The else-if chain below
                        // only chooses the message, in the order id, street, sublocality,
                        // locality, number, and reports the first empty one. If isComplete fails
                        // for a reason none of these five checks covers, the click shows nothing.
                        if (addressObj.isComplete()) {
                            if (callback != null) {
                                callback._bsa_save(addressObj);
                            }
                        } else if (addressObj.getAddrId() == null || addressObj.getAddrId().equals("")) {
                            notifyUser(R.string.missing_addrid);
                        } else if (addressObj.getStreet() == null || addressObj.getStreet().equals("")) {
                            notifyUser(R.string.missing_street);
                        } else if (addressObj.getSublocality() == null || addressObj.getSublocality().equals("")) {
                            notifyUser(R.string.missing_sublocality);
                        } else if (addressObj.getLocality() == null || addressObj.getLocality().equals("")) {
                            notifyUser(R.string.missing_locality);
                        } else if (addressObj.getNumber() == null || addressObj.getNumber().equals("")) {
                            notifyUser(R.string.missing_number);
                        }
                    }
                });
                view.findViewById(R.id.bsa_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            // Cancel reports null through the same callback used for a successful
                            // save.
                            callback._bsa_save(null);
                        }
                    }
                });

                // Live updates happen only when the Def.bundle_bool argument is true. Without it,
                // the host hears about the address only on save or cancel.
                if (args.getBoolean(Def.bundle_bool))
                {
                    // The watchers are attached after the setText calls above, so the prefilled
                    // values do not trigger an update; only later edits do.
                    street.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The object is changed on each edit, ahead of save. The save click
                            // then overwrites street and locality from the fields anyway.
                            addressObj.setStreet(s.toString());
                            sendAddressUpdate();
                        }
                    });

                    locality.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            addressObj.setLocality(s.toString());
                            sendAddressUpdate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared between onViewCreated and its click and text listeners. All three stay null until
     * onViewCreated runs.
     */
    private Callback callback;
    private AddressObj addressObj;
    private CoordinatorLayout coordinator;

    /**
     * _bsa_save receives the finished address, or null on cancel. _addrUpdated receives the
     * address text produced by getAddress while the user types.
     */
    public interface Callback
    {
        void _bsa_save(AddressObj addressObj);
        void _addrUpdated(String addr);
    }

    private void sendAddressUpdate()
    {
        if(addressObj != null)
        {
            // Nothing is sent until hasOptionalReqForLocation passes, so early partial input
            // produces no update.
            if(addressObj.hasOptionalReqForLocation())
            {
                callback._addrUpdated(addressObj.getAddress());
            }
        }
    }

    private void notifyUser(int msg)
    {
        // Uses the string resource id directly with a short duration.
        Snackbar.make(coordinator, msg, Snackbar.LENGTH_SHORT).show();
    }
}
