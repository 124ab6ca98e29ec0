// Stand-in for the Crashlytics Answers purchase event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Values are stored unchecked, only for the Answers log.
 */
public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
