/*
 * Lets the user pick add-ons and a quantity for one menu item, shows the running price in the
 * title, and then places the order. Each selection change rebuilds parallel lists of the checked
 * add-ons from AddonContent and recomputes the unit price, while the plus and minus buttons change
 * the quantity. The next button validates the choice per category and posts the item. When the
 * reply carries an order id, it posts the add-ons to that order one at a time, each only after the
 * previous reply. After the last reply it opens the order status and cart summary screens.
 */
package com.caldeno.user.addonItems;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldeno.user.BaseActivity;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.PostAddonInterface;
import com.caldeno.user.tasks.PostAddonTask;
import com.caldeno.user.tasks.PostOrderInterface;
import com.caldeno.user.tasks.PostOrderTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class AddonListActivity extends BaseActivity
        implements
        AddonListFragment.Callbacks, PostOrderInterface, PostAddonInterface {

    private String itemId;
    private String itemPrice;
    private String itemName;
    private String itemDescription;
    private String itemImage;
    private Venue venue;

    /**
     * These lists run in parallel over the checked add-ons in ITEMS order, so index k in every
     * list describes the same add-on. onItemSelected rebuilds them all together.
     */
    private ArrayList<String> addon_names = new ArrayList<>();
    private ArrayList<String> addon_ids = new ArrayList<>();
    private ArrayList<String> addon_prices = new ArrayList<>();
    private ArrayList<String> addon_categories = new ArrayList<>();
    private ArrayList<String> addon_min = new ArrayList<>();
    private ArrayList<String> addon_max = new ArrayList<>();
    private ArrayList<String> addon_exclusivity = new ArrayList<>();

    /**
     * Prices are in minor units: unitPrice is the item price plus the checked add-ons, and
     * totalPrice is unitPrice times count. Count never goes below 1.
     */
    public float unitPrice = 0;
    public float totalPrice = 0;
    public int count = 1;


    private static final String TAG = "AddonListAc";


    ImageButton imageButtonAdd;
    ImageButton imageButtonRemove;

    PostOrderTask postOrderTask = new PostOrderTask();
    public String orderId;
    /**
     * Holds the index into addon_ids of the add-on whose post is in flight.
     */
    private int idSent = 0;

    PostAddonTask postAddonTask = new PostAddonTask();

    TextView textViewTotalCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addon_item_list);


        Intent intent = getIntent();


        venue = Parcels.unwrap(getIntent().getParcelableExtra("venue"));
        itemName = intent.getStringExtra("item_name");
        itemId = intent.getStringExtra("item_id");

        itemPrice = intent.getStringExtra("item_price");
        itemDescription = intent.getStringExtra("item_description");
        itemImage = intent.getStringExtra("item_image");


        textViewTotalCount = (TextView) findViewById(R.id.textViewTotalCount);

        imageButtonAdd = (ImageButton) findViewById(R.id.imageButtonAdd);
        imageButtonRemove = (ImageButton) findViewById(R.id.imageButtonRemove);

        imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlusButtonClicked(view);
            }
        });

        imageButtonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMinusButtonClicked(view);
            }
        });


        try {
            // itemPrice must be an integer string in minor units. A null or non-integer value
            // leaves both prices at 0 and the title unset.
            unitPrice = Integer.parseInt(itemPrice);
            totalPrice = unitPrice;
            updateTotal();
        } catch (NumberFormatException ignored) {

        }


    }

    public void updateTotal() {
        // Without an action bar, neither totalPrice nor the title changes.
        if (getSupportActionBar() != null) {

            // For example, an item of 1200 plus one 300 add-on gives unitPrice 1500. With count 2
            // the total is 3000, shown as 30.00 in the chosen currency.
            totalPrice = unitPrice * count;


            // The formatter is built as in AddonItem: default locale, with the currency replaced
            // by the stored code when that code is valid.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            if ("US".equals("CO")) {
                nf = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
                nf.setMinimumFractionDigits(0);
                nf.setMaximumFractionDigits(0);
            } else if ("US".equals("MX")) {
                nf = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
            }

            PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
            String country_currency = preferenceUtilities.readKeyValue(this, "currency");

            try {
                nf.setCurrency(Currency.getInstance(country_currency));
            } catch (Exception ignored) {

            }


            setTitle(nf.format(totalPrice / 100));
        }
    }


    public void onPlusButtonClicked(View v) {

        count++;

        textViewTotalCount.setText("" + count);

        updateTotal();
    }

    public void onMinusButtonClicked(View v) {
        // The quantity stops at 1, so at 1 the click does nothing.
        if (count > 1) {
            count--;

            textViewTotalCount.setText("" + count);

            updateTotal();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void onAddToCartClicked(View view) {
        disableActions();

        PreferenceUtilities preferenceUtilities = new PreferenceUtilities();

        // A fresh task replaces the old one, which is cancelled first. The interface is set before
        // execute so the reply reaches PostOrderResponseFinish. The request carries the token, the
        // item id and the quantity.
        postOrderTask.cancel(true);
        postOrderTask = null;
        postOrderTask = new PostOrderTask();
        postOrderTask.postOrderInterface = this;
        postOrderTask.execute(preferenceUtilities.readToken(this), itemId, "" + count);
    }

    /**
     * Nothing is posted unless every selection rule passes. A failing rule has already shown its
     * dialog.
     */
    public void onNextButtonClicked(View view) {
        if (checkExclusiveItems()) {
            onAddToCartClicked(view);
        }
    }

    public Boolean checkExclusiveItems() {
        // First rule: for each pair of checked add-ons in one category where the earlier one is
        // "single", the pair is refused unless the later one's minimum is "0". For example, two
        // checked add-ons from a "single" category with minimum "1" bring up the select-one
        // dialog.
        for (int i = 0; i < addon_exclusivity.size(); i++) {
            for (int j = i + 1; j < addon_exclusivity.size(); j++) {
                if (addon_exclusivity.get(i).equals("single")) {
                    if (addon_categories.get(i).equals(addon_categories.get(j))) {
                        if (!addon_min.get(j).equals("0")) {
                            new DialogUtilities().showDialog(AddonListActivity.this, R.string.whoops, getString(R.string.addon_select_one_item) + " " + addon_categories.get(i) + " " + getString(R.string.addon_select_one_item_2));
                            return false;
                        }
                    }
                }
            }

        }


        // Second rule, run for every row of ITEMS including header rows: count the checked add-ons
        // sharing that row's category and compare the count with the row's limits. An unparsable
        // min becomes -1 and an unparsable max becomes 1000, so header rows, whose limits and
        // exclusivity are empty, take these defaults. Rows of one category repeat the same check.
        for (int i = 0, size = AddonContent.ITEMS.size(); i < size; i++) {

            String id = AddonContent.ITEMS.get(i).get(AddonContent.id);
            AddonContent.AddonItem addonItem = AddonContent.ITEM_MAP.get(id);

            Log.d(TAG, "name: " + addonItem.name);
            Log.d(TAG, "exclusive: " + addonItem.exclusive);
            Log.d("MIO", addonItem.toString());

            int totalSelected = 0;
            int itemMax = 1000;
            int itemMin = -1;

            try {
                itemMin = Integer.parseInt(addonItem.addonMin);
            } catch (Exception ignored) {

            }

            try {
                itemMax = Integer.parseInt(addonItem.addonMax);
            } catch (Exception ignored) {

            }


            //check min
            for (int j = 0; j < addon_names.size(); j++) {

                if (addon_categories.get(j).equals(addonItem.category)) totalSelected++;
            }

            // Three checks follow. A "single" category with no parsable minimum still needs one
            // checked add-on, and then the minimum and maximum are checked. The first check that
            // fails shows its dialog and ends validation.
            Log.d(TAG, "totalSelected: " + totalSelected);
            Log.d(TAG, "itemMin: " + itemMin);
            Log.d(TAG, "addonMin: " + addonItem.addonMin);
            Log.d(TAG, "addonMax: " + addonItem.addonMax);


            //si el valor minimo es -1 y el item es exclusivo
            if (itemMin == -1 && addonItem.exclusive.equals("single") && totalSelected < 1) {
                new DialogUtilities().showDialog(this, R.string.whoops, getString(R.string.addon_select_any_item1_1) + " " + 1 + " " + addonItem.category + " " + getString(R.string.addon_select_any_item_2));
                return false;
            }


            // For example, min "2" with one checked add-on in that category fails and asks for 2.
            if (totalSelected < itemMin) {
                new DialogUtilities().showDialog(this, R.string.whoops, getString(R.string.addon_select_any_item1_1) + " " + itemMin + " " + addonItem.category + " " + getString(R.string.addon_select_any_item_2));
                return false;
            }

            // a maximum of 0 means no limit
            if (itemMax != 0 && totalSelected > itemMax) {
                // This is reached, for example, with max "3" and four checked add-ons in the
                // category.
                new DialogUtilities().showDialog(AddonListActivity.this, R.string.whoops, getString(R.string.addon_select_any_item1_2) + " " + itemMax + " " + addonItem.category + " " + getString(R.string.addon_select_any_item_2));
                return false;
            }


        }


        return true;
    }

    /**
     * The arguments are not read. The lists and unitPrice are rebuilt from every checked item in
     * AddonContent, so the result is the same whichever item changed. Count is kept, so the new
     * total is the new unit price times the current quantity.
     */
    @Override
    public void onItemSelected(AddonContent.AddonItem addonItem, Boolean itemChecked, List<Map<String, String>> items) {
        //aqui tenemos los items seleccionados
        // (id)  name   price  priceFormat   addonUrl category

        addon_names.clear();
        addon_ids.clear();
        addon_prices.clear();
        addon_categories.clear();
        addon_min.clear();
        addon_max.clear();
        addon_exclusivity.clear();


        unitPrice = Integer.parseInt(itemPrice);
        totalPrice = unitPrice;


        for (int i = 0; i < AddonContent.ITEMS.size(); i++) {

            String id = AddonContent.ITEMS.get(i).get(AddonContent.id);
            AddonContent.AddonItem item = AddonContent.ITEM_MAP.get(id);
            if (item.checked.equals("true")) {
                addon_names.add(item.name);
                addon_ids.add(item.id);
                addon_prices.add(item.price);
                addon_categories.add(item.category);
                addon_min.add(item.addonMin);
                addon_max.add(item.addonMax);
                addon_exclusivity.add(item.exclusive);
                // Add-on prices must be integer strings here. For example, an item price of 1000
                // with checked add-ons of 200 and 350 gives unitPrice 1550.
                unitPrice += Integer.parseInt(item.price);
            }
        }

        updateTotal();
    }

    private void gotoCartSummary() {

        String text = "";
        if (addon_names != null)
            if (addon_names.size() > 0) {
                text = addon_names.get(0);
                for (int i = 1; i < addon_names.size(); i++) {
                    text += ", " + addon_names.get(i);
                }
            }

        Intent orderStatusIntent = new Intent(AddonListActivity.this, OrderStatus.class);
        orderStatusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue));
        orderStatusIntent.putExtras(bundle);

        startActivity(orderStatusIntent);


        Intent intent = new Intent(AddonListActivity.this, CartSummary.class);


        Bundle extras = new Bundle();

        extras.putParcelable("venue", Parcels.wrap(venue));

        intent.putExtras(extras);
        startActivity(intent);


        // This activity is not finished after starting the two screens, so its button is
        // re-enabled.
        enableActions();
    }


    /**
     * Posts the add-on at index idToSend against orderId, which PostOrderResponseFinish has set.
     * The old task is cancelled and replaced as for the order post, and the reply goes to
     * PostAddonResponseFinish.
     */
    private void sendAddonItem(int idToSend) {
        PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
        postAddonTask.cancel(true);
        postAddonTask = null;
        postAddonTask = new PostAddonTask();
        postAddonTask.postAddonInterface = this;

        postAddonTask.execute(preferenceUtilities.readToken(this), orderId, addon_ids.get(idToSend));

    }

    /**
     * The order id is read from "item.id". A reply without it (an error body) stops the flow with
     * the generic error, so no add-on goes to an earlier line.
     */
    @Override
    public void PostOrderResponseFinish(String jsonOutput) {
        if (jsonOutput != null) {

            try {
                JSONObject jsonObject = new JSONObject(jsonOutput);
                JSONObject orderObject = jsonObject.getJSONObject("item");
                orderId = orderObject.getString("id");

            } catch (JSONException e) {

                e.printStackTrace();
                enableActions();
                new DialogUtilities().showDialog(AddonListActivity.this, R.string.generic_error_title, R.string.generic_error);
                return;
            }

            // With no add-ons checked the order is complete. Otherwise the chain starts again from
            // index 0.
            if (addon_names != null && addon_names.size() > 0) {
                //send items
                idSent = 0;
                sendAddonItem(0);
            } else {
                gotoCartSummary();
            }

        } else {
            //error
            enableActions();
            new DialogUtilities().showDialog(AddonListActivity.this, R.string.generic_error_title, R.string.generic_error);

        }


    }

    @Override
    public void PostAddonResponseFinish(String jsonOutput) {
        if (jsonOutput != null) {


            // Sends the next add-on until the last reply arrives. For example, with three add-ons,
            // the replies for index 0 and 1 send 1 and 2. After index 2, size 3 is not above 3, so
            // the summary opens.
            if (addon_ids.size() > idSent + 1) {
                idSent++;
                sendAddonItem(idSent);
            } else {
                //fin
                gotoCartSummary();
            }

        } else {
            //error
            enableActions();
            // A null reply stops the chain at the current add-on. Pressing next again posts the
            // item again and restarts the add-ons from index 0.
            new DialogUtilities().showDialog(AddonListActivity.this, R.string.generic_error_title, R.string.generic_error);

        }


    }

    private void enableActions() {
        Button buttonMenuListNext = (Button) findViewById(R.id.buttonMenuListNext);

        if (buttonMenuListNext != null)
            buttonMenuListNext.setEnabled(true);

        ProgressBar progressBarAddToCart = (ProgressBar) findViewById(R.id.progressBarAddToCart);
        if (progressBarAddToCart != null)
            progressBarAddToCart.setVisibility(View.INVISIBLE);
    }

    /**
     * Disables the next button and shows the progress bar while a post runs, bringing the bar to
     * the front so it draws over other views. The null checks let a layout without these views
     * work.
     */
    private void disableActions() {
        Button buttonMenuListNext = (Button) findViewById(R.id.buttonMenuListNext);

        if (buttonMenuListNext != null)
            buttonMenuListNext.setEnabled(false);

        ProgressBar progressBarAddToCart = (ProgressBar) findViewById(R.id.progressBarAddToCart);
        if (progressBarAddToCart != null) {
            progressBarAddToCart.bringToFront();
            progressBarAddToCart.setVisibility(View.VISIBLE);
        }
    }
}
