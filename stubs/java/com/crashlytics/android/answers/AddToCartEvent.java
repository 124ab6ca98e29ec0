// Stand-in for the Crashlytics Answers add-to-cart event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;

/**
 * Values are stored unchecked, only for the Answers log.
 */
public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public AddToCartEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public AddToCartEvent putItemType(String itemType) {
        return put("itemType", itemType);
    }
}
