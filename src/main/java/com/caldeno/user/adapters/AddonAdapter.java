/*
 * Shows a list of add-ons from string maps, where rows whose "id" and "name" entries are the same
 * object act as section headers and all others as selectable add-ons. getItemViewType decides the
 * kind, and getViewTypeCount keeps the two kinds in separate recycling pools. getView lets
 * SimpleAdapter bind the mapped fields first and then restyles the row. Add-on rows get a
 * surcharge formatted with the currency stored under the "currency" preference, a filled or empty
 * check box from "checked", and a grey background from "out_of_stock".
 */
package com.caldeno.user.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddonAdapter extends SimpleAdapter {

    Context mContext;
    /**
     * The same list handed to SimpleAdapter, read here for the "id", "name", "price", "checked"
     * and "out_of_stock" entries that drive the styling.
     */
    public List<? extends Map<String, String>> mData;


    public AddonAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {

        super(context, data, resource, from, to);
        mData = data;
        mContext = context;
    }

    /**
     * Headers and add-on rows are styled apart, so each kind only gets back rows of its own kind
     * to reuse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The two entries are compared by reference, not by content, so a row is a header (type 1)
        // only when both keys hold the same String object or both are absent.
        return mData.get(position).get("id") == mData.get(position).get("name") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // SimpleAdapter inflates or reuses the row and binds the from/to columns first; everything
        // below overrides that binding.
        View row = super.getView(position, convertView, parent);
        if (getItemViewType(position) == 1) {
            TextView addon_name = (TextView) row.findViewById(R.id.textViewAddonName);
            addon_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            addon_name.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrey));

            TextView addon_price = (TextView) row.findViewById(R.id.textViewAddonPrice);
            addon_price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            addon_price.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrey));
            // INVISIBLE rather than GONE keeps the price view's space in the header's layout.
            addon_price.setVisibility(View.INVISIBLE);

            ImageView imgMenuCheck = (ImageView) row.findViewById(R.id.imageViewAddonCheck);
            imgMenuCheck.setVisibility(View.INVISIBLE);


            row.setBackgroundColor(row.getResources().getColor(R.color.colorBackgroundRowHeader));
        }else {

            String myPrice = mData.get(position).get("price");
            // A blank or missing price leaves the price view as SimpleAdapter bound it; a
            // non-numeric price makes parseFloat throw NumberFormatException out of getView.
            if ((myPrice != null) && (myPrice.trim().length() > 0)) {

                Float priceValue = Float.parseFloat(myPrice);

                TextView addon_price = (TextView) row.findViewById(R.id.textViewAddonPrice);

                // Prices are stored in hundredths, so "250" becomes 2.5 and shows as "+$2.50" in a
                // US locale; a zero price shows no text at all.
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
                        // Currency.getInstance throws for a null or unrecognised code, and the
                        // catch then leaves the device locale's default currency in place.
                        try {
                            priceFormat.setCurrency(Currency.getInstance(currencyValue));
                        }catch (Exception e){}

                    addon_price.setText("+" + priceFormat.format(priceValue / 100));
                } else {
                    addon_price.setText("");
                }


            }


            ImageView imgMenuCheck = (ImageView) row.findViewById(R.id.imageViewAddonCheck);
            TextView menuCheckAddonName = (TextView) row.findViewById(R.id.textViewAddonName);
            TextView menuCheckAddonPrice = (TextView) row.findViewById(R.id.textViewAddonPrice);
            TextView addonNameAtt = (TextView) row.findViewById(R.id.textViewAddonName);
            TextView addonPriceAtt = (TextView) row.findViewById(R.id.textViewAddonPrice);

            addonPriceAtt.setVisibility(View.VISIBLE);
            imgMenuCheck.setVisibility(View.VISIBLE);

            // Reset to white on every bind, because a recycled add-on row may still carry the grey
            // of an out-of-stock item.
            row.setBackgroundColor(row.getResources().getColor(R.color.backgroundWhiteColor));

            // Every add-on map must hold "checked" and "out_of_stock"; "checked" is matched
            // case-insensitively, while "out_of_stock" must be exactly "true". Both branches set
            // the icon and both text colours, so a reused row loses its earlier state.
            if (mData.get(position).get("checked").equalsIgnoreCase("true")) {
                imgMenuCheck.setImageResource(R.drawable.ic_check_box_black_24dp);
                imgMenuCheck.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                menuCheckAddonName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                menuCheckAddonPrice.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            } else {
                imgMenuCheck.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                imgMenuCheck.setColorFilter(ContextCompat.getColor(mContext, R.color.colorSubtitle));
                menuCheckAddonName.setTextColor(ContextCompat.getColor(mContext, R.color.colorSubtitle));
                menuCheckAddonPrice.setTextColor(ContextCompat.getColor(mContext, R.color.colorSubtitle));
            }

            if(mData.get(position).get("out_of_stock").equals("true")) {
                row.setBackgroundColor(Color.LTGRAY);
            }

        }


        return row;
    }

}
