/*
 * Gson model for the payment_method object of an add-card request, pairing card details (a
 * SpreedlyRequestCreditCard under credit_card) with a SpreedlyRequestData under data. Either one
 * may be left null, in which case Gson omits that key by default.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyRequestPaymentMethod {

    @SerializedName("credit_card")
    @Expose
    private SpreedlyRequestCreditCard creditCard;
    @SerializedName("data")
    @Expose
    private SpreedlyRequestData data;

    /**
     *
     * @return
     * The creditCard
     */
    public SpreedlyRequestCreditCard getCreditCard() {
        return creditCard;
    }

    /**
     *
     * @param creditCard
     * The credit_card
     */
    public void setCreditCard(SpreedlyRequestCreditCard creditCard) {
        this.creditCard = creditCard;
    }

    /**
     *
     * @return
     * The data
     */
    public SpreedlyRequestData getData() {
        return data;
    }

    /**
     *
     * @param data
     * The data
     */
    public void setData(SpreedlyRequestData data) {
        this.data = data;
    }

}
