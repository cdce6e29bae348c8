/*
 * Loads the address list from the Caldeno API on every resume, refills the list the adapter was
 * built with, then redraws it. A row tap goes to selectAddress and a delete tap to deleteAddress.
 * A successful delete reloads the whole list through getAddresses rather than removing the row
 * locally. Each request shows progressBarAddresses first, and every callback branch hides it
 * except a successful delete, which leaves that to the reload. Errors from either call end in a
 * generic dialog and leave the list as it was.
 */
package com.caldeno.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.caldeno.user.adapters.MyAddressAdapter;
import com.caldeno.user.data.model.UserAddress;
import com.caldeno.user.data.remote.CaldenoClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's saved addresses, deletes them and opens AddAddressActivity. Started with a
 * "venue_id" extra (from the cart), a tapped address is returned as the delivery address with the
 * venue's delivery fee.
 */
public class AddressesActivity extends BaseActivity {

    RecyclerView recyclerViewAddresses;
    ProgressBar progressBarAddresses;
    MyAddressAdapter mAdapter;
    /**
     * Handed to the adapter in onCreate; getAddresses only clears and refills it and never
     * reassigns it.
     */
    List<UserAddress> listAddresses = new ArrayList<>();
    /**
     * Kept for the dialogs in the Retrofit callbacks, where this is the anonymous Callback rather
     * than the activity.
     */
    Context mContext;
    /**
     * Optional intent extra. When present the list carries that venue's delivery fee and a row tap
     * returns the address.
     */
    String venue_id = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);
        mContext = this;
        // textviewTitle is created by BaseActivity.setContentView, so this must come after the
        // line above or it is null.
        textviewTitle.setText(R.string.address_details);

        Bundle b = getIntent().getExtras();
        // With no extras, or no such key, venue_id stays null and the screen only lists and
        // deletes.
        if (b != null) venue_id = b.getString("venue_id");

        progressBarAddresses = (ProgressBar) findViewById(R.id.progressBarAddresses);
        recyclerViewAddresses = (RecyclerView) findViewById(R.id.recyclerViewAddresses);
        recyclerViewAddresses.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyAddressAdapter(listAddresses, new MyAddressAdapter.OnCardSelectedListener() {
            @Override
            public void onItemClick(UserAddress item) {
                selectAddress(item);
            }
        }, new MyAddressAdapter.OnCardDeletedClickListener() {
            @Override
            public void onItemClick(UserAddress item) {
                deleteAddress(item);
            }
        });
        recyclerViewAddresses.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so an address added in AddAddressActivity shows up.
        getAddresses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onAddAddressClicked(View v) {
        Intent intent = new Intent(this, AddAddressActivity.class);
        if (venue_id != null) intent.putExtra("venue_id", venue_id);
        startActivity(intent);
    }

    public void getAddresses() {
        progressBarAddresses.setVisibility(View.VISIBLE);
        // CaldenoClient's callback executor delivers the answer on the main thread, so the
        // callbacks can touch the views directly.
        CaldenoClient.getCaldenoService(this).getAddresses(venue_id).enqueue(new Callback<List<UserAddress>>() {
            @Override
            public void onResponse(Call<List<UserAddress>> call, Response<List<UserAddress>> response) {
                progressBarAddresses.setVisibility(View.GONE);
                // A successful status with no body counts as an error, so the old rows stay.
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first makes a reload replace the rows instead of appending a second
                    // copy.
                    listAddresses.clear();
                    listAddresses.addAll(response.body());
                    mAdapter.notifyDataSetChanged();
                } else {
                    new DialogUtilities().showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<List<UserAddress>> call, Throwable t) {
                progressBarAddresses.setVisibility(View.GONE);
                new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Returns the address to the caller only when a venue was given; otherwise a tap does nothing.
     */
    void selectAddress(UserAddress address) {
        if (venue_id == null) return;

        Intent data = new Intent();
        data.putExtra("delivery_address_id", address.getId());
        data.putExtra("delivery_fee", address.getDeliveryFee());
        data.putExtra("delivery_address", address.getAddressLine1() + ", " + address.getAddressCity());
        // setResult comes before finish so the result reaches the caller.
        setResult(RESULT_OK, data);
        finish();
    }

    void deleteAddress(UserAddress address) {
        progressBarAddresses.setVisibility(View.VISIBLE);
        CaldenoClient.getCaldenoService(this).deleteAddress(address.getId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The progress bar stays visible here; the reload's own callback hides it.
                    getAddresses();
                } else {
                    progressBarAddresses.setVisibility(View.GONE);
                    new DialogUtilities().showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressBarAddresses.setVisibility(View.GONE);
                new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
            }
        });
    }
}
