/*
 * Keeps the current cart as static state shared across the app. getJsonOrders clears it, parses
 * the "items" array of a JSON response, builds an OrderItem for each entry and passes it to
 * addItem. addItem appends a row map to ITEMS, which serves as adapter data, and indexes the item
 * by order id in ITEM_MAP, so a clicked row's "orderId" value leads back to the full item. The two
 * collections must always change together, as the add and clear methods do here, or row positions
 * and ids stop matching.
 */
package com.caldeno.user.orders;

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
 * Holds the items of the current cart, both as an ordered list of maps for
 * list adapters and as a map from order id to item.
 */
public class CartItemsContent {

    public static String pf_orders_key = "order_items";

    //ORDERED LIST OF ITEM MAPS, USED AS ADAPTER DATA
    public static List<Map<String,String>> ITEMS = new ArrayList<Map<String,String>>();

    /**
     * Keys of each row map; the cart summary list binds "name", "addonNames", "count" and
     * "priceFormat" to its views by these same strings, so changing a value here breaks that
     * binding.
     */
    public static String orderId = "orderId";
    public static String name = "name";
    public static String price = "price";
    public static String priceFormat = "priceFormat";
    public static String count = "count";

    public static String tax_type = "tax_type";

    public static String addonNames = "addonNames";

    //THIS STORES THE ACTUAL ITEMS IN A MAP SO THAT THEY CAN BE LOOKED UP
    //BY ORDER ID, BUT IT DOESN'T ORDER ANYTHING
    public static Map<String, OrderItem> ITEM_MAP = new HashMap<String, OrderItem>();

    /**
     * Only the display fields are copied into the row map, and discount_amount is left out. An
     * orderId that is already present adds a second row, while the map keeps only the newer item,
     * so both rows then resolve to it.
     */
    public static void addItem(OrderItem item) {
        Map<String,String> o = new HashMap<String, String>();
        o.put(orderId,item.orderId);
        o.put(name,item.name);
        o.put(price,item.price);
        o.put(priceFormat,item.priceFormat);
        o.put(count,item.count);
        o.put(addonNames,item.addonNames);
        o.put(tax_type,item.tax_type);

        ITEMS.add(o);
        ITEM_MAP.put(item.orderId, item);
    }

    public static void clearOrdersMenu(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * The caller must pass the position and id of the same item. The list removal runs first, so
     * an out-of-range position throws IndexOutOfBoundsException before the map is touched.
     */
    public static void clearSingleOrderMenu(String id_order, int position ){
        ITEMS.remove(position);
        ITEM_MAP.remove(id_order);
    }

    /**
     * Returns the list itself, not a copy, so an adapter built on it sees later adds and clears.
     */
    public static List<Map<String,String>> getOrders(){
        return ITEMS;
    }


    public static class OrderItem {
        String orderId;
        String name;
        String price;
        String priceFormat;
        String count;
        String addonNames;

        String tax_type;
        String discount_amount;


        /**
         * The price is in cents and is formatted with the currency code read from the "currency"
         * preference. If that code is rejected, the exception is swallowed and the default
         * locale's currency stays. For example, "1250" becomes 12.5, shown as "$12.50" under a US
         * English default locale with USD. A price that is not a number throws
         * NumberFormatException out of the constructor.
         */
        public OrderItem(Context mContext, String orderId, String name, String price,String count, String addonNames, String tax_type, String discount_amount) {
            this.orderId = orderId;
            this.name = name;
            this.price = price;
            NumberFormat format = NumberFormat.getCurrencyInstance();

            if ("US".equals("CO")) {
                Locale newLocale = new Locale ("es","US");
                format = NumberFormat.getCurrencyInstance(newLocale);
                format.setMinimumFractionDigits(0);
                format.setMaximumFractionDigits(0);
            } else if ("US".equals("MX")){
                Locale newLocale = new Locale ("es","US");
                format = NumberFormat.getCurrencyInstance(newLocale);
            }

            PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
            String currency = preferenceUtilities.readKeyValue(mContext,"currency");
            try {
                format.setCurrency(Currency.getInstance(currency));
            } catch (Exception ec) {

            }

            // Prices arrive in cents.
            priceFormat = format.format(Float.parseFloat(price)/100);
            this.count = count;

            this.addonNames = addonNames;
            this.tax_type = tax_type;
            this.discount_amount = discount_amount;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * subtotal_amount becomes the price and tax_amount is stored as tax_type. A missing required
     * key throws JSONException, which ends the loop but keeps the items already added. A
     * NumberFormatException from a price is not caught here.
     */
    public static List<Map<String,String>> getJsonOrders(Context mContext,String jsonResponseItems){

        clearOrdersMenu();

        try{


            JSONObject myResponseObj = new JSONObject(jsonResponseItems);

            JSONArray listItems = myResponseObj.getJSONArray("items");




            for (int i=0;i<listItems.length();i++) {

                JSONObject c1 = listItems.getJSONObject(i);

                String count  = c1.getString("count");
                String id  = c1.getString("id");

                String tax_amount  = c1.getString("tax_amount");
                String discount_amount  = c1.getString("discount_amount");

                String subtotal  = c1.getString("subtotal_amount");

                JSONObject menu_item = c1.getJSONObject("menu_item");

                // An item whose menu_item has no "name" keeps an empty name.
                String long_name  = "";
                if(menu_item!=null && menu_item.has("name")) {
                    long_name = menu_item.getString("name");
                    menu_item.optString("description");
                }

                org.json.JSONArray addons = c1.getJSONArray("addons");


                String addon_names = "";

                // Addon names are joined with ", ": addons named "Cheese" and "Bacon" give
                // "Cheese, Bacon", and an empty array leaves the empty string.
                if (addons != null && addons.length() > 0) {
                    StringBuilder addon_namesArr = new StringBuilder();
                    for (int c = 0; c < addons.length(); c++) {
                        JSONObject addon_menu_item = addons.getJSONObject(c).getJSONObject("menu_addon");
                        addon_namesArr.append(addon_menu_item.getString("name"));
                        if((c+1) < addons.length()){
                            addon_namesArr.append(", ");
                        }
                    }

                    addon_names = addon_namesArr.toString();

                }

                CartItemsContent.addItem(new CartItemsContent.OrderItem(mContext,id,long_name,subtotal,count,addon_names,tax_amount,discount_amount));


            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return ITEMS;

    }

}
