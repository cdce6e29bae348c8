/*
 * Each of the fourteen fields maps to one JSON key, and the same fields go through a Parcel in one
 * fixed order. writeToParcel and the Parcel constructor must list them identically, because Parcel
 * data carries no names. A new field has to be added at the same position in both. CREATOR is how
 * Android rebuilds the object from a Parcel.
 */
package com.caldeno.user.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A saved delivery address, read from and sent to the API through Gson and carried inside Venue
 * as a Parcelable. delivery_fee (cents, as text) comes only with the address list.
 */
public class UserAddress implements Parcelable {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("display_name")
    @Expose
    private String displayName;
    @SerializedName("address_line1")
    @Expose
    private String addressLine1;
    @SerializedName("address_line2")
    @Expose
    private String addressLine2;
    @SerializedName("address_city")
    @Expose
    private String addressCity;
    @SerializedName("address_state")
    @Expose
    private String addressState;
    @SerializedName("address_zip")
    @Expose
    private String addressZip;
    @SerializedName("address_country")
    @Expose
    private String addressCountry;
    /**
     * Boxed, so an address without coordinates keeps null instead of 0.0.
     */
    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("business_name")
    @Expose
    private String businessName;
    @SerializedName("delivery_instructions")
    @Expose
    private String deliveryInstructions;
    @SerializedName("check_delivery_for_venue_id")
    @Expose
    private String checkDeliveryForVenueId;
    @SerializedName("delivery_fee")
    @Expose
    private String deliveryFee;

    /**
     * Empty constructor used by Gson and by code that builds a new address through the setters.
     */
    public UserAddress() {
    }

    public String getId() {
        return id;
    }

    /**
     * This field, addressCountry, the coordinates, deliveryInstructions and the venue check have
     * setters only. Code writes them for requests but never reads them back through this class.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public void setAddressState(String addressState) {
        this.addressState = addressState;
    }

    public String getAddressZip() {
        return addressZip;
    }

    public void setAddressZip(String addressZip) {
        this.addressZip = addressZip;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }

    public void setCheckDeliveryforVenueId(String checkDeliveryForVenueId) {
        this.checkDeliveryForVenueId = checkDeliveryForVenueId;
    }

    public String getDeliveryFee() {
        return deliveryFee;
    }

    /**
     * Reads in the order writeToParcel wrote.
     */
    protected UserAddress(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        addressCity = in.readString();
        addressState = in.readString();
        addressZip = in.readString();
        addressCountry = in.readString();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        businessName = in.readString();
        deliveryInstructions = in.readString();
        checkDeliveryForVenueId = in.readString();
        // The last read matches the last write. A read out of step shifts every later field into
        // the wrong slot; for example, reading deliveryFee before checkDeliveryForVenueId swaps
        // their text.
        deliveryFee = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used. Every field is a String or a Double and is written the same way
        // whatever the flags.
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(addressCity);
        dest.writeString(addressState);
        dest.writeString(addressZip);
        dest.writeString(addressCountry);
        // writeValue tags the value with its type, so both null and a Double round-trip. readValue
        // in the constructor must read them at this same spot.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(businessName);
        dest.writeString(deliveryInstructions);
        dest.writeString(checkDeliveryForVenueId);
        dest.writeString(deliveryFee);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing here is a file descriptor, the only special content this bit
        // mask reports.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR when it reads a UserAddress back
     * from a Parcel; without it, unparcelling fails.
     */
    public static final Creator<UserAddress> CREATOR = new Creator<UserAddress>() {
        @Override
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in);
        }

        @Override
        public UserAddress[] newArray(int size) {
            // Parcel uses this for arrays of addresses; the slots start as null.
            return new UserAddress[size];
        }
    };
}
