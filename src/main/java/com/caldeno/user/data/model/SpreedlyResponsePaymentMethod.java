package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The stored card in a vault answer; its token is what the payment service keeps.
 */
public class SpreedlyResponsePaymentMethod {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
