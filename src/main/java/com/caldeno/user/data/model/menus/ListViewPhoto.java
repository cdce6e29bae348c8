/*
 * Carries two image address strings for a category photo, filled by Gson from the original_url and
 * large_url keys and passed between Android components as a Parcelable.
 */
package com.caldeno.user.data.model.menus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ListViewPhoto implements Parcelable {

	@SerializedName("original_url")
	private String originalUrl;

	@SerializedName("large_url")
	private String largeUrl;

	public void setOriginalUrl(String originalUrl){
		this.originalUrl = originalUrl;
	}

	public String getOriginalUrl(){
		return originalUrl;
	}

	public void setLargeUrl(String largeUrl){
		this.largeUrl = largeUrl;
	}

	public String getLargeUrl(){
		return largeUrl;
	}

	@Override
 	public String toString(){
		return 
			"ListViewPhoto{" + 
			"original_url = '" + originalUrl + '\'' + 
			",large_url = '" + largeUrl + '\'' + 
			"}";
		}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes originalUrl then largeUrl; the Parcel constructor must read them in that same order
	 * or the two values come back swapped.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
	 * Android finds this static field by the name CREATOR when it rebuilds an instance from a
	 * Parcel, so the name must not change.
	 */
	public static final Parcelable.Creator<ListViewPhoto> CREATOR = new Parcelable.Creator<ListViewPhoto>() {
		@Override
		public ListViewPhoto createFromParcel(Parcel source) {
			return new ListViewPhoto(source);
		}

		@Override
		public ListViewPhoto[] newArray(int size) {
			return new ListViewPhoto[size];
		}
	};
}
