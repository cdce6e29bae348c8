/*
 * Shows one venue's cart and lets the user pick a fulfillment mode, tip, card, membership discount
 * and reward, then places the order. Totals are rebuilt on every resume: a fresh order-items task
 * reports to GetOrderItemsResponseFinish, which sums each item's price, tax and discount into
 * fields kept in hundredths, and updateTotalText formats them. Network work runs through Retrofit
 * callbacks or task objects that call back through the interface methods, and disableActions and
 * enableActions bracket most of it. Picker screens return through onActivityResult and set the
 * card, address, fee and curbside state that placeOrder later sends.
 */
package com.caldeno.user.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caldeno.user.AddMembershipActivity;
import com.caldeno.user.AddressesActivity;
import com.caldeno.user.BaseActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.VehicleDescriptionActivity;
import com.caldeno.user.accountSettings.AccountSettingsEditActivity;
import com.caldeno.user.accountSettings.CreditCardInfoActivity;
import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.adapters.MenuAdapter;
import com.caldeno.user.data.model.AddCardRequest;
import com.caldeno.user.data.model.ApplyDiscountRequest;
import com.caldeno.user.data.model.Card;
import com.caldeno.user.data.model.CreditCardToken;
import com.caldeno.user.data.model.CreditCardTokens;
import com.caldeno.user.data.model.Discount;
import com.caldeno.user.data.model.GetCardsData;
import com.caldeno.user.data.model.GetCardsResponse;
import com.caldeno.user.data.model.NewOrderRequest;
import com.caldeno.user.data.model.OrderRequest;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.menus.GetMenuResponse;
import com.caldeno.user.data.model.rewards.RedeemRewardResponse;
import com.caldeno.user.data.model.rewards.RewardsItem;
import com.caldeno.user.data.remote.PaymentClient;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.menuCategories.MenuListActivity;
import com.caldeno.user.tasks.DeleteOrderInterface;
import com.caldeno.user.tasks.DeleteOrderTask;
import com.caldeno.user.tasks.GetMenuInterface;
import com.caldeno.user.tasks.GetMenuTask;
import com.caldeno.user.tasks.GetOrderItemsInterface;
import com.caldeno.user.tasks.GetOrderItemsTask;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own listener: the fragment's item callback, the remove-item confirm button
 * and the three task completion hooks all land in this class.
 */
public class CartSummary extends BaseActivity implements CartSummaryFragment.Callbacks, DeleteOrderInterface,
        DialogInterface.OnClickListener, GetOrderItemsInterface, GetMenuInterface {

	/**
	 * Refilled on each order-items load from the cart content; each map's "orderId" entry is the
	 * key used to look up the full item in ITEM_MAP.
	 */
	public List<Map<String, String>> orderList;

    private static final String TAG = "CartSummary";

	Context mContext;
	PreferenceUtilities pf;
	/**
	 * Task objects are replaced with new instances, after cancelling the old one, before every run
	 * rather than being executed twice.
	 */
	DeleteOrderTask deleteOrderTask = new DeleteOrderTask();
	GetOrderItemsTask getOrderItemsTask = new GetOrderItemsTask();
	GetMenuTask getMenuTask = new GetMenuTask();
	boolean is_creditcard_selected = false;
	SegmentedGroup segmentedTip;
	
	/**
	 * Money fields hold values in hundredths; updateTotalText divides each by 100 before
	 * formatting.
	 */
	float tip = 0;
	/**
	 * Overwritten in onCreate, with the stored choice or with 0 when the venue has tipping off.
	 */
	int tip_percent = 15;
	float subtotal = 0;
	float discount = 0;
	float tax = 0;
	private String orderPendingDelete = "";

	private int orderPendingDeletePos = 0;

	/**
	 * Item and position saved by onItemSelected so the confirm button handler in onClick knows
	 * what to delete.
	 */
	private CartItemsContent.OrderItem mClickedItem = null;

	private int mClickedPos = 0;
	/**
	 * True between disableActions and enableActions; onClick ignores a delete confirmation while
	 * it is set.
	 */
	Boolean isDisabled = false;

	private MenuAdapter menuAdapter = null;
	/**
	 * Empty until fillCard finds a card; sent with the order and used as the card id for the CVV
	 * check and CVV update calls.
	 */
	String creditcard_token = "";
    /**
     * Read from preferences when the payment service is used and replaced by the card picker
     * result; getCards selects the listed card whose uuid equals it.
     */
    String card_uuid = "";
	/**
	 * Taken from the venue; it picks which service lists the cards, which card field becomes the
	 * token and whether a CVV check runs before ordering.
	 */
	private boolean use_payment_service = false;
	/**
	 * Sent as the order's fulfillment mode; the strings "delivery" and "curbside" switch on extra
	 * fields and screens.
	 */
	private String current_fulfillment_mode = "";
	/**
	 * Empty means no address was picked, which sends the place-order button back to the address
	 * screen for delivery orders.
	 */
	private String delivery_address_id = "";
    /**
     * Passed to the vehicle description screen so it can show the current text, and replaced by
     * what that screen returns.
     */
    private String curbside_instructions = "";
    /**
     * Set from the address screen's result and zeroed when a mode other than delivery is chosen.
     */
    float deliveryFee    = 0;

	//Needed for the card image and last4 digits
	ImageView imageViewCCImage;
	TextView textViewCCLastFour;
	TextView textViewDiscount;
	TextView taxField;
	TextView promoButton;

	@BindView(R.id.linearLayoutDelivery)
	LinearLayout linearLayoutDelivery;
	@BindView(R.id.textViewDeliveryAmount)
	TextView textViewDeliveryAmount;
	@BindView(R.id.textViewFulFillment)
	TextView textViewFulFillment;
    @BindView(R.id.textViewFulFillment2)
    TextView textViewFulFillment2;
	@BindView(R.id.linearLayoutButtonFulFillment)
	LinearLayout linearLayoutButtonFulFillment;
	@BindView(R.id.linearLayoutMembership)
	LinearLayout linearLayoutMembership;
	@BindView(R.id.textViewTextMembership)
	TextView textViewTextMembership;

	@BindView(R.id.linearLayoutRewards)
	LinearLayout linearLayoutRewards;
	@BindView(R.id.textViewTextCurrentRewards)
	TextView textViewTextCurrentRewards;
	@BindView(R.id.buttonApplyReward)
	Button buttonApplyReward;

	private Venue venue;

	/**
	 * Request codes that onActivityResult uses to tell the three picker results apart.
	 */
	static final int PICK_CARD = 103;
	static final int PICK_ADDRESS = 104;
	static final int PICK_VEHICLE_DESCRIPTION = 105;

	RewardsItem rewardsItem;
	/**
	 * Chooses whether the reward button removes the applied reward or redeems one.
	 */
	boolean appliedReward = false;

	@OnClick(R.id.buttonApplyReward)
	public void applyReward(View v) {
		if (appliedReward) {
			CaldenoClient.getCaldenoService(mContext).removeRewards().enqueue(new Callback<RedeemRewardResponse>(){

				@Override
				public void onResponse(Call<RedeemRewardResponse> call, Response<RedeemRewardResponse> response) {

					if(response.isSuccessful()){
						textViewTextCurrentRewards.setText("Apply "+rewardsItem.getPointsRequired()+" stars for a Reward");
						buttonApplyReward.setText("Apply");
						appliedReward = false;
						getOrderItemsTask.cancel(true);
						getOrderItemsTask = null;
						getOrderItemsTask = new GetOrderItemsTask();
						getOrderItemsTask.getOrderItemsInterface = CartSummary.this;
						getOrderItemsTask.execute(pf.readToken(mContext));
					}else{
						DialogUtilities dialogUtilities = new DialogUtilities();
						dialogUtilities.showDialog(mContext, R.string.generic_error_title,
								R.string.generic_error);
					}
				}

				@Override
				public void onFailure(Call<RedeemRewardResponse> call, Throwable t) {
					DialogUtilities dialogUtilities = new DialogUtilities();
					dialogUtilities.showDialog(mContext, R.string.generic_error_title,
							R.string.generic_error);
				}
			});
		}else {
			CaldenoClient.getCaldenoService(mContext).redeemRewards().enqueue(new Callback<RedeemRewardResponse>() {
				@Override
				public void onResponse(Call<RedeemRewardResponse> call,
									   Response<RedeemRewardResponse> response) {

					if (response.isSuccessful()) {
						if (response.body() != null) {
							RedeemRewardResponse redeemRewardResponse = response.body();

							Log.i(TAG, redeemRewardResponse.toString());
							// Both the returned reward and the local rewardsItem must be present;
							// otherwise nothing changes and no message is shown.
							if (redeemRewardResponse.getReward() != null && rewardsItem != null) {
								textViewTextCurrentRewards.setText(rewardsItem.getPointsRequired() + " stars applied.");
								buttonApplyReward.setText("Remove");
								appliedReward = true;
								getOrderItemsTask.cancel(true);
								getOrderItemsTask = null;
								getOrderItemsTask = new GetOrderItemsTask();
								getOrderItemsTask.getOrderItemsInterface = CartSummary.this;
								getOrderItemsTask.execute(pf.readToken(mContext));
							}
						}
					} else {
						DialogUtilities dialogUtilities = new DialogUtilities();
						dialogUtilities.showDialog(mContext, R.string.generic_error_title,
								R.string.generic_error);

					}
				}

				@Override
				public void onFailure(Call<RedeemRewardResponse> call, Throwable t) {
					DialogUtilities dialogUtilities = new DialogUtilities();
					dialogUtilities.showDialog(mContext, R.string.generic_error_title,
							R.string.generic_error);
				}
			});
		}
	}

    @OnClick(R.id.linearLayoutButtonFulFillment)
    public void openFulFillment(View v) {
        // The dialog lists the venue's mode titles, and the picked position indexes
        // getFulfillmentModes, so both lists must be in the same order.
        new MaterialDialog.Builder(this)
                .title(R.string.prepare_items)
                .items(venue.getFulfillmentModesTitle(mContext))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        textViewFulFillment.setText(text);
                        current_fulfillment_mode = venue.getFulfillmentModes().get(position);
                        // Delivery opens the address screen and shows the fee row at once; the fee
                        // itself stays at its old value until that screen returns a result.
                        if (current_fulfillment_mode.equals("delivery")) {
                            Intent intent = new Intent(mContext, AddressesActivity.class);
                            intent.putExtra("venue_id", venue.getId());
                            startActivityForResult(intent, PICK_ADDRESS);
                            linearLayoutDelivery.setVisibility(View.VISIBLE);
                        } else {
                            // Curbside opens the vehicle description screen first, then falls
                            // through to the same fee reset as every other non-delivery mode.
                            if (current_fulfillment_mode.equals("curbside")) {
                                Intent intent = new Intent(mContext, VehicleDescriptionActivity.class);
                                intent.putExtra("curbside_instructions", curbside_instructions);
                                startActivityForResult(intent, PICK_VEHICLE_DESCRIPTION);
                            }
							linearLayoutDelivery.setVisibility(View.GONE);
							textViewFulFillment2.setText(R.string.change_text);
							// A mode other than delivery drops any delivery fee chosen earlier and
							// redraws the totals right away.
							deliveryFee = 0;
							updateTotalText(discount);
						}
                    }
                })
                .show();
    }

	private boolean discountReloading = false;

	/**
	 * Shows or hides the membership row and, when a membership number is stored, asks the server
	 * to apply a 10% discount and reloads the items once it succeeds.
	 */
	public void applyDiscount(){
		String text = pf.readKeyValue(this, Constants.PREFERENCE_USER_MEMBERSHIP);
		// Visibility is first set by comparing the merchant_id resource with one fixed id; the
		// stored-number check below can still show the row for any merchant.
		if(mContext.getString(R.string.merchant_id).equals("271")) {
			linearLayoutMembership.setVisibility(View.VISIBLE);
		}else {
			linearLayoutMembership.setVisibility(View.GONE);
		}

		// A stored number counts as present unless it is null, empty or the literal text "null".
		if(text != null && !text.equals("") && !text.equals("null")){
			linearLayoutMembership.setVisibility(View.VISIBLE);
            textViewTextMembership.setText("Membership #: "+text+"    10% Savings Applied");

            ApplyDiscountRequest applyDiscountRequest = new ApplyDiscountRequest();
            Discount discountObj = new Discount();
            // The amount is 10% of the subtotal in hundredths, sent as text: a subtotal of 1250
            // sends "125.0".
            discountObj.setAmount(""+subtotal*10/100);
            applyDiscountRequest.setDiscount(discountObj);
            CaldenoClient.getCaldenoService(mContext).applyDiscount(applyDiscountRequest).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    enableActions();
                    if(response.isSuccessful()){
                        // Set before the reload so that its completion does not call applyDiscount
                        // again.
                        discountReloading = true;
                        getOrderItemsTask.cancel(true);
                        getOrderItemsTask = null;
                        getOrderItemsTask = new GetOrderItemsTask();
                        getOrderItemsTask.getOrderItemsInterface = CartSummary.this;
                        getOrderItemsTask.execute(pf.readToken(mContext));
                    }else{
                        // On a refused discount only the error dialog shows; no reload happens and
                        // the totals keep their current values.
                        new DialogUtilities().showDialog(mContext, getString(R.string.bn_discount_error_title), getString(R.string.bn_discount_error_message));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    enableActions();
                    new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
                }
            });
		}else{
			textViewTextMembership.setText(R.string.enter_membership_number_and_save_10);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart_summary);

		ButterKnife.bind(this);

		venue = Parcels.unwrap(getIntent().getParcelableExtra("venue"));

		mContext = this;
		segmentedTip = (SegmentedGroup) findViewById(R.id.segmentedTip);
		
		deleteOrderTask.deleteOrderInterface = this;

        // The first mode becomes the default; with one mode or fewer the chooser is made
        // unclickable and its change label invisible.
        if(venue.getFulfillmentModesTitle(mContext) != null && venue.getFulfillmentModesTitle(mContext).size()>0){
            textViewFulFillment.setText(venue.getFulfillmentModesTitle(mContext).get(0));
            current_fulfillment_mode = venue.getFulfillmentModes().get(0);
            if(venue.getFulfillmentModes().size() <= 1){
                textViewFulFillment2.setVisibility(View.INVISIBLE);
                linearLayoutButtonFulFillment.setClickable(false);
            }
        }else{
            // With no modes listed, the to-go string serves both as the label and as the mode
            // value sent with the order.
            textViewFulFillment.setText(getString(R.string.fulfillment_mode_to_go));
            current_fulfillment_mode = getString(R.string.fulfillment_mode_to_go);
            linearLayoutButtonFulFillment.setClickable(false);
        }

		pf = new PreferenceUtilities();
		// Tipping off hides the tip selector, its label and amount, and forces the percent and tip
		// to 0.
		if(!venue.getTippingEnabled()) {
            segmentedTip.setVisibility(View.INVISIBLE);
            tip_percent = 0;
            tip = 0;
            TextView textView9 = (TextView) findViewById(R.id.textView9);
            TextView main_textViewTipAmount = (TextView) findViewById(R.id.textViewTipAmount);
            textView9.setVisibility(View.INVISIBLE);
            main_textViewTipAmount.setVisibility(View.INVISIBLE);
        }else{
            // Stored as text under "tip_percent", with "15" when nothing is saved.
            tip_percent = Integer.parseInt(pf.readKeyValue(this, "tip_percent", "15"));
        }
		use_payment_service = venue.getUsePaymentService();
		if (use_payment_service) {
			card_uuid = pf.readKeyValue(this, "card_uuid");
		}

		textViewDiscount = (TextView) findViewById(R.id.textViewDiscount);
		taxField = (TextView) findViewById(R.id.textViewTaxAmount);
		promoButton = (TextView) findViewById(R.id.textViewTextPromoCode);
		imageViewCCImage = (ImageView) findViewById(R.id.imageViewCCImage);
		textViewCCLastFour = (TextView) findViewById(R.id.textViewCCLastFour);
		ImageView imageViewVenue = (ImageView) findViewById(R.id.imageViewVenue);
		TextView textViewVenueName = (TextView) findViewById(R.id.textViewVenueName);
		textViewVenueName.setText(venue.getName());
		TextView textViewVenueAddres = (TextView) findViewById(R.id.textViewVenueAddres);
		textViewVenueAddres.setText(venue.getAddress());
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);

		// The spinner over the cover photo hides whether the image loads or fails; returning false
		// leaves Glide's own handling of the result in place.
		Glide.with(this).load(venue.getCoverPhoto().getOriginalUrl())
				.placeholder(R.drawable.default_cover_photo).dontAnimate()
				.listener(new RequestListener<String, GlideDrawable>() {
							  @Override
							  public boolean onException(Exception e, String model, Target<GlideDrawable> target,
														 boolean isFirstResource) {
								  progressBar.setVisibility(View.GONE);
								  return false;
							  }

							  @Override
							  public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
															 boolean isFromMemoryCache, boolean isFirstResource) {
								  progressBar.setVisibility(View.GONE);
								  return false;
							  }
						  }

				).into(imageViewVenue);

        final ActionBar toolbar = getSupportActionBar();

        if (toolbar != null) {
            setTitle(getString(R.string.cart_summary_title));
            toolbar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        // Actions stay disabled until the first loads started from onResume call enableActions.
        disableActions();
        is_creditcard_selected = false;
        // The radio matching the stored percent is checked; any other value, including 0 when
        // tipping is off, checks the no-tip button.
        if(tip_percent == 10){
        	((RadioButton)findViewById(R.id.buttonTip10)).setChecked(true);
        }else if(tip_percent == 15){
        	((RadioButton)findViewById(R.id.buttonTip15)).setChecked(true);
        }else if(tip_percent == 20){
        	((RadioButton)findViewById(R.id.buttonTip20)).setChecked(true);
        }else{
        	((RadioButton)findViewById(R.id.buttonTipNone)).setChecked(true);
        }
        
		linearLayoutMembership.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(mContext, AddMembershipActivity.class);
                startActivity(intent);
			}
		});

		// Hidden here, and no code in this class makes the rewards row visible again.
		linearLayoutRewards.setVisibility(View.GONE);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_cart_summary, menu);
		return true;
	}

	@Override
	public void onResume() {
        super.onResume();
        getCards();
        getOrderItemsTask.cancel(true);
        getOrderItemsTask = null;
        getOrderItemsTask = new GetOrderItemsTask();
        getOrderItemsTask.getOrderItemsInterface = this;
        getOrderItemsTask.execute(pf.readToken(this));
    }

	/**
	 * Only a button that is now checked changes the percent; the choice is saved under
	 * "tip_percent" for the next onCreate, and the totals are redrawn with the current discount.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.buttonTip10:
	            if (checked)
	                tip_percent = 10;
	            break;
	        case R.id.buttonTip15:
	            if (checked)
	                tip_percent = 15;
	            break;
	        case R.id.buttonTip20:
	            if (checked)
	                tip_percent = 20;
	            break;
	        case R.id.buttonTipNone:
	            if (checked)
	                tip_percent = 0;
	            break;
	        default:
	            break;
	    }
        pf.writeKeyValue(this, "" + tip_percent, "tip_percent");
	    updateTotalText(discount);
	}
	
	
    /**
     * Computes the tip from the subtotal and the percent, converts every amount from hundredths
     * with rounding and writes all summary fields; the argument replaces the stored discount
     * first.
     */
    public void updateTotalText(float discount){
		this.discount = discount;
	    tip = subtotal * (float)tip_percent/100;
	    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

		String country = "US";
		if(country.equals("CO")){
			numberFormat = NumberFormat.getCurrencyInstance(new Locale("es","US"));
			numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
		}

        if(country.equals("MX")){
            numberFormat = NumberFormat.getCurrencyInstance(new Locale("es","US"));
        }

        PreferenceUtilities pf =  new PreferenceUtilities();
        // The currency code comes from preferences; the formatter otherwise uses the device
        // locale's default currency.
        String currencyCode = pf.readKeyValue(mContext, "currency");

		try{
            // Use the stored currency code for formatting
            numberFormat.setCurrency(Currency.getInstance(currencyCode));
        } catch(Exception e){
            // keep the default currency if the code is missing or invalid
        }

		// Tax, delivery fee, discount and tip round down to a whole hundredth while the subtotal
		// rounds up: subtotal 1250, 15% tip 187.5 and tax 103.2 give 12.50, 1.87 and 1.03.
		float tax_amount = (float)Math.floor(tax)/100;
        float delivery_fee_amount = (float)Math.floor(deliveryFee)/100;
        float discount_amount = (float)Math.floor(this.discount)/100;

	    float subtotal_amount = (float)Math.ceil(subtotal)/100;
        float tip_amount = (float)Math.floor(tip)/100;

        // With the numbers above, no fee and no discount, the total is 1.03 + 0 + 12.50 + 1.87 - 0
        // = 15.40.
        float total_amount = tax_amount
                + delivery_fee_amount
                + subtotal_amount
                + tip_amount
                - discount_amount;

	    TextView textViewTipAmount = (TextView) findViewById(R.id.textViewTipAmount);
        textViewTipAmount.setText(numberFormat.format(tip_amount));
	    TextView textViewSummaryTotal = (TextView) findViewById(R.id.textViewSummaryTotal);
        textViewSummaryTotal.setText(numberFormat.format(total_amount));
	    TextView textViewSubtotal = (TextView) findViewById(R.id.textViewSubtotal);
	    textViewSubtotal.setText(numberFormat.format(subtotal_amount));
	    taxField.setText(numberFormat.format(tax_amount));
	    textViewDeliveryAmount.setText(numberFormat.format(delivery_fee_amount));
	    // The discount is shown in parentheses to mark it as subtracted.
	    textViewDiscount.setText("("+numberFormat.format(discount_amount)+")");
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_add_cart:
				String getMenuUrl = venue.getUrls().getMenu();
				CaldenoClient.getCaldenoService(this).getMenu(getMenuUrl).enqueue(new Callback<GetMenuResponse>() {
					@Override
					public void onResponse(Call<GetMenuResponse> call, Response<GetMenuResponse> response) {
						enableActions();
						if (response.isSuccessful()){
							Intent intent = new Intent(CartSummary.this, MenuListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("venue", Parcels.wrap(venue));
							bundle.putParcelable("categories", Parcels.wrap(response.body().getCategories()));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}

					@Override
					public void onFailure(Call<GetMenuResponse> call, Throwable t) {
						enableActions();
					}
				});
				return true;
			case android.R.id.home:
				Intent intent = new Intent(this, OrderStatus.class);
				// Clear-top drops any screens above an existing order status screen, and finish
				// removes this one too.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle bundle = new Bundle();
				bundle.putParcelable("venue", Parcels.wrap(venue));
				intent.putExtras(bundle);
				startActivity(intent);
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setAdapter(MenuAdapter menuAdapter){
		this.menuAdapter = menuAdapter;
	}

	/**
	 * Sends the order with the current tip, card token and fulfillment details; success clears the
	 * cart and moves to order status, failure shows the server's first error message.
	 */
	public void placeOrder(){

		disableActions();

		NewOrderRequest newOrderRequest = new NewOrderRequest();

		OrderRequest orderRequest = new OrderRequest();
		// The int cast drops the fraction: a tip of 187.5 hundredths is sent as 187.
		orderRequest.setTip((int)tip);
		orderRequest.setPromoCode("");
		orderRequest.setStripeToken(creditcard_token);
		orderRequest.setFulFillmentMode(current_fulfillment_mode);
		// The address id goes only with delivery orders and the vehicle text only with curbside
		// orders.
		if(current_fulfillment_mode.equals("delivery")){
			orderRequest.setDeliveryAddressId(delivery_address_id);
		}else if(current_fulfillment_mode.equals("curbside")){
            orderRequest.setCurbsideInstructions(curbside_instructions);
        }
		newOrderRequest.setOrder(orderRequest);

		CaldenoClient.getCaldenoService(mContext).newOrder(newOrderRequest).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				enableActions();
				if(response.isSuccessful()){
					// The stored promo value and the cached cart are cleared before leaving so the
					// next cart starts empty.
					pf.writeKeyValue(mContext, "", "promo_value");
					CartItemsContent.clearOrdersMenu();
					Intent intent = new Intent(mContext, OrderStatus.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Bundle bundle = new Bundle();
					bundle.putParcelable("venue", Parcels.wrap(venue));
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}else {
					// Show the first error message from the response, if any
					String errorParsed = getString(R.string.generic_error);
					// Expects a body like {"errors":{"card":["declined"]}} and shows "declined";
					// the first field with a non-empty array wins, and any parse failure keeps the
					// generic message.
					try {
						String errorBody = response.errorBody().string();
						JsonParser jsonParser = new JsonParser();
						JsonObject jsonObject = (JsonObject)jsonParser.parse(errorBody);
						JsonObject jsonObject2 = jsonObject.getAsJsonObject("errors");

						for (Map.Entry<String, JsonElement> entry : jsonObject2.entrySet()) {
							JsonArray jsonArray = jsonObject2.getAsJsonArray(entry.getKey());
							if(jsonArray.size() > 0){
								errorParsed = jsonArray.get(0).getAsString();
								break;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					new DialogUtilities().showDialog(mContext, getString(R.string.cart_summary_error), errorParsed);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				enableActions();
				DialogUtilities dialogUtilities = new DialogUtilities();
				dialogUtilities.showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
			}
		});
	}

	/**
	 * Sends the typed CVV for the selected card and venue tree, then places the order if the
	 * payment service accepts it.
	 */
	public void patchCard(String cvv){
		disableActions();
		AddCardRequest addCardRequest = new AddCardRequest();
		Card card = new Card();
		card.setCvv(cvv);
		addCardRequest.setCard(card);
		PaymentClient.getPaymentService(mContext).updateCvv(creditcard_token, venue.getJoinedTree(), addCardRequest).enqueue(new retrofit2.Callback<GetCardsResponse>() {
			@Override
			public void onResponse(Call<GetCardsResponse> call, Response<GetCardsResponse> response) {
				if (response.isSuccessful()) {
					// Actions stay disabled between the update and placeOrder, which disables them
					// again itself.
					placeOrder();
				}else{
					enableActions();
					DialogUtilities dialogUtilities = new DialogUtilities();
					dialogUtilities.showDialog(mContext, R.string.generic_error_title);
				}
			}

			@Override
			public void onFailure(Call<GetCardsResponse> call, Throwable t) {
				enableActions();
				DialogUtilities dialogUtilities = new DialogUtilities();
				dialogUtilities.showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
			}
		});
	}

	/**
	 * Checks, in order, for a delivery address, for a phone number on delivery orders and for a
	 * selected card before placing the order.
	 */
	public void onPlaceOrderButtonClicked(View v) {
		
		// A delivery order with no address reopens the address screen and makes the mode chooser
		// clickable again so the user can switch modes.
		if(current_fulfillment_mode.equals("delivery") && delivery_address_id.equals("")){
			Intent intent = new Intent(mContext, AddressesActivity.class);
			intent.putExtra("venue_id", venue.getId());
			startActivityForResult(intent, PICK_ADDRESS);
			linearLayoutDelivery.setVisibility(View.VISIBLE);
			textViewFulFillment2.setVisibility(View.VISIBLE);
			linearLayoutButtonFulFillment.setClickable(true);
		}else {
			String user_phone = pf.readKeyValue(this, Constants.PREFERENCE_USER_PHONE);
			// A delivery order also needs a stored phone number; the dialog offers a way to the
			// account edit screen.
			if (current_fulfillment_mode.equals("delivery") && (user_phone == null || user_phone.equals("null") || user_phone.equals(""))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.phone_error_title);
				builder.setMessage(R.string.phone_error);
				builder.setNegativeButton(R.string.message_cancel, null);
				builder.setPositiveButton(R.string.enter_phone_number, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, AccountSettingsEditActivity.class);
						startActivity(intent);
					}
				});
				builder.show();
			} else{
				disableActions();
				if(is_creditcard_selected){
					// Without the payment service the order goes out at once; with it the service
					// is first asked whether the card needs its CVV again.
					if(!use_payment_service) {
						placeOrder();
					}else{
						PaymentClient.getPaymentService(mContext).isCvvRequired(creditcard_token, venue.getJoinedTree()).enqueue(new retrofit2.Callback<GetCardsResponse>() {
							@Override
							public void onResponse(Call<GetCardsResponse> call, Response<GetCardsResponse> response) {
								if(response.isSuccessful()) {
									placeOrder();
								}else if(response.code() == 404){
									enableActions();
									AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
									builder.setTitle(R.string.card_verification_requiered);
									final EditText input = new EditText(mContext);
									input.setInputType(InputType.TYPE_CLASS_NUMBER);
									input.setHint(R.string.enter_cvv);
									builder.setView(input);
									builder.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// At least three characters are required, and the
											// input type limits them to digits. The value must
											// parse as an int, so a number too large for int
											// shows the same toast; it is sent as typed, with
											// any leading zero.
											if(input.getText().toString().length() >= 3){
												try {
													Integer.parseInt(input.getText().toString());
													dialog.dismiss();
													patchCard(input.getText().toString());
												}catch(Exception e){
													Toast.makeText(CartSummary.this, R.string.enter_cvv, Toast.LENGTH_SHORT).show();
												}
											}else{
												Toast.makeText(CartSummary.this, R.string.enter_cvv, Toast.LENGTH_SHORT).show();
											}
										}
									});
									builder.setNegativeButton(R.string.message_cancel, null);
									builder.show();

								}else{
									enableActions();
									DialogUtilities dialogUtilities = new DialogUtilities();
									dialogUtilities.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
								}
							}

							@Override
							public void onFailure(Call<GetCardsResponse> call, Throwable t) {
								enableActions();
								DialogUtilities dialogUtilities = new DialogUtilities();
								dialogUtilities.showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
							}
						});
					}
				}else{
					// No selected card: the user is asked to link one and nothing is sent.
					enableActions();
					DialogUtilities dialogUtilities = new DialogUtilities();
					dialogUtilities.showDialog(this, R.string.whoops, getString(R.string.cart_summary_link_creditcard));
				}
			}
		}
	}
	
	/**
	 * Loads the menu through a fresh menu task with the stored token and the venue's menu url;
	 * GetMenuResponseFinish opens the menu list.
	 */
	public void onAddAnotherButtonClicked(View v){
		disableActions();
        String getMenuUrl = venue.getUrls().getMenu();
		getMenuTask.cancel(true);
		getMenuTask = null;
		getMenuTask = new GetMenuTask();
		getMenuTask.getMenuInterface = this;
		getMenuTask.execute(pf.readToken(this), getMenuUrl);
	}
	
	/**
	 * The result comes back with PICK_CARD and updates card_uuid.
	 */
	public void onEditPaymentClicked(View v){
        Intent intent = new Intent(this, CreditCardInfoActivity.class);
        intent.putExtra("use_payment_service", use_payment_service);
        startActivityForResult(intent, PICK_CARD);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CARD) {
            if (resultCode == RESULT_OK) {
                card_uuid = data.getStringExtra("card_uuid");
                // getCards runs here and again from onResume, which follows right after.
                getCards();
            }
        } else if (requestCode == PICK_ADDRESS) {
            if (resultCode == RESULT_OK) {
                delivery_address_id = data.getStringExtra("delivery_address_id");
                String deliveryFeeStr = data.getStringExtra("delivery_fee");
                // The fee text is parsed as hundredths, so "350" later shows as 3.50; a missing or
                // empty fee keeps the previous one.
                if(deliveryFeeStr != null && !deliveryFeeStr.equals("")) {
                    deliveryFee = Float.parseFloat(deliveryFeeStr);
                }
				if(data.getStringExtra("delivery_address") != null){
					String address = data.getStringExtra("delivery_address");
					textViewFulFillment2.setText(address);
				}
            }
        } else if (requestCode == PICK_VEHICLE_DESCRIPTION) {
            if (resultCode == RESULT_OK) {
                if(data.getStringExtra("curbside_instructions") != null)
                    curbside_instructions = data.getStringExtra("curbside_instructions");
            }
        }
    }
	
	/**
	 * Any promotion entered there shows up when onResume reloads the items and
	 * GetPromoCodeResponseFinish reads the response.
	 */
	public void onEnterPromoClicked(View v){
		Intent intent = new Intent(this, OrderPromoActivity.class);
		startActivity(intent);
	}
	
    public void updatePromoButton(String promo_code,String message){
    	// Guarded because the field is only set during onCreate.
    	if(promoButton != null)
    		promoButton.setText(getString(R.string.cart_summary_promo_code)+promo_code
    				+"\n"+message);
    }

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		if(!isDisabled) {
			deleteOrderTask.cancel(true);
			deleteOrderTask = null;
			deleteOrderTask = new DeleteOrderTask();
			deleteOrderTask.deleteOrderInterface = this;
			orderPendingDelete = mClickedItem.orderId;
			orderPendingDeletePos = mClickedPos;
			deleteOrderTask.execute(pf.readToken(this), "" + mClickedItem.orderId);
		}
	}

	@Override
	public void onItemSelected(CartItemsContent.OrderItem item, int position) {
        mClickedItem = item;
        mClickedPos = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.cart_summary_remove_item);
		builder.setPositiveButton(R.string.cart_summary_button_yes, this);
		builder.setNegativeButton(R.string.message_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void DeleteOrderResponseFinish(String output) {
		if (output != null) {
			Intent intent = new Intent(this, CartSummary.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putParcelable("venue", Parcels.wrap(venue));
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			DialogUtilities dialogUtilities = new DialogUtilities();
			dialogUtilities.showDialog(this, R.string.generic_error_title, R.string.generic_error);
		}
	}

	/**
	 * Resets the card display to "add payment" and clears the selection first, so
	 * is_creditcard_selected is true only after fillCard finds a card.
	 */
	public void getCards() {
		disableActions();
		is_creditcard_selected = false;
		imageViewCCImage.setImageResource(R.drawable.credit1);
		textViewCCLastFour.setText(R.string.cart_summary_add_payment);
		if(!use_payment_service) {
			// Without the payment service the main service returns one saved card token, which is
			// shown directly.
			CaldenoClient.getCaldenoService(mContext).getStripeTokens(null).enqueue(new retrofit2.Callback<CreditCardTokens>() {
				@Override
				public void onResponse(Call<CreditCardTokens> call, Response<CreditCardTokens> response) {
					enableActions();
					if (response.isSuccessful()) {
						CreditCardTokens creditCardTokens = response.body();
						CreditCardToken creditCardToken = creditCardTokens.getStripeCreditCard();
						fillCard(creditCardToken);
					} else {
						try {
							Log.i(TAG, response.errorBody().string());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(Call<CreditCardTokens> call, Throwable t) {
					enableActions();
					DialogUtilities dialogUtilities = new DialogUtilities();
					dialogUtilities.showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
				}
			});
		}else{
			PaymentClient.getPaymentService(mContext).getCards().enqueue(new retrofit2.Callback<GetCardsResponse>() {

				@Override
				public void onResponse(Call<GetCardsResponse> call, Response<GetCardsResponse> response) {
					if (response.isSuccessful()) {
						Log.d(TAG,""+response.body().getStatus());
						Log.d(TAG,""+response.body().getCode());
						GetCardsData getCardsData = response.body().getData();
						// The payment service lists all cards; the first with a uuid equal to
						// card_uuid is shown, and no match leaves the add-payment state.
						for(int i = 0; i < getCardsData.getCards().size(); i++){
							Card card = getCardsData.getCards().get(i);
							if(card.getUuid().equals(card_uuid)) {
								CreditCardToken creditCardToken = new CreditCardToken();
								creditCardToken.setId(card.getUuid());
								creditCardToken.setToken(card.getToken());
								creditCardToken.setName(card.getDisplayName());
								creditCardToken.setLast4(card.getLastFour());
								creditCardToken.setType(card.getCardType());
								fillCard(creditCardToken);
								break;
							}
						}
					}
					enableActions();
				}

				@Override
				public void onFailure(Call<GetCardsResponse> call, Throwable t) {
					enableActions();

				}
			});
		}
	}

	/**
	 * Marks a card as selected and stores its token, then shows its last four digits and brand
	 * image when both are known.
	 */
	public void fillCard(CreditCardToken creditCardToken){
		String last4 = creditCardToken.getLast4();
		String type = creditCardToken.getType();
		// The payment service identifies cards by uuid, so its token is the card id; otherwise the
		// card's own token is used.
		if(use_payment_service){
			creditcard_token = creditCardToken.getId();
		}else{
			creditcard_token = creditCardToken.getToken();
		}
		is_creditcard_selected = true;
		// A blank last four or a missing type leaves the default image and "add payment" text from
		// getCards, though the card still counts as selected.
		if (last4 != null && type != null && last4.trim().length() > 0) {
			textViewCCLastFour.setText("..." + last4);

			int index = -1;
			// The type is matched without regard to case; an unknown brand keeps index -1 and no
			// image is set by the second switch.
			switch (type.toLowerCase()) {
				case "visa":
					index = 0;
					break;
				case "amex":
					index = 1;
					break;
				case "jcb":
					index = 2;
					break;
				case "mastercard":
					index = 3;
					break;
				case "discover":
					index = 4;
					break;
			}

			switch (index) {
				case 0:
					imageViewCCImage.setImageResource(R.drawable.ic_visa);
					break;
				case 1:
					imageViewCCImage.setImageResource(R.drawable.ic_amex);
					break;
				case 2:
					imageViewCCImage.setImageResource(R.drawable.ic_jcb);
					break;
				case 3:
					imageViewCCImage.setImageResource(R.drawable.ic_mastercard);
					break;
				case 4:
					imageViewCCImage.setImageResource(R.drawable.ic_discover);
					break;
			}
		}
	}

	/**
	 * Clears isDisabled, enables the place-order button and hides the progress bar; the null
	 * checks let it run before the layout has those views.
	 */
	private void enableActions(){
		isDisabled = false;
		Button buttonPlaceOrder = (Button)findViewById(R.id.buttonPlaceOrder);
		if(buttonPlaceOrder != null) {
			buttonPlaceOrder.setEnabled(true);
		}

		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarCartSummary);
		if(progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets isDisabled, disables the place-order button and shows the progress bar in front of
	 * other views.
	 */
	private void disableActions(){
		isDisabled = true;
		Button buttonPlaceOrder = (Button)findViewById(R.id.buttonPlaceOrder);
		if(buttonPlaceOrder != null) {
			buttonPlaceOrder.setEnabled(false);
		}

		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarCartSummary);
		if(progressBar != null) {
			progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void GetOrderItemsResponseFinish(String output) {
		if(output == null)
			return;

		Log.i("CartSummary", output);

		// The promotion is read from the same body before the cart is rebuilt.
		GetPromoCodeResponseFinish(output);
		CartItemsContent.clearOrdersMenu();
		CartItemsContent.getJsonOrders(this, output);
		orderList = CartItemsContent.getOrders();
		// All three sums restart at 0, so the per-item discount total replaces any value the
		// promotion step set.
		subtotal = 0;
		tax = 0;
		discount = 0;
		for (int i = 0; i < orderList.size(); i++) {
			Map<?, ?> record = orderList.get(i);
			Object orderId = record.get("orderId");
			CartItemsContent.OrderItem orderItem = CartItemsContent.ITEM_MAP
					.get(orderId);
			// Each item's fields are text in hundredths: items priced "800" and "450" give a
			// subtotal of 1250.
			subtotal += Float.parseFloat(orderItem.price); 
			tax += Float.parseFloat(orderItem.tax_type); 
			discount += Float.parseFloat(orderItem.discount_amount); 
		}

		// The reload that follows an applied membership discount must not apply it again.
		if (!discountReloading) {
			applyDiscount();
		}
		discountReloading = false;

		updateTotalText(discount);
		// setAdapter must have been called before the first load completes.
		menuAdapter.notifyDataSetChanged();
		enableActions();
	}

	/**
	 * A non-null result stores the raw categories in preferences and opens the menu list; null
	 * shows a generic error.
	 */
	public void GetMenuResponseFinish(String output) {
		if (output != null) {
			pf.writeCategories(this, output);
			// The menu is handed to MenuListActivity as the same extras the menu item passes.
			Intent intent = new Intent(this, MenuListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Bundle bundle = new Bundle();
			bundle.putParcelable("venue", Parcels.wrap(venue));
			bundle.putParcelable("categories", Parcels.wrap(new Gson().fromJson(output, GetMenuResponse.class).getCategories()));
			intent.putExtras(bundle);
			startActivity(intent);
			enableActions();
		} else {
			enableActions();
			DialogUtilities dialogUtilities = new DialogUtilities();
			dialogUtilities.showDialog(this, R.string.generic_error_title, R.string.generic_error);
		}
	}

	/**
	 * Resets the discount and promo label, then reads either an errors array or a promotion from
	 * the order-items body.
	 */
	public void GetPromoCodeResponseFinish(String output) {
		discount = 0;
		promoButton.setText(R.string.add_promo_code);
		if(output != null){
			enableActions();
			
			JSONObject jsonObject=null;
			
			try {
				
				jsonObject = new JSONObject(output);
				
			} catch (JSONException e1) {
				// A body that is not JSON carries no promotion.
				e1.printStackTrace();
				return;
			}
			
			String message = "";
			try {
				// An "errors" array decides the branch; when it is absent, getJSONArray throws and
				// the catch reads the promotion instead.
				JSONArray errorArray = jsonObject.getJSONArray("errors");
				for (int i = 0; i < errorArray.length(); i++) {
					JSONObject errorObject = errorArray.getJSONObject(i);
					message = errorObject.getString("message") + "\n";
				}
			} catch (JSONException e) {
				try {
					JSONObject discount_data = jsonObject.getJSONObject("promotion_code");
                    // The discount is read as an int and capped at the subtotal: 2000 against a
                    // subtotal of 1500 becomes 1500.
                    discount = discount_data.getInt("current_discount_amount");
					if(discount >= subtotal){
						discount = subtotal;
					}
					// A promotion without a code or description leaves the default add-promo text
					// shown.
					updatePromoButton(discount_data.getString("code"), discount_data.getString("description"));
				} catch (JSONException e1) {
				}
			}			
		}
	}
}
