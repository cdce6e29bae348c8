/*
 * Rebuilds a static item list and an id lookup map from the menu items JSON stored under
 * menu_items. getMenu clears both collections, then turns each JSON item's fields, cover image and
 * addon groups into a MenuItem, whose constructor also formats the price. addItem then stores a
 * row map for the list adapter and the MenuItem by id. Addon groups are flattened into strings
 * joined by comma and space, one entry per group in the same order, which MenuItemListActivity
 * later splits back apart. Row maps carry the list keys only; image, addonMin and addonMax exist
 * only on the MenuItem.
 */
package com.caldeno.user.menuItems;

import android.content.Context;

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

/**
 * Parses the stored menu items JSON into list rows and a lookup map by item id.
 * <p/>
 */
public class MenuItemContent {


    public static List<Map<String, String>> ITEMS = new ArrayList<Map<String, String>>();
    /**
     * The row map uses the static key strings below. ITEM_MAP is keyed by id, so a repeated id
     * keeps both rows but maps to the later item.
     */
    private static void addItem(MenuItem item) {
        Map<String,String> menu = new HashMap<String,String>();

        menu.put(id,item.id);
        menu.put(name,item.name);
        menu.put(description,item.description);
        menu.put(price,item.price);
        menu.put(priceFormat,item.priceFormat);
        menu.put(standardPrice,item.standardPrice);
        menu.put(happyHourPrice,item.happyHourPrice);
        menu.put(outOfStock,item.outOfStock);
        menu.put(addonUrl,item.addonUrl);
        menu.put(addonCategory,item.addonCategory);
        menu.put(exclusivity,item.exclusivity);

        ITEMS.add(menu);
        ITEM_MAP.put(item.id, item);
    }

    public static Map<String, MenuItem> ITEM_MAP = new HashMap<String, MenuItem>();


    /**
     * Preference key that MenuListActivity writes the fetched items response to.
     */
    public static String pf_menu_key = "menu_items";

    /**
     * Some keys differ from their field names, e.g. standardPrice maps to "standard_price" and
     * addonUrl to "addons".
     */
    public static String id="id", name="name",description="description",price = "price",priceFormat="priceFormat",
            standardPrice="standard_price",happyHourPrice="happy_hour_price",outOfStock="out_of_stock",
            addonUrl="addons",addonCategory = "addonCategory",exclusivity="exclusivity";

    public static List<Map<String, String>> getMenu(Context context) {
        ITEMS.clear();
        ITEM_MAP.clear();
        PreferenceUtilities pf = new PreferenceUtilities();
        String menu_json= pf.readKeyValue(context, pf_menu_key);

        try {
            // Any required field that is missing, or a missing images or addon_groups entry,
            // throws JSONException and stops the loop; items already added remain.
            JSONObject  jObj = new JSONObject(menu_json);
            // Getting Array of Items

            JSONArray items  = jObj.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject object = items.getJSONObject(i);

                String item_id = object.getString("id");
                String name = object.getString("name");
                String description = object.getString("description");
                String price = object.getString("price");
                String standardPrice = object.getString("standard_price");
                String happyHourPrice = object.getString("happy_hour_price");
                String outOfStock = object.getString("out_of_stock");
                JSONObject imageObj = object.getJSONObject("images");
                String image = "";
                // Only the cover lookup is caught on its own, so an item without a cover keeps an
                // empty image instead of aborting the parse.
                try{
                    image = imageObj.getString("cover");
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray addon_groups = object.getJSONArray("addon_groups");
                // With no groups, all addon strings stay empty, which is what MenuItemListActivity
                // checks to skip addon loading.
                String addonUrl = "";
                String addonCategory = "";
                String addonMin = "";
                String addonMax = "";

                String exclusivity = "";
                if(addon_groups!=null&&addon_groups.length()>0){

                    // The first group sets each joined string and later groups are appended.
                    // Example: Size (min 1, max 1, exclusivity true) then Extras (min 0, max 3, no
                    // exclusivity) give addonCategory "Size, Extras", addonMin "1, 0", addonMax
                    // "1, 3", exclusivity "true, false".
                    addonUrl = addon_groups.getJSONObject(0).getJSONObject("urls").getString("addons");
                    addonCategory = addon_groups.getJSONObject(0).getString("display_name");
                    addonMin = addon_groups.getJSONObject(0).getString("min_selections");
                    addonMax = addon_groups.getJSONObject(0).getString("max_selections");

                    // A group without an exclusivity key counts as "false", keeping one entry per
                    // group in every joined string.
                    exclusivity = addon_groups.getJSONObject(0).has("exclusivity")? addon_groups.getJSONObject(0).getString("exclusivity") : "false";

                    // Further addon groups are joined with ", "
                    for (int y = 1; y < addon_groups.length(); y++){
                        addonCategory +=", "+addon_groups.getJSONObject(y).getString("display_name");
                        addonMin +=", "+addon_groups.getJSONObject(y).getString("min_selections");
                        addonMax +=", "+addon_groups.getJSONObject(y).getString("max_selections");
                        addonUrl += ", "+addon_groups.getJSONObject(y).getJSONObject("urls").getString("addons");

                        if(addon_groups.getJSONObject(y).has("exclusivity"))
                            exclusivity += ", "+addon_groups.getJSONObject(y).getString("exclusivity");
                        else
                            exclusivity += ", false";
                    }
                }


                addItem(new MenuItem(context,item_id,name,description,price,standardPrice,
                        happyHourPrice,outOfStock,addonUrl,addonCategory,exclusivity,image,addonMin,addonMax));
            }
        } catch (JSONException e) {
            // JSON Parsing error
            e.printStackTrace();
        }
        return (ITEMS);
    }

    /**
     * A menu item with its formatted price and addon group details.
     */
    public static class MenuItem {
        String id;
        String name;
        String description;
        String price;
        String addonMin;

        String addonMax;
        String priceFormat;

        String standardPrice;
        String happyHourPrice;
        String outOfStock;
        String addonUrl;
        String addonCategory;
        String exclusivity;

        String image;

        public MenuItem(Context context, String id, String name, String description, String price, String standardPrice,
                        String happyHourPrice, String outOfStock, String addonUrl, String addonCategory,
                        String exclusivity, String image, String addonMin, String addonMax) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
            this.addonMin = addonMin;
            this.addonMax = addonMax;


            // fmt starts as the default locale's currency format.
            NumberFormat fmt = NumberFormat.getCurrencyInstance();
            if("US".equals("CO")) {
                fmt = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                fmt.setMinimumFractionDigits(0);
                fmt.setMaximumFractionDigits(0);
            }
            else if("US".equals("MX")){
                fmt = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
            }

            PreferenceUtilities pf = new PreferenceUtilities();
            // The currency code saved under currency replaces fmt's currency. Currency.getInstance
            // throws for a null or unknown code, and the catch then keeps the locale's currency.
            String currency = pf.readKeyValue(context,"currency");
            try{
                fmt.setCurrency(Currency.getInstance(currency));
            }catch (Exception ex){
                // Keep the default currency if the stored code is not valid
            }

            // Prices are stored in cents
            this.priceFormat = fmt.format(Float.parseFloat(price)/100);
            // Example: price "1250" formats as 12.50 in the chosen currency, while "0" leaves
            // priceFormat empty. A non-numeric price throws NumberFormatException, which getMenu's
            // JSONException catch does not handle.
            if(Float.parseFloat(price)==0)
                this.priceFormat = "";

            this.standardPrice = standardPrice;
            this.happyHourPrice = happyHourPrice;
            this.outOfStock = outOfStock;
            this.addonUrl = addonUrl;
            this.addonCategory = addonCategory;

            this.exclusivity = exclusivity;
            this.image = image;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
