/*
 * Shows a venue in VenueDetailFragment and, when the menu button is tapped, runs a chain of
 * network calls. The chain refreshes the venue, deletes the user's current checkin, posts a new
 * checkin here, fetches the user's orders and deletes them one by one. It then loads the user
 * profile into preferences and opens OrderStatus with the venue. Each step is started from the
 * previous step's callback. A null response or failure re-enables the button and shows a generic
 * error dialog. The task fields are replaced before every run because an AsyncTask instance can
 * execute only once. orderIds and orderDeleted carry the deletion loop's state between callbacks.
 */
package com.caldeno.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.VenueResponse;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.tasks.DeleteCheckinInterface;
import com.caldeno.user.tasks.DeleteCheckinTask;
import com.caldeno.user.tasks.DeleteOrderInterface;
import com.caldeno.user.tasks.DeleteOrderTask;
import com.caldeno.user.tasks.GetOrdersInterface;
import com.caldeno.user.tasks.GetOrdersTask;
import com.caldeno.user.tasks.GetUserInterface;
import com.caldeno.user.tasks.GetUserTask;
import com.caldeno.user.tasks.PostCheckinInterface;
import com.caldeno.user.tasks.PostCheckinTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VenueDetailActivity extends BaseActivity implements
        GetOrdersInterface,
        PostCheckinInterface,
        DeleteOrderInterface,
        GetUserInterface,
        DeleteCheckinInterface{
    private static final String TAG = "VenueDetailActivity";
    private Venue venue;

    /**
     * Each callback interface field must be set before execute, or the task has nowhere to report
     * its result; onCreate and every re-creation below do this.
     */
    GetOrdersTask getOrdersTask = new GetOrdersTask();
    PostCheckinTask postCheckinTask = new PostCheckinTask();
    DeleteOrderTask deleteOrderTask = new DeleteOrderTask();
    DeleteCheckinTask deleteCheckinTask = new DeleteCheckinTask();
    GetUserTask getUserTask = new GetUserTask();

    /**
     * orderIds holds the ids parsed from the orders response. orderDeleted counts deletions
     * started, so the request in flight is for orderIds.get(orderDeleted - 1).
     */
    List<String> orderIds = new ArrayList<>();
    int orderDeleted = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_detail);
        getOrdersTask.getOrdersInterface = this;
        postCheckinTask.postCheckinInterface = this;
        deleteOrderTask.deleteOrderInterface = this;
        getUserTask.getUserInterface = this;

        // The launcher must put a Parceler-wrapped Venue under "venue"; the code dereferences it
        // right after.
        Parcelable wrappedVenue = getIntent().getParcelableExtra("venue");
        venue = Parcels.unwrap(wrappedVenue);

        if (getSupportActionBar() != null) {
            setTitle(venue.getName());
        }

        // After a recreation the fragment manager restores the existing fragment, so adding
        // another here would stack a duplicate.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putParcelable("venue", Parcels.wrap(venue));
            VenueDetailFragment fragment = new VenueDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.venue_detail_container, fragment)
                    .commit();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_venue_detail, menu);

        return true;
    }

    // Refreshes the venue, then clears the old checkin and orders before checking in again.
    public void seeMenuClicked(View view) {
        // Resetting both values means a second tap does not delete ids left over from an earlier
        // run, and the counter starts again from zero.
        orderIds = new ArrayList<String>();
        orderDeleted = 0;


        // Keeps the button disabled until some step ends the chain, so taps cannot start
        // overlapping chains.
        disableActions();

        PreferenceUtilities pUtility = new PreferenceUtilities();
        // One venue, matched by name and ignoring case, stores allowTip as "false"; every other
        // venue stores "true" for later screens to read.
        if(venue.getName().equalsIgnoreCase("Harbor Sandwich House")) {
            pUtility.writeKeyValue(this, "false", "allowTip");
        }else {
            pUtility.writeKeyValue(this, "true", "allowTip");
        }

        CaldenoClient.getCaldenoService(this).getVenue(venue.getId()).enqueue(new Callback<VenueResponse>() {
            @Override
            public void onResponse(Call<VenueResponse> call, Response<VenueResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getVenue() != null) {
                        // Replaces the venue given at launch, so the open check, the checkin and
                        // the venue passed to OrderStatus all use the fresh data.
                        venue = response.body().getVenue();
                        // Only an open venue continues the chain; a closed one ends it with the
                        // venue_closed message.
                        if(venue.getIsOpen()){
                            PreferenceUtilities pUtilities = new PreferenceUtilities();


                            // The old task is cancelled and replaced, since a finished AsyncTask
                            // cannot be executed again.
                            deleteCheckinTask.cancel(true);
                            deleteCheckinTask = null;
                            deleteCheckinTask = new DeleteCheckinTask();
                            deleteCheckinTask.deleteCheckinInterface = VenueDetailActivity.this;

                            // The stored token authenticates the request; the result arrives in
                            // DeleteCheckinResponseFinish.
                            deleteCheckinTask.execute(pUtilities.readToken(VenueDetailActivity.this));
                        }else {
                            enableActions();


                            new DialogUtilities().showDialog(VenueDetailActivity.this, getString(R.string.venue_closed));

                        }
                    } else {
                        enableActions();
                        new DialogUtilities().showDialog(VenueDetailActivity.this, R.string.generic_error_title, R.string.generic_error);
                    }

                } else {
                    enableActions();
                    new DialogUtilities().showDialog(VenueDetailActivity.this, R.string.generic_error_title, R.string.generic_error);
                }

            }

            @Override
            public void onFailure(Call<VenueResponse> call, Throwable t) {
                enableActions();
                new DialogUtilities().showDialog(VenueDetailActivity.this, R.string.generic_error_title, R.string.generic_error);

            }
        });

    }



    @Override
    public void PostCheckinResponseFinish(String output) {
        // promo_value is cleared on every outcome. On success the response string is stored as
        // "checkin" before the orders are fetched.
        PreferenceUtilities pUtilities = new PreferenceUtilities();
        pUtilities.writeKeyValue(this, "", "promo_value");
        if (output != null) {
            pUtilities.writeKeyValue(this,output,"checkin");
            getOrdersTask.cancel(true);
            getOrdersTask = null;
            getOrdersTask = new GetOrdersTask();
            getOrdersTask.getOrdersInterface = VenueDetailActivity.this;

            getOrdersTask.execute(pUtilities.readToken(this));
        }else{
            enableActions();


            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);

        }
    }



    /**
     * Sends one delete for orderId with the stored token; the result comes back in
     * DeleteOrderResponseFinish, which decides whether to delete the next id.
     */
    public void deleteSingleOrder(String orderId){
        PreferenceUtilities pUtilities = new PreferenceUtilities();

        deleteOrderTask.cancel(true);
        deleteOrderTask = null;
        deleteOrderTask = new DeleteOrderTask();
        deleteOrderTask.deleteOrderInterface = VenueDetailActivity.this;

        deleteOrderTask.execute(pUtilities.readToken(this), orderId);
    }
    @Override
    public void GetOrdersResponseFinish(String output) {
        // A null response or a parse error ends the chain with an error, as the cart could not be
        // emptied. An empty list goes straight to gotoNextScreen.
        if (output != null) {
            try {
                JSONObject responseObject = new JSONObject(output);

                // A response without an "items" array throws here and is treated like a null
                // response.
                JSONArray dataArray = responseObject.getJSONArray("items");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject innerObject = dataArray.getJSONObject(i);
                    orderIds.add(innerObject.getString("id"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                output = null;
            }

        }
        if (output == null) {
            enableActions();
            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);
        } else if(orderIds != null) {
            if (orderIds.size() > 0) {
                // Marks the first deletion as started, matching the index 0 passed on the next
                // line.
                orderDeleted = 1;
                deleteSingleOrder(orderIds.get(0));
            } else {
                gotoNextScreen();
            }
        }else{
            gotoNextScreen();
        }
    }

    /**
     * Last network step: fetches the user profile, and GetUserResponseFinish then opens
     * OrderStatus.
     */
    public void gotoNextScreen() {
        PreferenceUtilities pUtilities = new PreferenceUtilities();

        getUserTask.cancel(true);
        getUserTask = null;
        getUserTask = new GetUserTask();
        getUserTask.getUserInterface = VenueDetailActivity.this;

        getUserTask.execute(pUtilities.readToken(this));
    }

    @Override
    public void DeleteOrderResponseFinish(String output) {
        if (output != null) {
            // Example with three ids: the first callback sees 1 < 3 and deletes index 1. The next
            // sees 2 < 3 and deletes index 2. The third sees 3 < 3 false and moves on. Any null
            // response stops the loop with an error, leaving the remaining orders in place.
            if (orderDeleted < orderIds.size()) {
                orderDeleted++;
                deleteSingleOrder(orderIds.get(orderDeleted - 1));
            } else {
                gotoNextScreen();
            }
        }else{
            enableActions();


            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);

        }

    }


    @Override
    public void GetUserResponseFinish(String output) {
        if (output != null) {
            PreferenceUtilities pUtilities = new PreferenceUtilities();
            // Defaults of empty strings matter on a parse error. Fields read before the failing
            // key keep their values, and all four are still written. A profile with no "avatar"
            // object stores name, email and phone, with an empty image.
            String userName="";
            String userImage="";
            String userEmail = "";
            String userPhone = "";
            try {
                JSONObject responseObject = new JSONObject(output);
                JSONObject userObject = responseObject.getJSONObject("user");
                userName = userObject.getString("first_name");
                userName = userName + " " + userObject.getString("last_name");
                userEmail = userObject.getString("email");
                userPhone = userObject.getString("phone");
                JSONObject avatarObject = userObject.getJSONObject("avatar");
                userImage = avatarObject.getString("original_url");


            } catch (JSONException e) {
                e.printStackTrace();
            }
            pUtilities.writeKeyValue(this, userName, Constants.PREFERENCE_USER_NAME);
            pUtilities.writeKeyValue(this, userImage, Constants.PREFERENCE_USER_IMAGE);
            pUtilities.writeKeyValue(this, userEmail, Constants.PREFERENCE_USER_EMAIL);
            pUtilities.writeKeyValue(this, userPhone, Constants.PREFERENCE_USER_PHONE);


                Bundle arguments = new Bundle();
                arguments.putParcelable("venue", Parcels.wrap(venue));

                // finish only marks this activity to close, so the code below still runs. Back
                // from OrderStatus then skips this screen.
                finish();
                Intent intent = new Intent(VenueDetailActivity.this, OrderStatus.class);
                intent.putExtras(arguments);
                startActivity(intent);

            enableActions();
        }else{
            enableActions();


            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);

        }


    }



    @Override
    public void DeleteCheckinResponseFinish(String output) {
        // Only after the old checkin is gone does it post a new one for the refreshed venue's id;
        // the result goes to PostCheckinResponseFinish.
        if (output != null) {
            PreferenceUtilities pUtilities = new PreferenceUtilities();

            postCheckinTask.cancel(true);
            postCheckinTask = null;
            postCheckinTask = new PostCheckinTask();
            postCheckinTask.postCheckinInterface = VenueDetailActivity.this;

            postCheckinTask.execute(pUtilities.readToken(this),venue.getId());

        }else{
            enableActions();


            new DialogUtilities().showDialog(this, R.string.generic_error_title, R.string.generic_error);

        }


    }

    private void enableActions(){
        // Activity-level lookup also searches the fragment's views, where this button lives. Both
        // views are null-checked because they may not exist yet or may be absent from the
        // hierarchy.
        Button venueMenu = (Button) findViewById(R.id.venuemenubutton);
        if(venueMenu !=null){
            venueMenu.setEnabled(true);
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarVenueDetail);
        if(progressBar!=null){
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void disableActions(){
        Button venueMenu = (Button) findViewById(R.id.venuemenubutton);
        if(venueMenu !=null){
            venueMenu.setEnabled(false);
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarVenueDetail);
        if(progressBar!=null){
            // Raises the bar above its sibling views so the spinner is not drawn behind them.
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

}
