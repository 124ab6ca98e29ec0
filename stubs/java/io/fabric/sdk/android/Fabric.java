// Stand-in for the Fabric SDK's entry point: accepts the kits and logs them, contacts no service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
        }
    }
}
