/*
 * Groups three address strings for a menu entry under the JSON keys self, menu and items. It
 * flattens them into a Parcel so CategoriesItem and SubcategoriesItem can carry it through
 * writeParcelable.
 */
package com.caldeno.user.data.model.menus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Urls implements Parcelable {

	@SerializedName("self")
	private String self;

	@SerializedName("menu")
	private String menu;

	@SerializedName("items")
	private String items;

	public void setSelf(String self){
		this.self = self;
	}

	public String getSelf(){
		return self;
	}

	public void setMenu(String menu){
		this.menu = menu;
	}

	public String getMenu(){
		return menu;
	}

	public void setItems(String items){
		this.items = items;
	}

	public String getItems(){
		return items;
	}

	@Override
 	public String toString(){
		return 
			"Urls{" + 
			"self = '" + self + '\'' + 
			",menu = '" + menu + '\'' + 
			",items = '" + items + '\'' + 
			"}";
		}

	/**
	 * Returns 0 because none of the fields is a file descriptor that would need special handling.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes three strings in the order self, menu, items; the Parcel constructor reads them back
	 * by position in that same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.self);
		dest.writeString(this.menu);
		dest.writeString(this.items);
	}

	public Urls() {
	}

	protected Urls(Parcel in) {
		this.self = in.readString();
		this.menu = in.readString();
		this.items = in.readString();
	}

	public static final Parcelable.Creator<Urls> CREATOR = new Parcelable.Creator<Urls>() {
		@Override
		public Urls createFromParcel(Parcel source) {
			return new Urls(source);
		}

		@Override
		public Urls[] newArray(int size) {
			return new Urls[size];
		}
	};
}
