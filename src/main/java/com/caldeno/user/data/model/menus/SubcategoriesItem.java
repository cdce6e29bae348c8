/*
 * Models a subcategory with its Urls, name and id, read from JSON by Gson and passed between
 * Android components as a Parcelable. Unlike CategoriesItem it has no photo and no nested list, so
 * its Parcel layout holds only three entries.
 */
package com.caldeno.user.data.model.menus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SubcategoriesItem implements Parcelable {

	@SerializedName("urls")
	private Urls urls;

	@SerializedName("name")
	private String name;

	@SerializedName("id")
	private String id;

	public void setUrls(Urls urls){
		this.urls = urls;
	}

	public Urls getUrls(){
		return urls;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getId(){
		return id;
	}

	@Override
 	public String toString(){
		return 
			"SubcategoriesItem{" + 
			"urls = '" + urls + '\'' + 
			",name = '" + name + '\'' + 
			",id = '" + id + '\'' + 
			"}";
		}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The nested Urls goes through writeParcelable, which records its class so the matching
	 * readParcelable can locate Urls.CREATOR. Name and id follow as plain strings in that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.urls, flags);
		dest.writeString(this.name);
		dest.writeString(this.id);
	}

	public SubcategoriesItem() {
	}

	protected SubcategoriesItem(Parcel in) {
		this.urls = in.readParcelable(Urls.class.getClassLoader());
		this.name = in.readString();
		this.id = in.readString();
	}

	public static final Parcelable.Creator<SubcategoriesItem> CREATOR = new Parcelable.Creator<SubcategoriesItem>() {
		@Override
		public SubcategoriesItem createFromParcel(Parcel source) {
			return new SubcategoriesItem(source);
		}

		@Override
		public SubcategoriesItem[] newArray(int size) {
			return new SubcategoriesItem[size];
		}
	};
}
