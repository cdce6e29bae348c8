/*
 * Shows the order history for the stored token as a list and opens one order's details when a row
 * is tapped. onCreateView binds a MenuAdapter over OrderHistoryContent's rows and starts
 * GetOrderHistoryTask, whose reply in GetOrderHistoryResponseFinish is parsed into that content
 * before the adapter is told to redraw. A tap looks up the row's order and runs
 * GetSingleOrderTask. Its reply, in GetSingleOrderResponseFinish, is saved under "single_order"
 * for SingleOrderContent to parse, and then SingleOrderListActivity is started. A null reply from
 * either task shows a generic error dialog.
 */
package com.caldeno.user.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;
import com.caldeno.user.tasks.GetOrderHistoryInterface;
import com.caldeno.user.tasks.GetOrderHistoryTask;
import com.caldeno.user.tasks.GetSingleOrderInterface;
import com.caldeno.user.tasks.GetSingleOrderTask;

import java.util.List;
import java.util.Map;

public class OrderHistoryFragment extends ListFragment implements GetOrderHistoryInterface, GetSingleOrderInterface {

    private static final String TAG = "OrderHistoryFragment";
    /**
     * An AsyncTask instance can be executed only once, so these fields are replaced with new tasks
     * before every request.
     */
    GetOrderHistoryTask getOrderHistoryTask = new GetOrderHistoryTask();
    GetSingleOrderTask getSingleOrderTask = new GetSingleOrderTask();
    Boolean isDisabled = false;
    View view;
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();

        view = inflater.inflate(R.layout.fragment_order_history, container, false);

        // Keys in from match the view ids below by index: "name" fills textViewOrderHistoryName,
        // "orderId" the id view, and so on, ending with "status" in the state view.
        String[] from = new String[] {"name", "orderId", "date", "priceFormat", "status"};
        List<Map<String, String>> data = OrderHistoryContent.getOrders();

        // The adapter is kept in a static field of OrderHistoryContent, which is how the reply
        // handler reaches it later to redraw the list.
        OrderHistoryContent.mMenuAdapter = new MenuAdapter(getActivity(), data,
                R.layout.order_history_list, from,
                new int[]{R.id.textViewOrderHistoryName,R.id.textViewOrderHistoryId, R.id.textViewOrderHistoryDate,
                R.id.textViewOrderHistoryPrice, R.id.textViewOrderHistoryState});

        setListAdapter(OrderHistoryContent.mMenuAdapter);

        PreferenceUtilities pf = new PreferenceUtilities();

        // Cancelling first asks any earlier request to stop. The listener must be set before
        // execute so that the reply reaches this fragment.
        getOrderHistoryTask.cancel(true);
        getOrderHistoryTask = null;
        getOrderHistoryTask = new GetOrderHistoryTask();
        getOrderHistoryTask.getOrderHistoryInterface = this;
        getOrderHistoryTask.execute(pf.readToken(mContext));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Position indexes OrderHistoryContent.ITEMS, so that list must stay in the same order as
        // the adapter's rows. The row's orderId then selects the full item from ITEM_MAP.
        String orderId = OrderHistoryContent.ITEMS.get(position).get("orderId");
        onItemSelected(OrderHistoryContent.ITEM_MAP.get(orderId) , position);

    }

    public void onItemSelected(OrderHistoryContent.OrderItem item ,int position) {
        PreferenceUtilities pf = new PreferenceUtilities();

        getSingleOrderTask.cancel(true);
        getSingleOrderTask = null;
        getSingleOrderTask = new GetSingleOrderTask();
        getSingleOrderTask.getSingleOrderInterface = this;
        // The request sends the stored token and the tapped order's id. The reply arrives in
        // GetSingleOrderResponseFinish.
        getSingleOrderTask.execute(pf.readToken(mContext), item.orderId);

    }

    /**
     * Clears the busy flag, enables the place-order button and hides the cart-summary progress
     * bar. The null checks let it run on a layout that lacks those views.
     */
    private void enableActions(){

        isDisabled = false;

        Button btn = (Button)view.findViewById(R.id.buttonPlaceOrder);
        if(btn != null)
            btn.setEnabled(true);

        ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBarCartSummary);
        if (pb != null){
            pb.setVisibility(View.INVISIBLE);
        }

    }

    private void disableActions(){

        isDisabled = true;

        Button btn = (Button)view.findViewById(R.id.buttonPlaceOrder);
        if(btn != null)
            btn.setEnabled(false);

        ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBarCartSummary);
        if (pb != null){
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void GetOrderHistoryResponseFinish(String value) {

        Log.i(TAG, String.valueOf(value));

        if(value != null){

            // The reply is handed to OrderHistoryContent to parse. Then the progress bar is hidden
            // and the adapter invalidated, so the list redraws from the refreshed content.
            OrderHistoryContent.getJsonOrders(mContext, value);
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBarOrderHistory);
            if(pb != null){
                pb.bringToFront();
                pb.setVisibility(View.INVISIBLE);
                pb.getRootView().invalidate();
            }

            if(OrderHistoryContent.mMenuAdapter != null)
                OrderHistoryContent.mMenuAdapter.notifyDataSetInvalidated();

        }else{
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }

    }

    @Override
    public void GetSingleOrderResponseFinish(String response) {

        if(response != null){

            PreferenceUtilities pf = new PreferenceUtilities();
            // The raw JSON is saved under "single_order" because SingleOrderContent.getJsonOrders
            // reads it from there, not from the intent.
            pf.writeKeyValue(mContext, response, "single_order");

            Intent intent = new Intent(mContext , SingleOrderListActivity.class);
            // CLEAR_TOP closes any activities above an existing SingleOrderListActivity in the
            // task instead of stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            try
            {
                startActivity(intent );
            }
            catch(Exception e) {

            }


        }else{
            DialogUtilities du = new DialogUtilities();
            du.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }
}
