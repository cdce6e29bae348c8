/*
 * Keeps the order history as static state shared across the app. getJsonOrders clears it and walks
 * the "orders" array of a JSON response, keeping only the configured merchant's orders. For each
 * one it turns the state code and the UTC timestamp into display text and passes an OrderItem to
 * addItem. addItem appends a row map to ITEMS for list adapters and indexes the order by id in
 * ITEM_MAP. getOrders returns the same ITEMS list, so adapters built on it see the next reload.
 */
package com.caldeno.user.orders;

import android.content.Context;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;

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
 * Holds the user's past orders, both as an ordered list of maps for list
 * adapters and as a map from order id to order.
 */
public class OrderHistoryContent {

    public static String pf_orders_key = "order_history";

    public static MenuAdapter mMenuAdapter;
    //ORDERED LIST OF ORDER MAPS, USED AS ADAPTER DATA
    public static List<Map<String,String>> ITEMS = new ArrayList<Map<String,String>>();

    /**
     * Keys of each row map; list adapters bind row fields to their views by these same strings.
     */
    public static String orderId = "orderId";
    public static String name = "name";
    public static String status = "status";
    public static String price = "price";
    public static String priceFormat = "priceFormat";
    public static String date = "date";

    //THIS STORES THE ACTUAL ORDERS IN A MAP SO THAT THEY CAN BE LOOKED UP
    //BY ORDER ID, BUT IT DOESN'T ORDER ANYTHING
    public static Map<String, OrderItem> ITEM_MAP = new HashMap<String, OrderItem>();

    /**
     * An id that is already present adds a second row, while ITEM_MAP keeps only the newer order.
     */
    public static void addItem(OrderItem item) {
        Map<String,String> o = new HashMap<String, String>();
        o.put(orderId,item.orderId);
        o.put(name,item.name);
        o.put(status,item.status);
        o.put(price,item.price);
        o.put(priceFormat,item.priceFormat);
        o.put(date,item.date);

        ITEMS.add(o);
        ITEM_MAP.put(item.orderId, item);
    }

    public static void clearOrderHistory(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * Returns the loaded orders.
     */
    public static List<Map<String,String>> getOrders(){
        return ITEMS;
    }


    public static class OrderItem {
        String orderId;
        String name;
        String status;
        String price;
        String priceFormat;
        String date;

        /**
         * The price is the order total in cents, formatted with the currency code from the
         * "currency" preference. A rejected code leaves the default locale's currency in place.
         * For example, a total of "4599" becomes 45.99, shown as "$45.99" under a US English
         * default locale with USD.
         */
        public OrderItem(Context mContext, String orderId, String name, String status, String price,String date) {
            this.orderId = orderId;
            this.name = name;
            this.status = status;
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

            this.date = date;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A missing required key throws JSONException, which ends the loop but keeps the orders
     * already added. A total that is not a number throws NumberFormatException out of this method.
     */
    public static List<Map<String,String>> getJsonOrders(Context mContext,String jsonResponseOrders){
        clearOrderHistory();

        try{

            JSONObject myResponseObj = new JSONObject(jsonResponseOrders);
            // Each order must carry a "venue" object; without one, getJSONObject throws before the
            // merchant check.
            JSONArray listItems = myResponseObj.getJSONArray("orders");

            for (int i=0;i<listItems.length();i++){
                JSONObject c1 = listItems.getJSONObject(i);

                JSONObject jVenue = c1.getJSONObject("venue");


                // getString also returns a numeric merchant_id as text, so the comparison with the
                // merchant_id resource is always between strings.
                String merchant_id = jVenue.getString("merchant_id");

                // A merchant id of "-1" shows orders from all merchants.
                if (mContext.getString(R.string.merchant_id).equals("-1") || merchant_id.equals(mContext.getString(R.string.merchant_id))) {

                    String id = c1.getString("id");
                    String state  = c1.getString("state");
                    String status = "";

                    // Maps the server state to a localized label; a state not listed here leaves
                    // the status empty.
                    if (state.equals("pending_approval")) {
                        status = mContext.getString(R.string.order_submitted);
                    } else if (state.equals("pending_payment")) {
                        status = mContext.getString(R.string.order_processing);
                    } else if (state.equals("pending_preparation")) {
                        status = mContext.getString(R.string.order_making);
                    } else if (state.equals("pending_delivery")) {
                        status = mContext.getString(R.string.ready_for_pickup);
                    } else if (state.equals("closed")) {
                        status = mContext.getString(R.string.order_closed);
                    } else if (state.equals("payment_failed")) {
                        status = mContext.getString(R.string.order_payment_failed);
                    } else if (state.equals("rejected")) {
                        status = mContext.getString(R.string.order_rejected);
                    }
                    String total  = c1.getString("total");
                    String created  = c1.getString("created_at");

                    // The server sends UTC, so it is parsed as UTC and shown in the device's time
                    // zone. parse(String) reads only the leading matching text, so trailing
                    // characters after the seconds are ignored.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = null;
                    try {
                        d = format.parse(created);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // HH is the 24-hour field, as on the order status detail screen.
                    SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    // A timestamp that does not parse is shown as the server sent it.
                    String created_local = created;
                    // outFormat uses the device's default time zone, so with the device at UTC-5 a
                    // server time of 14:05:09 is shown as 09:05:09. The Calendar step keeps the
                    // same instant.
                    if (d != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(d);

                        created_local = outFormat.format(cal.getTime());
                    }

                    String venue_name = "";

                    // A venue without a "name" gives the order an empty name.
                    if(jVenue!=null && jVenue.has("name")) {
                         venue_name = jVenue.getString("name");
                    }

                    // The venue name fills the name column, and the localized status and local
                    // time are stored instead of the raw state and timestamp.
                    OrderHistoryContent.addItem(new OrderHistoryContent.OrderItem(mContext,id,venue_name,status,total, created_local));
                }


            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return ITEMS;

    }


}
