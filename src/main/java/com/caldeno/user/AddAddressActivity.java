/*
 * Lets the user pick a new delivery address through place autocomplete, builds a UserAddress from
 * the chosen place and a reverse geocode, and posts it to the server. A Google API client is
 * created in onCreate and carries the place-detail lookup. It is connected in onStart and
 * disconnected in onStop. Choosing a place fetches its details, geocodes its coordinates into
 * city, state, zip and country, and stores the result in availableDeliveryAddress; only then is
 * the save button enabled. submit adds the text typed into the three fields and the optional venue
 * id, sends the request, and then either closes the screen or shows an error dialog.
 */
package com.caldeno.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.caldeno.user.data.model.NewAddressRequest;
import com.caldeno.user.data.model.UserAddress;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.utils.DialogFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddAddressActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "AddAddressActivity";
    @BindView(R.id.buttonSave) Button buttonSave;
    @BindView(R.id.linearLayoutAddress1) LinearLayout linearLayoutAddress1;
    @BindView(R.id.linearLayoutAddress2) LinearLayout linearLayoutAddress2;
    @BindView(R.id.editTextOp1) TextInputEditText editTextOp1;
    @BindView(R.id.editTextOp2) TextInputEditText editTextOp2;
    @BindView(R.id.editTextNote) TextInputEditText editTextNote;

    /**
     * Kept so the asynchronous Retrofit callbacks can show dialogs against this activity.
     */
    Context mContext;
    PlaceAutocompleteFragment autocompleteFragment;
    GoogleApiClient mGoogleApiClient;
    /**
     * Written only by the place callback and read by submit; it stays null until a place has been
     * geocoded with at least one result.
     */
    UserAddress availableDeliveryAddress;
    /**
     * Optional venue id taken from the launching intent's extras; when it is present, submit asks
     * the server to check delivery for that venue.
     */
    String venue_id = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        ButterKnife.bind(this);
        mContext = this;

        // Stays disabled until the place callback has assigned availableDeliveryAddress, so a
        // click cannot reach submit while that field is still null.
        buttonSave.setEnabled(false);
        // enableAutoManage with client id 0 ties the client to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        Bundle b = getIntent().getExtras();
        if (b != null) venue_id = b.getString("venue_id");



        textviewTitle.setText(R.string.address_details);

        autocompleteFragment =
                (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Gives the autocomplete fragment's view a white background.
        autocompleteFragment.getView().setBackgroundColor(Color.WHITE);
        autocompleteFragment.setHint(getString(R.string.enter_new_address));

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {

                // The selected Place supplies the id, name and coordinates. getPlaceById returns a
                // PlaceBuffer asynchronously, and that buffer is released on both exit paths: in
                // the failure branch and after the catch.
                Places.GeoDataApi.getPlaceById(mGoogleApiClient, place.getId())
                        .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(PlaceBuffer places) {
                                if (!places.getStatus().isSuccess()) {
                                    places.release();
                                    return;
                                }

                                // Reverse-geocodes the place's coordinates and asks for at most
                                // one result. An IOException, for example when there is no
                                // network, is only printed, and the save button and fields keep
                                // whatever state they had.
                                Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                                List<Address> addresses = null;
                                try {
                                    addresses = gcd.getFromLocation(place.getLatLng().latitude,
                                            place.getLatLng().longitude, 1);

                                    // An empty result list also leaves availableDeliveryAddress
                                    // and the button as they were.
                                    if (addresses.size() > 0) {
                                        // A missing locality, admin area, postal code or country
                                        // leaves the matching part as an empty string.
                                        String addressZip = "";
                                        String addressState = "";
                                        String addressCity = "";
                                        String addressCountry = "";
                                        String addressOptional = "";

                                        availableDeliveryAddress = new UserAddress();

                                        if (addresses.get(0).getPostalCode()!= null) {
                                            addressZip = addresses.get(0).getPostalCode();
                                            addressOptional = addresses.get(0).getSubThoroughfare();
                                        }

                                        if (addresses.get(0).getLocality()!= null)
                                            addressCity = addresses.get(0).getLocality();

                                        if (addresses.get(0).getAdminArea() != null)
                                            addressState = addresses.get(0).getAdminArea();

                                        // Stores the two-letter country code, guarded by the
                                        // presence of the country name.
                                        if (addresses.get(0).getCountryName() != null)
                                            addressCountry = addresses.get(0).getCountryCode();

                                        availableDeliveryAddress.setAddressLine1(place.getName().toString());
                                        availableDeliveryAddress.setAddressLine2(addressOptional);
                                        availableDeliveryAddress.setDisplayName("Home");
                                        availableDeliveryAddress.setAddressCity(addressCity);
                                        availableDeliveryAddress.setAddressState(addressState);
                                        availableDeliveryAddress.setAddressZip(addressZip);
                                        availableDeliveryAddress.setAddressCountry(addressCountry);
                                        availableDeliveryAddress.setLatitude(place.getLatLng().latitude);
                                        availableDeliveryAddress.setLongitude(place.getLatLng().longitude);

                                        // The save button and both optional field groups appear
                                        // only after a successful geocode.
                                        buttonSave.setVisibility(View.VISIBLE);
                                        buttonSave.setEnabled(true);
                                        linearLayoutAddress1.setVisibility(View.VISIBLE);
                                        linearLayoutAddress2.setVisibility(View.VISIBLE);


                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                places.release();
                            }
                        });


            }

            @Override
            public void onError(Status status) {
                // Autocomplete errors are only logged; the user gets no feedback.
                Log.i(TAG, "An error occurred: " + status);

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home (up) button closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.buttonSave) public void submit(View v) {

        // Shown before the request is sent and dismissed in both callbacks before finishing or
        // showing a dialog.
        final ProgressDialog progressDialog = DialogFactory.createProgressLoading(this);
        progressDialog.show();

        NewAddressRequest request = new NewAddressRequest();
        // Sets a venue to check delivery against only when the intent carried a venue id.
        if (venue_id != null)  availableDeliveryAddress.setCheckDeliveryforVenueId(venue_id);

        // Replaces the geocoded street number with the typed text, even when that text is empty.
        availableDeliveryAddress.setAddressLine2(editTextOp1.getText().toString());
        availableDeliveryAddress.setBusinessName(editTextOp2.getText().toString());
        availableDeliveryAddress.setDeliveryInstructions(editTextNote.getText().toString());
        request.setUserAddress(availableDeliveryAddress);

        // Sent asynchronously; on Android, Retrofit delivers these callbacks on the main thread,
        // so they can touch views directly.
        CaldenoClient.getCaldenoService(this).newAddress(request)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call< ResponseBody > call, Response< ResponseBody > response) {
                        progressDialog.dismiss();

                        if (response.isSuccessful()) {
                            finish();

                        } else {
                            // Every non-successful response is shown as the address being out of
                            // range, whatever the server's reason.
                            DialogUtilities dialogUtilities = new DialogUtilities();
                            dialogUtilities.showDialog(mContext, R.string.cart_summary_error,
                                    getString(R.string.address_out_of_range));

                        }
                    }

                    @Override
                    public void onFailure(Call< ResponseBody > call, Throwable t) {
                        progressDialog.dismiss();
                        // Network or conversion failures show the throwable's localized message.
                        new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
                    }
                });

    }

    @Override
    protected void onStart() {
        super.onStart();

        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }



    @Override
    protected void onStop() {

        // Disconnects only a connected client, and does so before the superclass stop runs.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

        super.onStop();


    }

    /**
     * The three connection callbacks are empty; nothing on this screen reacts to connection state.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

}
