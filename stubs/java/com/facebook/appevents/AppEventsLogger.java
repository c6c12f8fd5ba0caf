// Stand-in for the Facebook SDK's AppEventsLogger: keeps the purchases logged, as Facebook's service would
// record them.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private final List<String> purchases = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        // Kept only in memory and never sent, unlike the SDK's logger.
        purchases.add(purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
