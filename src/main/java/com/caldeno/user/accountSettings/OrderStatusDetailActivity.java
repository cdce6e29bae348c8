/*
 * Shows one order's status, fetched again on every resume and on each check-status click. Each
 * fetch runs a new GetSingleOrderTask with the stored token and the orderId from the launch
 * intent, and the result comes back in GetSingleOrderResponseFinish. That callback reads the JSON
 * "order" object and passes it to parseOrderItem, which fills the venue, order id, local date,
 * status text, pickup code and formatted total. disableActions and enableActions wrap each fetch,
 * turning the check button and progress bar off and on. orderState, orderId and pickupCode are
 * written by both the callback and parseOrderItem.
 */
package com.caldeno.user.accountSettings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldeno.user.BaseActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.tasks.GetSingleOrderInterface;
import com.caldeno.user.tasks.GetSingleOrderTask;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusDetailActivity extends BaseActivity implements
        GetSingleOrderInterface {

    private static final String TAG = "OrderStatusDetail";
    TextView userNameView;
    TextView orderProgress;
    TextView pickupCodeView;
    TextView textViewVenueName;
    TextView textViewOrderId;
    TextView textViewOrderDate;
    TextView textViewOrderTotal;

    GetSingleOrderTask getSingleOrderTask = new GetSingleOrderTask();
    ImageView profile;
    PreferenceUtilities pf;

    /**
     * Set from each response. Its value, compared ignoring case, chooses the status text in
     * parseOrderItem.
     */
    String orderState = "";
    String orderStatus = "";
    String orderStatus2 = "";
    String orderStatus3 = "";
    String orderStatusRejection = "";
    String orderProgressString = "";
    String pickupCode = "";
    String orderId = "";
    String userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status_detail);
        pf = new PreferenceUtilities();
        // Read once at creation and shown by every parseOrderItem call.
        userName = pf.readKeyValue(this, Constants.PREFERENCE_USER_NAME);
        userNameView = (TextView) findViewById(R.id.textViewSingleOrderUserName);
        orderProgress = (TextView) findViewById(R.id.textViewSingleOrderStatus);
        pickupCodeView = (TextView) findViewById(R.id.textViewSingleOrderPickupCode);
        profile = (ImageView) findViewById(R.id.imageViewSingleOrderProfile);
        textViewVenueName = (TextView) findViewById(R.id.textViewVenueName);
        textViewOrderId = (TextView) findViewById(R.id.textViewOrderId);
        textViewOrderDate = (TextView) findViewById(R.id.textViewOrderDate);
        textViewOrderTotal = (TextView) findViewById(R.id.textViewOrderTotal);

        if (getSupportActionBar() != null)
		{
			setTitle(getString(R.string.order_status_title));
		}
        // The launch intent must carry extras with "orderId". Without extras, getExtras returns
        // null and the next line throws.
        Bundle extras = getIntent().getExtras();
        orderId = extras.getString("orderId");

    }

    /**
     * Fetches the same order again; the result refreshes the screen through the usual callback.
     */
    public void clickCheckStatus(View v) {
        getSingleOrder(orderId);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this performs the first fetch as well.
        getSingleOrder(orderId);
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

    public void getSingleOrder(String orderId) {
        disableActions();
        PreferenceUtilities pf = new PreferenceUtilities();
        // An AsyncTask instance can execute only once, so any running task is cancelled and a new
        // one is created for each fetch.
        getSingleOrderTask.cancel(true);
        getSingleOrderTask = null;
        getSingleOrderTask = new GetSingleOrderTask();
        getSingleOrderTask.getSingleOrderInterface = this;
        // The task receives two parameters: the saved token first, then the order id.
        getSingleOrderTask.execute(pf.readToken(this), orderId);
    }

    @Override
    public void GetSingleOrderResponseFinish(String response) {
        // Hides the progress bar for every outcome, before the response is checked.
        enableActions();
        JSONObject jobject;
        if (response != null) {
            try {
                jobject = new JSONObject(response);
                // A missing "order", "state" or "id" throws JSONException, which shows the generic
                // error dialog.
                JSONObject orderJSON = jobject.getJSONObject("order");
                orderState = orderJSON.getString("state");
                orderId = orderJSON.getString("id");
                if (orderJSON.has("pickup_code")) {
                    pickupCode = orderJSON.getString("pickup_code");
                    // org.json returns a JSON null as the text "null", so both null and "null"
                    // become an empty code.
                    if (pickupCode == null || pickupCode.equals("null")) {
                        pickupCode = "";
                    }
                }
                // parseOrderItem reads state, id and pickup code from the same object again.
                parseOrderItem(orderJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                DialogUtilities dialog = new DialogUtilities();
                dialog.showDialog(this, R.string.generic_error_title, R.string.generic_error);
            }
        } else {
            enableActions();
            DialogUtilities dialog = new DialogUtilities();

            dialog.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
    }

    /**
     * A JSONException part way through is only printed. Values not yet read keep their defaults
     * ("" or 0), and the views are still filled.
     */
    public void parseOrderItem(JSONObject order) {
        JSONObject venueJSON;
        int totalInteger = 0;
        String venueName = "";
        String rejected_reason = "";
        String createdDate = "";
        String createdTime = "";

        try {
            orderState = order.getString("state");
            orderId = order.getString("id");

            createdDate = order.getString("created_at");
            totalInteger = order.getInt("total");

            // parse reads only the leading date-time and ignores trailing fraction or zone text
            // such as ".000Z". The server sends UTC, so it is read as UTC and shown in the
            // device's time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = null;
            try {
                date = sdf.parse(createdDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Uses the device's default time zone, so the UTC instant parsed above is shown in
            // local time.
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // A timestamp that does not parse is shown as the server sent it.
            if (date != null) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(date);
                createdDate = sdf2.format(cal.getTime());
            }

            if (order.has("pickup_code")) {
                pickupCode = order.getString("pickup_code");
                if (pickupCode == null || pickupCode.equals("null")) {
                    pickupCode = "";
                }
            }

            if (order.has("rejection_reason")) {
                rejected_reason = order.getString("rejection_reason");
                if (rejected_reason != null && !rejected_reason.equals("null")) {
                    int rejectedIndex = rejected_reason.indexOf(":");
                    rejected_reason = rejected_reason.substring(rejectedIndex + 1);
                }

            }

            // A missing venue throws here and skips the rest of the JSON reading, which leaves
            // venueName and createdTime empty.
            venueJSON = order.getJSONObject("venue");

            venueName = venueJSON.getString("name");
            String pickupDirections = "";
            if (venueJSON.has("pickup_directions")) {
                pickupDirections = venueJSON.getString("pickup_directions");
                if (pickupDirections == null || pickupDirections.equals("null")) {
                }
            }

            String createdAtISO8601 = order.getString("created_at");
            if (createdAtISO8601 != null) {

                // created_at must contain "T". For "...T14:05:30.000Z" or "...T14:05:30Z" the tail
                // starts "14:05:30", and its first five characters give "14:05".
                String fullCreatedAt = createdAtISO8601.substring(createdAtISO8601.indexOf("T") + 1);
                createdTime = fullCreatedAt.substring(0, 5);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        DateFormat f2 = SimpleDateFormat.getTimeInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        String date = "";
        try {
            date = f2.format(sdf.parse(createdTime)).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // pending_payment and pending_approval share the submitted text. The pickup code is
        // displayed only in pending_delivery. Any other state keeps the status text from the
        // previous response.
        if (orderState.equalsIgnoreCase("closed")) {
            orderStatus = getString(R.string.order_closed);
        } else if (orderState.equalsIgnoreCase("rejected")) {
            orderStatus = getString(R.string.order_rejected);
        } else if (orderState.equalsIgnoreCase("pending_delivery")) {
            pickupCodeView.setText(pickupCode);
            orderStatus = getString(R.string.ready_for_pickup);
        } else if (orderState.equalsIgnoreCase("pending_payment")) {
            orderStatus = getString(R.string.order_submitted);
        } else if (orderState.equalsIgnoreCase("pending_approval")) {
            orderStatus = getString(R.string.order_submitted);
        } else if (orderState.equalsIgnoreCase("pending_preparation")) {
            orderStatus = getString(R.string.order_making);
        }

        textViewVenueName.setText(venueName);
        textViewOrderId.setText(getString(R.string.order)+" #: " + orderId);
        textViewOrderDate.setText(createdDate);

        // Starts from the device locale's currency format.
        NumberFormat currency = NumberFormat.getCurrencyInstance();

        if ("US".equals("CO")) {
            currency = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
            currency.setMinimumFractionDigits(0);
            currency.setMaximumFractionDigits(0);
        } else if ("US".equals("MX")) {
            currency = NumberFormat.getCurrencyInstance(new Locale("es", "US"));

        }

        PreferenceUtilities pf = new PreferenceUtilities();
        // The currency code comes from preferences. A null or unknown code makes
        // Currency.getInstance throw; the exception is swallowed and the locale's currency stays.
        String currencyValue = pf.readKeyValue(this, "currency");
        try {
            Currency currencyToSet = Currency.getInstance(currencyValue);
            currency.setCurrency(currencyToSet);
        } catch (Exception e) {
        }
        // total counts hundredths of the currency unit. For example, 1250 becomes 12.5, shown as
        // "$12.50" in a US English locale.
        textViewOrderTotal.setText(currency.format((float) Math.floor(totalInteger) / 100f));

        userNameView.setText(userName);
        orderProgress.setText(orderStatus);

        // Loads the image URL saved under "user_image" into a circular crop, showing the
        // placeholder while it loads.
        Glide.with(this)
                .load(pf.readKeyValue(this, "user_image"))
                .bitmapTransform(new CropCircleTransformation(this))
                .placeholder(R.drawable.person_placeholder_2x)
                .into(profile);
    }

    /**
     * Both views are looked up by id on each call, and any that are absent from the layout are
     * skipped.
     */
    private void enableActions() {
        Button btn;

        btn = (Button) findViewById(R.id.button8);
        if (btn != null) {
            btn.setEnabled(true);
        }
        ProgressBar progress;
        progress = (ProgressBar) findViewById(R.id.progressBarOrderStatus);
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void disableActions() {
        Button btn;

        btn = (Button) findViewById(R.id.button8);
        if (btn != null) {
            btn.setEnabled(false);
        }
        ProgressBar progress;
        progress = (ProgressBar) findViewById(R.id.progressBarOrderStatus);
        if (progress != null) {
            // Raises the bar above sibling views so it is visible over the order details.
            progress.bringToFront();
            progress.setVisibility(View.VISIBLE);
        }
    }

}
