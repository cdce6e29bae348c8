/*
 * Lets the user see, apply and remove the promotion code for an order on the server. onCreate
 * hides the current-code row, marks the screen busy and fetches the active code.
 * GetPromoCodeResponseFinish shows that row through updatePromoButton when the reply holds a
 * promotion_code. Applying a typed code posts it, and PostPromoCodeResponseFinish either lists the
 * server's error messages or saves the code, description and discount in preferences and closes
 * the screen. Tapping the row asks for confirmation, hides the row and sends a delete, and the
 * delete's reply starts a fresh fetch.
 */
package com.caldeno.user.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldeno.user.BaseActivity;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.tasks.DeletePromoCodeInterface;
import com.caldeno.user.tasks.DeletePromoCodeTask;
import com.caldeno.user.tasks.GetPromoCodeInterface;
import com.caldeno.user.tasks.GetPromoCodeTask;
import com.caldeno.user.tasks.PostPromoCodeInterface;
import com.caldeno.user.tasks.PostPromoCodeTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPromoActivity extends BaseActivity implements PostPromoCodeInterface, GetPromoCodeInterface, DeletePromoCodeInterface {

    private static final String TAG = "OrderPromoActivity";
    /**
     * Each request builds a new task before execute, since an AsyncTask instance runs only once.
     * These first instances exist so the first cancel call has a task to act on.
     */
    PostPromoCodeTask postPromoCodeTask = new PostPromoCodeTask();
    GetPromoCodeTask getPromoCodeTask = new GetPromoCodeTask();
    DeletePromoCodeTask deletePromoCodeTask = new DeletePromoCodeTask();
    /**
     * True while a request is out, and onPromoCodeAddClick ignores taps while it is set.
     */
    Boolean isDisabled = false;
    PreferenceUtilities pf;
    Context mContext;
    EditText promoEditText;
    TextView textViewErrorMessage;
    Button buttonApplyPromo;
    TextView promoButton;
    LinearLayout linearLayoutButtonPromo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_promo);

        mContext = this;

        postPromoCodeTask.postPromoInterface = this;
        pf = new PreferenceUtilities();

        if (getSupportActionBar() != null) {
            OrderPromoActivity.this.setTitle(R.string.enter_promo_code);
        }

        promoButton = (TextView) findViewById(R.id.textViewTextPromoCode);
        linearLayoutButtonPromo = (LinearLayout) findViewById(R.id.linearLayoutButtonPromo);

        buttonApplyPromo = (Button) findViewById(R.id.buttonApplyPromo);
        textViewErrorMessage = (TextView) findViewById(R.id.textViewErrorMessage);
        promoEditText = (EditText) findViewById(R.id.editTextOrderPromo);

        // AllCaps turns letters to upper case as they are entered.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.AllCaps();
        promoEditText.setFilters(filterArray);

        // The row stays hidden until the fetch reports an active code, and the busy state lasts
        // until that reply arrives.
        linearLayoutButtonPromo.setVisibility(View.GONE);
        disableActions();
        getPromoCodeTask.cancel(true);
        getPromoCodeTask = null;
        getPromoCodeTask = new GetPromoCodeTask();
        getPromoCodeTask.getPromoCodeInterface = this;
        getPromoCodeTask.execute(pf.readToken(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no items added gives an action bar with no menu entries.
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    public void onPromoCodeAddClick(View view) {

        if(isDisabled == false){

            String promo = "";
            if (promoEditText != null)
                promo = promoEditText.getText().toString();
            // Only codes of 1 to 32 characters are sent, and an empty or longer entry is dropped
            // without a message. For example, "save10" is sent as "SAVE10".
            if (promo != null && promo.length() > 0 && promo.length() < 33) {

                promo = promo.toUpperCase();
                disableActions();
                // The old post task is cancelled and replaced, this activity is registered for the
                // reply, and then the token and code are sent.
                postPromoCodeTask.cancel(true);
                postPromoCodeTask = null;
                postPromoCodeTask = new PostPromoCodeTask();
                postPromoCodeTask.postPromoInterface = this;
                postPromoCodeTask.execute(pf.readToken(this), promo);

            }
        }

    }

    public void onPromoCodeCancelClick(View view) {
        finish();
    }

    @Override
    public void PostPromoCodeResponseFinish(String response) {

        // Earlier error text is cleared so only this reply's messages show.
        textViewErrorMessage.setVisibility(View.GONE);
        textViewErrorMessage.setText("");

        JSONObject apiResponse = null;

        // Input is re-enabled for every reply, so a failed request can be sent again.
        enableActions();

        if (response != null) {

            //try to parse error message
            try {
                apiResponse = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);
                return;
            }

            try {
                // A reply with an "errors" array is a rejection. Each message ends with a newline,
                // so messages "A" and "B" show as "A\nB\n". Without that key getJSONArray throws,
                // and the catch treats the reply as a success.
                JSONArray apiErrors = apiResponse.getJSONArray("errors");
                String errors = "";
                for (int i = 0; i < apiErrors.length(); i++) {
                    errors += apiErrors.getJSONObject(i).getString("message") + "\n";
                }

                textViewErrorMessage.setVisibility(View.VISIBLE);
                textViewErrorMessage.setText(errors);

            } catch (JSONException zje) {
                try {
                    // The code, description and discount are written one after another, and the
                    // discount int is saved as text, so 500 becomes "500". A missing field throws
                    // at that point and leaves the earlier keys written. finish runs only after
                    // all three writes succeed.
                    JSONObject object = apiResponse.getJSONObject("promotion_code");

                    pf.writeKeyValue(OrderPromoActivity.this, object.getString("code"), "promo_code");
                    pf.writeKeyValue(OrderPromoActivity.this, object.getString("description"), "promo_description");
                    pf.writeKeyValue(OrderPromoActivity.this, object.getInt("discount_amount") + "", "promo_amount");

                    finish();

                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } else {
            // A null reply means the request failed, and the generic error dialog is shown.
            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
    }

    /**
     * Ends the busy state. INVISIBLE hides the progress bar but keeps its space in the layout.
     */
    private void enableActions() {

        isDisabled = false;

        if (buttonApplyPromo != null)
            buttonApplyPromo.setEnabled(true);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarOrderPromo);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the busy state. bringToFront keeps the progress bar drawn above its sibling views
     * while it is shown.
     */
    private void disableActions() {

        isDisabled = true;

        if (buttonApplyPromo != null)
            buttonApplyPromo.setEnabled(false);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarOrderPromo);
        if (pb != null) {
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void GetPromoCodeResponseFinish(String response) {

        // The screen leaves the busy state for every reply, including null, and a null reply
        // leaves the row hidden.
        enableActions();

        JSONObject apiResponse = null;

        if (response != null) {

            try {
                apiResponse = new JSONObject(response);
            } catch (JSONException e) {
                // A body that is not JSON is taken as no answer: the row stays hidden.
                e.printStackTrace();
                return;
            }

            try {
                // An "errors" array means there is no active code to show, so the row stays
                // hidden. promotion_code is read only when that key is absent.
                JSONArray apiErrors = apiResponse.getJSONArray("errors");
                String errors = "";
                for (int i = 0; i < apiErrors.length(); i++) {
                    errors = apiErrors.getJSONObject(i).getString("message") + "\n";
                }

            } catch (JSONException zje) {
                try {
                    // The row appears only if promotion_code has an int discount_amount, a code
                    // and a description. If any of these is missing, getInt or getString throws,
                    // the exception is ignored, and the row stays hidden.
                    final JSONObject object = apiResponse.getJSONObject("promotion_code");
                    int amount = object.getInt("discount_amount");
                    updatePromoButton(object.getString("code"), object.getString("description"));

                } catch (JSONException je) {
                }
            }
        }
    }

    /**
     * The row is made visible and shows the activate label followed by the code, with the
     * description on the next line.
     */
    public void updatePromoButton(String promo, String description) {

        if (promoButton != null) {

            linearLayoutButtonPromo.setVisibility(View.VISIBLE);
            promoButton.setText(getString(R.string.order_promo_activate) +
                    promo + "\n" + description);
        }

    }

    /**
     * Removing the code asks for confirmation first. The positive button starts the delete, and
     * the negative button only closes the dialog.
     */
    public void onEnterPromoClicked(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.order_promo_are_you_sure);

        // Add the buttons
        builder.setPositiveButton(R.string.cart_summary_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The row is hidden at once, and the screen stays busy until the delete's reply
                // leads to a new fetch.
                disableActions();
                linearLayoutButtonPromo.setVisibility(View.GONE);
                deletePromoCodeTask.cancel(true);
                deletePromoCodeTask = null;
                deletePromoCodeTask = new DeletePromoCodeTask();
                deletePromoCodeTask.deletePromoCodeInterface = OrderPromoActivity.this;
                deletePromoCodeTask.execute(pf.readToken(mContext));

            }
        });
        builder.setNegativeButton(R.string.message_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void DeletePromoCodeResponseFinish(String response) {

        // The reply's content is not read. The busy state is set again and the active code is
        // fetched anew, so the row reappears only if the server still reports a code.
        enableActions();
        disableActions();
        getPromoCodeTask.cancel(true);
        getPromoCodeTask = null;
        getPromoCodeTask = new GetPromoCodeTask();
        getPromoCodeTask.getPromoCodeInterface = this;
        getPromoCodeTask.execute(pf.readToken(this));

    }
}
