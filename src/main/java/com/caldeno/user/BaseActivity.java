package com.caldeno.user;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens. After the first setContentView it shows the title centred in a
 * custom action-bar view, with Up enabled, and mirrors setTitle into textviewTitle.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The action-bar title view. Without an action bar it is a detached TextView, so setText
     * still works.
     */
    protected TextView textviewTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (textviewTitle == null) {
            setupActionBar();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            textviewTitle = new TextView(this);
            textviewTitle.setText(getTitle());
            return;
        }

        View v = getLayoutInflater().inflate(R.layout.actionbar_background, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        textviewTitle = (TextView) v.findViewById(R.id.actionbar_textview);
        textviewTitle.setText(getTitle());
        actionBar.setCustomView(v, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Only the app's own setTitle calls are mirrored, not the label Activity.onPostCreate re-applies. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (textviewTitle != null) {
            textviewTitle.setText(title);
        }
    }
}
