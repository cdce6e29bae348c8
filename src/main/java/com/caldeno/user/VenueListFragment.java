/*
 * Shows a paged, searchable venue list and a banner for the user's latest matching order, and can
 * rebuild that order in the cart. The list comes from getVenues, which keeps one request in flight
 * and replaces a trailing null placeholder with each page of results. The search box, the clear
 * button, scrolling and the first location lookup all feed getVenues. The banner is filled from
 * the order-history reply, and tapping it starts a chain of callbacks: fetch the venue, delete and
 * repost the check-in, delete each current cart order, post each old item and its addons, then
 * open the cart summary. That chain shares itemsArray, addons, orderIds and the index fields, and
 * a progress dialog stays up until a step ends the chain by calling enableActions.
 */
package com.caldeno.user;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.caldeno.user.adapters.VenueAdapter;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.VenueResponse;
import com.caldeno.user.data.model.VenuesResponse;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.DeleteCheckinInterface;
import com.caldeno.user.tasks.DeleteCheckinTask;
import com.caldeno.user.tasks.DeleteOrderInterface;
import com.caldeno.user.tasks.DeleteOrderTask;
import com.caldeno.user.tasks.GetOrderHistoryInterface;
import com.caldeno.user.tasks.GetOrderHistoryTask;
import com.caldeno.user.tasks.GetOrdersInterface;
import com.caldeno.user.tasks.GetOrdersTask;
import com.caldeno.user.tasks.OnLoadMoreListener;
import com.caldeno.user.tasks.PostAddonInterface;
import com.caldeno.user.tasks.PostAddonTask;
import com.caldeno.user.tasks.PostCheckinInterface;
import com.caldeno.user.tasks.PostCheckinTask;
import com.caldeno.user.tasks.PostOrderInterface;
import com.caldeno.user.tasks.PostOrderTask;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each implemented interface is the callback of one background task: the task gets this fragment
 * as its listener and reports back a raw reply string, which every handler here treats as a
 * failure when it is null.
 */
public class VenueListFragment extends Fragment implements GetOrderHistoryInterface, GetOrdersInterface, PostCheckinInterface, DeleteOrderInterface, DeleteCheckinInterface, PostOrderInterface, PostAddonInterface {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Id of the cart order created by the latest PostOrderTask reply; sendAddonItem attaches each
     * addon to this order.
     */
    public String orderId;
    public ArrayList<String> addon_ids;
    public ArrayList<String> addon_names;
    public ArrayList<String> addon_prices;
    Context mContext;
    RecyclerView recycler;
    VenueAdapter adapter;
    /**
     * Addon array of the item at idItemSent, replaced after each item reply; idSent indexes into
     * it.
     */
    JSONArray addons;
    /**
     * Items of the previous order, stored by parseOrderItem; the chain posts them one at a time,
     * indexed by idItemSent.
     */
    JSONArray itemsArray;

    /**
     * A new task object is built for each fetch in getOrders, after the previous one is cancelled,
     * so this first instance is never executed.
     */
    GetOrderHistoryTask getOrderHistoryTask = new GetOrderHistoryTask();
    private static final String TAG = "VenueListFragment";
    LinearLayout linearLayoutPreviousOrder;
    ImageView imageViewPreviousOrder;
    TextView textViewVenueName;
    TextView textViewVenueOrder;
    /**
     * Venue of the order shown in the banner; addPreviousOrder fetches this venue and
     * DeleteCheckinResponseFinish checks in to it.
     */
    String previous_venue_id;
    /**
     * Created by disableActions and dismissed by enableActions; each call to disableActions
     * replaces the field with a new dialog.
     */
    ProgressDialog progressDoalog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext must be set here, because onCreateView and every task callback read it.
        mContext = getActivity();
        is_loading_first_time = true;

        // The history fetch starts before the view exists; its reply later fills the banner views.
        getOrders();

    }

    public void getOrders() {
        PreferenceUtilities pref = new PreferenceUtilities();
        getOrderHistoryTask.cancel(true);
        getOrderHistoryTask = null;
        getOrderHistoryTask = new GetOrderHistoryTask();
        getOrderHistoryTask.getOrderHistoryInterface = this;
        getOrderHistoryTask.execute(pref.readToken(mContext));
    }

    public String readStoredToken() {
        PreferenceUtilities pref = new PreferenceUtilities();
        return pref.readToken(mContext);
    }


    /**
     * Backs the adapter. A null entry at the end stands for a page still loading, and each
     * getVenues reply removes the last element before it appends the new venues.
     */
    List<Venue> venuesArray = new ArrayList<Venue>();

    /**
     * Pagination values copied from each getVenues reply; load-more compares the list size to
     * total_count and asks for next_page.
     */
    int total_pages = 0;
    int total_count = 0;
    int current_page = 1;
    int next_page = 0;
    SearchView searchView;
    /**
     * Null while no search is active; it is passed as the query argument of every getVenues call.
     */
    String querySearch = null;
    boolean is_loading_first_time = true;
    private String merchant_id = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_venue_list, container, false);
        // The resource value "-1" is turned into null here, so no merchant id is passed to
        // getVenues.
        merchant_id = mContext.getString(R.string.merchant_id);
        if (merchant_id.equals("-1"))
            merchant_id = null;

        Log.i(TAG, "merchant_id: " + merchant_id);

        imageViewPreviousOrder = (ImageView) view.findViewById(R.id.imageViewPreviousOrder);
        textViewVenueName = (TextView) view.findViewById(R.id.textViewVenueName);
        textViewVenueOrder = (TextView) view.findViewById(R.id.textViewVenueOrder);
        linearLayoutPreviousOrder = (LinearLayout) view.findViewById(R.id.linearLayoutPreviousOrder);
        // Stays hidden until parseOrderItem finds a matching order and makes it visible.
        linearLayoutPreviousOrder.setVisibility(View.GONE);
        linearLayoutPreviousOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.venue_previuos_order);

                // Confirming starts the multi-step reorder chain; cancelling does nothing.
                builder.setPositiveButton(R.string.message_add_to_order, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addPreviousOrder();
                    }
                });

                builder.setNegativeButton(R.string.message_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog dialogEvent = builder.create();
                dialogEvent.show();
            }
        });

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        // llm is not attached to the list; it is used only to read the orientation for the divider
        // below.
        recycler.setLayoutManager(new LinearLayoutManager(mContext));

        searchView = (SearchView) view.findViewById(R.id.searchView);

        // Paints the search field's background white.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.parseColor("#FFFFFF"));
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing resets the query, leaves only the placeholder in the list and reloads
                // page 1 with the last known coordinates.
                searchView.setQuery("", false);
                querySearch = null;
                venuesArray.clear();
                venuesArray.add(null);
                adapter.notifyDataSetChanged();
                next_page = 1;
                getVenues(next_page + "", querySearch, merchant_id,finalLatitude1,finalLongitude1);
                recycler.requestFocus();

                hideSoftKeyboard();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                hideSoftKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Fewer than 3 characters sends nothing. While is_searching is true, further
                // keystrokes are dropped: typing "caf" starts a search, and a fourth letter typed
                // before that reply arrives starts no request of its own.
                if (s.length() >= 3) {
                    if (is_searching == false) {
                        // A new search restarts paging from scratch and requests page "0", unlike
                        // the clear button, which requests page 1.
                        total_pages = 0;
                        total_count = 0;
                        current_page = 1;
                        next_page = 0;
                        querySearch = s;
                        venuesArray.clear();
                        venuesArray.add(null);
                        adapter.notifyDataSetChanged();
                        is_loading_first_time = true;
                        is_searching = true;
                        getVenues(next_page + "", querySearch, merchant_id,finalLatitude1,finalLongitude1);
                    }
                }
                // Returning false leaves the SearchView to apply its default handling as well.
                return false;
            }
        });

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recycler.getContext(), llm.getOrientation());
        recycler.addItemDecoration(itemDecoration);

        adapter = new VenueAdapter(recycler, mContext, venuesArray);

        recycler.setAdapter(adapter);

        // The list starts with a single placeholder entry, which the first getVenues reply
        // removes.
        venuesArray.add(null);
        adapter.notifyDataSetChanged();

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //Load more data for recyclerview
                if (venuesArray.size() < total_count) {

                    // The insert and the request run in a later pass of the UI thread, after the
                    // adapter's load-more callback has returned.
                    recycler.post(new Runnable() {
                        @Override
                        public void run() {
                            venuesArray.add(null);
                            adapter.notifyItemInserted(venuesArray.size() - 1);
                            is_loading_first_time = false;
                            Log.d(TAG, "setOnLoadMoreListener");
                            getVenues(next_page + "", querySearch, merchant_id,finalLatitude1,finalLongitude1);
                        }
                    });

                }
            }
        });

        // The first page is requested only after the location lookup ends, whether it succeeds,
        // fails or is skipped.
        getLastLocationNewMethod();

        return view;
    }

    private void getLastLocationNewMethod() {


        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // When neither fine nor coarse location permission is granted, the list is loaded without
        // coordinates and no permission is requested here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            getVenues(next_page + "", querySearch, merchant_id,finalLatitude1,finalLongitude1);
            return;
        }
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can deliver null; the coordinates then stay empty
                        // strings and the request is still sent.
                        if (location != null) {
                            finalLatitude1 = location.getLatitude() + "";
                            finalLongitude1 = location.getLongitude() + "";
                        }
                        getVenues(next_page + "", querySearch, merchant_id, finalLatitude1, finalLongitude1);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                // A failed lookup still loads the list, with whatever coordinates are already
                // stored.
                getVenues(next_page + "", querySearch, merchant_id,finalLatitude1,finalLongitude1);
            }
        });

    }

    /**
     * Coordinates as strings, empty until a location arrives; they are passed unchanged to every
     * getVenues call.
     */
    String finalLatitude1 = "";
    String finalLongitude1 = "";

    /**
     * Set when a search request starts and cleared by the getVenues reply or failure; it gates
     * onQueryTextChange.
     */
    boolean is_searching = false;

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }


    @Override
    public void GetOrderHistoryResponseFinish(String result) {

        try {
            // A null reply closes any progress dialog and shows the generic error dialog.
            if (result == null) {
                enableActions();
                DialogUtilities du = new DialogUtilities();
                du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            } else {
                JSONObject jsonobj = new JSONObject(result);
                JSONArray orders = jsonobj.getJSONArray("orders");
                if (orders!=null && orders.length()>0) {


                    // Orders are scanned in reply order, and only the first one whose venue
                    // matches the merchant fills the banner. Any exception in this parse is caught
                    // with no message, so the banner simply stays hidden.
                    for (int j=0;j<orders.length();j++) {
                        JSONObject order = orders.getJSONObject(j);
                        JSONObject venueObj = order.getJSONObject("venue");
                        String venue_merchant_id = venueObj.getString("merchant_id");
                        // a missing or "-1" merchant id accepts orders from any merchant
                        if (merchant_id == null || merchant_id.equals("-1") || venue_merchant_id.equals(merchant_id)) {
                            parseOrderItem(orders.getJSONObject(j));
                            break;
                        }
                    }


                }
            }
        }
        catch (Exception ex){

        }
    }

    /**
     * Reads venue.name, venue.id and venue.cover_photo.original_url. If the cover photo is
     * missing, the JSONException leaves the banner hidden, although previous_venue_id has already
     * been set.
     */
    public void parseOrderItem(JSONObject order) {
        try {

            JSONObject venue = order.getJSONObject("venue");
            String venueName = venue.getString("name");
            previous_venue_id = venue.getString("id");

            JSONObject cover = venue.getJSONObject("cover_photo");
            String venuePhoto = cover.getString("original_url");
            textViewVenueName.setText(venueName);
            linearLayoutPreviousOrder.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(venuePhoto)
                    .bitmapTransform(new RoundedCornersTransformation(mContext, 15, 0))
                    .placeholder(R.drawable.default_cover_photo)
                    .dontAnimate()
                    .into(imageViewPreviousOrder);

            // The item list is kept for the reorder chain; gotoNextScreen and sendItem read it
            // later.
            itemsArray = order.getJSONArray("items");

            String orderText = "";
            if (itemsArray.length() > 0) {

                JSONObject item = itemsArray.getJSONObject(0);
                JSONObject menuItem = item.getJSONObject("menu_item");
                orderText = menuItem.getString("name");
                // For three items whose first is named "Latte", the text becomes "Latte & 2 more
                // items"; a single item shows only its name.
                if (itemsArray.length() > 1) {
                    orderText += " & " + (itemsArray.length() - 1) + " more items";
                }
            }
            textViewVenueOrder.setText(orderText);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addPreviousOrder() {
        // The id list and the delete counter are reset because the chain can run more than once in
        // the fragment's life.
        orderIds = new ArrayList<String>();
        orderDeleted = 0;

        disableActions();
        // The venue is fetched first so that its open state can be checked and the Venue object
        // can be passed on to the cart summary.
        Call<VenueResponse> call = CaldenoClient.getCaldenoService(mContext).getVenue(previous_venue_id);

        call.enqueue(new Callback<VenueResponse>() {
            @Override
            public void onResponse(Call<VenueResponse> call, Response<VenueResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getVenue() != null) {
                        venue = response.body().getVenue();
                        // Only an open venue continues the chain; a closed one ends it with the
                        // venue-closed dialog.
                        if (venue.getIsOpen()) {
                            PreferenceUtilities pref = new PreferenceUtilities();
                            // The reorder chain starts by deleting the current check-in;
                            // DeleteCheckinResponseFinish then checks in to the previous order's
                            // venue.
                            deleteCheckinTask.cancel(true);
                            deleteCheckinTask = null;
                            deleteCheckinTask = new DeleteCheckinTask();
                            deleteCheckinTask.deleteCheckinInterface = VenueListFragment.this;
                            deleteCheckinTask.execute(pref.readToken(mContext));
                        } else {
                            enableActions();
                            DialogUtilities du = new DialogUtilities();
                            du.showDialog(mContext, R.string.venue_closed, "");
                        }
                    } else {
                        enableActions();
                        DialogUtilities du = new DialogUtilities();
                        du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
                    }
                } else {
                    enableActions();
                    DialogUtilities du = new DialogUtilities();
                    du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
                }
            }

            @Override
            public void onFailure(Call<VenueResponse> call, Throwable t) {
                enableActions();
                DialogUtilities du = new DialogUtilities();
                du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            }
        });
    }


    @Override
    public void PostCheckinResponseFinish(String result) {
        PreferenceUtilities pref = new PreferenceUtilities();
        // promo_value is overwritten with an empty string before the result is checked, so a
        // failed check-in also clears it.
        pref.writeKeyValue(mContext, "", "promo_value");

        if (result != null) {
            // The raw check-in reply is stored under "checkin", and then the orders already in the
            // cart are fetched.
            pref.writeKeyValue(mContext, result, "checkin");
            getOrdersTask.cancel(true);
            getOrdersTask = null;
            getOrdersTask = new GetOrdersTask();
            getOrdersTask.getOrdersInterface = this;
            getOrdersTask.execute(pref.readToken(mContext));
        } else {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }

    }

    GetOrdersTask getOrdersTask = new GetOrdersTask();
    PostCheckinTask postCheckinTask = new PostCheckinTask();
    DeleteOrderTask deleteOrderTask = new DeleteOrderTask();
    DeleteCheckinTask deleteCheckinTask = new DeleteCheckinTask();

    /**
     * Sends one delete request for the given order id; DeleteOrderResponseFinish picks the next id
     * from orderIds.
     */
    public void deleteSingleOrder(String orderId) {
        PreferenceUtilities pref = new PreferenceUtilities();
        deleteOrderTask.cancel(true);
        deleteOrderTask = null;
        deleteOrderTask = new DeleteOrderTask();
        deleteOrderTask.deleteOrderInterface = this;
        deleteOrderTask.execute(pref.readToken(mContext), orderId);

    }

    /**
     * Ids of the orders already in the cart, collected by GetOrdersResponseFinish and deleted one
     * per reply.
     */
    List<String> orderIds = new ArrayList<String>();

    @Override
    public void GetOrdersResponseFinish(String result) {
        if (result != null) {
            try {
                JSONObject jsonobj = new JSONObject(result);
                JSONArray jsonArray = jsonobj.getJSONArray("items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String id = item.getString("id");
                    orderIds.add(id);
                }
            } catch (JSONException e) {
                // A malformed reply is turned into a failure, so the check below shows the error
                // dialog.
                e.printStackTrace();
                result = null;
            }
        }

        // Existing cart orders are deleted one by one before any item of the previous order is
        // posted. If there are none, posting starts at once; a failed or unreadable reply ends
        // the chain with an error.
        if (result == null) {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        } else if (orderIds != null && orderIds.size() > 0) {
            // orderDeleted counts the delete requests sent so far, so it becomes 1 once the first
            // delete is sent.
            orderDeleted = 1;
            deleteSingleOrder(orderIds.get(0));
        } else {
            gotoNextScreen();
        }

    }

    /**
     * With an empty itemsArray nothing is posted and no screen is opened; the progress dialog
     * is closed.
     */
    public void gotoNextScreen() {
        // The chain starts at item 0; PostOrderResponseFinish and PostAddonResponseFinish advance
        // idItemSent.
        if (itemsArray.length() > 0) {
            idItemSent = 0;
            sendItem(idItemSent);
        } else {
            enableActions();
        }
    }

    public void sendItem(int id) {
        try {

            // Sends menu_item.id and count of item id; a missing key ends the chain with the error
            // dialog.
            JSONObject item = itemsArray.getJSONObject(id);
            JSONObject menuItem = item.getJSONObject("menu_item");
            String itemId = menuItem.getString("id");
            String count = item.getString("count");

            PreferenceUtilities pref = new PreferenceUtilities();
            postOrderTask.cancel(true);
            postOrderTask = null;
            postOrderTask = new PostOrderTask();
            postOrderTask.postOrderInterface = this;
            postOrderTask.execute(pref.readToken(mContext)
                    , itemId
                    , "" + count
            );
        } catch (JSONException e) {
            e.printStackTrace();
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    /**
     * Posts the addon at index id of addons to orderId, using its menu_addon.id.
     */
    private void sendAddonItem(int id) {
        PreferenceUtilities pref = new PreferenceUtilities();
        postAddonTask.cancel(true);
        postAddonTask = null;
        postAddonTask = new PostAddonTask();
        postAddonTask.postAddonInterface = this;
        try {
            postAddonTask.execute(pref.readToken(mContext)
                    , orderId
                    , addons.getJSONObject(id).getJSONObject("menu_addon").getString("id")
            );
        } catch (JSONException e) {
            e.printStackTrace();
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    private void gotoCartSummary() {
        String addonVals = "";
        if (addon_names != null && addon_names.size() > 0) {
            addonVals = addon_names.get(0);
            for (int k = 1; k < addon_names.size(); k++)
                addonVals += ", " + addon_names.get(k);
        }

        // The progress dialog is closed before leaving; the Venue fetched in addPreviousOrder is
        // passed through Parceler.
        enableActions();
        Intent i = new Intent(mContext, CartSummary.class);
        // NEW_TASK together with CLEAR_TOP lets the summary start from the application context as
        // well, and clears any activities above an existing CartSummary instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue));
        i.putExtras(bundle);

        PreferenceUtilities pref = new PreferenceUtilities();
        // The venue's currency is stored under "currency" before the summary opens.
        pref.writeKeyValue(mContext, venue.getCurrency(), "currency");
        startActivity(i);
    }


    /**
     * idSent indexes addons; idItemSent indexes itemsArray. Both are advanced only by the post
     * reply handlers.
     */
    private int idSent = 0;
    private int idItemSent = 0;

    @Override
    public void PostOrderResponseFinish(String result) {
        if (result != null) {
            try {
                JSONObject jsonobj = new JSONObject(result);
                JSONObject item = jsonobj.getJSONObject("item");
                orderId = item.getString("id");

                // Each item must carry an "addons" array; if it is missing, getJSONArray throws
                // and the chain ends with the error dialog.
                addons = itemsArray.getJSONObject(idItemSent).getJSONArray("addons");
                if (addons != null && addons.length() > 0) {
                    idSent = 0;
                    sendAddonItem(idSent);
                } else {
                    // An item with no addons moves straight to the next item; after the last one
                    // the cart summary opens.
                    if (itemsArray.length() > idItemSent + 1) {
                        idItemSent += 1;
                        sendItem(idItemSent);
                    } else {
                        gotoCartSummary();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                enableActions();
                DialogUtilities du = new DialogUtilities();
                du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
            }
        } else {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }


    @Override
    public void PostAddonResponseFinish(String result) {
        if (result != null) {
            // With items A (no addons) and B (two addons): A's reply sends B, and B's reply sends
            // addon 0. Addon 0's reply then sends addon 1 (2 > 1), and addon 1's reply falls
            // through (2 > 2 is false) to gotoCartSummary, since 2 > 2 also holds for the items.
            if (addons.length() > idSent + 1) {
                idSent += 1;
                sendAddonItem(idSent);
            } else {
                if (itemsArray.length() > idItemSent + 1) {
                    idItemSent += 1;
                    sendItem(idItemSent);
                } else {
                    gotoCartSummary();
                }
            }
        } else {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    PostOrderTask postOrderTask = new PostOrderTask();
    PostAddonTask postAddonTask = new PostAddonTask();

    /**
     * Number of delete requests already sent; it is compared against orderIds.size().
     */
    int orderDeleted = 0;

    @Override
    public void DeleteOrderResponseFinish(String result) {
        if (result != null) {
            // With 3 ids the replies send get(1), then get(2), and the third reply finds 3 < 3
            // false and moves on to posting items.
            if (orderDeleted < orderIds.size()) {
                orderDeleted += 1;
                deleteSingleOrder(orderIds.get(orderDeleted - 1));
            } else {
                gotoNextScreen();
            }
        } else {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    @Override
    public void DeleteCheckinResponseFinish(String result) {
        if (result != null) {
            PreferenceUtilities pref = new PreferenceUtilities();
            postCheckinTask.cancel(true);
            postCheckinTask = null;
            postCheckinTask = new PostCheckinTask();
            postCheckinTask.postCheckinInterface = this;
            // The new check-in is made at the previous order's venue; its reply arrives in
            // PostCheckinResponseFinish.
            postCheckinTask.execute(pref.readToken(mContext), previous_venue_id);
        } else {
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }

    }

    public void enableActions() {
        // Does nothing when no dialog has been created yet, so getVenues can call it on every
        // reply.
        if (progressDoalog != null)
            progressDoalog.dismiss();
    }

    public void disableActions() {
        // The dialog cannot be cancelled by the user, so only enableActions closes it, and every
        // end of the reorder chain must call enableActions.
        progressDoalog = new ProgressDialog(mContext, R.style.MyTheme);
        progressDoalog.setMessage("");
        progressDoalog.setTitle("");
        progressDoalog.setIndeterminate(true);
        progressDoalog.setCancelable(false);
        progressDoalog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        // The transparent window background leaves only the small progress indicator visible.
        progressDoalog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDoalog.show();
    }

    private Venue venue;
    /**
     * The request currently in flight, kept so that the next getVenues call can cancel it.
     */
    private Call<VenuesResponse> venuesCall;

    /**
     * A new request cancels one still in flight, so only the newest reply changes the list.
     */
    public void getVenues(String page, String query, String merchant_id,String lat,String lon) {
        Log.i(TAG,"Mio-getVenues");

        if (venuesCall != null)
            venuesCall.cancel();
        // Empty lat and lon strings are sent as they are when no location is known.
        Call<VenuesResponse> call = CaldenoClient.getCaldenoService(mContext).getVenues(page, query, merchant_id,lat,lon);
        venuesCall = call;


        call.enqueue(new Callback<VenuesResponse>() {
            @Override
            public void onResponse(Call<VenuesResponse> call, Response<VenuesResponse> response) {
                if (response.isSuccessful()) {
                    // Each pagination field is copied only when it is non-null; otherwise the
                    // previous value stays.
                    if (response.body().getPagination() != null) {
                        if (response.body().getPagination().getTotalPages() != null) {
                            total_pages = response.body().getPagination().getTotalPages();
                        }
                        if (response.body().getPagination().getTotalCount() != null) {
                            total_count = response.body().getPagination().getTotalCount();
                        }
                        if (response.body().getPagination().getCurrentPage() != null) {
                            current_page = response.body().getPagination().getCurrentPage();
                        }
                        try {
                            // If reading the next page throws, next_page keeps its previous value
                            // and the next load-more repeats that page number.
                            next_page = response.body().getPagination().getNextPage();
                        } catch (Exception ex) {
                        }
                    }
                    Log.d(TAG, "getVenuesSize: " + response.body().getVenues().size());

                    //Remove loading item
                    venuesArray.remove(venuesArray.size() - 1);
                    // After the removal the old last index equals the new size, so this is the
                    // position of the placeholder that was removed.
                    adapter.notifyItemRemoved(venuesArray.size());

                    venuesArray.addAll(response.body().getVenues());
                    adapter.notifyDataSetChanged();
                    adapter.setLoaded();
                    enableActions();
                    // Clearing this lets onQueryTextChange start a new search. A failed request
                    // clears it too, in onFailure.
                    is_searching = false;
                } else {
                    // A non-success status goes through onFailure, so it gets the same placeholder
                    // removal and error dialog as a network failure.
                    onFailure(call, new Exception(response.message()));
                }
            }

            @Override
            public void onFailure(Call<VenuesResponse> call, Throwable t) {
                // A cancelled request was replaced by a newer one, whose reply updates the list.
                if (call.isCanceled())
                    return;
                // The placeholder is removed here too, so the list does not keep a loading row
                // after an error.
                venuesArray.remove(venuesArray.size() - 1);
                adapter.notifyItemRemoved(venuesArray.size());
                is_searching = false;
                enableActions();
                DialogUtilities du = new DialogUtilities();
                // The error dialog shows the failure's localized message, which for a non-success
                // status is the HTTP response message.
                du.showDialog(getActivity(), R.string.generic_error_title, t.getLocalizedMessage());
            }
        });
    }

}
