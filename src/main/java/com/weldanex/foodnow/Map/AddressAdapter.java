/*
 * Shows a RecyclerView list of delivery addresses. Row 0 always holds the address picked on the
 * map, and the rows after it are the user's saved addresses. remove() and insert() save the list
 * to Preferences without row 0, then put row 0 back, so the stored list and the displayed list
 * differ by that first entry. setAddressFromMap() replaces row 0 and sets a flag that controls
 * whether it shows as in range. Taps on a row go to the Callback.
 */
package com.weldanex.foodnow.Map;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.Objects.AddressObj;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Storage.Preferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder>{

    private List<AddressObj> addressObjs;
    private Callback callback;
    private Preferences preferences;
    private Functions functions;
    private Context context;
    /**
     * Read only when binding row 0: it picks between the "new address" look and the out-of-range
     * look.
     */
    private boolean inShippingRange = false;

    public AddressAdapter(List<AddressObj> addressObjs, Context context, Callback callback){
        this.context = context;
        this.preferences = new Preferences(context);
        this.functions = new Functions(context);
        this.callback = callback;
        this.addressObjs = addressObjs;
        if(this.addressObjs == null)
            this.addressObjs = new ArrayList<>();
        // The first item holds the address picked on the map
        this.addressObjs.add(0, new AddressObj(preferences.getCity()));
    }

    /**
     * Example: with [map, A, B], remove(2) gives [map, A]. Then row 0 is taken off, [A] is saved,
     * and map is put back at the front.
     */
    public void remove(int index){
        if(index < getItemCount()){
            AddressObj aux = addressObjs.get(0);
            addressObjs.remove(index);
            // The map address is kept out of the saved list
            addressObjs.remove(0);
            preferences.saveAddressList(addressObjs);
            addressObjs.add(0, aux);
            notifyItemRemoved(index);
        }
    }

    /**
     * Example: insert(0, N) on [map, A] gives [N, map, A], so the copy drops position 1 and saves
     * [N, A]. insert(2, N) gives [map, A, N], and the copy drops position 0.
     */
    public void insert(int index, AddressObj addrObj){
        if(index >= 0){
            addressObjs.add(index, addrObj);
            // The map address is kept out of the saved list, wherever the new one went
            List<AddressObj> saved = new ArrayList<>(addressObjs);
            saved.remove(index == 0 ? 1 : 0);
            preferences.saveAddressList(saved);
            notifyItemInserted(index);
        }
    }

    @Override
    public AddressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.card_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddressAdapter.ViewHolder holder, int index) {
        // Row 0 is the map address; the other rows are saved addresses.
        if(index == 0) {
            if(inShippingRange) {
                holder.id.setText(context.getString(R.string.new_address));
                holder.id.setBackgroundColor(ContextCompat.getColor(context, R.color.accent));
                holder.imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSplash));
                holder.imageView.setImageResource(R.drawable.map_marker);
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                String address = addressObjs.get(0).getMinAddress();
                // While the map address has no short text yet, a placeholder is shown instead of
                // an empty field.
                if (address == null || address.equals(""))
                    address = context.getString(R.string.getting_address);
                holder.address.setText(address);
            } else{
                holder.id.setText(R.string.outofrange);
                holder.id.setBackgroundColor(ContextCompat.getColor(context, R.color.offline));
            }
        } else{
            // Saved rows show their ID and full address, plus a map preview loaded from the
            // address object.
            AddressObj aux = addressObjs.get(index);
            holder.id.setText(aux.getAddrId());
            holder.address.setText(aux.getAddress());
            functions.loadMapPreview(holder.imageView, aux);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Only row 0 is rebound, because the saved rows do not depend on the range flag.
     */
    public void setAddressFromMap(boolean inRange, AddressObj address){
        inShippingRange = inRange;
        addressObjs.set(0, address);
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return addressObjs.size();
    }

    /**
     * Starts at 1 so the map row is never used as an origin. If the coordinates cannot be parsed,
     * the exception is logged and null is returned.
     */
    public LatLng getOriginLocation(int index){
        if(index >= 1 && index < getItemCount()){
            AddressObj add = addressObjs.get(index);
            try{
                return new LatLng(Double.valueOf(add.getLatitude()), Double.valueOf(add.getLongitude()));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Includes row 0. Rows whose coordinates fail to parse are skipped, so positions in this list
     * can differ from adapter positions.
     */
    public List<LatLng> getLocations(){
        List<LatLng> latLngs = new ArrayList<>();
        for (AddressObj addr: addressObjs) {
            try{
                latLngs.add(new LatLng(Double.valueOf(addr.getLatitude()), Double.valueOf(addr.getLongitude())));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return latLngs;
    }

    public String getAddressTitle(int index){
        return index >= 0 && index < getItemCount() ? addressObjs.get(index).getAddrId() : null;
    }

    /**
     * Returns the first row whose ID equals title, or -1 if none does. Null rows and null IDs are
     * skipped.
     */
    public int getItemPosition(String title){
        for (int i = 0; i < getItemCount(); i ++)
            if(addressObjs.get(i) != null && addressObjs.get(i).getAddrId() != null && addressObjs.get(i).getAddrId().equals(title))
                return i;
        return -1;
    }

    public AddressObj getItem(int index){
        return index >= 0 && index < getItemCount() ? addressObjs.get(index) : null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView id, address;
        private ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.carda_imagev);
            id = itemView.findViewById(R.id.carda_id);
            address = itemView.findViewById(R.id.carda_address);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the item at the holder's current adapter position when tapped, so
                    // the result follows inserts and removals.
                    if(callback != null) callback._selectedAddress(addressObjs.get(getAdapterPosition()));
                }
            });

        }
    }

    public interface Callback{
        void _selectedAddress(AddressObj address);
    }
}
