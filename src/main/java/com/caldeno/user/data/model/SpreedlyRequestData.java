/*
 * Gson model for the data object inside a payment-method request: a string identifier under
 * my_payment_method_identifier and a nested SpreedlyRequestExtraStuff under extra_stuff.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyRequestData {

    /**
     * Typed String, whereas SpreedlyResponseData maps the same key to an Integer, so a value set
     * here is serialized as a JSON string rather than a number.
     */
    @SerializedName("my_payment_method_identifier")
    @Expose
    private String myPaymentMethodIdentifier;
    @SerializedName("extra_stuff")
    @Expose
    private SpreedlyRequestExtraStuff extraStuff;

    /**
     *
     * @return
     * The myPaymentMethodIdentifier
     */
    public String getMyPaymentMethodIdentifier() {
        return myPaymentMethodIdentifier;
    }

    /**
     *
     * @param myPaymentMethodIdentifier
     * The my_payment_method_identifier
     */
    public void setMyPaymentMethodIdentifier(String myPaymentMethodIdentifier) {
        this.myPaymentMethodIdentifier = myPaymentMethodIdentifier;
    }

    /**
     *
     * @return
     * The extraStuff
     */
    public SpreedlyRequestExtraStuff getExtraStuff() {
        return extraStuff;
    }

    /**
     *
     * @param extraStuff
     * The extra_stuff
     */
    public void setExtraStuff(SpreedlyRequestExtraStuff extraStuff) {
        this.extraStuff = extraStuff;
    }

}
