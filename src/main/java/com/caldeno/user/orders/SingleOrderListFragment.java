package com.caldeno.user.orders;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.MenuAdapter;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list fragment showing the items and totals of a single order.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class SingleOrderListFragment extends ListFragment {

    private static final String TAG = "SingleOrderListFragment";
    TextView textViewVenue;
    TextView textViewDate;
    TextView textViewPromoCode;
    TextView textViewOrder;
    TextView textViewStats;
    TextView textViewSubtotal;
    TextView textViewDiscount;

    TextView textViewTaxAmount;
    TextView textViewTipAmount;
    TextView textViewSummaryTotal;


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
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(int position);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SingleOrderListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_order_list, container, false);

        // Every id below must exist in fragment_single_order_list; a missing id leaves its field
        // null, and the setText calls further down then throw NullPointerException.
        textViewVenue = (TextView) view.findViewById(R.id.textViewVenue);
        textViewDate = (TextView) view.findViewById(R.id.textViewDate);
        textViewOrder = (TextView) view.findViewById(R.id.textViewOrder);
        textViewStats = (TextView) view.findViewById(R.id.textViewStats);
        textViewSubtotal = (TextView) view.findViewById(R.id.textViewSubtotal);
        textViewDiscount = (TextView) view.findViewById(R.id.textViewDiscount);
        textViewTaxAmount = (TextView) view.findViewById(R.id.textViewTaxAmount);
        textViewTipAmount = (TextView) view.findViewById(R.id.textViewTipAmount);
        textViewSummaryTotal = (TextView) view.findViewById(R.id.textViewSummaryTotal);
        textViewPromoCode = (TextView) view.findViewById(R.id.textViewPromoCode);

        // from and to are kept in matching order and length, so each map key lines up with the
        // view id at the same index.
        String[] from = {"name", "count", "priceFormat", "addons"};
        int[] to = {R.id.textViewSingleOrderHistoryItemName, R.id.textViewSingleOrderHistoryCount, R.id.textViewSingleOrderHistoryItemPrice, R.id.textViewSingleOrderHistoryAddonName};

        // Called before the header fields below are read from SingleOrderContent.
        List<Map<String, String>> orders = SingleOrderContent.getJsonOrders(getActivity());
        textViewVenue.setText(SingleOrderContent.venue);
        textViewDate.setText(SingleOrderContent.created_at);

        textViewOrder.setText(getString(R.string.order) + " #" + SingleOrderContent.id);
        textViewStats.setText(SingleOrderContent.status);

        // check if promotion code exists
        if (SingleOrderContent.promotion_code != null && !SingleOrderContent.promotion_code.equals("null")) textViewPromoCode.setText(getString(R.string.cart_summary_promo_code) + " " + SingleOrderContent.promotion_code);



        // get formatter based on international settings:
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        // restrict some countries to 0 fraction digits:
        if ("US".equals("CO")) {
            formatter = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
            formatter.setMinimumFractionDigits(0);
            formatter.setMaximumFractionDigits(0);
        } else if ("US".equals("MX")) {
            formatter = NumberFormat.getCurrencyInstance(new Locale("es", "US"));
        }


        // If the stored currency is absent or not an ISO 4217 code, Currency.getInstance throws
        // and the catch keeps the formatter's default-locale currency, so the totals still appear.
        String currency = new PreferenceUtilities().readKeyValue(getActivity(), "currency");
        try {
            formatter.setCurrency(Currency.getInstance(currency));
        } catch (Exception ignored) {}

        // Amounts are held in hundredths of the currency unit, so a subtotal of 1250 shows as
        // 12.50 in the chosen currency.
        textViewSubtotal.setText(formatter.format(SingleOrderContent.subtotal/100f));
        textViewDiscount.setText(formatter.format(SingleOrderContent.discount_amount/100f));
        textViewTaxAmount.setText(formatter.format(SingleOrderContent.tax/100f));
        textViewTipAmount.setText(formatter.format(SingleOrderContent.tip/100f));
        textViewSummaryTotal.setText(formatter.format(SingleOrderContent.total/100f));

        setListAdapter(new MenuAdapter(
                getActivity(),
                orders,
                R.layout.single_order_list,
                from,
                to
        ));


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes ListFragment find its list now. The layout must contain a ListView with id
        // android:id/list, or this throws before any position is restored.
        getListView();

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Only present if onSaveInstanceState stored a real position earlier.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Failing here surfaces a missing interface at attach time rather than on the first
            // item click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        // Swapping back to the dummy keeps mCallbacks non-null and stops clicks after detach from
        // reaching the old activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The initial value -1 equals ListView.INVALID_POSITION, so nothing is saved until a
        // position has been activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    private void setActivatedPosition(int position) {
        // Clearing reads the old mActivatedPosition, so the field is updated only after the check
        // state changes.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
