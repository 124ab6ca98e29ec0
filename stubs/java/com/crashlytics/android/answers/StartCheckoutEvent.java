// Stand-in for the Crashlytics Answers start-checkout event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;

/**
 * Values are stored unchecked and only logged.
 */
public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        return put("totalPrice", totalPrice);
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        return put("itemCount", itemCount);
    }
}
