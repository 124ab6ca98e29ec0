/*
 * Lists the user's services as status cards in a RecyclerView. The constructor reverses the given
 * list in place and keeps it, so the caller's list is reversed too. remove and insert then edit
 * that same list and notify the view. Binding picks the icon, background colour and text from the
 * status that ServiceFunctions derives for each service, with a separate pending look for services
 * that have no server id. A tap first reloads the service from Preferences and swaps it in if its
 * status changed, then forwards it through OnSendDataFromAdapter; the chat button forwards the
 * card's service to start a chat.
 */
package com.weldanex.foodnow.Service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;

import java.util.Collections;
import java.util.List;

public class A_Services extends RecyclerView.Adapter<A_Services.ViewHolder> {

    private List<Service> services;
    private OnSendDataFromAdapter callback;
    private Context context;

    public A_Services(Context context, List<Service> services, OnSendDataFromAdapter callback) {
        // Collections.reverse changes the passed list itself before it is stored, so any list
        // given here is shown last-to-first.
        Collections.reverse(services);
        this.context = context;
        this.services = services;
        this.callback = callback;
    }

    /**
     * Returns null when i is at or past the end, which onSwiped in F_Services treats as nothing to
     * remove.
     */
    public Service getService(int i) {
        return i < getItemCount() ? services.get(i) : null;
    }

    public void remove(int position) {
        if(position < getItemCount()) {
            services.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * position must lie between 0 and the current size, or List.add throws; F_Services uses this
     * to put a card back at its old place on undo.
     */
    public void insert(int position,Service service) {
        services.add(position,service);
        notifyItemInserted(position);
    }

    @Override
    public A_Services.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_service, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Service service = services.get(position);
        // A null entry returns before any view is set.
        if(service == null) return;

        // No status lookup is done here; the pending icon, the category0T colour and the
        // missing-sid message are used instead.
        if(service.getSid().equals("")) {

            // Service without a server id yet
            holder.serviceid.setText(R.string.pending_service);
            holder.serviceImgStatus.setImageDrawable(getDrawable(R.drawable.cloud_off_outline));
            holder.serviceBackground.setBackgroundColor(getColor(R.color.category0T));
            holder.serviceinfo.setText(R.string.service_missing_sid);

        } else {

            String text = context.getString(R.string.service) + " " + service.getSid();
            holder.serviceid.setText(text);

            // getServiceStatus yields one of the Def.log_ constants, and each case below maps one
            // to an icon, a background colour and a message.
            final ServiceFunctions serviceFunctions = new ServiceFunctions(context);
            switch(serviceFunctions.getServiceStatus(service)) {

                case Def.log_serviceCreated:
                    holder.serviceImgStatus.setImageDrawable(getDrawable(R.mipmap.ic_neworder));
                    holder.serviceBackground.setBackgroundColor(getColor(R.color.servicecreated));
                    holder.serviceinfo.setText(R.string.services_waiting_restaurant);
                    break;

                case Def.log_preparing:
                    holder.serviceImgStatus.setImageDrawable(getDrawable(R.mipmap.ic_chef));
                    holder.serviceBackground.setBackgroundColor(getColor(R.color.servicecooking));

                    // The cooking message gets a second line with the time from getCookingTime,
                    // followed by " hrs".
                    text = context.getString(R.string.services_cooking) + "\n" +
                            context.getString(R.string.services_cooking_time) + " " +
                            serviceFunctions.getCookingTime(service) + " hrs";
                    holder.serviceinfo.setText(text);
                    break;

                case Def.log_serviceShipped:
                    holder.serviceImgStatus.setImageDrawable(getDrawable(R.mipmap.ic_shipped));
                    holder.serviceBackground.setBackgroundColor(getColor(R.color.serviceshipped));
                    holder.serviceinfo.setText(R.string.services_shipped);
                    break;

                case Def.log_serviceComplete:
                    holder.serviceImgStatus.setImageDrawable(getDrawable(R.mipmap.ic_finished));
                    holder.serviceBackground.setBackgroundColor(getColor(R.color.servicecomplete));
                    holder.serviceinfo.setText(R.string.services_finished);
                    break;

                // A cancelled status and any status not listed above share the cancelled icon,
                // colour and message.
                case Def.log_serviceCanceled:
                default:
                    holder.serviceImgStatus.setImageDrawable(getDrawable(R.drawable.cancel));
                    holder.serviceBackground.setBackgroundColor(getColor(R.color.servicecanceled));
                    holder.serviceinfo.setText(R.string.services_canceled);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * Wrappers over ContextCompat, so colours and drawables resolve through the adapter's context
     * on every API level.
     */
    public int getColor(int resource) {
        return ContextCompat.getColor(context,resource);
    }

    public Drawable getDrawable(int resource) {
        return ContextCompat.getDrawable(context,resource);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView serviceid;
        private TextView serviceinfo;
        private ImageView serviceImgStatus;
        private RelativeLayout serviceBackground;


        public ViewHolder(android.view.View view) {
            super(view);

            serviceid = view.findViewById(R.id.service_card_id);
            serviceinfo = view.findViewById(R.id.service_card_info);
            serviceImgStatus = view.findViewById(R.id.service_card_img_status);
            serviceBackground = view.findViewById(R.id.service_card_background);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A card being removed or re-laid out has no position; such taps are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

                    // Refresh the card if the stored service has a different status
                    Service service = services.get(getAdapterPosition());
                    ServiceFunctions serviceFunctions = new ServiceFunctions(context);
                    // Looks up the stored copy by the service's id; a differing status means
                    // Preferences holds newer data than this list, so the list entry is replaced
                    // and the card rebound before the callback runs.
                    Service stored = new Preferences(context).retreiveServiceById(service.getId());

                    if(stored != null && !serviceFunctions.getServiceStatus(service)
                            .equals(serviceFunctions.getServiceStatus(stored))) {
                        service = stored;
                        services.set(getAdapterPosition(),stored);
                        notifyItemChanged(getAdapterPosition());
                    }


                    // The callback gets the stored copy when it replaced the item, otherwise the
                    // list's own service.
                    if(callback != null) callback._AServices_ShowServiceInfo(service);
                }
            });

            view.findViewById(R.id.service_card_support_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Passes the card's current service so the host can open a chat for it.
                    callback._AServicesStartChat(services.get(getAdapterPosition()));
                }
            });

        }
    }


    /**
     * Implemented by the host, F_Services here, to show service details or start a chat.
     */
    public interface OnSendDataFromAdapter {
        void _AServices_ShowServiceInfo(Service service);
        void _AServicesStartChat(Service service);
    }
}
