/*
 * Shows the progress of the user's open order at a venue as three status steps, along with a
 * pickup code, a progress text and a rejection reason. onCreate reads the venue from the intent,
 * prepares the views, registers a local receiver for "order_status_event" and asks
 * GetOpenOrdersTask for open orders; the first order returned goes through parseOrderItem. A push
 * broadcast or onResume fetches a single order by id through GetSingleOrderTask, and that answer
 * also ends in parseOrderItem. The parser writes shared fields (orderState, orderId, pickupCode,
 * the label strings and the showRejected and clearRejected flags) that the menu, cart and detail
 * actions read later.
 */
package com.caldeno.user.accountSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caldeno.user.BaseActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.data.model.CoverPhoto;
import com.caldeno.user.data.model.Urls;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.VenueResponse;
import com.caldeno.user.data.model.menus.GetMenuResponse;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.menuCategories.MenuListActivity;
import com.caldeno.user.orders.CartItemsContent;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.GetOpenOrdersInterface;
import com.caldeno.user.tasks.GetOpenOrdersTask;
import com.caldeno.user.tasks.GetSingleOrderInterface;
import com.caldeno.user.tasks.GetSingleOrderTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the results of both order tasks through GetSingleOrderResponseFinish and
 * GetOpenOrdersResponseFinish, and treats a null JSON string as a failed request.
 */
public class OrderStatus extends BaseActivity implements GetSingleOrderInterface, GetOpenOrdersInterface {

    private static final String TAG = "OrderStatus";

    /**
     * May be null when the intent carries no venue; parseOrderItem then fetches it by the order's
     * venue id. The menu, cart and detail screens all take it from here.
     */
    private Venue venue;

    ImageView imageViewVenuePic;
    TextView textViewVenueName;
    TextView orderStatusView;
    TextView orderStatusView2;
    TextView orderStatusView3;
    TextView orderStatusViewReason;

    LinearLayout linearLayoutCode;
    TextView textViewCode;
    ImageView imageViewProfile;

    ScrollView orderView;

    Drawable arrowDrawable;

    /**
     * Created up front so that the first getSingleOrder or getOpenOrders call has an instance to
     * cancel before it replaces it.
     */
    GetSingleOrderTask getSingleOrderTask = new GetSingleOrderTask();
    GetOpenOrdersTask getOpenOrdersTask = new GetOpenOrdersTask();

    /**
     * All start as empty strings, so the equals and equalsIgnoreCase checks below never run on
     * null. An empty orderId means no order is known yet, and onResume then skips its refresh.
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

    Drawable mDrawable = null;
    /**
     * showRejected is set by the push receiver and cleared by a successful menu load;
     * parseOrderItem shows a rejected order only while it is true. clearRejected is set when a
     * rejected or failed-payment order is shown, and asks the next successful menu load to wipe
     * the step labels.
     */
    Boolean showRejected = false;
    Boolean clearRejected = false;
    Boolean onOrderProgress = false;

    PreferenceUtilities pf;

    TextView itemMessagesBadgeTextView;

    /**
     * Holds the activity so that anonymous listeners and dialogs can reach it where "this" would
     * mean the inner class.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);
        Log.i(TAG, "onCreate");

        mContext = this;
        pf = new PreferenceUtilities();

        venue = new Venue();
        venue.setCoverPhoto(new CoverPhoto());
        venue.setUrls(new Urls());
        // When the intent has no "venue" extra, venue ends up null, and the null checks in this
        // method and in onAccountStatusMenuButtonClicked handle that case.
        venue = Parcels.unwrap(getIntent().getParcelableExtra("venue"));

        userName = pf.readKeyValue(this, Constants.PREFERENCE_USER_NAME);

        imageViewVenuePic = (ImageView) findViewById(R.id.imageViewVenuePic);
        imageViewProfile = (ImageView) findViewById(R.id.imageViewProfile);

        // Tinted to colorPrimary with SRC_IN, which keeps the icon's shape and replaces its
        // colour. It is reused as the right-hand arrow on steps two and three.
        arrowDrawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp);
        arrowDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
        orderStatusView = (TextView) findViewById(R.id.textViewOrderStatus);
        orderStatusView2 = (TextView) findViewById(R.id.textViewOrderStatus2);
        orderStatusView3 = (TextView) findViewById(R.id.textViewOrderStatus3);
        textViewVenueName = (TextView) findViewById(R.id.textViewVenueName);
        orderStatusViewReason = (TextView) findViewById(R.id.textViewOrderStatusReason);
        linearLayoutCode = (LinearLayout) findViewById(R.id.linearLayoutCode);
        textViewCode = (TextView) findViewById(R.id.textViewCode);

        orderView = (ScrollView) findViewById(R.id.orderView);
        // Stays hidden until parseOrderItem meets a state it displays.
        orderView.setVisibility(View.INVISIBLE);

        // Each step starts with an unchecked circle in the primary colour; only step three also
        // shows the arrow at first.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_radio_button_unchecked_black_24dp);
        drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
        orderStatusView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        orderStatusView2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        orderStatusView3.setCompoundDrawablesWithIntrinsicBounds(drawable, null, arrowDrawable, null);

        // Loads the profile picture from the "user_image" preference, crops it to a circle, and
        // shows the placeholder until it loads.
        Glide.with(this)
                .load(pf.readKeyValue(this, "user_image"))
                .bitmapTransform(new CropCircleTransformation(this))
                .placeholder(R.drawable.ic_account_circle_white_48dp)
                .into(imageViewProfile);

        // order placed code
        linearLayoutCode.setVisibility(View.GONE);
        textViewCode.setText("");

        // Hidden by either Glide callback. When there is no venue, no request is made, so nothing
        // here hides it.
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

        if (venue != null) {
            textViewVenueName.setText(venue.getName());

            Glide
                    .with(this)
                    .load(venue.getCoverPhoto().getOriginalUrl())
                    .placeholder(R.drawable.default_cover_photo)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide go on with its default handling, so the
                            // placeholder or the loaded image is still set on the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageViewVenuePic);
        }
        // The title is set only when an action bar exists to show it.
        if (getSupportActionBar() != null) {
            this.setTitle(R.string.app_name);
        }

        // Registered before the first fetch so pushes that arrive during it are not lost;
        // onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("order_status_event"));

        // No order id is known yet, so the first load asks for open orders instead of one order.
        getOpenOrders();
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the current order, if one is known
        if (!orderId.equals("")) {
            // Right after onCreate the id is still empty, so only getOpenOrders runs. Later
            // resumes re-fetch the order that parseOrderItem last recorded.
            getSingleOrder(orderId);
        }

    }

    /**
     * Placing an order comes back here (CLEAR_TOP|SINGLE_TOP): show the newest open order instead of the one known
     * before (onResume then has no id to refresh), and redraw the cart badge.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        orderId = "";
        getOpenOrders();
        invalidateOptionsMenu();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("venue", venue);
        super.onSaveInstanceState(savedInstanceState);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_order_status, menu);
        // The cart icon stays hidden unless CartItemsContent holds orders. With 3 orders, for
        // example, the badge reads "3" and the item becomes visible.
        MenuItem menuItem = menu.findItem(R.id.action_cart);
        menuItem.setVisible(false);
        RelativeLayout container = (RelativeLayout) menuItem.getActionView();

        itemMessagesBadgeTextView = (TextView) container.findViewById(R.id.badge_textView);
        itemMessagesBadgeTextView.setVisibility(View.GONE);

        ImageView badgeButton = (ImageView) container.findViewById(R.id.badge_icon_button);
        // The custom action view takes its own clicks, so this listener opens the cart with the
        // same venue extra as the action_cart case below.
        badgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startCartIntent = new Intent(mContext, CartSummary.class);

                // Add the venue to the bundle
                Bundle bundle = new Bundle();
                bundle.putParcelable("venue", Parcels.wrap(venue));
                startCartIntent.putExtras(bundle);

                startActivity(startCartIntent);

            }
        });

        if (CartItemsContent.getOrders().size() > 0) {
            itemMessagesBadgeTextView.setText("" + CartItemsContent.getOrders().size());
            itemMessagesBadgeTextView.setVisibility(View.VISIBLE);
            menuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_cart:
                Intent startCartIntent = new Intent(this, CartSummary.class);

                // Add the venue to the bundle
                Bundle bundle = new Bundle();
                bundle.putParcelable("venue", Parcels.wrap(venue));
                startCartIntent.putExtras(bundle);

                startActivity(startCartIntent);
                return true;
            // Going up ends the screen and empties the cart menu list held in CartItemsContent.
            case android.R.id.home:
                finish();
                CartItemsContent.clearOrdersMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Fetches the venue's menu from its menu URL and, on success, opens MenuListActivity with the
     * venue and the returned categories.
     */
    public void onAccountStatusMenuButtonClicked(View view) {
        // Without a venue (none in the intent, and the venue fetch not yet done or failed) there
        // is no menu to load.
        if (venue == null) {
            DialogUtilities dialog = new DialogUtilities();
            dialog.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            return;
        }
        // The order view is hidden and the button disabled while the menu loads. Both callbacks
        // re-enable the button and hide the progress bar; on a failure the order view gets back
        // its visibility from before the tap and the error is shown.
        final int orderViewVisibility = orderView.getVisibility();
        disableActions();

        PreferenceUtilities pf = new PreferenceUtilities();
        pf.writeKeyValue(this, "false", "limit_cart");

        Log.d(TAG, venue.getUrls().getMenu());
        // The menu URL stored on the venue is passed whole to getMenu.
        Call<GetMenuResponse> call = CaldenoClient.getCaldenoService(this).getMenu(venue.getUrls().getMenu().toString());

        call.enqueue(new Callback<GetMenuResponse>() {
            @Override
            public void onResponse(Call<GetMenuResponse> call, Response<GetMenuResponse> response) {
                enableActions();
                if (response.isSuccessful()) {
                    // A successful menu load ends the display of a rejected order. With
                    // showRejected false, a later refresh that still sees "rejected" falls to the
                    // final else branch in parseOrderItem and hides the order view. clearStatus
                    // also runs once if a rejected or failed order was drawn.
                    showRejected = false;
                    if (clearRejected) {
                        clearStatus();
                        clearRejected = false;
                    }

                    Intent intent = new Intent(OrderStatus.this, MenuListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("venue", Parcels.wrap(venue));
                    // response.body() is read only inside the isSuccessful branch.
                    bundle.putParcelable("categories", Parcels.wrap(response.body().getCategories()));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    orderView.setVisibility(orderViewVisibility);
                    DialogUtilities dialog = new DialogUtilities();
                    dialog.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<GetMenuResponse> call, Throwable t) {
                enableActions();
                orderView.setVisibility(orderViewVisibility);
                DialogUtilities dialog = new DialogUtilities();
                dialog.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            }
        });
    }

    /**
     * Cancels any earlier single-order fetch so that only the newest request reports back, then
     * builds a fresh task that calls back into this activity with the stored token and the given
     * id.
     */
    public void getSingleOrder(String orderId) {
        PreferenceUtilities pf = new PreferenceUtilities();

        getSingleOrderTask.cancel(true);
        getSingleOrderTask = null;
        getSingleOrderTask = new GetSingleOrderTask();
        getSingleOrderTask.getSingleOrderInterface = this;
        getSingleOrderTask.execute(pf.readToken(this), orderId);
    }

    /**
     * Follows the same cancel-and-replace pattern as getSingleOrder, but sends only the token.
     */
    public void getOpenOrders() {
        PreferenceUtilities pf = new PreferenceUtilities();

        getOpenOrdersTask.cancel(true);
        getOpenOrdersTask = null;
        getOpenOrdersTask = new GetOpenOrdersTask();
        getOpenOrdersTask.getOpenOrdersInterface = this;
        getOpenOrdersTask.execute(pf.readToken(this));
    }

    /**
     * Passes the current orderId, which is still empty if no order has been parsed yet.
     */
    public void onOrderProgressClicked(View view) {
        Intent intent = new Intent(this, OrderStatusDetailActivity.class);
        intent.putExtra("orderId", orderId);

        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue));
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void GetSingleOrderResponseFinish(String jsonString) {
        if (jsonString != null) {
            try {
                Log.i(TAG, jsonString);
                JSONObject responseObject = new JSONObject(jsonString);
                JSONObject orderItem = responseObject.getJSONObject("order");

                orderState = orderItem.getString("state");
                orderId = orderItem.getString("id");

                if (orderItem.has("pickup_code")) {
                    pickupCode = orderItem.getString("pickup_code");

                    // org.json returns the text "null" from getString for a JSON null, so that
                    // text is mapped to an empty code here.
                    if (pickupCode == null || pickupCode.equals("null")) {
                        pickupCode = "";
                    }
                }

                parseOrderItem(orderItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            enableActions();

            DialogUtilities dialog = new DialogUtilities();
            dialog.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    @Override
    public void GetOpenOrdersResponseFinish(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject response = new JSONObject(jsonString);
                JSONArray arrayOrders = response.getJSONArray("orders");
                if (arrayOrders != null && arrayOrders.length() > 0) {
                    JSONObject orderItem = arrayOrders.getJSONObject(0);
                    parseOrderItem(orderItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            enableActions();

            // Any exception thrown while showing the dialog is discarded.
            try {
                DialogUtilities dialog = new DialogUtilities();
                dialog.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records state, id and pickup code from one order JSON, fetches the venue if it is missing,
     * turns the state into three step labels plus a progress text, then restyles the steps and
     * fills the detail views. A JSONException in the first block skips the rest of that block, but
     * the view updates still run with whatever fields were set before it.
     */
    public void parseOrderItem(JSONObject orderItem) {
        String createdTime = "";
        String pickupDirections = "";
        String rejectedReason = "";

        try {
            orderState = orderItem.getString("state");
            orderId = orderItem.getString("id");
            Log.d(TAG, "orderState: " + orderState);

            if (orderItem.has("pickup_code")) {
                pickupCode = orderItem.getString("pickup_code");

                if (pickupCode == null || pickupCode.equals("null")) {
                    pickupCode = "";
                }
            }

            // Keeps only the text after the first colon. For example, "card_declined: Insufficient
            // funds" becomes " Insufficient funds", with the leading space kept. Without a colon,
            // indexOf gives -1, so substring(0) keeps the whole reason.
            if (orderItem.has("rejection_reason")) {
                rejectedReason = orderItem.getString("rejection_reason");

                if (rejectedReason != null && !rejectedReason.equals("null")) {
                    int separatorPosition = rejectedReason.indexOf(":");
                    rejectedReason = rejectedReason.substring(separatorPosition + 1);
                } else {
                    rejectedReason = "";
                }
            }

            // getJSONObject throws if "venue" is missing, which skips the directions, the venue
            // fetch and created_at.
            final JSONObject venueObject = orderItem.getJSONObject("venue");

            if (venueObject.has("pickup_directions")) {
                pickupDirections = venueObject.getString("pickup_directions");
                if (pickupDirections == null || pickupDirections.equals("null")) {
                    pickupDirections = "";
                }
            }

            // The venue arrives asynchronously, so until this call returns, the menu button still
            // finds venue null and shows the error dialog.
            if (venue == null) {
                Call<VenueResponse> call = CaldenoClient.getCaldenoService(this).getVenue(venueObject.getString("id"));
                call.enqueue(new Callback<VenueResponse>() {
                    @Override
                    public void onResponse(Call<VenueResponse> call, Response<VenueResponse> response) {
                        if (response.isSuccessful()) {
                            // A successful response whose body has no venue leaves venue null, so
                            // a later parse tries again.
                            if (response.body().getVenue() != null) {
                                venue = response.body().getVenue();
                            }
                        } else {
                            DialogUtilities dialog = new DialogUtilities();
                            dialog.showDialog(OrderStatus.this.mContext, R.string.generic_error_title, R.string.generic_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<VenueResponse> call, Throwable t) {
                        DialogUtilities dialog = new DialogUtilities();
                        dialog.showDialog(OrderStatus.this.mContext, R.string.generic_error_title, R.string.generic_error);
                    }
                });
            }

            // Cuts the time out of created_at. The text after "T", e.g. "14:05:33.000Z" or
            // "14:05:33Z", is trimmed to its first five characters, giving "14:05". This requires a
            // "T" in the value.
            createdTime = orderItem.getString("created_at");
            if (createdTime != null) {
                createdTime = createdTime.substring(createdTime.indexOf("T") + 1);
                createdTime = createdTime.substring(0, 5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DateFormat dateFormat = DateFormat.getTimeInstance();
        String dateString = createdTime;
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date date = format.parse(dateString);
            dateString = dateFormat.format(date).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The view is made visible first; only the closed branch and the unrecognised-state branch
        // hide it again.
        orderView.setVisibility(View.VISIBLE);
        // Maps the server state to step labels. "rejected" is shown only after a push has set
        // showRejected; otherwise it falls to the final else branch, which blanks the labels and
        // hides the view just like "closed". "payment_failed" is shown whatever the flag.
        if (orderState.equalsIgnoreCase("closed")) {
            orderView.setVisibility(View.INVISIBLE);
            orderStatus = "";
            orderStatus2 = "";
            orderStatus3 = "";
            orderProgressString = orderStatus;
        } else if (orderState.equalsIgnoreCase("rejected") && showRejected) {
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = getString(R.string.order_card_not_charged);
            orderStatus3 = getString(R.string.order_rejected);
            orderStatusRejection = rejectedReason;
            // Example: a reason of " Out of stock" gives the rejected text, a line break, then "
            // Out of stock".
            orderProgressString = getString(R.string.order_rejected) + "\n" + rejectedReason;

            // Marks the labels to be wiped by clearStatus after the next successful menu load.
            clearRejected = true;

            orderStatusView.setText(orderStatus);
            orderStatusView2.setText(orderStatus2);
            orderStatusView3.setText(orderStatus3);
        } else if (orderState.equalsIgnoreCase("payment_failed")) {
            Log.d(TAG, "payment_failed: " + orderState);
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = getString(R.string.order_payment_failed);
            orderStatus3 = getString(R.string.order_rejected);
            orderStatusRejection = rejectedReason;
            orderProgressString = getString(R.string.order_rejected) + "\n" + rejectedReason;

            clearRejected = true;

            orderStatusView.setText(orderStatus);
            orderStatusView2.setText(orderStatus2);
            orderStatusView3.setText(orderStatus3);
        } else if (orderState.equalsIgnoreCase("pending_delivery")) {
            Log.d(TAG, "pending_delivery: " + orderState);
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = getString(R.string.order_making);
            orderStatus3 = getString(R.string.ready_for_pickup);

            // Reveals the pickup-code box. Nothing in this class hides it again once it is shown.
            textViewCode.setText(pickupCode);
            linearLayoutCode.setVisibility(View.VISIBLE);

            // The detail text is the ready message followed by the venue's pickup directions on a
            // new line; when the directions are absent they are empty.
            orderProgressString = getString(R.string.ready_for_pickup) + "\n" + pickupDirections;
        } else if (orderState.equalsIgnoreCase("pending_payment")) {
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = "";
            orderStatus3 = "";
            orderProgressString = getString(R.string.order_submitted);
        } else if (orderState.equalsIgnoreCase("pending_approval") || orderState.equalsIgnoreCase("pending_authorization")) {
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = "";
            orderStatus3 = "";
            orderProgressString = getString(R.string.order_submitted);
        } else if (orderState.equalsIgnoreCase("pending_preparation")) {
            Log.d(TAG, "pending_preparation: " + orderState);
            orderStatus = getString(R.string.order_submitted);
            orderStatus2 = getString(R.string.order_making);
            orderStatus3 = "";
            orderProgressString = getString(R.string.order_submitted);
        } else {
            orderView.setVisibility(View.INVISIBLE);
            orderStatus = "";
            orderStatus2 = "";
            orderStatus3 = "";
            orderProgressString = orderStatus;
        }

        // Only the checked circle is tinted here; the unchecked one keeps its own colour.
        Drawable circleDrawable = getResources().getDrawable(R.drawable.ic_radio_button_checked_black_24dp);
        Drawable uncircleDrawable = getResources().getDrawable(R.drawable.ic_radio_button_unchecked_black_24dp);
        circleDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));

        // The three blocks run in order, so the furthest non-empty step ends black with a checked
        // circle and the earlier ones turn grey. Example: "pending_preparation" fills labels one
        // and two, so the first block makes step one black, then the second block makes step two
        // black and greys step one. When all labels are empty (closed or unknown), no block runs
        // and the earlier styling stays.
        if (!orderStatus.equals("")) {
            orderStatusView.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, null, null);
            orderStatusView.setTextColor(Color.BLACK);

            orderStatusView2.setTextColor(getResources().getColor(R.color.colorGreyLight));
            orderStatusView3.setTextColor(getResources().getColor(R.color.colorGreyLight));
        }

        if (!orderStatus2.equals("")) {
            orderStatusView2.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, arrowDrawable, null);
            orderStatusView.setTextColor(getResources().getColor(R.color.colorGreyLight));

            orderStatusView2.setTextColor(Color.BLACK);
            orderStatusView3.setTextColor(getResources().getColor(R.color.colorGreyLight));
        }

        if (!orderStatus3.equals("")) {
            // For a rejected order, step two goes back to an unchecked circle while step three is
            // checked. For "payment_failed", step two stays checked.
            if (orderState.equalsIgnoreCase("rejected")) {
                orderStatusView2.setCompoundDrawablesWithIntrinsicBounds(uncircleDrawable, null, arrowDrawable, null);
            }
            orderStatusView3.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, arrowDrawable, null);
            orderStatusView.setTextColor(getResources().getColor(R.color.colorGreyLight));
            orderStatusView2.setTextColor(getResources().getColor(R.color.colorGreyLight));

            orderStatusView3.setTextColor(Color.BLACK);
            orderStatusView3.setText(orderStatus3);
        }


        // ******
        // Update order details view
        //*******
        if (orderStatusViewReason != null) {
            // orderStatusRejection is assigned only by the rejected and payment_failed branches;
            // other states leave its earlier value in place.
            orderStatusViewReason.setText(orderStatusRejection);
        }

        // Each detail view is looked up by id and null-checked, so a layout without one of these
        // ids simply skips that field.
        TextView orderDetailView = (TextView) findViewById(R.id.textViewSingleOrderUserName);
        if (orderDetailView != null) {
            orderDetailView.setText(userName);
        }

        orderDetailView = (TextView) findViewById(R.id.textViewSingleOrderStatus);
        if (orderDetailView != null) {
            // A closed order shows the thanks text here in place of the empty progress string set
            // above.
            if (orderState.equalsIgnoreCase("closed")) {
                orderStatus = "";
                orderProgressString = getString(R.string.order_thanks);
                orderStatus2 = "";
                orderStatus3 = "";
            }

            orderDetailView.setText(orderProgressString);
        }

        orderDetailView = (TextView) findViewById(R.id.textViewSingleOrderPickupCode);
        if (orderDetailView != null) {
            orderDetailView.setText(pickupCode);
        }
    }

    /**
     * Resets all three steps to a tinted unchecked circle with no arrow and empty text, and blanks
     * the reason. It runs after a successful menu load once a rejected or failed order has been
     * drawn.
     */
    public void clearStatus() {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_radio_button_unchecked_black_24dp);
        drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN));
        if (orderStatusView != null) {
            orderStatusView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            orderStatusView.setText("");
        }
        if (orderStatusView2 != null) {
            orderStatusView2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            orderStatusView2.setText("");
        }
        if (orderStatusView3 != null) {
            orderStatusView3.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            orderStatusView3.setText("");
        }
        if (orderStatusViewReason != null) {
            orderStatusViewReason.setText("");
        }
    }

    // receiver for push message
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            Log.d(TAG, "---OrderStatus: ");
            String message = intent.getStringExtra("order_status");
            showRejected = true;

            if (message != null && message.trim().length() > 0) {
                getSingleOrder(message);
            }
        }
    };

    // This method re-enables clickable buttons, like in the case of a rest call finishing or some other trigger that needs user attention.
    private void enableActions() {
        Button button = (Button) findViewById(R.id.button8);
        if (button != null) {
            button.setEnabled(true);
        }

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarOrderStatus);
        if (pb != null) pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the order view, disables the button and shows the progress bar; bringToFront draws the
     * bar above its sibling views.
     */
    private void disableActions() {
        orderView.setVisibility(View.INVISIBLE);

        Button button = (Button) findViewById(R.id.button8);
        if (button != null) {
            button.setEnabled(false);
        }

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarOrderStatus);
        if (pb != null) {
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }
}
