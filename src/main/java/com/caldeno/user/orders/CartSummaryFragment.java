package com.caldeno.user.orders;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;

import java.util.List;
import java.util.Map;

/**
 * A list fragment showing the items of the current cart.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class CartSummaryFragment extends ListFragment {


    /**
     * The same adapter is shared with the host activity in onCreateView.
     */
    private MenuAdapter menuAdapter = null;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(CartItemsContent.OrderItem item, int position);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(CartItemsContent.OrderItem order, int position) {
        }
    };

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CartSummaryFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cart_summary, container, false);


        // Matched by index with the to array; both must keep the same length and order.
        String[] from = {"name", "addonNames","count","priceFormat"};
        // This is the live CartItemsContent.ITEMS list. Adds and removes there appear after the
        // adapter is notified.
        List<Map<String, String>> orders = CartItemsContent.getOrders();

        int[] to = {R.id.textViewSummaryItemName, R.id.textViewSummaryAddonName,R.id.textViewSummaryCount,R.id.textViewSummaryItemPrice};


        // The host is cast to CartSummary to hand it this adapter, so any other host throws
        // ClassCastException here.
        menuAdapter = new MenuAdapter(getActivity(),
                orders
                , R.layout.summary_order_list,
                from,
                to);


        ((CartSummary)getActivity()).setAdapter(menuAdapter);

        setListAdapter(menuAdapter);


        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        getListView();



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

        // This list has no header, so position is the ITEMS index directly.
        String order_id = CartItemsContent.ITEMS.get(position).get("orderId");
        CartItemsContent.OrderItem item = CartItemsContent.ITEM_MAP.get(order_id);

        // position is passed on so the host can remove the row with
        // CartItemsContent.clearSingleOrderMenu(orderId, position).
        mCallbacks.onItemSelected(item, position);
    }


}
