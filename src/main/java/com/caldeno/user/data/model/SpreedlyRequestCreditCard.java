/*
 * Write-only Gson model of the card details sent to the card vault. Each field has only a setter,
 * and Gson leaves out any field still null. Month and year are text, so the caller chooses their
 * format.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "credit_card" object sent to the card vault. Unset fields are left out.
 */
public class SpreedlyRequestCreditCard {

    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    /**
     * The card number as the caller gives it; nothing here checks its length or digits.
     */
    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("verification_value")
    @Expose
    private String verificationValue;
    @SerializedName("month")
    @Expose
    private String month;
    @SerializedName("year")
    @Expose
    private String year;
    @SerializedName("email")
    @Expose
    private String email;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setVerificationValue(String verificationValue) {
        this.verificationValue = verificationValue;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
