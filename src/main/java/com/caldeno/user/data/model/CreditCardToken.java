/*
 * Every field has both a getter and a setter. That lets a payment-service Card be copied in field
 * by field, while Gson fills the same fields from the id, token, name, last4 and type keys.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A card as the list screens show it: the Stripe-token card as read, or a payment-service card
 * copied in with its uuid as id.
 */
public class CreditCardToken {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * The JSON key is last4 here but last_four in Card, so the two models do not parse each
     * other's answers.
     */
    @SerializedName("last4")
    @Expose
    private String last4;
    @SerializedName("type")
    @Expose
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints all five fields, token included. A null field prints as the text null, so an
        // unset id gives id = 'null'.
        return "CreditCardToken{" +
                "id = '" + id + '\'' +
                ",token = '" + token + '\'' +
                ",name = '" + name + '\'' +
                ",last4 = '" + last4 + '\'' +
                ",type = '" + type + '\'' +
                "}";
    }
}
