/*
 * Shows a venue's categories and routes a tap either to a deeper level or to the host activity.
 * onCreate reads the categories and venue from the activity's intent extras (wrapped with
 * Parceler) and builds one row map per category for MenuAdapter. onViewCreated then adds a
 * non-selectable header, so list positions are one higher than indexes into categories. A category
 * with subcategories opens another MenuListActivity holding just that subcategory list. Otherwise
 * its name is saved as selected_category and its items URL goes to the host through Callbacks,
 * which falls back to a no-op implementation after detach.
 */
package com.caldeno.user.menuCategories;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.menus.CategoriesItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * A list fragment representing a list of menu categories.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class MenuListFragment extends ListFragment {

    String TAG="MenuListFragment";

    Venue venue;
    List<CategoriesItem> categories;


    public MenuListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the name field of each row map is bound to the text view; id and itemsUrl are
        // carried along in the map.
        String[] from = new String[] {"name"};
        int[] to = new int[] { R.id.textViewCategoryName };

        // Extras come from the host activity's intent, not from getArguments; categories stays
        // null when there are no extras.
        Bundle b =getActivity().getIntent().getExtras();
        Log.d(TAG,"deba1");

        if(b!=null){
            Log.d(TAG,"deba2");
            categories = Parcels.unwrap(b.getParcelable("categories"));
            venue = Parcels.unwrap(b.getParcelable("venue"));
        }

        Log.d(TAG,"deba3");
        // prepare the list of all records
        List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
        for(CategoriesItem categoriesItem : categories){
            Map<String, String> map = new HashMap<String, String>();

            map.put("id",categoriesItem.getId());
            map.put("name",categoriesItem.getName());
            // getUrls() must be non-null for every category, or building the rows throws.
            map.put("itemsUrl",categoriesItem.getUrls().getItems());


            fillMaps.add(map);
        }
        setListAdapter(new MenuAdapter(getActivity(), fillMaps, R.layout.menu_list,
                from, to));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header takes list position 0, which shifts every category row down by one in
        // onListItemClick. It is not selectable, so tapping it does nothing.
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        View v = inflater.inflate(R.layout.category_header, null, false);
        getListView().addHeaderView(v, null, false);


        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Re-checks the row that onSaveInstanceState stored before the fragment was recreated.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Throwing here means mCallbacks always refers to a real host while the fragment is
            // attached.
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

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Skip the header row
        position = position-1;


        // Example: tapping the first category row gives position 1, shifted to 0, so
        // categories.get(0) is used.
        String itemsUrl = categories.get(position).getUrls().getItems();



        // Non-empty subcategories open a nested level of the same activity, repeating for as many
        // levels as the data has.
        if(categories.get(position).getSubcategories()!=null&& categories.get(position).getSubcategories().size()>0){
            Intent intent = new Intent(getActivity(), MenuListActivity.class);
            Bundle b = new Bundle();

            b.putParcelable("venue", Parcels.wrap(venue));
            b.putParcelable("categories", Parcels.wrap(categories.get(position).getSubcategories()));

            intent.putExtras(b);
            startActivity(intent);
        } else {



            PreferenceUtilities pf = new PreferenceUtilities();
            // The name is stored under selected_category before the host starts loading the
            // category's items.
            pf.writeKeyValue(getActivity(), categories.get(position).getName(), "selected_category");

            mCallbacks.onItemSelected(itemsUrl);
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

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously active row; any other value checks the given row.
     * The field is updated last so the uncheck uses the old position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    private int mActivatedPosition = ListView.INVALID_POSITION;

    private static final String STATE_ACTIVATED_POSITION = "activated_position";


    private Callbacks mCallbacks = sDummyCallbacks;



    public interface Callbacks {

        public void onItemSelected(String id);
    }

    /**
     * No-op implementation used before onAttach and after onDetach, so clicks while detached do
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };
}
