/*
 * Shows one service in a bottom sheet and offers the actions that fit its status: request, cancel,
 * rate or chat. The service comes as JSON in the arguments under Def.bundle_bottomsheet; if that
 * key is missing or GsonF yields null, the sheet stays as inflated. The status from
 * ServiceFunctions decides what the main button and the cancel button show. The creation time
 * parsed from the log key decides the cancel window, and shouldRate finishes the rating cases.
 * Title, log, meals and address are then filled from the same service, and every action goes back
 * to the host through Callback.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldanex.foodnow.AndroidOSFunctions.GoogleMapsFunctions;
import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Service.ServiceFunctions;
import com.weldanex.foodnow.xmpp.Xmpp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BottomSheetServiceInfo extends BottomSheetDialogFragment {

    /**
     * Taken by casting the host context in onViewCreated, so a host that does not implement
     * Callback fails there with ClassCastException.
     */
    private Callback callback;
    private Service service;
    /**
     * The rate button, also reused as the request button when the service has no sid; shouldRate
     * reads it.
     */
    private Button button;
    private ServiceFunctions serviceFunctions;

    public interface Callback {
        void _bsServiceRate(String sid);
        void _bsRequestService(Service service);
        void _bsDismiss();
        Xmpp _getXmpp();
        void setChatFragment(Service service);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.modal_bottom_sheet_service_info,
                container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = getArguments();
        callback = (Callback) getContext();

        if (b != null && b.containsKey(Def.bundle_bottomsheet)) {
            service = GsonF.getService(b.getString(Def.bundle_bottomsheet));
            if (service != null) {
                // Must be set before the status switch, because shouldRate and the log-key lookup
                // below use it.
                serviceFunctions = new ServiceFunctions(getContext());
                TextView tvsid = view.findViewById(R.id.mbs_service_title);
                TextView tvlogs = view.findViewById(R.id.mbs_service_log);
                TextView tvmeals = view.findViewById(R.id.mbs_service_meals);
                TextView tvaddr = view.findViewById(R.id.mbs_service_address);

                view.findViewById(R.id.mbs_service_chat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.setChatFragment(service);
                    }
                });

                Button cancelbutton = view.findViewById(R.id.mbs_service_cancel_button);
                button = view.findViewById(R.id.mbs_service_rate_button);

                String title;
                // Set only in the canceled branch, and read later to add the canceled suffix to
                // the title.
                boolean canceled = false;
                // When the layout has no rate button, the whole status switch is skipped and the
                // cancel button keeps its layout defaults.
                if (button != null) {
                    // Statuses are matched as strings and must equal what getServiceStatus
                    // returns exactly. Any other status goes to shouldRate.
                    switch (new ServiceFunctions(getContext()).getServiceStatus(service)) {
                        case Def.log_serviceCanceled:
                            canceled = true;
                            button.setVisibility(View.GONE);
                            cancelbutton.setVisibility(View.GONE);
                            break;
                        case Def.log_serviceCreated:
                            // An empty sid, which the title below shows as pending, offers a
                            // request through the callback; once a sid exists the button is hidden
                            // in this branch.
                            if (service.getSid().equals("")) {
                                button.setText(R.string.button_request_service);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        callback._bsRequestService(service);
                                    }
                                });
                            } else {
                                button.setVisibility(View.GONE);
                            }
                            // An empty key skips all the timing logic, so the cancel button keeps
                            // its layout state and no rating is offered.
                            String longId = serviceFunctions.getLogKey(service, Def.log_serviceCreated);
                            if (!longId.equals("")) {
                                Calendar cal = null;
                                SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat, Locale.getDefault());
                                try {
                                    cal = Calendar.getInstance();
                                    // Only the first 12 characters of the key are parsed with
                                    // Def.dateformat. A parse failure leaves cal null, which skips
                                    // both the cancel window and the rating.
                                    cal.setTime(sdf.parse(longId.substring(0, 12)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    cal = null;
                                }
                                if (cal != null) {
                                    // Cancel button is shown for 20 minutes after creation, enabled after the first 10
                                    cal.add(Calendar.MINUTE, 20);
                                    // For a service created at 12:00, cal becomes 12:20. At 12:05
                                    // the button is visible but disabled, because 12:10 is not yet
                                    // past. At 12:15 it is enabled. At 12:25 the window is over
                                    // and rating is offered if a sid exists.
                                    if (cal.getTime().after(Calendar.getInstance().getTime())) {
                                        cancelbutton.setVisibility(View.VISIBLE);
                                        cal.add(Calendar.MINUTE, -10);
                                        if (cal.getTime().before(Calendar.getInstance().getTime())) {
                                            cancelbutton.setEnabled(true);
                                            cancelbutton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Sends a cancel request for this service over XMPP
                                                    // and dismisses the sheet without waiting for any
                                                    // reply.
                                                    callback._getXmpp().requestServerUpdateService(service, Def.log_serviceCancelRequest);
                                                    callback._bsDismiss();
                                                }
                                            });
                                        } else {
                                            cancelbutton.setEnabled(false);
                                        }
                                    } else if (!service.getSid().equals("")) shouldRate();
                                }
                            }
                            break;
                        default:
                            shouldRate();
                            break;
                    }
                }

                // With no sid the title is the pending text; otherwise it is the service label
                // plus the sid, with the canceled label added when the status branch set canceled.
                if (service.getSid().equals("")) {
                    tvsid.setText(R.string.pending_service);
                } else {
                    title = this.getContext().getString(R.string.service) + " " + service.getSid();
                    if (canceled) {
                        title = title + " " + this.getContext().getString(R.string.canceled);
                    }
                    tvsid.setText(title);
                }

                // From API 24 the two-argument fromHtml is used with the line-break-list
                // separator; older versions use the single-argument form. The same split repeats
                // for the meals text below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvlogs.setText(Html.fromHtml(serviceFunctions.getCompleteLog(service), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                } else {
                    tvlogs.setText(Html.fromHtml(serviceFunctions.getCompleteLog(service)));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvmeals.setText(Html.fromHtml(serviceFunctions.getMealsDescription(service), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
                } else {
                    tvmeals.setText(Html.fromHtml(serviceFunctions.getMealsDescription(service)));
                }

                // Without an address the text keeps its layout value and gets no click handler.
                if (service.getAddress() != null) {
                    tvaddr.setText(service.getAddress().getAddress());
                    tvaddr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Joins latitude and longitude with a comma, such as "40.4,-3.7", and
                            // passes it to the maps helper together with the address id.
                            String latlng = service.getAddress().getLatitude() + "," + service.getAddress().getLongitude();
                            new GoogleMapsFunctions(getContext()).launchGoogleMaps(latlng, service.getAddress().getAddrId());
                        }
                    });
                }
            }
        }
    }

    /**
     * Called only when button is non-null. Offers rating only while the log lacks a keylog_rate
     * entry, so a rated service hides the button.
     */
    private void shouldRate() {
        // Relies on serviceFunctions, which onViewCreated sets before the switch that calls this
        // method.
        if (!serviceFunctions.containsLogKey(service, Def.keylog_rate)) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback._bsServiceRate(service.getSid());
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
