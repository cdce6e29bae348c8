/*
 * A fragment that only inflates fragment_order_status without attaching it to the container. It
 * holds no state and adds nothing once the view exists, so everything it shows comes from that
 * layout.
 */
package com.caldeno.user.accountSettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldeno.user.R;

public class OrderStatusFragment extends Fragment {

    public OrderStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
