/*
 * Gson model for the data object returned inside a payment-method response: a numeric identifier
 * under my_payment_method_identifier and a nested SpreedlyResponseExtraStuff under extra_stuff.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyResponseData {

    /**
     * Integer here, unlike the String in SpreedlyRequestData; a boxed type, so a missing key reads
     * as null rather than 0.
     */
    @SerializedName("my_payment_method_identifier")
    @Expose
    private Integer myPaymentMethodIdentifier;
    @SerializedName("extra_stuff")
    @Expose
    private SpreedlyResponseExtraStuff extraStuff;

    /**
     *
     * @return
     * The myPaymentMethodIdentifier
     */
    public Integer getMyPaymentMethodIdentifier() {
        return myPaymentMethodIdentifier;
    }

    /**
     *
     * @param myPaymentMethodIdentifier
     * The my_payment_method_identifier
     */
    public void setMyPaymentMethodIdentifier(Integer myPaymentMethodIdentifier) {
        this.myPaymentMethodIdentifier = myPaymentMethodIdentifier;
    }

    /**
     *
     * @return
     * The extraStuff
     */
    public SpreedlyResponseExtraStuff getExtraStuff() {
        return extraStuff;
    }

    /**
     *
     * @param extraStuff
     * The extra_stuff
     */
    public void setExtraStuff(SpreedlyResponseExtraStuff extraStuff) {
        this.extraStuff = extraStuff;
    }

}
