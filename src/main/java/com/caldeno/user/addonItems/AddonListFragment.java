/*
 * Shows a product's name, description and image, taken from the host activity's intent, above a
 * multiple-choice list of its addons, and reports each addon toggle to the host. The rows and
 * their checked state live in AddonContent's shared static ITEMS and ITEM_MAP: onCreate builds the
 * adapter over them, and onListItemClick reads them and writes them back through
 * AddonContent.setChecked. Before an addon is checked, checkExclusive clears the single-exclusive
 * addons of its category. The host must implement Callbacks; onAttach binds it and onDetach swaps
 * in a no-op.
 */
package com.caldeno.user.addonItems;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.AddonAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list fragment representing a list of Addons.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class AddonListFragment extends ListFragment {

    private static final String TAG = "ContentValues";

    /**
     * Host activity, captured in onCreate; used later for the out-of-stock dialog and the color
     * lookups when a row is clicked.
     */
    Context mContext;
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Copied from the host intent's extras in onCreateView; name, description and image feed the
     * header views.
     */
    private String itemImage, itemName, itemDescription, itemPrice, itemId;
    /**
     * Built in onCreate over AddonContent's list, and refreshed in onListItemClick after exclusive
     * addons are cleared so the other rows redraw.
     */
    AddonAdapter addonAdapter;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(AddonContent.AddonItem addon, Boolean checked, List<Map<String, String>> addonItems);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(AddonContent.AddonItem item, Boolean checked, List<Map<String, String>> addonItems) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AddonListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Map keys bound to the row views, passed in the same order as the id array below: name
        // with textViewAddonName, price with textViewAddonPrice.
        String[] from = {"name", "price"};

        List<Map<String, String>> addons = AddonContent.getAddons();

        addonAdapter = new AddonAdapter(getActivity(), addons, R.layout.addon_item_list, from,
                new int[]{R.id.textViewAddonName, R.id.textViewAddonPrice});
        setListAdapter(addonAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_addon_list, container, false);

        // The host activity's intent must carry extras, since getExtras returns null when it has
        // none and the reads below depend on it.
        Bundle intent_extras = getActivity().getIntent().getExtras();
        itemName = intent_extras.getString("item_name");
        itemId = intent_extras.getString("item_id");
        itemPrice = intent_extras.getString("item_price");
        itemDescription = intent_extras.getString("item_description");
        itemImage = intent_extras.getString("item_image");

        final ImageView productImage = (ImageView) rootView.findViewById(R.id.imageViewProduct);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        TextView productName = (TextView) rootView.findViewById(R.id.textViewProductName);
        TextView productDescription = (TextView) rootView.findViewById(R.id.textViewProductDescription);

        productName.setText(itemName);
        productDescription.setText(itemDescription);

        // Loads the product image from the URL in itemImage, showing default_cover_photo until it
        // arrives; dontAnimate skips the cross-fade into the loaded image.
        Glide
                .with(this)
                .load(itemImage)
                .placeholder(R.drawable.default_cover_photo)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // The spinner is hidden on failure as well as on success so it does not
                        // keep spinning after a failed load; returning false leaves Glide to apply
                        // its own handling to productImage.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(productImage);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Several addons can be checked at once.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The key is present only when onSaveInstanceState had a valid position to store.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Failing at attach time exposes a host without Callbacks before any click is
            // delivered.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * Unchecks, through AddonContent.setChecked, every item whose exclusive value is "single" and
     * whose category equals the given one. The inner loop starts at j equal to i, so an item
     * matches itself and is cleared once for itself and once more for each later item of its
     * category. Example: items 0 and 2 are "single" in category "Size" and item 1 is in "Extras";
     * checkExclusive("Size") clears item 0 twice (j=0, j=2) and item 2 once (j=2).
     */
    public void checkExclusive(String category) {
        for (int i = 0; i < AddonContent.ITEMS.size(); i++) {
            for (int j = i; j < AddonContent.ITEMS.size(); j++) {
                if (AddonContent.ITEMS.get(i).get("exclusive").equals("single") && AddonContent.ITEMS.get(i).get("category").equals(AddonContent.ITEMS.get(j).get("category"))) {
                    if (category.equals(AddonContent.ITEMS.get(i).get("category"))) {
                        AddonContent.setChecked(i, "false");
                        Log.d(TAG, AddonContent.ITEMS.get(i).get("name"));
                    }
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Row positions follow AddonContent.ITEMS, so the position indexes ITEMS directly and the
        // row's id then finds the AddonItem in ITEM_MAP.
        String addonId = AddonContent.ITEMS.get(position).get("id");
        AddonContent.AddonItem item = AddonContent.ITEM_MAP.get(addonId);
        if (item.id != item.name) {
            Log.d(TAG, "outOfStock1-----");
            // outOfStock must equal "true" exactly; such an addon shows an error dialog, keeps its
            // state and is not reported to the host.
            if (item.outOfStock.equals("true")) {
                Log.d(TAG, "outOfStock: " + item.outOfStock);
                DialogUtilities dialog = new DialogUtilities();
                dialog.showDialog(mContext, getString(R.string.menu_generic_error), getString(R.string.menu_generic_error_body));
            } else {
                Boolean isChanged = false;
                ImageView addonImage = (ImageView) view.findViewById(R.id.imageViewAddonCheck);
                TextView addonName = (TextView) view.findViewById(R.id.textViewAddonName);
                TextView addonPrice = (TextView) view.findViewById(R.id.textViewAddonPrice);
                // checked is matched ignoring case; a checked addon is unchecked and redrawn in
                // the subtitle color, leaving isChanged false.
                if (item.checked.equalsIgnoreCase("true")) {
                    AddonContent.setChecked(position, "false");
                    addonImage.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                    addonImage.setColorFilter(ContextCompat.getColor(mContext, R.color.colorSubtitle));
                    addonName.setTextColor(ContextCompat.getColor(mContext, R.color.colorSubtitle));
                    addonPrice.setTextColor(ContextCompat.getColor(mContext, R.color.colorSubtitle));
                } else {
                    // Exclusive addons are cleared first because checkExclusive would also uncheck
                    // this item if it is single-exclusive in its category; it is set to true only
                    // afterwards.
                    checkExclusive(item.category);
                    // Rebinds the other rows so the ones just cleared lose their check marks; the
                    // clicked row itself is restyled directly below.
                    addonAdapter.notifyDataSetChanged();
                    AddonContent.setChecked(position, "true");
                    addonImage.setImageResource(R.drawable.ic_check_box_black_24dp);
                    addonImage.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    addonName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    addonPrice.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    isChanged = true;
                }

                // isChanged is true only when this click checked the addon; the host also receives
                // the whole ITEMS list, so it sees every addon's state after the exclusive
                // clearing.
                mCallbacks.onItemSelected(item, isChanged, AddonContent.ITEMS);
            }


        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Sets the activated item position. Only accepts ListView.INVALID_POSITION
     * or a valid position.
     */
    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row instead of checking one; only
        // this method updates mActivatedPosition, and clicks do not pass through it.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;

    }
}
