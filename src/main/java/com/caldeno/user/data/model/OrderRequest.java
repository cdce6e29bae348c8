/*
 * Gson model for the fields of a new order: delivery address id, fulfillment mode, promo and
 * referral codes, a payment token, a tip and curbside instructions. Each field is a reference
 * type, so any of them can be left null, and Gson by default omits null fields when serializing.
 * Getters and setters only read and write the fields.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderRequest {

    @SerializedName("delivery_address_id")
    @Expose
    private String deliveryAddressId;

    /**
     * The Java name is spelled fulFillmentMode while the JSON key is fulfillment_mode; the
     * annotation, not the field name, fixes the wire format.
     */
    @SerializedName("fulfillment_mode")
    @Expose
    private String fulFillmentMode;

    @SerializedName("promo_code")
    @Expose
    private String promoCode;

    @SerializedName("referral_code")
    @Expose
    private String referralCode;

    /**
     * Serialized under stripe_token even though the accessors' docs call it stripeToken.
     */
    @SerializedName("stripe_token")
    @Expose
    private String stripeToken;

    /**
     * Boxed Integer rather than int, so an unset tip stays null and is left out of the JSON
     * instead of being sent as 0.
     */
    @SerializedName("tip")
    @Expose
    private Integer tip;

    /**
     * Sent as curbside_instructions; like the other fields it is omitted when null.
     */
    @SerializedName("curbside_instructions")
    @Expose
    private String curbsideInstructions;

    /**
     *
     * @return
     * The tip
     */
    public Integer getTip() {
        return tip;
    }

    /**
     *
     * @param tip
     * The tip
     */
    public void setTip(Integer tip) {
        this.tip = tip;
    }

    /**
     *
     * @return
     * The stripeToken
     */
    public String getStripeToken() {
        return stripeToken;
    }

    /**
     *
     * @param stripeToken
     * The stripeToken
     */
    public void setStripeToken(String stripeToken) {
        this.stripeToken = stripeToken;
    }

    /**
     *
     * @return
     * The referralCode
     */
    public String getReferralCode() {
        return referralCode;
    }

    /**
     *
     * @param referralCode
     * The referral_code
     */
    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     *
     * @return
     * The promoCode
     */
    public String getPromoCode() {
        return promoCode;
    }

    /**
     *
     * @param promoCode
     * The promo_code
     */
    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getFulFillmentMode() {
        return fulFillmentMode;
    }

    public void setFulFillmentMode(String fulFillmentMode) {
        this.fulFillmentMode = fulFillmentMode;
    }

    /**
     *
     * @return
     * The deliveryAddressId
     */
    public String getDeliveryAddressId() {
        return deliveryAddressId;
    }

    /**
     *
     * @param deliveryAddressId
     * The delivery_address_id
     */
    public void setDeliveryAddressId(String deliveryAddressId) {
        this.deliveryAddressId = deliveryAddressId;
    }

    public String getCurbsideInstructions() {
        return curbsideInstructions;
    }

    public void setCurbsideInstructions(String curbsideInstructions) {
        this.curbsideInstructions = curbsideInstructions;
    }
}
