/*
 * Loads every addon group of a tapped item, one request at a time, before opening
 * AddonListActivity. onItemSelected splits the item's joined addon strings into parallel arrays
 * and requests the first URL. Each GetAddonResponseFinish stores the response under addon_items,
 * passes the matching group's name, exclusivity, min and max to AddonContent.addItems, and then
 * either requests the next URL or starts AddonListActivity with the item's details and the venue.
 * addonCount is the 1-based number of the group in flight, so index addonCount-1 ties each
 * response to its group. Items without addons open AddonListActivity directly, with addon data
 * reset.
 */
package com.caldeno.user.menuItems;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.caldeno.user.BaseActivity;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.addonItems.AddonContent;
import com.caldeno.user.addonItems.AddonListActivity;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.tasks.GetAddonInterface;
import com.caldeno.user.tasks.GetAddonTask;

import org.parceler.Parcels;

/**
 * An activity showing the items of a menu category. When an item is
 * selected, its addon groups are loaded one after another before
 * {@link AddonListActivity} is opened.
 * <p>
 * This activity also implements the required
 * {@link MenuItemListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MenuItemListActivity extends BaseActivity
        implements MenuItemListFragment.Callbacks, GetAddonInterface {

    private static final String TAG = "MenuItemListAc";

    private Venue venue;


    GetAddonTask getAddonTask = new GetAddonTask();

    /**
     * Item whose addon groups are being loaded; read again when the last response arrives.
     */
    private MenuItemContent.MenuItem savedMenuItem;

    /**
     * Parallel arrays, one entry per addon group, split from the joined strings built by
     * MenuItemContent; they line up only while no joined value itself contains ", ".
     */
    private String[] addonUrls = null;
    private String[] addonCategories = null;

    private String[] addonMin = null;
    private String[] addonMax = null;
    private String[] addonExclusive = null;

    /**
     * 1-based position of the addon group whose request is in flight.
     */
    private int addonCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_list);

        getAddonTask.getAddonInterface = this;

        venue = Parcels.unwrap(getIntent().getParcelableExtra("venue"));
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



    /**
     * Callback method from {@link MenuItemListFragment.Callbacks}
     * indicating that the given menu item was selected.
     */
    @Override
    public void onItemSelected(MenuItemContent.MenuItem menuItem) {
        // An empty or blank addon URL string means the item has no addon groups.
        if(menuItem.addonUrl!=null&& !menuItem.addonUrl.trim().isEmpty()){
            disableActions();
            savedMenuItem = menuItem;
            addonCategories = menuItem.addonCategory.split(", ");
            addonMin = menuItem.addonMin.split(", ");
            addonMax = menuItem.addonMax.split(", ");

            addonUrls = menuItem.addonUrl.split(", ");
            addonExclusive = menuItem.exclusivity.split(", ");
            // AddonContent is cleared once, before the first group, and not between groups.
            if(addonUrls.length>0) {
                addonCount = 1;
                AddonContent.clearItems(MenuItemListActivity.this);
                makeAddonRequest(addonUrls[0]);

            }else{

                makeAddonRequest(menuItem.addonUrl);
            }
        } else{
            PreferenceUtilities pf = new PreferenceUtilities();
            // Stored addon data is reset before opening the addon screen for an item without
            // groups.
            pf.writeKeyValue(this, "", "addon_items");
            AddonContent.clearItems(MenuItemListActivity.this);


            Intent intent = new Intent(this, AddonListActivity.class);

            intent.putExtra("item_name",menuItem.name);
            intent.putExtra("item_id",menuItem.id);
            intent.putExtra("item_image",menuItem.image);
            intent.putExtra("item_description",menuItem.description);
            intent.putExtra("item_price",menuItem.price);

            Bundle b = new Bundle();
            b.putParcelable("venue", Parcels.wrap(venue));

            intent.putExtras(b);
            startActivity(intent);
        }
    }

    private void makeAddonRequest(String url){
        PreferenceUtilities pf = new PreferenceUtilities();
        // The previous task is cancelled, and a new instance wired to this activity runs each
        // request with the stored token.
        getAddonTask.cancel(true);
        getAddonTask = null;
        getAddonTask = new GetAddonTask();
        getAddonTask.getAddonInterface = this;
        getAddonTask.execute(pf.readToken(this),url );
    }

    @Override
    public void GetAddonResponseFinish(String result) {
        if(result!=null) {
            Log.d(TAG,result);
            PreferenceUtilities pf = new PreferenceUtilities();
            pf.writeKeyValue(this, result, "addon_items");
            // The response is stored under addon_items before AddonContent.addItems is called for
            // the group at index addonCount-1.
            if(addonCategories.length>0){
                AddonContent.addItems(this, addonCategories[addonCount-1],  addonExclusive[addonCount-1],
                        addonMin[addonCount-1],addonMax[addonCount-1]);
            }else{
                AddonContent.addItems(this, savedMenuItem.addonCategory,  savedMenuItem.exclusivity,
                        savedMenuItem.addonMin,savedMenuItem.addonMax);
            }


            // Request the next addon group, or open the addon list when all are loaded
            if(addonCount<addonUrls.length){
                // Example with addonUrl "u1, u2": the first response uses index 0, then addonCount
                // becomes 2 and u2 is requested; its response uses index 1, and since 2 is not
                // below 2 the addon screen opens.
                addonCount++;
                makeAddonRequest(addonUrls[addonCount-1]);
            } else {
                enableActions();
                Intent intent = new Intent(this, AddonListActivity.class);

                intent.putExtra("item_name", savedMenuItem.name);
                intent.putExtra("item_id", savedMenuItem.id);
                intent.putExtra("item_image", savedMenuItem.image);
                intent.putExtra("item_description", savedMenuItem.description);
                intent.putExtra("item_price", savedMenuItem.price);

                Bundle b = new Bundle();
                b.putParcelable("venue", Parcels.wrap(venue));

                intent.putExtras(b);
                startActivity(intent);
            }
        } else {
            // On a failed request the sequence stops: the progress bar is hidden, an error dialog
            // shows, and no further groups are requested.
            enableActions();
            DialogUtilities du = new DialogUtilities();
            du.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
    }

    private void enableActions() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarMenuItemList);
        if(pb!=null)
            pb.setVisibility(View.INVISIBLE);
    }

    private void disableActions() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarMenuItemList);
        if(pb!=null) {
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }
}
