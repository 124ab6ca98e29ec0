/*
 * Builds the order summary screen: the cart's restaurants, a preview of the delivery address with
 * each restaurant's shipping fee, and cash and card buttons that open a confirmation dialog and,
 * on accept, turn the cart into Service objects for the host activity. In onViewCreated, loadArea
 * turns the stored zones into polygons, then loadMapInformation reads the address and fills
 * shippingMap through selectFranchise, calculateRate and getShippingMasterKey, and
 * loadMealsInformation builds the list. shippingMap, area, destinationPoly, address and the
 * pressed flag are shared by these steps, and shippingMap must be filled before showPaymentMethods
 * totals fees or showFinalDialog and generateServices read it. The host activity must implement
 * OnSendDataFromFragment, because the context is cast to it.
 */
package com.weldanex.foodnow.Resume;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.weldanex.foodnow.AndroidOSFunctions.OSFunctions;
import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.FoodObjs.MealObject;
import com.weldanex.foodnow.FoodObjs.Restaurant;
import com.weldanex.foodnow.FoodUsage.CartFunctions;
import com.weldanex.foodnow.FoodUsage.FoodFunctions;
import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.Objects.PaymentMethod;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.Objects.ServiceElement;
import com.weldanex.foodnow.Objects.ShippingRates;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.Utils;
import com.weldanex.foodnow.Vars;
import com.weldanex.foodnow.xmpp.Xmpp;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the adapter's callback so a tapped cart card reaches this fragment, which passes it
 * on to the host.
 */
public class ResumeFragment extends Fragment implements ResumeCartAdapter.OnSendDataFromAdapter {
    private CartFunctions cartFunctions;
    private RestaurantInfo restaurantInfo;
    private Preferences preferences;
    private Context context;
    private OnSendDataFromFragment callback;
    private Restaurant restaurant;
    private ShippingRates shippingRates;
    private FloatingActionButton fab_cash;
    private FloatingActionButton fab_card;
    private EditText comments;
    private View view;
    /**
     * Shared by both payment buttons: false means the next tap opens the confirmation, true means
     * the next tap resets the buttons.
     */
    private boolean pressed = false;
    /**
     * Restaurant id to shipping fee as a string, or "-1" when the chosen branch lies in no known
     * polygon, or "-2" when no branch was selected.
     */
    private HashMap<String, String> shippingMap = new HashMap<String, String>();
    /**
     * Zone name to polygon vertices, filled by loadArea and searched by getPolygonName.
     */
    private HashMap<String, List<LatLng>> area = new HashMap<String, List<LatLng>>();
    /**
     * Name of the polygon that holds the delivery address; getPolygonName sets it to null when the
     * address is in none of them.
     */
    private String destinationPoly = "";
    private AddressObj address;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Callbacks to the host activity; onViewCreated casts the context to this type, so a host that
     * doesn't implement it throws ClassCastException there.
     */
    public interface OnSendDataFromFragment {
        void _ResumeUpdateService(Service service);
        void _ResumeShowShoppingCart(String restaurant);
        void _ResumeShowMap();
        void _ResumeReturn();
        void _ResumeComplete(List<Service> services);
        Xmpp _getXmpp();
    }

    @Override
    public void CartCardPressed(String restaurantid) {
        // notNullCallback casts the context again if callback was never set, so the tap still
        // reaches the host.
        if (notNullCallback()) {
            callback._ResumeShowShoppingCart(restaurantid);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.resume_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        context = getContext();
        // The host is reached only through this cast; each later callback call depends on it.
        callback = (OnSendDataFromFragment) context;
        cartFunctions = new CartFunctions(context);
        restaurantInfo = new RestaurantInfo(context);
        preferences = new Preferences(context);
        fab_cash = view.findViewById(R.id.resume_fabs_cash);
        fab_card = view.findViewById(R.id.resume_fabs_card);
        comments = view.findViewById(R.id.resume_add_comments);
        Bundle args = getArguments();
        // Execution continues after this call; the lookup below sits in a try block, so a missing
        // bundle leaves restaurant null and the check at 124 asks the host to return again.
        if (args == null) {
            callback._ResumeReturn();
        }
        try {
            restaurant = preferences.getRestaurant(args.getString(Def.bundle));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (restaurant == null) {
            callback._ResumeReturn();
        }

        // Rates must be loaded before loadArea, which builds the polygons from their zones.
        shippingRates = preferences.retreiveShippingVayuRates();
        loadArea();
        // Must follow loadArea: it sets address and destinationPoly and fills shippingMap through
        // the polygon lookups.
        loadMapInformation();

        // A first visit without a saved address id goes to the map once, guarded by the shared
        // Vars flag; later visits build the screen anyway, and a payment tap without an address
        // goes to the map from showPurcharseInfo.
        if (!Vars.autoRedirectedToMap && (address == null || address.getAddrId() == null || address.getAddrId().equals(""))) {
            Vars.autoRedirectedToMap = true;
            callback._ResumeShowMap();
        } else {
            //Rates need to be calculated from the addresss information, else you get redirected to map
            loadMealsInformation();
            // The first tap sets pressed and opens the dialog for cash; the next tap clears it and
            // restores the buttons.
            fab_cash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pressed) {
                        pressed = false;
                        showPurcharseInfo(fab_cash, false);
                    } else {
                        pressed = true;
                        showPurcharseInfo(fab_cash, true);
                    }
                }
            });

            // Same toggle as the cash button, using the same pressed flag, so a tap on either
            // button alternates the state.
            fab_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pressed) {
                        pressed = false;
                        showPurcharseInfo(fab_card, false);
                    } else {
                        pressed = true;
                        showPurcharseInfo(fab_card, true);
                    }
                }
            });
        }
    }


    /**
     * Restores the Xmpp connection before anything else. With a complete address it either opens
     * the confirmation for the chosen method or resets both buttons. Without one, it sends the
     * user to the map. payment_cash and payment_terminal become the service's payment method.
     */
    private void showPurcharseInfo(FloatingActionButton parent, boolean show) {
        //ONLY CHECK IF IS AUTHENTICATED
        Xmpp xmpp = callback._getXmpp();
        if (!xmpp.isAuthenticated()) {
            xmpp.forceStartXmpp();
        }
        if (address != null && address.getAddrId() != null && !address.getAddrId().equals("")) {
            String paymentM = null;
            if (parent.getId() == R.id.resume_fabs_cash) {
                paymentM = Def.payment_cash;
                // The other method's button is disabled while this one's dialog is open, so only
                // one payment method can be confirmed at a time.
                fab_card.setEnabled(false);

            } else if (parent.getId() == R.id.resume_fabs_card) {
                paymentM = Def.payment_terminal;
                fab_cash.setEnabled(false);

            }

            // When the activity isn't resumed, the reset branch runs even if show is true, so no
            // dialog is shown and both buttons are re-enabled.
            if (show && Vars.activityisResumed) {
                parent.setImageDrawable(getDrawable(R.drawable.close));
                showFinalDialog(paymentM);
            } else {
                fab_card.setEnabled(true);
                fab_cash.setEnabled(true);
                if (parent.getId() == R.id.resume_fabs_cash) {
                    parent.setImageDrawable(getDrawable(R.drawable.cash_usd));
                } else if (parent.getId() == R.id.resume_fabs_card) {
                    parent.setImageDrawable(getDrawable(R.drawable.credit_card));
                }
            }
        } else {
            callback._ResumeShowMap();
        }
    }

    private Drawable getDrawable(int resource) {
        return ContextCompat.getDrawable(context, resource);
    }

    /**
     * Returns whether a host callback is available, casting the context again when the field is
     * still null.
     */
    private boolean notNullCallback() {
        if (callback == null) {
            callback = (OnSendDataFromFragment) context;
        }
        return callback != null;
    }

    /**
     * Public so it can be called again after a restaurant is removed; it recalculates fees from
     * scratch for the current cart.
     */
    public void loadMapInformation() {
        ImageView ivMap = view.findViewById(R.id.resume_map_preview_img);
        TextView tvMapAddr = view.findViewById(R.id.resume_map_addr_info);
        // A tap on the address card always sends the user to the map to change the address.
        view.findViewById(R.id.resume_map_cardview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback._ResumeShowMap();
            }
        });
        address = preferences.retreiveLastAddress();
        Account account = preferences.getAccount();
        if (account != null) {
            // A stored account's address replaces the last used address, even when that address is
            // null.
            address = account.getAddress();
        }
        if (address != null && address.isComplete()) {
            // Utils.getLatlng takes a "lat,lng" string; the resulting point chooses the
            // destination polygon shared by every restaurant's rate.
            LatLng dlatlng = Utils.getLatlng(address.getLatitude() + "," + address.getLongitude());
            destinationPoly = getPolygonName(dlatlng);


            new Functions(context).loadMapPreview(ivMap, address);
            tvMapAddr.setText(address.getAddress());
            LatLng latLng = new LatLng(Double.valueOf(address.getLatitude()), Double.valueOf(address.getLongitude()));

            // A restaurant id missing from preferences gets no shippingMap entry, so the fee text
            // and the summary skip it.
            for (String rid : cartFunctions.getRestaurantList()) {
                Restaurant restaurant = preferences.getRestaurant(rid);
                if (restaurant != null) {
                    String jid = selectFranchise(latLng, destinationPoly, restaurant);
                    if (jid != null) {
                        calculateRate(restaurant, rid, jid);
                    } else {
                        // "-2" marks a restaurant with no selected branch; updateShippingFeeFields
                        // shows it as out of range.
                        shippingMap.put(rid, "-2");
                    }
                }
            }

            updateShippingFeeFields();
        } else {
            tvMapAddr.setText(R.string.missingaddressinfo);
        }

        // Re-evaluated after fees change, because the allowed payment range depends on the total
        // including shipping.
        showPaymentMethods();
    }

    /**
     * Picks the branch that will serve the order: a single branch is returned directly; otherwise
     * the first branch whose polygon range lists the destination polygon; otherwise the nearest
     * branch by straight-line distance.
     */
    private String selectFranchise(LatLng dest, String polyname, Restaurant restaurant) {
        if (restaurant.getJids().size() == 1) {
            return restaurant.getJids().keySet().iterator().next();
        } else {
            //multiple branches
            if (restaurant.getJidranges() != null) {
                //se usan poligonos para la empresa
                for (String jid : restaurant.getJidranges().keySet()) {
                    if (restaurant.getJidranges().get(jid).contains(polyname)) {
                        return jid;
                    }
                }
            }
            //se selecciona a la sucursal mas cercana.
            Location _dest = getLocation(dest);
            // Distance in meters from the destination to each branch. For example, with A at 1200
            // and B at 800, the sorted list starts with 800 and B is returned.
            HashMap<String, Float> distmap = new HashMap<String, Float>();
            for (String _jid : restaurant.getJids().keySet()) {
                Location _jidcoord = getLocation(restaurant.getJids().get(_jid));
                distmap.put(_jid, _dest.distanceTo(_jidcoord));
            }
            List<Float> distances = new ArrayList<Float>();
            distances.addAll(distmap.values());
            Collections.sort(distances);
            for (String jid : distmap.keySet()) {
                // The boxed Floats are compared by value with equals, so the branch whose distance
                // equals the smallest one is matched.
                if (distmap.get(jid).equals(distances.get(0))) {
                    return jid;
                }
            }
        }
        return null;
    }

    private Location getLocation(String latlng) {
        return getLocation(Utils.getLatlng(latlng));
    }

    private Location getLocation(LatLng latLng) {
        // The provider string is only a label; these Location objects are used only for
        // distanceTo.
        Location location = new Location("fused");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Records the chosen branch in Vars.selectedClient, which generateServices requires, then sets
     * the fee. For example, with a minimum of 150, a subtotal of 200 and a self rate of "25", the
     * fee is "25". With a subtotal of 100 the polygon rate is used instead.
     */
    private void calculateRate(Restaurant restaurant, String rid, String jid) {

        boolean usePolygons = true;
        Vars.selectedClient.put(rid, jid);
        String fee = cartFunctions.getCheckout(rid);

        if (Utils.doubleValue(fee) >= restaurant.getMinFee()) {
            if (restaurant.getSelfsrate() != null && !restaurant.getSelfsrate().equals("")) {
                shippingMap.put(rid, restaurant.getSelfsrate());
                usePolygons = false;
            }
        }

        if (usePolygons) {

            // The branch coordinate picks the origin polygon; a branch inside no polygon gets the
            // "-1" marker.
            LatLng jidcoordinate = Utils.getLatlng(restaurant.getJids().get(jid));
            if (jidcoordinate != null) {
                String polygon = getPolygonName(jidcoordinate);
                if (polygon != null) {
                    Log.d(rid, jid + ", poly: " + polygon);
                    // Two lookups: getShippingMasterKey turns the origin and destination pair into
                    // a rate name from the fee map, and getRate turns that name into the amount
                    // stored for this restaurant.
                    shippingMap.put(rid, String.valueOf(shippingRates.getRate().get(getShippingMasterKey(polygon, destinationPoly))));
                    // The checkout analytics event is sent only on the polygon path, after the fee
                    // is in shippingMap, because startCheckout reads it.
                    startCheckout(rid);
                } else {
                    shippingMap.put(rid, "-1");
                }
            }
        }
    }

    /**
     * Fee map keys have the form "A,B>C": a comma list, then ">", then one polygon. A key matches
     * in either direction: with o "N" and d "S", "S,E>N" matches because its right side is o and
     * its list holds d.
     */
    private String getShippingMasterKey(String o, String d) {
        //generate the final rate for travel from x poly to y poly
        List<String> keys = new ArrayList<String>();
        for (String masterkey : shippingRates.getFeemap().keySet()) {
            if (masterkey.contains(">")) {
                String[] parts = masterkey.split(Pattern.quote(">"));
                if (parts != null && parts.length == 2) {
                    if (parts[1].equals(d) || parts[1].equals(o)) {
                        List<String> polys = new ArrayList<String>();
                        if (parts[0].contains(",")) {
                            String[] _p = parts[0].split(Pattern.quote(","));
                            polys.addAll(Arrays.asList(_p));
                        } else {
                            polys.add(parts[0]);
                        }
                        if ((parts[1].equals(o) && polys.contains(d) ||
                                parts[1].equals(d) && polys.contains(o))) {
                            keys.add(shippingRates.getFeemap().get(masterkey));
                        }
                    }
                }
            }
        }
        // Matching values are sorted as strings and the first is returned; the "default" entry is
        // used only when no key matched.
        if (keys.size() > 0) {
            //get the lower rate
            Collections.sort(keys);
            return keys.get(0);
        } else {
            //use default rate
            return shippingRates.getFeemap().get("default");
        }
    }

    /**
     * Returns the first polygon in the map's iteration order that contains the point, using
     * geodesic edges, or null for a null point or a point outside every polygon.
     */
    private String getPolygonName(LatLng latLng) {
        if (latLng != null) {
            List<LatLng> coordinates;
            for (String key : area.keySet()) {
                coordinates = area.get(key);
                if (PolyUtil.containsLocation(latLng, coordinates, true)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Builds one line per cart restaurant: its fee, out of range, or closed. A restaurant with no
     * fee entry gets no line. The trailing newline is trimmed, and an empty result shows the
     * calculating message.
     */
    public void updateShippingFeeFields() {
        if (address != null) {
            String fees = "";
            for (String rid : cartFunctions.getRestaurantList()) {
                // A closed restaurant is listed as closed whether or not it has a fee entry; only
                // open ones look at shippingMap.
                if (new RestaurantInfo(context).mustBeOpen(rid, true)) {

                    if (shippingMap.containsKey(rid)) {
                        if (shippingMap.get(rid).equals("-1")) {
                            fees += rid + " " + context.getString(R.string.outofrange) + "\n";
                        } else if (shippingMap.get(rid).equals("-2")) {
                            fees += rid + " " + context.getString(R.string.outofrange) + "\n";
                        } else {
                            fees += rid + " " + Utils.getMoneyFormat(shippingMap.get(rid)) + "\n";
                        }
                    }
                } else {
                    fees += rid + " " + context.getString(R.string.closed_restaurant) + "\n";
                }
            }
            if (fees.length() > 1) {
                fees = fees.substring(0, fees.length() - 1);
            }
            if (fees.length() == 0) {
                fees = context.getString(R.string.calculatingSFees);
            }
            // This text view always receives the result, including the calculating message when no
            // restaurant produced a line.
            TextView tvMapFee = view.findViewById(R.id.resume_map_addr_fee);
            tvMapFee.setText(fees);
        }
    }

    /**
     * Empty cart entries are removed before the adapter is built, so a restaurant with no meals
     * gets no card.
     */
    private void loadMealsInformation() {
        cartFunctions.removeEmptyKeys();
        RecyclerView recyclerView = view.findViewById(R.id.resume_cart_recyclerview);
        // setHasFixedSize says item changes don't resize the RecyclerView, which avoids a full
        // layout on each update.
        recyclerView.setHasFixedSize(true);
        // LayoutManager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //Adapter, send the list and implement interface
        final ResumeCartAdapter adapter = new ResumeCartAdapter(cartFunctions.getRestaurantList(), this, context);
        recyclerView.setAdapter(adapter);

        showPaymentMethods();

        // Swipes are enabled in both horizontal directions; the drag directions argument is 0, so
        // cards cannot be moved.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.END | ItemTouchHelper.START) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move request.
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // The position and restaurant id are captured now, because the snackbar action
                // runs later and must remove this same entry.
                final int position = viewHolder.getAdapterPosition();
                final String rid = adapter.getRestid(viewHolder.getAdapterPosition());
                String message = context.getString(R.string.snack_remove_restaurant) + " " + rid;
                // The swiped card is redrawn at its place, so nothing leaves the list unless the
                // snackbar action is tapped.
                adapter.notifyItemChanged(position);
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(R.string.remove, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cartFunctions.removeRestaurant(rid);
                        adapter.remove(position);
                        // Fees are recalculated before the list is rebuilt, since shipping totals
                        // and payment limits change when a restaurant leaves the cart.
                        loadMapInformation();
                        loadMealsInformation();
                    }
                }).show();
            }
        };
        // The helper of an earlier call is detached, so each rebuild keeps a single swipe handler.
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Builds the confirmation from open restaurants only; if none is open it shows a notice,
     * otherwise a summary with accept and cancel for the given method.
     */
    private void showFinalDialog(final String paymentMethod) {
        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Any dismissal, whether accept, cancel or back, restores the button icon, re-enables
        // both buttons and lets the next tap open the dialog again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FloatingActionButton parent = fab_card;
                if (paymentMethod.equals(Def.payment_cash)) {
                    parent = fab_cash;
                }
                pressed = false;
                showPurcharseInfo(parent, false);

            }
        });
        dialog.setTitle(R.string.resume_finishing);
        String resume = "";
        boolean canProceed = false;
        for (String rid : cartFunctions.getRestaurantList()) {
            if (restaurantInfo.mustBeOpen(rid, true)) {
                canProceed = true;
                if (resume.length() > 0) {
                    resume = resume + "\n";
                }
                // Each open restaurant adds a line such as "R1 $120.00", followed by ", " and the
                // shipping label with "$25" when it has a fee entry.
                resume = resume + rid + " $" + Utils.getDecimalFormat(cartFunctions.getCheckout(rid));
                if (shippingMap.containsKey(rid)) {
                    resume = resume + ", " + context.getString(R.string.shipping) + " $" + shippingMap.get(rid);
                }
            }
        }
        if (!canProceed) {
            dialog.setTitle(context.getString(R.string.resume_cant_complete_title));
            // The wording depends on how many restaurants the cart holds: one, or more than one.
            if (cartFunctions.getRestaurantList().size() == 1) {
                dialog.setMessage(context.getString(R.string.resume_cant_complete_message_single));
            } else {
                dialog.setMessage(context.getString(R.string.resume_cant_complete_message_multiple));
            }
            dialog.setPositiveButton(R.string.accept, null);
            dialog.show();
        } else {
            switch (paymentMethod) {
                case Def.payment_cash:
                    resume = context.getString(R.string.resume_payment_cash) + "\n\n" + resume;
                    break;
                case Def.payment_terminal:
                    resume = context.getString(R.string.resume_payment_card) + "\n\n" + resume;
                    break;
                // An unknown method returns before show(), so no dialog appears and its dismiss
                // listener never runs.
                default:
                    return;
            }
            dialog.setMessage(resume);
            dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // generateServices returns null when no account is stored, and that null goes
                    // to the host unchanged.
                    callback._ResumeComplete(generateServices(paymentMethod));
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }

    }

    /**
     * Removes each given restaurant from the cart.
     */
    private void removeCart(List<String> rests) {
        for (String rid : rests) {
            cartFunctions.removeRestaurant(rid);
        }
    }

    /**
     * Builds one Service per restaurant that is open and has a selected branch, logs the purchase,
     * and empties those restaurants from the cart. Closed restaurants and those without a branch
     * stay in the cart.
     */
    private List<Service> generateServices(String paymentMethod) {
        Account account = preferences.getAccount();
        if (account == null) {
            return null;
        }
        List<String> rtoremove = new ArrayList<>();
        String user = account.getName();
        String ujid = account.getPhone();
        String date = new OSFunctions(context).getDateForLog();
        int count = 0;
        String comm = "";
        if (comments.getText().length() > 0) {
            comm = comments.getText().toString();
        }
        List<Service> services = new ArrayList<>();
        for (String rid : cartFunctions.getRestaurantList()) {
            Service service = new Service();
            if (restaurantInfo.mustBeOpen(rid, true) && Vars.selectedClient.containsKey(rid)) {
                // The substring keeps the whole string, and each service appends its counter to
                // the previous date, so the ids grow: with date "D" they become phone+"D0",
                // phone+"D01", phone+"D012".
                date = date.substring(0, date.length());
                date += String.valueOf(count);
                count++;
                service.setClientjid(Vars.selectedClient.get(rid));
                service.setUser(user);
                service.setUserjid(ujid);
                service.setRestaurant(rid);
                service.setFee(cartFunctions.getCheckout(rid));
                if (shippingMap.containsKey(rid)) {
                    service.setShippingFee(shippingMap.get(rid));
                } else {
                    service.setShippingFee("0.00");
                }
                service.setId(ujid + date);
                FoodFunctions ff = new FoodFunctions(context);
                HashMap<String, ServiceElement> cart = new HashMap<>();
                HashMap<String, List<String>> userMealMap = preferences.getUserMealMap();
                FoodFunctions foodFunctions = new FoodFunctions(context);
                for (MealObject mo : cartFunctions.retrieveMeals(rid)) {
                    // A meal with quantity "0" adds no element to the cart.
                    if (!mo.getQua().equals("0")) {
                        boolean usercustom = ff.isUserCustomMeal(mo.getId());
                        boolean custom = ff.isCustomMeal(rid, mo);
                        String id = mo.getId();
                        // Custom meals get their description replaced and their key extended with
                        // the id built from their food map, so two versions of one meal stay as
                        // separate cart elements.
                        if (usercustom || custom) {
                            mo.setDesc(mo.getAscendent() + ", " + mo.getId());
                            id += foodFunctions.getCustomId(mo.getFoodMap());
                        }
                        // Entries are keyed by id, so a later meal with the same key replaces an
                        // earlier one.
                        cart.put(id, new ServiceElement(mo, userMealMap, usercustom, custom));
                    }
                }
                service.setCart(cart);
                service.setPaymentmethod(paymentMethod);
                // The creation entry is logged under the same counter-suffixed date used in the
                // id.
                service.logAppend(date, Def.log_serviceCreated);
                if (!comm.equals("")) {
                    service.logAppend(Def.keylog_comments, comm);
                }
                if (address != null) {
                    service.setAddress(address);
                }
                services.add(service);
                //marked for removal from the shopping cart
                completePurchase(rid);
                // Removal waits until after the loop, so the restaurant list is not altered while
                // it is being walked.
                rtoremove.add(rid);
            }
        }
        removeCart(rtoremove);
        return services;
    }

    /**
     * Without a stored payment config both buttons are shown. Otherwise the total is each open
     * restaurant's subtotal plus its fee, and a method is shown only when it is enabled and the
     * total lies within its inclusive min and max. For example, with a cash range of 50 to 1000
     * and a total of 1200, cash is hidden.
     */
    private void showPaymentMethods() {
        PaymentMethod paymentMethod = preferences.retreivePaymentMethod();
        if (paymentMethod == null) {
            fab_card.show();
            fab_cash.show();
        } else {
            double tfee = 0;
            for (String rid : cartFunctions.getRestaurantList()) {
                if (restaurantInfo.mustBeOpen(rid, true)) {
                    tfee += Utils.parseDouble(cartFunctions.getCheckout(rid));
                    if (shippingMap.containsKey(rid)) {
                        tfee += Utils.parseDouble(shippingMap.get(rid));
                    }
                }
            }
            if (paymentMethod.getEnabled().containsKey(Def.paym_cash) && paymentMethod.getEnabled().get(Def.paym_cash)) {
                // The bounds are inclusive, so a total exactly equal to min or max still shows the
                // button.
                if (tfee >= paymentMethod.getMin().get(Def.paym_cash) && tfee <= paymentMethod.getMax().get(Def.paym_cash)) {
                    fab_cash.show();
                } else {
                    fab_cash.hide();
                }
            } else {
                fab_cash.hide();
            }
            if (paymentMethod.getEnabled().containsKey(Def.paym_card) && paymentMethod.getEnabled().get(Def.paym_card)) {
                if (tfee >= paymentMethod.getMin().get(Def.paym_card) && tfee <= paymentMethod.getMax().get(Def.paym_card)) {
                    fab_card.show();
                } else {
                    fab_card.hide();
                }
            } else {
                fab_card.hide();
            }
        }

    }

    /**
     * Does nothing when rates or zones are missing, which leaves area empty and makes every
     * polygon lookup return null.
     */
    private void loadArea() {
        if (shippingRates != null && shippingRates.getZone() != null) {
            for (String key : shippingRates.getZone().keySet()) {
                List<LatLng> latLngs = new ArrayList<>();
                List<Double> doubles = shippingRates.getZone().get(key);
                // coordinates are stored as longitude, latitude pairs
                for (int i = 0; i < doubles.size(); i += 2) {
                    // For example, the pair [-99.1, 19.4] becomes LatLng(19.4, -99.1); a list with
                    // an odd count reads past its end and throws.
                    latLngs.add(new LatLng(doubles.get(i + 1), doubles.get(i)));
                }
                area.put(key, latLngs);
            }
        }
    }

    /**
     * Sends a start-checkout analytics event with the subtotal, the item count summed from the
     * parsed quantities, the restaurant and its shipping fee. Any exception, such as a non-numeric
     * fee, is caught and printed.
     */
    private void startCheckout(String rid) {
        int itemcount = 0;
        for (MealObject mo : Vars.shoppingCart.get(rid)) {
            itemcount += Integer.valueOf(mo.getQua());
        }
        try {
            Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                    .putTotalPrice(BigDecimal.valueOf(cartFunctions.getDoubleCheckout(rid)))
                    .putItemCount(itemcount)
                    .putCustomAttribute("RESTAURANT", rid)
                    .putCustomAttribute("ENVIO", Double.valueOf(shippingMap.get(rid)))
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a purchase analytics event with the subtotal in a fixed MXN currency and the shipping
     * fee; failures are caught and printed so service creation goes on.
     */
    private void completePurchase(String rid) {
        try {
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(cartFunctions.getDoubleCheckout(rid)))
                    .putCurrency(Currency.getInstance("MXN"))
                    .putCustomAttribute("RESTAURANT", rid)
                    .putCustomAttribute("ENVIO", Double.valueOf(shippingMap.get(rid)))
                    .putSuccess(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
