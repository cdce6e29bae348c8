package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the form {"card": {...}} for adding a card or updating its CVV.
 */
public class AddCardRequest {

    @SerializedName("card")
    @Expose
    private Card card;

    public void setCard(Card card) {
        this.card = card;
    }
}
