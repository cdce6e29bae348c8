package com.caldeno.user.menuItems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list fragment showing the menu items of the selected category, with the
 * category name as list header.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class MenuItemListFragment extends ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Set in onCreate to the host activity; the out-of-stock dialog in onListItemClick uses it.
     */
    Context mContext;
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
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(MenuItemContent.MenuItem item);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(MenuItemContent.MenuItem item) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MenuItemListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept here so onListItemClick can show a dialog without calling getActivity() again.
        mContext =  getActivity();

        // Matched by index with the to array below: "name" fills textViewItemName, "priceFormat"
        // fills the price view and "description" fills the description view. Both arrays must keep
        // the same length and order.
        String[] from = {"name", "priceFormat", "description"};


        List<Map<String, String>> menu = MenuItemContent.getMenu(getActivity());

        int[] to = {R.id.textViewItemName, R.id.textViewItemPrice,R.id.textViewItemDescription};


        setListAdapter(new MenuAdapter(getActivity(),
                menu
                , R.layout.menu_item_list,
                from,
                to));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        ListView listView = getListView();

        // The header takes list position 0, so every menu row sits one position after its index in
        // MenuItemContent.ITEMS. onListItemClick depends on this offset.
        listView.addHeaderView(getLayoutInflater(savedInstanceState).inflate(R.layout.menuitem_header, null, false));

        PreferenceUtilities pu = new PreferenceUtilities();
        // The header shows the category name last stored under "selected_category".
        String category_name = pu.readKeyValue(getActivity(), "selected_category");
        // The header is a child of the list view, so this lookup finds the header's TextView.
        TextView tvHeader = (TextView) listView.findViewById(R.id.textViewMenuItemHeader);
        tvHeader.setText(category_name);

        // The position is restored after the header is added, so the saved position includes the
        // header row.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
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

        // Position 0 is the category header.
        if(position==0)
            return;

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        String item_id = MenuItemContent.ITEMS.get(position-1).get("id");
        // The ITEMS index is position - 1 because of the header. For example, the first menu row
        // is at position 1 and reads ITEMS[0]. ITEM_MAP then gives the full item for that id.
        MenuItemContent.MenuItem item = MenuItemContent.ITEM_MAP.get(item_id);

        // The flag is compared as the string "true"; any other value leaves the item selectable.
        // An out-of-stock row is greyed, a dialog is shown, and the callbacks are not notified.
        if ( item.outOfStock.equals("true")) {
            view.setBackgroundColor(Color.LTGRAY);
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(mContext,
                    getString(R.string.menu_generic_error),
                    getString(R.string.menu_generic_error_body));
            return;
        }


        // Only in-stock items reach this call. While the fragment is detached, mCallbacks is the
        // dummy and the click has no effect.
        mCallbacks.onItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only after a position was set. If it is absent, onViewCreated skips
        // the restore.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Marks the given list position as checked, or unchecks the current one
     * when given an invalid position.
     */
    private void setActivatedPosition(int position) {
        // Unchecking uses the previously stored position, because the argument is
        // INVALID_POSITION.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
