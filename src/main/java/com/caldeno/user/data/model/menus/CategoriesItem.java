/*
 * Holds one menu category as Gson parses it from JSON and lets it move between Android components
 * as a Parcelable, with further categories nested through its subcategories list. writeToParcel
 * and the Parcel constructor work as a pair. Both handle the fields in one fixed order: urls,
 * name, photo, id, subcategories. Adding or moving a field means changing both in step.
 */
package com.caldeno.user.data.model.menus;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CategoriesItem implements Parcelable {

	@SerializedName("urls")
	private Urls urls;

	@SerializedName("name")
	private String name;

	@SerializedName("list_view_photo")
	private ListViewPhoto listViewPhoto;

	@SerializedName("id")
	private String id;

	/**
	 * Nested categories of this same type; Gson leaves this null when the subcategories key is
	 * absent from the JSON.
	 */
	@SerializedName("subcategories")
	private List<CategoriesItem> subcategories;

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

	public void setListViewPhoto(ListViewPhoto listViewPhoto){
		this.listViewPhoto = listViewPhoto;
	}

	public ListViewPhoto getListViewPhoto(){
		return listViewPhoto;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getId(){
		return id;
	}

	public void setSubcategories(List<CategoriesItem> subcategories){
		this.subcategories = subcategories;
	}

	public List<CategoriesItem> getSubcategories(){
		return subcategories;
	}

	@Override
 	public String toString(){
		return 
			"CategoriesItem{" + 
			"urls = '" + urls + '\'' + 
			",name = '" + name + '\'' + 
			",list_view_photo = '" + listViewPhoto + '\'' + 
			",id = '" + id + '\'' + 
			",subcategories = '" + subcategories + '\'' + 
			"}";
		}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor exactly, because a Parcel stores values by
	 * position and keeps no field names.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.urls, flags);
		dest.writeString(this.name);
		dest.writeParcelable(this.listViewPhoto, flags);
		dest.writeString(this.id);
		dest.writeList(this.subcategories);
	}

	public CategoriesItem() {
	}

	protected CategoriesItem(Parcel in) {
		this.urls = in.readParcelable(Urls.class.getClassLoader());
		this.name = in.readString();
		this.listViewPhoto = in.readParcelable(ListViewPhoto.class.getClassLoader());
		this.id = in.readString();
		// A fresh list is created first because readList appends into the list it is given rather
		// than returning a new one.
		this.subcategories = new ArrayList<CategoriesItem>();
		in.readList(this.subcategories, SubcategoriesItem.class.getClassLoader());
	}

	public static final Parcelable.Creator<CategoriesItem> CREATOR = new Parcelable.Creator<CategoriesItem>() {
		@Override
		public CategoriesItem createFromParcel(Parcel source) {
			return new CategoriesItem(source);
		}

		@Override
		public CategoriesItem[] newArray(int size) {
			return new CategoriesItem[size];
		}
	};
}
