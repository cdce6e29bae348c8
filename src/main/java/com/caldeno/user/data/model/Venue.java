/*
 * Holds one venue record as the JSON layer delivers it and lets Android pass it between components
 * as a Parcel. Each field is bound to a JSON key by @SerializedName. writeToParcel and the Parcel
 * constructor move the fields in one fixed order that both must share. A few helpers turn raw
 * fields into display text: fulfillment codes become localized titles through a Context, the tree
 * list becomes one comma-joined string, and the first address line gets a trailing space.
 */
package com.caldeno.user.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.caldeno.user.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Almost every member is a plain accessor over a nullable field, so a field's value depends only
 * on what the JSON or the Parcel supplied. Adding a field means touching the JSON binding, both
 * Parcel methods in the same position, and toString.
 */
public class Venue implements Parcelable {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("uuid")
    private String uuid;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * The tax rate stays as the text the JSON gives. Nothing in this class parses it into a
     * number.
     */
    @Expose
    @SerializedName("tax_rate")
    private String taxRate;
    /**
     * Boxed Boolean, Integer and Double fields stay null when their key is absent. They therefore
     * carry three states (true, false, unknown), and the Parcel code keeps that null through
     * writeValue and readValue.
     */
    @Expose
    @SerializedName("happy_hour")
    private Boolean happyHour;
    @Expose
    @SerializedName("is_open")
    private Boolean isOpen;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("tipping_enabled")
    private Boolean tippingEnabled;
    @Expose
    @SerializedName("merchant_id")
    private String merchantId;
    /**
     * convenienceFeePercent is text while convenienceFeeFlat is an Integer. This class never
     * combines the two into one fee.
     */
    @Expose
    @SerializedName("convenience_fee_percent")
    private String convenienceFeePercent;
    @Expose
    @SerializedName("convenience_fee_flat")
    private Integer convenienceFeeFlat;
    @Expose
    @SerializedName("latitude")
    private Double latitude;
    @Expose
    @SerializedName("longitude")
    private Double longitude;
    /**
     * distance and distanceKm are filled independently from their own JSON keys. No conversion
     * between them happens here.
     */
    @Expose
    @SerializedName("distance")
    private Double distance;
    @Expose
    @SerializedName("distance_km")
    private Double distanceKm;
    /**
     * Element types of these event lists are left to the JSON parser. The Parcel path moves them
     * with writeList and readList, which handle each element by its runtime type.
     */
    @Expose
    @SerializedName("happy_hour_events")
    private List<Object> happyHourEvents = null;
    @Expose
    @SerializedName("open_close_events")
    private List<Object> openCloseEvents = null;
    @Expose
    @SerializedName("address_line1")
    private String addressLine1;
    @Expose
    @SerializedName("address_line2")
    private String addressLine2;
    @Expose
    @SerializedName("address_city")
    private String addressCity;
    @Expose
    @SerializedName("address_state")
    private String addressState;
    @Expose
    @SerializedName("address_zip")
    private String addressZip;
    @Expose
    @SerializedName("address_country")
    private String addressCountry;
    @Expose
    @SerializedName("pickup_directions")
    private String pickupDirections;
    @Expose
    @SerializedName("estimated_order_preparation_time")
    private Integer estimatedOrderPreparationTime;
    @Expose
    @SerializedName("use_payment_service")
    private Boolean usePaymentService;
    @Expose
    @SerializedName("stripe_publishable_key")
    private String stripePublishableKey;
    @Expose
    @SerializedName("primary_category")
    private String primaryCategory;
    @Expose
    @SerializedName("secondary_category")
    private String secondaryCategory;
    /**
     * Raw fulfillment codes as received. getFulfillmentModesTitle maps them to display titles.
     */
    @Expose
    @SerializedName("fulfillment_modes")
    private List<String> fulfillmentModes = null;
    @Expose
    @SerializedName("delivery_radius")
    private String deliveryRadius;
    @Expose
    @SerializedName("delivery_radius_unit")
    private String deliveryRadiusUnit;
    @Expose
    @SerializedName("delivery_fee")
    private Integer deliveryFee;
    @Expose
    @SerializedName("minimum_delivery_amount")
    private Integer minimumDeliveryAmount;
    @Expose
    @SerializedName("currency")
    private String currency;
    /**
     * Parcelled as a typed list through UserAddress.CREATOR, so elements keep their UserAddress
     * type after unparcelling.
     */
    @Expose
    @SerializedName("available_delivery_addresses")
    private List<UserAddress> availableDeliveryAddresses = null;
    @Expose
    @SerializedName("delivers_to_current_location")
    private Boolean deliversToCurrentLocation;
    /**
     * This field, listViewPhoto and urls are nested objects written with writeParcelable. Their
     * types must therefore implement Parcelable for writeToParcel to work.
     */
    @Expose
    @SerializedName("cover_photo")
    private CoverPhoto coverPhoto;
    @Expose
    @SerializedName("list_view_photo")
    private ListViewPhoto listViewPhoto;
    /**
     * The list that getJoinedTree reads. It must be non-null before that method is called.
     */
    @Expose
    @SerializedName("tree")
    private List<String> tree = null;
    @Expose
    @SerializedName("urls")
    private Urls urls;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public Boolean getHappyHour() {
        return happyHour;
    }

    public void setHappyHour(Boolean happyHour) {
        this.happyHour = happyHour;
    }

    /**
     * May return null when the JSON had no is_open key. Unboxing the result straight into a
     * boolean would then throw NullPointerException.
     */
    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Boolean getTippingEnabled() {
        return tippingEnabled;
    }

    public void setTippingEnabled(Boolean tippingEnabled) {
        this.tippingEnabled = tippingEnabled;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getConvenienceFeePercent() {
        return convenienceFeePercent;
    }

    public void setConvenienceFeePercent(String convenienceFeePercent) {
        this.convenienceFeePercent = convenienceFeePercent;
    }

    public Integer getConvenienceFeeFlat() {
        return convenienceFeeFlat;
    }

    public void setConvenienceFeeFlat(Integer convenienceFeeFlat) {
        this.convenienceFeeFlat = convenienceFeeFlat;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDistanceKm() {
        return distanceKm;
    }

    public void setDistanceKm(Double distanceKm) {
        this.distanceKm = distanceKm;
    }

    public List<Object> getHappyHourEvents() {
        return happyHourEvents;
    }

    public void setHappyHourEvents(List<Object> happyHourEvents) {
        this.happyHourEvents = happyHourEvents;
    }

    public List<Object> getOpenCloseEvents() {
        return openCloseEvents;
    }

    public void setOpenCloseEvents(List<Object> openCloseEvents) {
        this.openCloseEvents = openCloseEvents;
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

    public String getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(String addressCountry) {
        this.addressCountry = addressCountry;
    }

    public String getPickupDirections() {
        return pickupDirections;
    }

    public void setPickupDirections(String pickupDirections) {
        this.pickupDirections = pickupDirections;
    }

    public Integer getEstimatedOrderPreparationTime() {
        return estimatedOrderPreparationTime;
    }

    public void setEstimatedOrderPreparationTime(Integer estimatedOrderPreparationTime) {
        this.estimatedOrderPreparationTime = estimatedOrderPreparationTime;
    }

    public Boolean getUsePaymentService() {
        return usePaymentService;
    }

    public void setUsePaymentService(Boolean usePaymentService) {
        this.usePaymentService = usePaymentService;
    }

    public String getStripePublishableKey() {
        return stripePublishableKey;
    }

    public void setStripePublishableKey(String stripePublishableKey) {
        this.stripePublishableKey = stripePublishableKey;
    }

    public String getPrimaryCategory() {
        return primaryCategory;
    }

    public void setPrimaryCategory(String primaryCategory) {
        this.primaryCategory = primaryCategory;
    }

    public String getSecondaryCategory() {
        return secondaryCategory;
    }

    public void setSecondaryCategory(String secondaryCategory) {
        this.secondaryCategory = secondaryCategory;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it show up in
     * getFulfillmentModesTitle on this same venue.
     */
    public List<String> getFulfillmentModes() {
        return fulfillmentModes;
    }

    /**
     * Builds a list of localized titles, one per fulfillment code, in the same order as
     * fulfillmentModes. Each code is looked up in a map from the four known codes to string
     * resources.
     */
    public List<String> getFulfillmentModesTitle(Context context) {
        List<String> fulfillmentModesTitles = new ArrayList<>();
        // The map is rebuilt on every call from the given Context. Titles therefore follow
        // whatever resources that Context resolves, such as its current locale.
        Map<String, String> fulfillmentModesConvertMap = new HashMap<>();
        fulfillmentModesConvertMap.put("to_go", context.getString(R.string.fulfillment_mode_to_go));
        fulfillmentModesConvertMap.put("for_here", context.getString(R.string.fulfillment_mode_for_here));
        fulfillmentModesConvertMap.put("delivery", context.getString(R.string.fulfillment_mode_delivery));
        fulfillmentModesConvertMap.put("curbside", context.getString(R.string.fulfillment_mode_curbside));
        // fulfillmentModes must be non-null here or size() throws. A code outside the four keys
        // makes HashMap.get return null, which is added as a null entry. For example, ["delivery",
        // "pickup", "to_go"] gives [delivery title, null, to-go title], always the same length as
        // the input.
        for(int i = 0; i < fulfillmentModes.size(); i++){
            fulfillmentModesTitles.add(fulfillmentModesConvertMap.get(fulfillmentModes.get(i)));
        }
        return fulfillmentModesTitles;
    }

    /**
     * Replaces the list that getFulfillmentModes returns and getFulfillmentModesTitle translates.
     */
    public void setFulfillmentModes(List<String> fulfillmentModes) {
        this.fulfillmentModes = fulfillmentModes;
    }

    public String getDeliveryRadius() {
        return deliveryRadius;
    }

    public void setDeliveryRadius(String deliveryRadius) {
        this.deliveryRadius = deliveryRadius;
    }

    public String getDeliveryRadiusUnit() {
        return deliveryRadiusUnit;
    }

    public void setDeliveryRadiusUnit(String deliveryRadiusUnit) {
        this.deliveryRadiusUnit = deliveryRadiusUnit;
    }

    public Integer getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(Integer deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public Integer getMinimumDeliveryAmount() {
        return minimumDeliveryAmount;
    }

    public void setMinimumDeliveryAmount(Integer minimumDeliveryAmount) {
        this.minimumDeliveryAmount = minimumDeliveryAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<UserAddress> getAvailableDeliveryAddresses() {
        return availableDeliveryAddresses;
    }

    public void setAvailableDeliveryAddresses(List<UserAddress> availableDeliveryAddresses) {
        this.availableDeliveryAddresses = availableDeliveryAddresses;
    }

    public Boolean getDeliversToCurrentLocation() {
        return deliversToCurrentLocation;
    }

    public void setDeliversToCurrentLocation(Boolean deliversToCurrentLocation) {
        this.deliversToCurrentLocation = deliversToCurrentLocation;
    }

    public CoverPhoto getCoverPhoto() {
        return coverPhoto;
    }

    public void setCoverPhoto(CoverPhoto coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public ListViewPhoto getListViewPhoto() {
        return listViewPhoto;
    }

    public void setListViewPhoto(ListViewPhoto listViewPhoto) {
        this.listViewPhoto = listViewPhoto;
    }

    public List<String> getTree() {
        return tree;
    }

    /**
     * Replaces the list that getJoinedTree joins. Passing null makes that method throw.
     */
    public void setTree(List<String> tree) {
        this.tree = tree;
    }

    public Urls getUrls() {
        return urls;
    }

    public void setUrls(Urls urls) {
        this.urls = urls;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving or adding one read
     * without the matching write shifts every later field onto the wrong bytes, so values come
     * back garbled or casts fail.
     */
    protected Venue(Parcel in) {
        id = in.readString();
        uuid = in.readString();
        name = in.readString();
        description = in.readString();
        taxRate = in.readString();
        // readValue returns the boxed object or null as written by writeValue. The cast restores
        // the field type without losing the null state.
        happyHour = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isOpen = (Boolean) in.readValue(Boolean.class.getClassLoader());
        phone = in.readString();
        tippingEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        merchantId = in.readString();
        convenienceFeePercent = in.readString();
        convenienceFeeFlat = (Integer) in.readValue(Integer.class.getClassLoader());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        distance = (Double) in.readValue(Double.class.getClassLoader());
        distanceKm = (Double) in.readValue(Double.class.getClassLoader());
        // readList only appends into a list it is given, so an empty ArrayList is created first
        // for each event list.
        happyHourEvents = new ArrayList<>();
        in.readList(happyHourEvents, Object.class.getClassLoader());
        openCloseEvents = new ArrayList<>();
        in.readList(openCloseEvents, Object.class.getClassLoader());
        addressLine1 = in.readString();
        addressLine2 = in.readString();
        addressCity = in.readString();
        addressState = in.readString();
        addressZip = in.readString();
        addressCountry = in.readString();
        pickupDirections = in.readString();
        estimatedOrderPreparationTime = (Integer) in.readValue(Integer.class.getClassLoader());
        usePaymentService = (Boolean) in.readValue(Boolean.class.getClassLoader());
        stripePublishableKey = in.readString();
        primaryCategory = in.readString();
        secondaryCategory = in.readString();
        // createStringArrayList allocates its own list, unlike the readList calls above. It pairs
        // with writeStringList in writeToParcel.
        fulfillmentModes = in.createStringArrayList();
        deliveryRadius = in.readString();
        deliveryRadiusUnit = in.readString();
        deliveryFee = (Integer) in.readValue(Integer.class.getClassLoader());
        minimumDeliveryAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        currency = in.readString();
        // Each address is rebuilt by UserAddress.CREATOR, matching the writeTypedList call on the
        // write side.
        availableDeliveryAddresses = in.createTypedArrayList(UserAddress.CREATOR);
        deliversToCurrentLocation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // readParcelable needs a class loader that can find the nested type. Each call passes the
        // loader of the class it expects.
        coverPhoto = in.readParcelable(CoverPhoto.class.getClassLoader());
        listViewPhoto = in.readParcelable(ListViewPhoto.class.getClassLoader());
        tree = in.createStringArrayList();
        urls = in.readParcelable(Urls.class.getClassLoader());
    }

    /**
     * Writes every field in the fixed order the Parcel constructor reads back. Both methods must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(taxRate);
        // writeValue writes a type tag before the value, so a null Boolean, Integer or Double
        // comes back as null rather than a default. writeString likewise carries null strings.
        dest.writeValue(happyHour);
        dest.writeValue(isOpen);
        dest.writeString(phone);
        dest.writeValue(tippingEnabled);
        dest.writeString(merchantId);
        dest.writeString(convenienceFeePercent);
        dest.writeValue(convenienceFeeFlat);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(distance);
        dest.writeValue(distanceKm);
        // writeList writes each element tagged with its runtime type. The event lists are read
        // back with readList into fresh ArrayLists.
        dest.writeList(happyHourEvents);
        dest.writeList(openCloseEvents);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(addressCity);
        dest.writeString(addressState);
        dest.writeString(addressZip);
        dest.writeString(addressCountry);
        dest.writeString(pickupDirections);
        dest.writeValue(estimatedOrderPreparationTime);
        dest.writeValue(usePaymentService);
        dest.writeString(stripePublishableKey);
        dest.writeString(primaryCategory);
        dest.writeString(secondaryCategory);
        dest.writeStringList(fulfillmentModes);
        dest.writeString(deliveryRadius);
        dest.writeString(deliveryRadiusUnit);
        dest.writeValue(deliveryFee);
        dest.writeValue(minimumDeliveryAmount);
        dest.writeString(currency);
        // Pairs with createTypedArrayList(UserAddress.CREATOR) in the constructor. Each address
        // writes itself through its own writeToParcel.
        dest.writeTypedList(availableDeliveryAddresses);
        dest.writeValue(deliversToCurrentLocation);
        // The flags from the caller are passed on so nested Parcelables are written under the same
        // conditions as this venue.
        dest.writeParcelable(coverPhoto, flags);
        dest.writeParcelable(listViewPhoto, flags);
        dest.writeStringList(tree);
        dest.writeParcelable(urls, flags);
    }

    /**
     * Returns 0 because none of the fields hold file descriptors that would need special handling
     * in the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Venue from a Parcel. newArray lets
     * it allocate typed arrays of venues.
     */
    public static final Creator<Venue> CREATOR = new Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel in) {
            return new Venue(in);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    /**
     * A no-argument constructor lets the JSON parser and callers create an empty venue. Every
     * field starts null, including the lists set to null above.
     */
    public Venue() {
    }

    /**
     * Uses only the first address line and always appends one space. "12 Main St" becomes "12 Main
     * St ", and a null line one becomes "null ".
     */
    public String getAddress() {
        return getAddressLine1() + " ";
    }

    /**
     * Joins the tree entries into one comma-separated string with no trailing comma. tree must be
     * non-null or size() throws.
     */
    public String getJoinedTree(){
        String treeJoin = "";
        // Each entry is followed by a comma and the last comma is cut; ["a", "b"] gives "a,b".
        for(int i = 0; i < tree.size(); i++){
            treeJoin += tree.get(i) + ",";
        }
        // The guard covers an empty tree, where treeJoin is "" and substring(0, -1) would throw.
        // An empty list therefore returns "".
        if (treeJoin.length() > 0){
            treeJoin = treeJoin.substring(0,treeJoin.length() - 1);
        }
        return treeJoin;
    }

    /**
     * Lists every field by its Java name, with text fields quoted. Null values print as null and
     * nested objects use their own toString.
     */
    @Override
    public String toString() {
        return "Venue{" +
                "id='" + id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", taxRate='" + taxRate + '\'' +
                ", happyHour=" + happyHour +
                ", isOpen=" + isOpen +
                ", phone='" + phone + '\'' +
                ", tippingEnabled=" + tippingEnabled +
                ", merchantId='" + merchantId + '\'' +
                ", convenienceFeePercent='" + convenienceFeePercent + '\'' +
                ", convenienceFeeFlat=" + convenienceFeeFlat +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", distanceKm=" + distanceKm +
                ", happyHourEvents=" + happyHourEvents +
                ", openCloseEvents=" + openCloseEvents +
                ", addressLine1='" + addressLine1 + '\'' +
                ", addressLine2='" + addressLine2 + '\'' +
                ", addressCity='" + addressCity + '\'' +
                ", addressState='" + addressState + '\'' +
                ", addressZip='" + addressZip + '\'' +
                ", addressCountry='" + addressCountry + '\'' +
                ", pickupDirections='" + pickupDirections + '\'' +
                ", estimatedOrderPreparationTime=" + estimatedOrderPreparationTime +
                ", usePaymentService=" + usePaymentService +
                ", stripePublishableKey='" + stripePublishableKey + '\'' +
                ", primaryCategory='" + primaryCategory + '\'' +
                ", secondaryCategory='" + secondaryCategory + '\'' +
                ", fulfillmentModes=" + fulfillmentModes +
                ", deliveryRadius='" + deliveryRadius + '\'' +
                ", deliveryRadiusUnit='" + deliveryRadiusUnit + '\'' +
                ", deliveryFee=" + deliveryFee +
                ", minimumDeliveryAmount=" + minimumDeliveryAmount +
                ", currency='" + currency + '\'' +
                ", availableDeliveryAddresses=" + availableDeliveryAddresses +
                ", deliversToCurrentLocation=" + deliversToCurrentLocation +
                ", coverPhoto=" + coverPhoto +
                ", listViewPhoto=" + listViewPhoto +
                ", tree=" + tree +
                ", urls=" + urls +
                '}';
    }
}
