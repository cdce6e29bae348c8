/*
 * Parses the one order saved as JSON under the "single_order" preference into static fields that
 * the order detail screens read. getJsonOrders resets everything, reads the order's state,
 * amounts, venue, promotion code and creation time, maps the state to a display string, and turns
 * each line item into an OrderItem. addItem stores each line twice: as a string map in ITEMS for
 * list adapters, keyed by the key-name fields, and by line id in ITEM_MAP. getJsonOrders must run
 * after the JSON has been stored and before any field is read.
 */
package com.caldeno.user.orders;

import android.content.Context;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state for the one order stored under "single_order". Every getJsonOrders call resets and
 * overwrites these fields for all readers.
 */
public class SingleOrderContent {

    /**
     * An array of orders items.
     */
    public static List<Map<String, String>> ITEMS = new ArrayList<Map<String, String>>();
    /**
     * A map of order items, by ID.
     */
    public static Map<String, OrderItem> ITEM_MAP = new HashMap<String, OrderItem>();
    private static final String TAG = "SingleOrderContent";
    /**
     * These strings are the map keys that addItem writes, and an adapter's from array must use the
     * same values to show a column.
     */
    public static String orderId ="orderId";
    public static String name = "name";
    public static String price = "price";
    public static String priceFormat = "priceFormat";
    public static String count = "count";
    public static String addons = "addons";

    /**
     * Order-level values filled by getJsonOrders. They keep the reset values, "" and 0, for any
     * key the parse does not reach.
     */
    public static String state = "";
    public static float subtotal;
    public static String created_at = "";
    public static float discount_amount;
    public static float tip;
    public static float total;
    public static float tax;
    public static String id = "";
    public static String venue = "";
    public static String promotion_code = "";
    public static String status = "";

    /**
     * ITEMS keeps every row in arrival order, while ITEM_MAP keeps one entry per orderId. A
     * repeated id therefore leaves two rows in ITEMS but only the later item in the map.
     */
    public static void addItem(OrderItem item) {

        Map<String, String> mItem = new HashMap<String, String>();
        mItem.put(orderId, item.orderId);
        mItem.put(name, item.name);
        mItem.put(price, item.price);
        mItem.put(priceFormat, item.priceFormat);
        mItem.put(count, item.count);
        mItem.put(addons, item.addons);

        ITEMS.add(mItem);
        ITEM_MAP.put(item.orderId, item);

    }

    public static void clearOrderHistory(){

        ITEMS.clear();
        ITEM_MAP.clear();

    }

    /**
     * Returns the ITEMS object itself, so callers see later clears and refills.
     */
    public static List<Map<String, String>> getOrders(){

        return ITEMS;

    }

    public static List<Map<String, String>> getJsonOrders(Context context){

        // Clearing first stops repeated calls from appending to the previous order's rows, and no
        // field keeps the previous order's value when this one lacks it.
        clearOrderHistory();
        state = promotion_code = created_at = id = venue = status = "";
        subtotal = discount_amount = tip = total = tax = 0;
        PreferenceUtilities pf = new PreferenceUtilities();
        String response = pf.readKeyValue(context, "single_order");

        try {

            // A missing key or wrong type throws and jumps to the catch. Fields read before the
            // failure keep their new values, later fields stay reset, and ITEMS keeps the rows
            // already added.
            JSONObject json = new JSONObject(response);
            JSONObject jsonOrders = json.getJSONObject("order");
            state = jsonOrders.getString("state");
            promotion_code = jsonOrders.getString("promotion_code");
            created_at = jsonOrders.getString("created_at");
            id = jsonOrders.getString("id");
            venue = (jsonOrders.getJSONObject("venue")).getString("name");
            // Amounts are read with getInt and held as floats, so a server value of 1250 becomes
            // 1250.0.
            subtotal = jsonOrders.getInt("subtotal");
            discount_amount = jsonOrders.getInt("discount_amount");
            tip = jsonOrders.getInt("tip");
            total = jsonOrders.getInt("total");
            tax = jsonOrders.getInt("tax");

            // An unrecognised state leaves status "".
            if(state.equals("pending_approval")){
                status = context.getString(R.string.order_submitted);
            }
            else if(state.equals("pending_payment")){
                status = context.getString(R.string.order_processing);
            }
            else if(state.equals("pending_preparation")){
                status = context.getString(R.string.order_making);
            }
            else if(state.equals("pending_delivery")){
                status = context.getString(R.string.ready_for_pickup);
            }
            else if(state.equals("closed")){
                status = context.getString(R.string.order_closed);
            }
            else if(state.equals("payment_failed")){
                status = context.getString(R.string.order_payment_failed);
            }
            else if(state.equals("rejected")){
                status = context.getString(R.string.order_rejected);
            }

            // The server sends UTC, so the timestamp is parsed as UTC and shown in the device's
            // zone. Text after the seconds is ignored by parse.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date timeStamp = null;

            try {
                timeStamp = f.parse(created_at);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // A timestamp that does not parse is shown as the server sent it.
            if (timeStamp != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(timeStamp);
                // Shown in 24-hour form as on the order status detail screen.
                created_at = outFormat.format(cal.getTime());
            }

            JSONArray itemsArray = jsonOrders.getJSONArray("items");
            for(int j = 0; j < itemsArray.length(); j++){

                JSONObject item = itemsArray.getJSONObject(j);
                // Each line's own id, not the order's id, becomes its orderId key. A count of 3 is
                // shown as "x3".
                String orderId = item.getString("id")+"";
                String quantity = "x" + item.getString("count");
                String unitPrice = item.getString("unit_price")+"";
                JSONObject menu = item.getJSONObject("menu_item");
                // A menu_item without a name leaves the line name empty.
                String name = "";
                if(menu != null && menu.has("name"))
                    name = menu.getString("name");
                String addons = "";
                JSONArray adds = item.getJSONArray("addons");
                if(adds != null){

                    // Addon names are joined with ", ", so addons named Cheese and Bacon give
                    // "Cheese, Bacon", and an empty array gives "".
                    if(adds.length() > 0)
                        addons = adds.getJSONObject(0).getJSONObject("menu_addon").getString("name");
                    for(int i=1; i < adds.length(); i++) {
                        addons += ", " + adds.getJSONObject(i).getJSONObject("menu_addon").getString("name");
                    }

                }
                // The OrderItem builds the formatted unit price as it is constructed.
                addItem(new OrderItem(context, orderId, name, unitPrice, quantity, addons));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ITEMS;

    }

    /**
     * A single line item of an order.
     */
    public static class OrderItem {

        /**
         * Package-private fields. priceFormat holds the currency text derived from price.
         */
        String orderId;
        String name;
        String price;
        String priceFormat;
        String count;
        String addons;

        /**
         * price is in cents and must parse as a float. Otherwise parseFloat throws, since
         * only the currency lookup is caught.
         */
        public OrderItem(Context context, String orderId, String name, String price, String count, String addons) {

            this.orderId = orderId;
            this.name = name;
            this.price = price;
            // The formatter starts from the currency style of the device's default locale.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            if ("US".equals("CO")) {
                format = NumberFormat.getCurrencyInstance(new Locale("es","US"));
                format.setMinimumFractionDigits(0);
                format.setMaximumFractionDigits(0);
            } else if ("US".equals("MX")) {
                format = NumberFormat.getCurrencyInstance(new Locale("es","US"));
            }

            PreferenceUtilities stringPreferences = new PreferenceUtilities();
            // A "currency" preference holding a valid ISO 4217 code replaces the locale's
            // currency. If the code is missing or unknown, getInstance throws, the exception is
            // ignored, and the locale's currency stays.
            String currencyTag = stringPreferences.readKeyValue(context, "currency");
            try {
                Currency currency = Currency.getInstance(currencyTag);
                format.setCurrency(currency);
            } catch (Exception e) {}
            // prices are stored in cents
            this.priceFormat = format.format(Float.parseFloat(price) / 100);
            this.count = count;
            this.addons = addons;

        }

        @Override
        public String toString() {
            return name;
        }
    }
}
