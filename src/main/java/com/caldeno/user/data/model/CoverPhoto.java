/*
 * Gson model for two image URLs, original_url and large_url, that can also be passed between
 * Android components as a Parcelable. writeToParcel writes both fields in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.caldeno.user.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoverPhoto implements Parcelable {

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
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor, originalUrl then largeUrl; swapping one side
        // exchanges the two URLs on the receiving end.
        dest.writeString(this.originalUrl);
        dest.writeString(this.largeUrl);
    }

    public CoverPhoto() {
    }

    protected CoverPhoto(Parcel in) {
        this.originalUrl = in.readString();
        this.largeUrl = in.readString();
    }

    /**
     * Required by Parcelable; Android calls it to rebuild single instances and arrays when
     * unparcelling.
     */
    public static final Parcelable.Creator<CoverPhoto> CREATOR = new Parcelable.Creator<CoverPhoto>() {
        public CoverPhoto createFromParcel(Parcel source) {
            return new CoverPhoto(source);
        }

        // Returns an array of the requested size whose entries are all null.
        public CoverPhoto[] newArray(int size) {
            return new CoverPhoto[size];
        }
    };
}
