/*
 * Top-level Gson request body for adding a card; it nests a SpreedlyRequestPaymentMethod under
 * payment_method, giving JSON of the form {"payment_method": {...}}.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyRequestAddCard {

    @SerializedName("payment_method")
    @Expose
    private SpreedlyRequestPaymentMethod paymentMethod;

    /**
     *
     * @return
     * The paymentMethod
     */
    public SpreedlyRequestPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     *
     * @param paymentMethod
     * The payment_method
     */
    public void setPaymentMethod(SpreedlyRequestPaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

}
