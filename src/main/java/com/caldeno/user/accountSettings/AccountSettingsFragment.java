/*
 * Shows the signed-in user's account screen and keeps it in step with the server. On each resume
 * it fetches the user with the stored token through GetUserTask. The reply comes back to
 * GetUserResponseFinish and then to saveUserInfo, which caches name, image URL and email in
 * preferences and then fills the views from them. A profile edit follows a parallel path:
 * onEditAccountDoneClicked starts UpdateUserTask, and UpdateUserResponseFinish hands a successful
 * reply to the same saveUserInfo. The remaining rows open the addresses screen, the edit screen
 * and the terms or privacy pages, or log the user out.
 */
package com.caldeno.user.accountSettings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.caldeno.user.AddressesActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.MainActivity;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.tasks.GetUserInterface;
import com.caldeno.user.tasks.GetUserTask;
import com.caldeno.user.tasks.UpdateUserInterface;
import com.caldeno.user.tasks.UpdateUserTask;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsFragment extends Fragment implements UpdateUserInterface, GetUserInterface {

    View rootView;
    LinearLayout buttonLogout;
    LinearLayout buttonProfile;
    LinearLayout buttonTerms;
    LinearLayout buttonPrivacyPolicy;
    LinearLayout buttonPaymentMethods;
    LinearLayout buttonMyAddresses;
    TextView textViewAccountEmail;
    TextView textViewVersion;
    ImageView imageViewAccountSettings;
    /**
     * Each fetch or update runs on a fresh task object; the previous one is cancelled and replaced
     * instead of being executed again.
     */
    UpdateUserTask updateUserTask = new UpdateUserTask();
    GetUserTask getUserTask = new GetUserTask();
    /**
     * Set by saveUserInfo from the last parsed reply.
     */
    String mFirstName = "";
    String mLastName = "";
    Drawable mDrawable = null;
    /**
     * Passed as the last argument of every update request; this class never assigns it, so it
     * stays null unless something else sets it.
     */
    String mEncodedImage = null;
    Context mContext;

    /**
     * Created in onCreateView, which the fragment lifecycle runs before onResume, so onResume can
     * read the token through it.
     */
    PreferenceUtilities pf;

    public AccountSettingsFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling the previous fetch before replacing it means only the newest request reports
        // back to this fragment.
        getUserTask.cancel(true);
        getUserTask = null;
        getUserTask = new GetUserTask();
        // The callback must be set before execute, or the reply would have nowhere to go.
        getUserTask.getUserInterface = this;
        getUserTask.execute(pf.readToken(getActivity()));

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts a new fetch, so the pending one is dropped before its answer can reach
        // a screen the user has left.
        getUserTask.cancel(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for building intents and showing dialogs from the click handlers and task
        // callbacks.
        mContext = getActivity();
        rootView = inflater.inflate(R.layout.fragment_account_settings, container, false);

        buttonLogout = (LinearLayout) rootView.findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutClicked(v);
            }
        });

        buttonPrivacyPolicy = (LinearLayout) rootView.findViewById(R.id.buttonPrivacyPolicy);
        buttonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivacyPolicyClicked(v);
            }
        });

        buttonMyAddresses = (LinearLayout) rootView.findViewById(R.id.buttonMyAddresses);
        buttonMyAddresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(mContext, AddressesActivity.class);
                startActivity(myIntent);
            }
        });

        buttonTerms = (LinearLayout) rootView.findViewById(R.id.buttonTerms);
        buttonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTermsofUseClicked(v);
            }
        });

        textViewAccountEmail = (TextView) rootView.findViewById(R.id.textViewAccountEmail);
        // Tapping the email text opens the same edit screen as the profile row.
        textViewAccountEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditProfileClicked(v);
            }
        });

        imageViewAccountSettings = (ImageView) rootView.findViewById(R.id.imageViewAccountSettings);

        buttonProfile = (LinearLayout) rootView.findViewById(R.id.buttonProfile);
        buttonProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditProfileClicked(v);
            }
        });

        // The version line is the label string followed directly by versionName; no separator is
        // added here. If the package lookup fails, the view keeps the text it was inflated with.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;

            textViewVersion = (TextView) rootView.findViewById(R.id.textViewVersion);
            textViewVersion.setText(getString(R.string.account_settings_version) + version);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        pf = new PreferenceUtilities();
        return rootView;
    }

    public void onEditAccountCancelClicked(View v) {

    }

    /**
     * Both name fields are checked independently, so two invalid names show two dialogs in turn.
     * The update is sent only when both names pass validateName.
     */
    public void onEditAccountDoneClicked(View v) {

        EditText editTextFirstName = (EditText) rootView.findViewById(R.id.editTextFirstNameEdit);
        EditText editTextLastName = (EditText) rootView.findViewById(R.id.editTextLastNameEdit);
        String firstName = "";
        String lastName = "";
        Boolean hasError = false;
        DialogUtilities dialogUtilities = new DialogUtilities();

        // A field missing from this layout counts as an error, the same as a rejected name.
        if (editTextFirstName != null && dialogUtilities.validateName(editTextFirstName.getText().toString()))
            firstName = editTextFirstName.getText().toString();
        else {
            dialogUtilities.showDialog(mContext, R.string.offensive_first_name_error);
            hasError = true;
        }

        if (editTextLastName != null && dialogUtilities.validateName((editTextLastName.getText().toString())))
            lastName = editTextLastName.getText().toString();
        else {
            dialogUtilities.showDialog(mContext, R.string.offensive_last_name_error);
            hasError = true;
        }

        if (!hasError) {
            // The done button stays unclickable and the spinner stays visible until
            // UpdateUserResponseFinish. Only its failure branch turns them back on.
            disableEditAccountActions();
            String mToken;
            PreferenceUtilities pf = new PreferenceUtilities();

            mToken = pf.readToken(mContext);

            updateUserTask.cancel(true);
            updateUserTask = null;
            updateUserTask = new UpdateUserTask();
            updateUserTask.updateUserInterface = this;

            // The arguments are the token, two empty strings, the first name, the last name and
            // the encoded image, in that order.
            updateUserTask.execute(mToken, "", "", firstName, lastName, mEncodedImage);
        }

    }

    /**
     * Clears the stored token and the Facebook session, then starts MainActivity with CLEAR_TOP
     * and NEW_TASK. It finishes the host activity so that Back cannot return to this signed-out
     * screen.
     */
    public void onLogoutClicked(View v) {

        //Delete stored token
        PreferenceUtilities pf = new PreferenceUtilities();
        pf.writeToken(mContext, null);

        //Clear facebook session
        LoginManager.getInstance().logOut();

        Intent myIntent = new Intent(mContext, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(myIntent);

        getActivity().finish();
    }

    public void onEditProfileClicked(View v) {
        startActivity(new Intent(mContext, AccountSettingsEditActivity.class));
    }

    @Override
    public void UpdateUserResponseFinish(String result) {

        // On success saveUserInfo refreshes the views, but the edit actions are not re-enabled.
        if (result != null) {
            saveUserInfo(result);
        } else {
            enableEditAccountActions();
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    @Override
    public void GetUserResponseFinish(String response) {

        // A failed fetch shows a generic dialog and leaves the views showing their previous
        // values.
        if (response != null) {
            saveUserInfo(response);
        } else {
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    /**
     * Parses {"user": {first_name, last_name, email, avatar: {original_url},
     * authentication_profiles: [{profile_image_url}]}} and caches name, image URL and email in
     * preferences before showing them. Example: "A" and "B" give "A B". A reply without the user,
     * name or email leaves the stored values and the views as they were.
     */
    public void saveUserInfo(String result) {

        PreferenceUtilities pf = new PreferenceUtilities();

        String userEmail = "";
        String userFullName = "";
        String userImageUrl = "";

        try {
            JSONObject obj = new JSONObject(result);
            JSONObject user = obj.getJSONObject("user");
            mFirstName = user.getString("first_name");
            mLastName = user.getString("last_name");
            userFullName = mFirstName + " " + mLastName;
            userEmail = user.getString("email");

            try {
                JSONObject avatar = user.getJSONObject("avatar");
                userImageUrl = avatar.getString("original_url");
                // When the server reports its placeholder avatar path, the image of the first
                // authentication profile is used instead.
                if (userImageUrl.equals("/avatars/original/missing.png")) {
                    userImageUrl = user.getJSONArray("authentication_profiles").getJSONObject(0).getString("profile_image_url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here means nothing is written to preferences when the user object, a name
            // or the email cannot be read.
            return;
        }

        pf.writeKeyValue(mContext, userFullName, Constants.PREFERENCE_USER_NAME);
        pf.writeKeyValue(mContext, userImageUrl, Constants.PREFERENCE_USER_IMAGE);
        pf.writeKeyValue(mContext, userEmail, Constants.PREFERENCE_USER_EMAIL);

        TextView textView = (TextView) rootView.findViewById(R.id.textViewAccountEmail);
        // The text is read back from preferences under the literal key "user_email", not taken
        // from the local userEmail.
        textView.setText(pf.readKeyValue(getActivity(), "user_email"));

        textView = (TextView) rootView.findViewById(R.id.textViewAccountName);
        textView.setText(userFullName);

        if (imageViewAccountSettings != null) {
            // Glide loads the image named by the "user_image" preference key, crops it to a
            // circle, and shows the account placeholder until it loads.
            Glide.with(this)
                    .load(pf.readKeyValue(getActivity(), "user_image"))
                    .bitmapTransform(new CropCircleTransformation(getActivity()))
                    .placeholder(R.drawable.ic_account_circle_white_48dp)
                    .into(imageViewAccountSettings);
        }
    }

    public void onTermsofUseClicked(View v) {

        Uri webpage = Uri.parse(getString(R.string.url_terms));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Without this check, a device with no app that can open the link would throw when
        // startActivity is called. Here the tap simply does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    public void onPrivacyPolicyClicked(View v) {

        Uri webpage = Uri.parse(getString(R.string.url_privacy));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * The counterpart of disableEditAccountActions. Both null-check their views because these ids
     * may not exist in the layout inflated here.
     */
    private void enableEditAccountActions() {

        Button button = (Button) rootView.findViewById(R.id.buttonEditAccountDone);
        if (button != null) {
            button.setClickable(true);
        }

        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBarAccountSettingsEdit);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }

    }

    private void disableEditAccountActions() {

        Button button = (Button) rootView.findViewById(R.id.buttonEditAccountDone);
        if (button != null) {
            button.setClickable(false);
        }

        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBarAccountSettingsEdit);
        if (pb != null) {
            // The progress bar is brought to the front so the spinner is drawn above overlapping
            // views.
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }
}
