/*
 * Lets the user add or remove a stored membership number. onCreate reads the saved number from
 * preferences. A real value fills the field, relabels the button as remove and sets
 * has_membership. submit either sends an empty membership to the user-update task, or checks the
 * typed number with the membership service and sends it on a match. The check tries the number
 * first as the first lookup argument and then as the second. The task reports back through
 * UpdateUserResponseFinish, which records the new value in preferences and closes the screen, or
 * shows an error.
 */
package com.caldeno.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caldeno.user.data.model.MembershipResponse;
import com.caldeno.user.data.remote.BNClient;
import com.caldeno.user.tasks.UpdateUserInterface;
import com.caldeno.user.tasks.UpdateUserTask;
import com.caldeno.user.utils.DialogFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddMembershipActivity extends BaseActivity implements UpdateUserInterface{
    private static final String TAG = "AddMembershipActivity";
    @BindView(R.id.buttonSave) Button buttonSave;
    @BindView(R.id.editTextMembership) TextInputEditText editTextMembership;

    Context mContext;
    ProgressDialog progressDialog;
    /**
     * Replaced by a fresh instance on every submit; the membership callbacks run whichever
     * instance the field holds when they fire.
     */
    UpdateUserTask updateUserTask = new UpdateUserTask();
    PreferenceUtilities pf = new PreferenceUtilities();
    String membership = null;
    /**
     * Chooses between the remove path and the add path in submit and in UpdateUserResponseFinish.
     */
    boolean has_membership = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_membership);
        ButterKnife.bind(this);
        mContext = this;
        membership = null;

        textviewTitle.setText(R.string.membership);

        membership = pf.readKeyValue(this, Constants.PREFERENCE_USER_MEMBERSHIP);

        // An empty stored value counts as no membership, and that is how a removal is recorded. The
        // text "null" (a JSON null stored as is) counts as none too, as in CartSummary.
        if (membership != null && !membership.equals("") && !membership.equals("null")) {
            editTextMembership.setText(membership);
            buttonSave.setText(R.string.remove);
            has_membership = true;
        }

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


    @OnClick(R.id.buttonSave) public void submit(View v) {

        // Kept in a field because UpdateUserResponseFinish dismisses it after the task finishes.
        progressDialog = DialogFactory.createProgressLoading(this);
        progressDialog.show();
        // Cancels any earlier run and wires a new task back to this activity through
        // updateUserInterface.
        updateUserTask.cancel(true);
        updateUserTask = null;
        updateUserTask = new UpdateUserTask();
        updateUserTask.updateUserInterface = this;

        if (has_membership) {

            // Removal passes an empty string as the last argument, the membership value; the six
            // arguments between the token and it are null.
            updateUserTask.execute(pf.readToken(this),null,null,null,null,null,null,"");

        } else {


            // Input of zero or one character, such as "7", sends nothing and only closes the
            // progress dialog.
            if (editTextMembership.getText().toString().length() > 1) {
                //check via BN
                BNClient.getBNService(mContext).checkMembership(editTextMembership.getText().toString(),"")
                        .enqueue(new Callback<MembershipResponse>() {
                            @Override
                            public void onResponse(Call<MembershipResponse> call, Response<MembershipResponse> response) {
                                if (response.isSuccessful()) {
                                    // Only the exact string "true" counts as a match; any other
                                    // value leads to the second lookup.
                                    if (response.body().getResponseData().getMember().equals("true")) {

                                        // On a match, the typed number goes to the update task,
                                        // and the dialog stays up until UpdateUserResponseFinish.
                                        updateUserTask.execute(pf.readToken(mContext), null, null, null, null, null, null, editTextMembership.getText().toString());

                                    } else {
                                        // retry with the entered value as the second lookup argument
                                        BNClient.getBNService(mContext).checkMembership("",editTextMembership.getText().toString())
                                                .enqueue(new Callback<MembershipResponse>() {
                                                    @Override
                                                    public void onResponse(Call<MembershipResponse> call, Response<MembershipResponse> response) {
                                                        if (response.isSuccessful()) {

                                                            if (response.body().getResponseData().getMember().equals("true")) {
                                                                updateUserTask.execute(pf.readToken(mContext), null, null, null, null, null, null, editTextMembership.getText().toString());
                                                            } else {
                                                                // Both lookups answered without a match.
                                                                progressDialog.dismiss();
                                                                DialogUtilities dialogUtilities = new DialogUtilities();
                                                                dialogUtilities.showDialog(mContext, "Whoops!", "Could not validate your Barnes & Noble membership with the number provided");
                                                            }
                                                        } else {
                                                            progressDialog.dismiss();
                                                            DialogUtilities dialogUtilities = new DialogUtilities();
                                                            // A non-successful response from either lookup shows
                                                            // the same discount error.
                                                            dialogUtilities.showDialog(mContext, getString(R.string.bn_discount_error_title),
                                                                    getString(R.string.bn_discount_error_message));
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<MembershipResponse> call, Throwable t) {
                                                        progressDialog.dismiss();
                                                        // Network failures show the throwable's localized
                                                        // message.
                                                        new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
                                                    }
                                                });

                                    }

                                } else {
                                    progressDialog.dismiss();
                                    DialogUtilities dialogUtilities = new DialogUtilities();
                                    dialogUtilities.showDialog(mContext, getString(R.string.bn_discount_error_title),
                                            getString(R.string.bn_discount_error_message));

                                }
                            }

                            @Override
                            public void onFailure(Call<MembershipResponse> call, Throwable t) {
                                progressDialog.dismiss();
                                new DialogUtilities().showDialog(mContext, R.string.generic_error_title, t.getLocalizedMessage());
                            }
                        });


            } else {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void UpdateUserResponseFinish(String response){
        progressDialog.dismiss();
        if (response != null) {
            // Removal records an empty string, which onCreate reads as no membership; adding
            // stores the typed text exactly as it stands in the field.
            if (has_membership) pf.writeKeyValue(AddMembershipActivity.this,"",Constants.PREFERENCE_USER_MEMBERSHIP);
            else pf.writeKeyValue(AddMembershipActivity.this,editTextMembership.getText().toString(),Constants.PREFERENCE_USER_MEMBERSHIP);
            AddMembershipActivity.this.finish();

        } else {
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(AddMembershipActivity.this, R.string.generic_error_title,
                    R.string.generic_error);
        }
    }


}
