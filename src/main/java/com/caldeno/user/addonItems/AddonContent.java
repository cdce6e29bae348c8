/*
 * Builds the add-on rows offered for one menu item and keeps them in static collections shared
 * with the activity. addItems reads a cached JSON menu from preferences and appends a header row
 * for the category, followed by one row per add-on. addItem stores each row twice: as a string map
 * in ITEMS in display order, and as an AddonItem in ITEM_MAP keyed by id. setChecked and
 * clearItems update both, so the two stay in step.
 */
package com.caldeno.user.addonItems;

import android.content.Context;
import android.util.Log;

import com.caldeno.user.PreferenceUtilities;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddonContent {

    /**
     * These are the keys of the string maps stored in ITEMS. The value of addonUrl, "addons", is
     * also the name of the JSON array read in addItems.
     */
    public static String id = "id";
    public static String name = "name";
    public static String price = "price";
    public static String priceFormat = "priceFormat";
    public static String addonUrl = "addons";
    public static String category = "category";
    public static String exclusive = "exclusive";
    public static String checked = "checked";
    public static String outOfStock = "out_of_stock";

    public static List<Map<String, String>> ITEMS = new ArrayList<>();

    /**
     * Holds the same items keyed by id. A repeated id replaces the entry here, while ITEMS keeps
     * both rows.
     */
    public static Map<String, AddonItem> ITEM_MAP = new HashMap<>();


    private static void addItem(AddonItem item) {
        Map<String, String> strs = new HashMap<>();

        strs.put(id, item.id);
        strs.put(name, item.name);
        strs.put(price, item.price);
        strs.put(priceFormat, item.priceFormat);

        strs.put(addonUrl, item.addonUrl);
        strs.put(category, item.category);
        strs.put(exclusive, item.exclusive);
        strs.put(checked, item.checked);
        strs.put(outOfStock, item.outOfStock);

        ITEMS.add(strs);


        ITEM_MAP.put(item.id, item);
    }


    public static void clearItems(Context context) {
        ITEM_MAP.clear();
        ITEMS.clear();
    }

    /**
     * Position must index ITEMS, and that row's id must be in ITEM_MAP. The flag is written to
     * both places because the activity reads it from ITEM_MAP.
     */
    public static void setChecked(int position, String checkedItem) {
        String itemId = ITEMS.get(position).get("id");
        ITEMS.get(position).put(checked, checkedItem);
        ITEM_MAP.get(itemId).checked = checkedItem;
    }

    public static String pf_menu_key = "addon_items";

    /**
     * Calls append, and only clearItems empties the collections. Every add-on from one call gets
     * the given category, restriction (kept as exclusive), min and max.
     */
    public static void addItems(Context context, String category, String restrictItems, String iAddonMin, String iAddonMax) {


        PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
        String menuContent = preferenceUtilities.readKeyValue(context, pf_menu_key);

        // In the header row, id and name are the category and every other field is empty,
        // including its own category and exclusivity.
        addItem(new AddonItem(context, category, category, "", "", "", "", "", "", ""));

        Log.d("AddonContent2", menuContent);
        try {
            // The stored menu must be a JSON object with an "addons" array, and each element needs
            // "id", "name", "price" and "out_of_stock". A missing field throws JSONException,
            // which ends the loop but keeps the rows already added.
            JSONObject mainObject = new JSONObject(menuContent);
            JSONArray jsonAddons = mainObject.getJSONArray(AddonContent.addonUrl);


            for (int i = 0; i < jsonAddons.length(); i++) {
                JSONObject addonItem = jsonAddons.getJSONObject(i);


                String iId = addonItem.getString("id");
                String iName = addonItem.getString("name");

                Log.d("AddonContent3", iName);
                Log.d("AddonContent3", restrictItems);


                String iPrice = addonItem.getString("price");
                String iUrl = "";
                // An add-on without "urls" keeps an empty url.
                JSONObject urls = addonItem.optJSONObject("urls");

                if (urls != null) {
                    if (urls.has("self"))
                        iUrl = urls.getString("self");
                }
                String out_of_stock = addonItem.getString("out_of_stock");


                addItem(new AddonItem(context, iId, iName, iPrice, iUrl, category, restrictItems, iAddonMin, iAddonMax, out_of_stock));


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    public static class AddonItem {
        String id;
        String name;
        String price;
        String priceFormat;
        String addonUrl;
        String category;
        String exclusive;
        String addonMin;
        String addonMax;
        String checked;
        String outOfStock;



        public AddonItem(Context context, String id, String name, String price, String addonUrl, String category, String exclusive, String addonMin, String addonMax, String outOfStock) {
            this.id = id;
            this.outOfStock = outOfStock;
            this.name = name;
            this.price = price;
            this.addonMin = addonMin;
            this.addonMax = addonMax;
            // An empty price, as on header rows, gives an empty priceFormat. Any other price must
            // parse as a number, or the NumberFormatException leaves the constructor.
            if ("".equals(price)) {
                this.priceFormat = "";
            } else {
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                if ("US".equals("CO")) {
                    nf = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(0);
                } else if ("US".equals("MX")) {
                    nf = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                }

                PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
                // The stored currency code replaces the locale's currency. A null or unknown code
                // makes getInstance throw, and the formatter then keeps the default locale's
                // currency.
                String country_currency = preferenceUtilities.readKeyValue(context, "currency");

                try {
                    nf.setCurrency(Currency.getInstance(country_currency));
                } catch (Exception ignored) {

                }
                // Prices are in minor units. With a US locale and code "USD", "1250" becomes 12.5
                // and formats as "$12.50".
                this.priceFormat = nf.format(Float.parseFloat(price) / 100);
            }
            this.addonUrl = addonUrl;
            this.category = category;
            this.exclusive = exclusive;
            this.checked = "false";
        }

        @Override
        public String toString() {
            return "AddonItem{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", price='" + price + '\'' +
                    ", priceFormat='" + priceFormat + '\'' +
                    ", addonUrl='" + addonUrl + '\'' +
                    ", category='" + category + '\'' +
                    ", exclusive='" + exclusive + '\'' +
                    ", addonMin='" + addonMin + '\'' +
                    ", addonMax='" + addonMax + '\'' +
                    ", checked='" + checked + '\'' +
                    ", outOfStock='" + outOfStock + '\'' +
                    '}';
        }




    }

    public static List<Map<String, String>> getAddons() {
        return  ITEMS;
    }
}
