package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Discount amount in cents, sent as text.
 */
public class Discount {

    @SerializedName("amount")
    @Expose
    private String amount;

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
