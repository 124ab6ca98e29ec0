/*
 * Hands a "lat,lng" pair to whichever app handles geo: URIs and falls back to a Toast when no such
 * app is installed; the held Context serves both the launch and the Toast.
 */
package com.weldanex.foodnow.AndroidOSFunctions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.weldanex.foodnow.R;

public class GoogleMapsFunctions {

    private Context context;

    public GoogleMapsFunctions(Context context) {
        this.context = context;
    }

    /**
     * Opens a map app at "lat,lng" with a pin named label, as
     * geo:19.4,-99.1?q=19.4%2C-99.1(label)&z=16.
     */
    public void launchGoogleMaps(String latlng, String label) {
        // Only the q value is encoded, so the comma and parentheses of "19.4,-99.1(label)" travel
        // as one query parameter while the geo: part keeps latlng raw.
        String query = Uri.encode(latlng + "(" + label + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latlng + "?q=" + query + "&z=16"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.maps_app_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
