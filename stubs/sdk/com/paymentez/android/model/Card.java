// Stand-in for the Paymentez Android SDK's model.Card: the card read from a CardMultilineWidget.
package com.paymentez.android.model;

/**
 * A card as entered in the widget: holder name, number, expiry, CVC and zip.
 */
public class Card {
    private final String holderName;
    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String cvc;
    private final String addressZip;

    public Card(String holderName, String number, Integer expiryMonth, Integer expiryYear, String cvc,
                String addressZip) {
        this.holderName = holderName;
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
        this.addressZip = addressZip;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }

    /** The four-digit year. */
    public Integer getExpiryYear() {
        return expiryYear;
    }

    public String getCVC() {
        return cvc;
    }

    public String getAddressZip() {
        return addressZip;
    }
}
