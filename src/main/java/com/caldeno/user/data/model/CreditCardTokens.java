/*
 * Gson model for a response carrying either a list of card tokens under credit_card_tokens or a
 * single card under credit_card, both of type CreditCardToken. Each field starts null and stays
 * null when its key is absent from the JSON.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreditCardTokens {

    @SerializedName("credit_card_tokens")
    @Expose
    private List<CreditCardToken> creditCardTokens = null;
    @SerializedName("credit_card")
    @Expose
    private CreditCardToken stripeCreditCard = null;

    public List<CreditCardToken> getCreditCardTokens() {
        return creditCardTokens;
    }

    public void setCreditCardTokens(List<CreditCardToken> creditCardTokens) {
        this.creditCardTokens = creditCardTokens;
    }

    public CreditCardToken getStripeCreditCard() {
        return stripeCreditCard;
    }

    public void setStripeCreditCard(CreditCardToken stripeCreditCard) {
        this.stripeCreditCard = stripeCreditCard;
    }
}
