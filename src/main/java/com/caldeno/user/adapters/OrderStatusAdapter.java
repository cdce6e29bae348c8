/*
 * Lists order lines from maps, treating rows whose "id" and "name" entries are the same object as
 * grey section headers and all others as item rows with a formatted surcharge. It shares the
 * header test and price formatting of AddonAdapter, including reading the currency code from the
 * "currency" preference, but adds no check box or stock styling. getViewTypeCount keeps header and
 * item rows in separate recycling pools.
 */
package com.caldeno.user.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderStatusAdapter extends SimpleAdapter {

    /**
     * Every "price" value must be a String, because getView casts it.
     */
    private List<? extends Map<String, ?>> mData;

    Context mContext;


    public OrderStatusAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

        super(context, data, resource, from, to);
        this.mData = data;
        mContext = context;
    }

    /**
     * Headers and order lines are styled apart, so each kind only gets back rows of its own kind
     * to reuse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Reference comparison: the row is a header only when both keys hold the same object or
        // both are absent.
        return mData.get(position).get("id") == mData.get(position).get("name") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = super.getView(position, convertView, parent);
        if (getItemViewType(position) == 1) {
            TextView addon_name = (TextView) row.findViewById(R.id.textViewAddonName);
            addon_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            // setPadding takes pixels, so these 5s are not scaled by screen density, unlike the 20
            // dip text size.
            addon_name.setPadding(5, 5, 5, 5);

            TextView addon_price = (TextView) row.findViewById(R.id.textViewAddonPrice);
            addon_price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            addon_price.setPadding(5, 5, 5, 5);
            addon_price.setVisibility(View.INVISIBLE);


            // Header rows are never reused as item rows, since their view types differ, so this
            // grey never needs resetting in the other branch.
            row.setBackgroundColor(Color.GRAY);
        }else {

            String myPrice = (String) mData.get(position).get("price");
            if ((myPrice != null) && (myPrice.trim().length() > 0)) {

                // A non-numeric price throws NumberFormatException here.
                Float priceValue = Float.parseFloat(myPrice);

                TextView addon_price = (TextView) row.findViewById(R.id.textViewAddonPrice);

                // Stored in hundredths: "1500" shows as "+$15.00" in a US locale, and a zero price
                // leaves the view empty.
                if (priceValue != 0) {
                    NumberFormat priceFormat = NumberFormat.getCurrencyInstance();

                    if ("US".equals("CO")) {
                        priceFormat = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                        priceFormat.setMinimumFractionDigits(0);
                        priceFormat.setMaximumFractionDigits(0);
                    }
                    else if ("US".equals("MX")) {
                        priceFormat = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                    }
                        PreferenceUtilities mPref = new PreferenceUtilities();
                        String currencyValue = mPref.readKeyValue(mContext, "currency");
                        // A null or unknown currency code makes Currency.getInstance throw, which
                        // leaves the locale's default currency.
                        try {
                            priceFormat.setCurrency(Currency.getInstance(currencyValue));
                        }catch (Exception e){}

                    addon_price.setText("+" + priceFormat.format(priceValue / 100));
                } else {
                    addon_price.setText("");
                }


            }

        }


        return row;
    }

}
