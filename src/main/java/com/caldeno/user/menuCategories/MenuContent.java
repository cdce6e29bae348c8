/*
 * Rebuilds process-wide category tables from the categories JSON that
 * PreferenceUtilities.readCategories returns. getMenu empties all four collections first. For each
 * top-level category it adds a row map to CATEGORIES and the MenuItem to ITEM_MAP. It then does
 * the same for that category's subcategories with SUBCATEGORIES and SUBITEM_MAP, so the
 * subcategories of all categories end up in one flat list. Because the collections are static and
 * cleared on each call, a list returned earlier is the same object and changes on the next call.
 */
package com.caldeno.user.menuCategories;

import android.content.Context;

import com.caldeno.user.PreferenceUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds parsed category data in static lists shared across the process. getMenu rebuilds
 * the lists and maps from the categories JSON saved in preferences.
 */
public class MenuContent {
    /**
     * Row maps in category order, as returned by getMenu; the same list instance is reused across
     * calls.
     */
    public static List<Map<String, String>> CATEGORIES = new ArrayList<Map<String, String>>();

    /**
     * Adds both the display row and the lookup entry. ITEM_MAP is keyed by name, so two categories
     * with the same name keep two rows here but only the later MenuItem in the map.
     */
    private static void addItem(MenuItem item) {
        Map<String,String> menu = new HashMap<String,String>();

        menu.put(id,item.id);
        menu.put(name,item.name);
        menu.put(itemsUrl,item.itemsUrl);

        CATEGORIES.add(menu);
        ITEM_MAP.put(item.name, item);
    }


    public static List<Map<String, String>> SUBCATEGORIES = new ArrayList<Map<String, String>>();

    private static void addSubCategoryItem(MenuItem item) {
        Map<String, String> menu = new HashMap<String, String>();

        menu.put(id, item.id);
        menu.put(name, item.name);
        menu.put(itemsUrl, item.itemsUrl);

        SUBCATEGORIES.add(menu);
        SUBITEM_MAP.put(item.name, item);
    }


    public static Map<String, MenuItem> ITEM_MAP = new HashMap<String, MenuItem>();
    public static Map<String, MenuItem> SUBITEM_MAP = new HashMap<String, MenuItem>();

    /**
     * Keys shared by every row map; each value equals its key name, e.g. id is "id".
     */
    public static String id="id", name="name",itemsUrl="itemsUrl";


    public static List<Map<String, String>> getMenu(Context context) {
        // All four collections are cleared before parsing, so a failed parse leaves only the
        // entries added before the error.
        CATEGORIES.clear();
        SUBCATEGORIES.clear();
        ITEM_MAP.clear();
        SUBITEM_MAP.clear();
        PreferenceUtilities pf = new PreferenceUtilities();
        String menu_json= pf.readCategories(context);

        try {
            // A missing id or name, or a missing urls or subcategories entry, throws JSONException
            // at its getter, which ends the whole loop; categories parsed earlier stay in the
            // lists.
            JSONObject  jObj = new JSONObject(menu_json);
            // Getting Array of Categories

                JSONArray categories  = jObj.getJSONArray("categories");
                for (int n = 0; n < categories.length(); n++)
                {
                    JSONObject object = categories.getJSONObject(n);

                    String item_category_id = object.getString("id");
                    String item_category_name = object.getString("name");
                    JSONObject urlsObj = object.getJSONObject("urls");
                    // itemsUrl defaults to an empty string when urls has no items key.
                    String item_category_urls = "";
                    if(urlsObj!=null&&urlsObj.has("items"))
                        item_category_urls = urlsObj.getString("items");

                    //Adding the categories
                    addItem(new MenuItem(item_category_id,item_category_name,item_category_urls));

                    JSONArray subcategories = object.getJSONArray("subcategories");
                    for (int t = 0; t < subcategories.length(); t++)
                    {
                        JSONObject subcobject = subcategories.getJSONObject(t);

                        String item_category_id_l = subcobject.getString("id");
                        String item_category_name_l = subcobject.getString("name");
                        JSONObject urlsObj_l = subcobject.getJSONObject("urls");
                        String item_category_urls_l = "";
                        if(urlsObj_l!=null&&urlsObj_l.has("items"))
                            item_category_urls_l = urlsObj_l.getString("items");

                        //Adding the subcategories
                        addSubCategoryItem(new MenuItem(item_category_id_l,item_category_name_l,item_category_urls_l));
                    }
                }

        } catch (JSONException e) {
            // JSON Parsing error
            e.printStackTrace();
        }
        return (CATEGORIES);
    }

    public static class MenuItem {

        String id,name,itemsUrl;

        public MenuItem(String id, String name, String itemsUrl) {
            this.id=id;
            this.name=name;
            this.itemsUrl=itemsUrl;

        }

        @Override
        public String toString() {
            return name;
        }
    }
}
