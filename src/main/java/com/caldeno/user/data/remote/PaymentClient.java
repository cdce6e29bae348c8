/*
 * Builds Retrofit proxies for the payment service and the card vault, each from CaldenoClient's
 * client for its own base URL taken from Constants.
 */
package com.caldeno.user.data.remote;

import android.content.Context;

import com.caldeno.user.Constants;

/**
 * Hands out the payment service and the card vault service.
 */
public class PaymentClient {

    public static PaymentService getPaymentService(Context context) {
        return CaldenoClient.getClient(context, Constants.PAYMENT_BASE_URL).create(PaymentService.class);
    }

    public static SpreedlyService getSpreedlyService(Context context) {
        // Retrofit.create builds a fresh proxy on every call.
        return CaldenoClient.getClient(context, Constants.SPREEDLY_BASE_URL).create(SpreedlyService.class);
    }
}
