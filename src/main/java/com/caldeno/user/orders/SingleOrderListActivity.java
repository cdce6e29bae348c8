/*
 * Hosts the order detail list screen. It sets the activity_single_order_list layout, puts the
 * order details title in the inherited title view, and closes when the up arrow is pressed. It
 * implements SingleOrderListFragment.Callbacks, but a selected line triggers no action here.
 */
package com.caldeno.user.orders;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.caldeno.user.BaseActivity;
import com.caldeno.user.R;

public class SingleOrderListActivity extends BaseActivity
        implements SingleOrderListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_order_list);
        textviewTitle.setText(R.string.order_details);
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
     * Callback method from {@link SingleOrderListFragment.Callbacks}
     * indicating that the item at the given index was selected.
     */

    public void onItemSelected(int index) {

    }

    /**
     * Hides the list's progress bar with INVISIBLE, which keeps its layout space. disableActions
     * does the reverse and brings the bar to the front so it draws over the list.
     */
    private void enableActions(){

        //Hide the progress bar
        ProgressBar pb = (ProgressBar)findViewById(R.id.progressBarMenuItemList);
        if (pb != null){
            pb.setVisibility(View.INVISIBLE);
        }

    }

    private void disableActions(){

        //Show the progress bar
        ProgressBar pb = (ProgressBar)findViewById(R.id.progressBarMenuItemList);
        if (pb != null){
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }

    }

}
