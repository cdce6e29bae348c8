/*
 * Gson model for a card, read back in card lists and sent inside AddCardRequest. Token, display
 * name and cvv can be set from code. Uuid, last four and card type have only getters, so only Gson
 * fills them from an answer.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card saved in the payment service. Only the fields that are set are sent.
 */
public class Card {

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("display_name")
    @Expose
    private String displayName;
    @SerializedName("last_four")
    @Expose
    private String lastFour;
    @SerializedName("card_type")
    @Expose
    private String cardType;
    /**
     * Write-only: there is no getter, so a cvv set here goes out in the request and is never read
     * back through this class.
     */
    @SerializedName("cvv")
    @Expose
    private String cvv;

    public String getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }
}
