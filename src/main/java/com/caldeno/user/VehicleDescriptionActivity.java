/*
 * Lets the user edit a free-text description and hands it back to the activity that launched it.
 * onCreate pre-fills the text box from the launching intent's "curbside_instructions" extra. The
 * save button returns the edited text under that same key with RESULT_OK and closes the screen.
 * The caller must start this activity for a result to read the text.
 */
package com.caldeno.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class VehicleDescriptionActivity extends BaseActivity {
    private static final String TAG = "VehicleDescriptionAct";

    Context mContext;

    @BindView(R.id.buttonSave)
    Button buttonSave;

    @BindView(R.id.editTextDescription)
    EditText editTextDescription;

    public VehicleDescriptionActivity() {
    }

    @OnClick(R.id.buttonSave)
    public void submit(View view) {
        Intent intent = new Intent();
        // The same key that onCreate reads, so whatever came in round-trips back to the caller
        // with the user's edits.
        intent.putExtra("curbside_instructions", editTextDescription.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_description);

        mContext = this;

        // Must come after setContentView, because binding looks the views up in the window and
        // also attaches the save button's click handler to submit.
        ButterKnife.bind(this);

        textviewTitle.setText(R.string.vehicle_description);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String vDescription = extras.getString("curbside_instructions");
            if (vDescription != null) {
                // An empty string leaves the field as the layout defines it, so its hint stays
                // visible.
                if (!vDescription.equals(""))
                editTextDescription.setText(vDescription);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishing here skips setResult, so the caller gets the default cancelled result and no
        // text.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
