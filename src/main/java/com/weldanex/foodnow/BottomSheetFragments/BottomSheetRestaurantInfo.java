/*
 * Shows details of the restaurant held in the global Vars.restaurant: its image, id, description,
 * today's offers and opening status. It also has a button that opens the restaurant's coordinates
 * in a map app. Nothing comes from the fragment arguments; everything is read in onViewCreated, so
 * Vars.restaurant must be set before the sheet is created.
 */
package com.weldanex.foodnow.BottomSheetFragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldanex.foodnow.Functions;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.RestaurantInfo.OfferFunctions;
import com.weldanex.foodnow.RestaurantInfo.RestaurantInfo;
import com.weldanex.foodnow.Vars;

public class BottomSheetRestaurantInfo extends BottomSheetDialogFragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bottom_sheet_restaurant, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = view.findViewById(R.id.rinfo_img);
        Functions functions = new Functions(getContext());
        // The restaurant id is passed as both the second and third argument to loadBitmap.
        functions.loadBitmap(imageView, Vars.restaurant.getId(), Vars.restaurant.getId());

        TextView rid = view.findViewById(R.id.rinfo_rid);
        rid.setText(Vars.restaurant.getId());

        TextView desc = view.findViewById(R.id.rinfo_desc);
        // The description row is hidden with GONE when the text is null or "", so no blank space
        // is left in the layout.
        if(Vars.restaurant.getDesc() != null && !Vars.restaurant.getDesc().equals(""))
        {
            desc.setVisibility(View.VISIBLE);
            desc.setText(Vars.restaurant.getDesc());
        }
        else
        {
            desc.setVisibility(View.GONE);
        }

        TextView promo = view.findViewById(R.id.rinfo_promo);
        String promotext = new OfferFunctions(getContext()).getTodayOffers(Vars.restaurant.getId());
        // getTodayOffers returning "" hides the promo row. Any other text is shown as is.
        if(promotext.equals(""))
        {
            promo.setVisibility(View.GONE);
        }
        else
        {
            promo.setVisibility(View.VISIBLE);
            promo.setText(promotext);
        }

        RestaurantInfo restaurantInfo = new RestaurantInfo(getContext());
        // When mustBeOpen(id, false) is true the label reads "open now". Otherwise willOpensAt
        // supplies the text for the next opening.
        if(restaurantInfo.mustBeOpen(Vars.restaurant.getId(), false))
        {
            TextView rsch = view.findViewById(R.id.rinfo_sch);
            rsch.setText(R.string.opennow);
        }
        else
        {
            TextView rsch = view.findViewById(R.id.rinfo_sch);
            rsch.setText(restaurantInfo.willOpensAt(Vars.restaurant.getId()));
        }

        view.findViewById(R.id.rinfo_map).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The coordinates are the value stored under the first key returned by the
                // getJids() map's iterator. Which entry that is depends on the map's iteration
                // order.
                String latlng = Vars.restaurant.getJids().get(Vars.restaurant.getJids().keySet().iterator().next());

                //Create url for map
                String uriBegin = "geo:" + latlng;
                // For example, latlng "19.4,-99.1" and id "R1" give
                // geo:19.4,-99.1?q=19.4%2C-99.1(R1)&z=16. The q part asks for a labelled pin and
                // z=16 sets the zoom level.
                String query = latlng + "(" + Vars.restaurant.getId() + ")";
                String encodedQuery = Uri.encode(query);
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                // ACTION_VIEW with a geo: URI leaves the choice of map app to the system.
                getContext().startActivity(intent);
            }
        });
    }
}
