/*
 * Gson model for three URL strings, read from the JSON keys self, check_in and menu, that can also
 * travel inside Intents or Bundles as a Parcelable. writeToParcel writes the three strings in a
 * fixed order and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.caldeno.user.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Urls implements Parcelable{

    @SerializedName("self")
    @Expose
    private String self;
    @SerializedName("check_in")
    @Expose
    private String checkIn;
    @SerializedName("menu")
    @Expose
    private String menu;

    /**
     *
     * @return
     * The self
     */
    public String getSelf() {
        return self;
    }

    /**
     *
     * @param self
     * The self
     */
    public void setSelf(String self) {
        this.self = self;
    }

    /**
     *
     * @return
     * The checkIn
     */
    public String getCheckIn() {
        return checkIn;
    }

    /**
     *
     * @param checkIn
     * The check_in
     */
    public void setCheckIn(String checkIn) {
        this.checkIn = checkIn;
    }

    /**
     *
     * @return
     * The menu
     */
    public String getMenu() {
        return menu;
    }

    /**
     *
     * @param menu
     * The menu
     */
    public void setMenu(String menu) {
        this.menu = menu;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order self, checkIn, menu; adding or reordering a field means changing
        // the Parcel constructor identically, or the values land in the wrong fields.
        dest.writeString(this.self);
        dest.writeString(this.checkIn);
        dest.writeString(this.menu);
    }

    public Urls() {
    }

    protected Urls(Parcel in) {
        this.self = in.readString();
        this.checkIn = in.readString();
        this.menu = in.readString();
    }

    /**
     * Required by Parcelable; Android uses it to recreate Urls objects and arrays when
     * unparcelling.
     */
    public static final Parcelable.Creator<Urls> CREATOR = new Parcelable.Creator<Urls>() {
        public Urls createFromParcel(Parcel source) {
            return new Urls(source);
        }

        // Returns an array of the requested size whose entries are all null.
        public Urls[] newArray(int size) {
            return new Urls[size];
        }
    };
}
