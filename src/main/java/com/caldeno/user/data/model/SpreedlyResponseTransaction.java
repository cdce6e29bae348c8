/*
 * Read-only Gson model of the vault's result. succeeded is a boxed Boolean, so a missing key gives
 * null, which must be checked before it is used as a condition.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The vault's "transaction". payment_method is set when succeeded is true.
 */
public class SpreedlyResponseTransaction {

    @SerializedName("succeeded")
    @Expose
    private Boolean succeeded;
    @SerializedName("payment_method")
    @Expose
    private SpreedlyResponsePaymentMethod paymentMethod;

    public Boolean getSucceeded() {
        return succeeded;
    }

    public SpreedlyResponsePaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
