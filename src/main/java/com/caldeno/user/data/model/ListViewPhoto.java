/*
 * Gson model for the original and large URLs of a photo shown in a list, mapped from original_url
 * and large_url, and Parcelable so it can travel in Intents or Bundles. writeToParcel and the
 * Parcel constructor must handle the two strings in the same order, and CREATOR uses that
 * constructor to rebuild instances.
 */
package com.caldeno.user.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListViewPhoto implements Parcelable {

    @SerializedName("original_url")
    @Expose
    private String originalUrl;
    @SerializedName("large_url")
    @Expose
    private String largeUrl;

    /**
     *
     * @return
     * The originalUrl
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    /**
     *
     * @param originalUrl
     * The original_url
     */
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    /**
     *
     * @return
     * The largeUrl
     */
    public String getLargeUrl() {
        return largeUrl;
    }

    /**
     *
     * @param largeUrl
     * The large_url
     */
    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order originalUrl, largeUrl; the constructor below reads them back in
        // exactly this order.
        dest.writeString(this.originalUrl);
        dest.writeString(this.largeUrl);
    }

    public ListViewPhoto() {
    }

    protected ListViewPhoto(Parcel in) {
        this.originalUrl = in.readString();
        this.largeUrl = in.readString();
    }

    /**
     * Required by Parcelable; Android uses it to recreate instances and arrays when unparcelling.
     */
    public static final Parcelable.Creator<ListViewPhoto> CREATOR = new Parcelable.Creator<ListViewPhoto>() {
        public ListViewPhoto createFromParcel(Parcel source) {
            return new ListViewPhoto(source);
        }

        // Returns an array of the requested size whose entries are all null.
        public ListViewPhoto[] newArray(int size) {
            return new ListViewPhoto[size];
        }
    };
}
