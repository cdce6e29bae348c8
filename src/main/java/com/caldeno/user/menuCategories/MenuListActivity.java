/*
 * Hosts the category list fragment and, when a category without subcategories is picked, fetches
 * that category's items before opening the item list. onItemSelected receives the items URL from
 * MenuListFragment, shows the progress bar and runs a fresh GetMenuItemsTask with the stored
 * token. GetMenuItemsResponseFinish stores the response under menu_items, where
 * MenuItemContent.getMenu reads it, and starts MenuItemListActivity with the venue. The venue
 * arrives wrapped with Parceler in the intent extras and is passed on unchanged.
 */
package com.caldeno.user.menuCategories;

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
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.menus.CategoriesItem;
import com.caldeno.user.menuItems.MenuItemListActivity;
import com.caldeno.user.tasks.GetMenuItemsInterface;
import com.caldeno.user.tasks.GetMenuItemsTask;

import java.util.List;

import org.parceler.Parcels;

/**
 * An activity showing the menu categories of a venue. When a category
 * without subcategories is selected, its items are loaded and shown in
 * {@link MenuItemListActivity}.
 * <p>
 * This activity also implements the required
 * {@link MenuListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class MenuListActivity extends BaseActivity
        implements MenuListFragment.Callbacks, GetMenuItemsInterface {

    private static final String TAG="MenuListActivity";

    private Venue venue;
    List<CategoriesItem> categories;

    GetMenuItemsTask getMenuItemsTask = new GetMenuItemsTask();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);

        // Intent extras, when present, become the arguments of the fragment declared in the
        // layout; findFragmentById needs setContentView to have run first.
        Bundle b = getIntent().getExtras();
        if(b!=null)
            getSupportFragmentManager().findFragmentById(R.id.menu_list).setArguments(b);


        // The task reports back through this interface, so the listener must be set before
        // execute.
        getMenuItemsTask.getMenuItemsInterface = this;

        venue = Parcels.unwrap(getIntent().getParcelableExtra("venue"));
        categories = Parcels.unwrap(getIntent().getParcelableExtra("categories"));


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
     * Callback method from {@link MenuListFragment.Callbacks}
     * indicating that the category with the given items URL was selected.
     */
    @Override
    public void onItemSelected(String id) {
        // The id here is the category's items URL. The previous task is cancelled and replaced by
        // a new instance wired to this activity before the request starts.
        disableActions();
        PreferenceUtilities pf = new PreferenceUtilities();


        getMenuItemsTask.cancel(true);
        getMenuItemsTask = null;
        getMenuItemsTask = new GetMenuItemsTask();
        getMenuItemsTask.getMenuItemsInterface = this;


        getMenuItemsTask.execute(pf.readToken(this),id );
    }

    @Override
    public void GetMenuItemsResponseFinish(String result) {
        // A null result means the request failed: the error dialog is shown and no screen opens.
        // In both cases the progress bar is hidden afterwards.
        if(result!=null) {
            Log.i(TAG, result);
            PreferenceUtilities pf = new PreferenceUtilities();
            // Key menu_items matches MenuItemContent.pf_menu_key, so the next activity parses this
            // response.
            pf.writeKeyValue(this, result, "menu_items");

            Intent intent = new Intent(this, MenuItemListActivity.class);

            Bundle b = new Bundle();
            b.putParcelable("venue", Parcels.wrap(venue));

            intent.putExtras(b);
            startActivity(intent);
        }else{
            DialogUtilities du = new DialogUtilities();
            du.showDialog(this,R.string.generic_error_title,R.string.generic_error);
        }
        enableActions();
    }

    private void enableActions() {
        // findViewById returns null when the layout has no such view, which both progress helpers
        // tolerate.
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarCategoryList);
        if(pb!=null)
            pb.setVisibility(View.INVISIBLE);
    }

    private void disableActions() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarCategoryList);
        if(pb!=null) {
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }
}
