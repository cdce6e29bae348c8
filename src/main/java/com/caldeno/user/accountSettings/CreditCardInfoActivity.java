package com.caldeno.user.accountSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.caldeno.user.BaseActivity;
import com.caldeno.user.R;

/**
 * Hosts the card list fragment from the layout and tells it that it has a parent and whether to
 * use the payment service.
 */
public class CreditCardInfoActivity extends BaseActivity {

    boolean use_payment_service = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_info);

        Intent intent = getIntent();
        if(intent!=null){
            use_payment_service = intent.getBooleanExtra("use_payment_service", false);
        }

        if (getSupportActionBar() != null) {
            setTitle(getString(R.string.credit_card_list));
        }

        CreditCardInfoActivityFragment fragment;
        // The fragment must be in this layout under R.id.fragment, or the lookup returns null and
        // setHasParent throws.
        fragment = (CreditCardInfoActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setHasParent(true, use_payment_service);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_credit_card_info, menu);
        return true;
    }

    /**
     * Returns false without calling super for every item, so Home is not handled here and the item
     * passes on to the fragments' menu handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement

        if (id == android.R.id.home) {
            return false;
        }
        return false;
    }
}
