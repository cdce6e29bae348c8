/*
 * Gson fills this from the categories key of a getMenu answer; the list stays null when that key
 * is missing.
 */
package com.caldeno.user.data.model.menus;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A venue's menu: its top-level categories.
 */
public class GetMenuResponse {

	@SerializedName("categories")
	private List<CategoriesItem> categories;

	public List<CategoriesItem> getCategories(){
		return categories;
	}
}
