// Stand-in for the Crashlytics Answers analytics kit: logs each event (android.util.Log) instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logAddToCart(AddToCartEvent event) {
        log("AddToCart", event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log("StartCheckout", event);
    }

    public void logPurchase(PurchaseEvent event) {
        log("Purchase", event);
    }

    private void log(String name, AnswersEvent<?> event) {
        Log.i("Answers", name + " " + event.attributes);
    }
}
