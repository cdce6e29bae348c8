/*
 * Lets a signed-in user edit first name, last name, phone and profile photo, loading current
 * values from the server and sending changes back. onCreate starts a GetUserTask with the stored
 * token, and its reply reaches GetUserResponseFinish, which hands the JSON to saveUserInfo to fill
 * preferences and the form. A photo goes from selectImage to the camera or gallery, then through
 * performCrop, and onActivityResult turns the cropped file into a Base64 JPEG held in
 * mEncodedImage. The save action validates the three fields and runs an UpdateUserTask whose reply
 * also passes through saveUserInfo before the screen closes.
 */
package com.caldeno.user.accountSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.bumptech.glide.Glide;
import com.caldeno.user.AddMembershipActivity;
import com.caldeno.user.BaseActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.tasks.GetUserInterface;
import com.caldeno.user.tasks.GetUserTask;
import com.caldeno.user.tasks.UpdateUserInterface;
import com.caldeno.user.tasks.UpdateUserTask;
import com.caldeno.user.utils.AlbumStorageDirFactory;
import com.caldeno.user.utils.BaseAlbumDirFactory;
import com.caldeno.user.utils.FroyoAlbumDirFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target of both tasks, so UpdateUserResponseFinish and GetUserResponseFinish
 * run on this activity once each task is done.
 */
public class AccountSettingsEditActivity extends BaseActivity implements UpdateUserInterface, GetUserInterface {

    //Global variables and widgets
    UpdateUserTask  updateUserTask  = new UpdateUserTask();
    /**
     * Both task fields start with an instance so that cancel can be called before the first run;
     * every run then replaces the field with a fresh task, because an AsyncTask can be executed
     * only once.
     */
    GetUserTask     getUserTask     = new GetUserTask();

    FloatingActionButton textViewAccountSettingsEdit;

    String                      mCurrentPhotoPath;

    /**
     * Content URI handed to the camera as its output target; it has to survive until
     * onActivityResult, which crops it when the camera returns no data URI.
     */
    Uri                         photoURI;

    Context mContext;

    LinearLayout buttonMembership;
    TextView textViewMembershipTitle;

    /**
     * Set by saveUserInfo from the server reply and read there to decide whether to overwrite the
     * name fields; the save handler uses its own locals with the same names and does not touch
     * these.
     */
    String mFirstName = "";

    String mLastName = "";

    Drawable mDrawable = null;

    /**
     * Base64 text of the last cropped photo, null until a crop result is decoded; it is sent with
     * every save, so a save without a new photo passes null.
     */
    String mEncodedImage = null;

    private String TAG = "EditActivity";

    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    private static final int    SELECT_FILE         = 5590;

    private static final int    REQUEST_CROP_PICTURE = 5591;

    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    PreferenceUtilities pf = new PreferenceUtilities();

    /**
     * Output file of the crop step, null until performCrop runs; the crop result is only handled
     * while it is set.
     */
    File croppedImageFile =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_account_settings_edit);
        mContext = this;
        if(getSupportActionBar() != null){
            setTitle(R.string.activity_edit_profile);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }


        textViewMembershipTitle = (TextView)findViewById(R.id.textViewMembershipTitle);
        buttonMembership = (LinearLayout)findViewById(R.id.buttonMembership);
        buttonMembership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AddMembershipActivity .class);
                startActivity(intent);

            }
        });

        // The membership button and title show only when the merchant_id string resource matches;
        // INVISIBLE rather than GONE keeps their space in the layout.
        if(mContext.getString(R.string.merchant_id).equals("271")){
            buttonMembership.setVisibility(View.VISIBLE);
            textViewMembershipTitle.setVisibility(View.VISIBLE);
        }else{
            buttonMembership.setVisibility(View.INVISIBLE);
            textViewMembershipTitle.setVisibility(View.INVISIBLE);
        }

        //Get User Info from the server
        getUserTask.cancel(true);
        // Replaces the instance created with the field, which has never run, with a fresh task
        // wired to this activity before it starts.
        getUserTask = null;
        getUserTask = new GetUserTask();
        getUserTask.getUserInterface = this;
        // The stored token is the only argument; the reply arrives in GetUserResponseFinish.
        getUserTask.execute(pf.readToken(this));
    }

    @Override
    protected void onDestroy() {
        // Neither the load started in onCreate nor a save under way may answer into a destroyed
        // screen; the save itself is left to reach the server.
        getUserTask.cancel(true);
        updateUserTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        //Set membership information
        String membership = pf.readKeyValue(this, Constants.PREFERENCE_USER_MEMBERSHIP);
        TextView textViewMembership = (TextView)findViewById(R.id.textViewMembership);

        // The text "null" (a JSON null stored as is) counts as no membership, as in CartSummary.
        if(membership != null && !membership.equals("") && !membership.equals("null")){
            textViewMembership.setText(membership);

        }else{
            textViewMembership.setText("");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_credit_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_save:
                // The action view may be null, but the save handler never reads its view argument.
                onEditAccountDoneClicked(item.getActionView());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onEditAccountCancelClicked(View view){
        finish();
    }

    public void onEditAccountDoneClicked(View view){
        //FirstName
        TextInputEditText firstName = (TextInputEditText)findViewById(R.id.editTextFirstNameEdit);
        //LastName
        TextInputEditText lastName  = (TextInputEditText)findViewById(R.id.editTextLastNameEdit);
        //Phone
        TextInputEditText phone     = (TextInputEditText)findViewById(R.id.editTextPhoneEdit);

        //Validation vars
        String  mFirstName  = "";
        String  mLastName  = "";
        String  mPhone    = "";
        // Every check runs even after one fails, so two bad fields raise two dialogs; the request
        // starts only when all three pass.
        Boolean mError      = false;

        DialogUtilities dialogUtilities = new DialogUtilities();
        //Validate first name
        if(firstName != null && dialogUtilities.validateName(firstName.getText().toString())){
            mFirstName = firstName.getText().toString();
        }else{
            dialogUtilities.showDialog(this, R.string.offensive_first_name_error);
            mError = true;
        }

        //Validate last name
        if(lastName != null && dialogUtilities.validateName(lastName.getText().toString())){
            mLastName = lastName.getText().toString();
        }else{
            dialogUtilities.showDialog(this, R.string.offensive_last_name_error);
            mError = true;
        }

        //Validate phone
        if(phone != null && !TextUtils.isEmpty((phone.getText()))){
            mPhone = phone.getText().toString();
        }else{
            dialogUtilities.showDialog(this, getString(R.string.phone_error_message));
            mError = true;
        }

        //If there are no errors
        if(!mError){
            // Makes the done button unclickable and shows the progress bar before the request
            // starts; only the failure branch of UpdateUserResponseFinish undoes this, since
            // success closes the screen.
            disableEditAccountActions();
            PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
            //Create Update User Task
            updateUserTask.cancel(true);
            updateUserTask = null;
            updateUserTask = new UpdateUserTask();
            // The task takes, in order, the token, two empty strings, first name, last name,
            // mEncodedImage and phone.
            updateUserTask.updateUserInterface = this;
            //Update user information
            updateUserTask.execute(preferenceUtilities.readToken(this), "", "", mFirstName, mLastName, mEncodedImage, mPhone );

        }

    }

    /**
     * Create image file and return reference
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is JPEG_ followed by eight date digits, an underscore, six time digits and a
        // trailing underscore; createTempFile then adds a unique part and .jpg, so two shots in
        // the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Shows a dialog to take a new photo or pick an existing one.
     */
    public void selectImage(final View view){
        // Options shown in the dialog
        final CharSequence[] items = { getString(R.string.account_settings_new_photo), getString(R.string.account_settings_existing_photo),
                getString(R.string.message_cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The choice is matched by comparing the tapped label with the same string resources, not
        // by position, so reordering the array keeps each action tied to its label.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.account_settings_new_photo))) {
                    onNewPhotoClicked(view);
                }else if (items[item].equals(getString(R.string.account_settings_existing_photo))) {
                    onChooseExistingPhotoClicked(view);
                }
                else if (items[item].equals(getString(R.string.message_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        //Display the dialog
        builder.show();
    }

    public void onNewPhotoClicked(View view){

        //Get reference to the camera intent and if available launch camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can take a picture, nothing is created or launched and the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // If the file cannot be created, photoFile stays null and the camera is not started.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File...
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string comes out as "com.caldeno.user.android.fileprovider". It
                // has to match the FileProvider authority, or getUriForFile cannot map the file.
                photoURI = FileProvider.getUriForFile(this,
                        "com.caldeno.user".concat(".").concat("android.fileprovider"),
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full picture to photoURI instead of
                // returning it in the intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }

        }
    }


    public void onChooseExistingPhotoClicked(View view){
        //Get intent to start gallery
        Intent intent = new Intent(Intent.ACTION_PICK ,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_media_file)), SELECT_FILE);


    }

    private void performCrop(Uri orig) {
        // The crop always goes to one fixed file in the app's private files directory, so each
        // crop overwrites the previous one.
        croppedImageFile = new File(getFilesDir(), "test.jpg");

        Uri croppedImage = Uri.fromFile(croppedImageFile);

        // Asks the crop screen for a 420 by 420 output written to croppedImage.
        CropImageIntentBuilder cropImageIntentBuilder = new CropImageIntentBuilder(420, 420, croppedImage);
        cropImageIntentBuilder.setOutlineColor(0xFF03A9F4);
        cropImageIntentBuilder.setSourceImage(orig);

        // Its result comes back to onActivityResult under REQUEST_CROP_PICTURE.
        startActivityForResult(cropImageIntentBuilder.getIntent(AccountSettingsEditActivity.this), REQUEST_CROP_PICTURE);
    }

    /**
     * Crops a picked or captured photo, then shows and encodes the cropped result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Any other request code, or a result that is not RESULT_OK, is ignored; a cancelled crop
        // therefore leaves mEncodedImage as it was.
        if ((requestCode == SELECT_FILE || requestCode ==REQUEST_IMAGE_CAPTURE) && resultCode == RESULT_OK) {

            // The camera writes to photoURI and may return no intent
            Uri selectedImageUri = data != null ? data.getData() : null;
            // A gallery pick supplies its URI in data; a camera shot usually does not, so the
            // stored photoURI is cropped instead.
            if(selectedImageUri != null){
                performCrop(selectedImageUri);
            }else{
                performCrop(photoURI);

            }
        }else if(requestCode == REQUEST_CROP_PICTURE && resultCode == RESULT_OK && croppedImageFile != null){

            // If the cropped file cannot be decoded, the method returns and neither mEncodedImage
            // nor the picture changes.
            Bitmap bitmap = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath());
            if(bitmap == null){
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes the crop as a JPEG at quality 100; Base64.DEFAULT wraps the text into
            // lines, and this string is what the next save sends.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            mEncodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            ImageView imageViewProfilePicture = (ImageView)findViewById(R.id.imageViewAccountSettingsEdit);
            if(imageViewProfilePicture != null && bitmap != null){
                // Shows the same JPEG bytes that were encoded, cut to a circle, so the preview
                // matches what will be uploaded.
                Glide.with(this)
                        .load(byteArray)
                        .asBitmap()
                        .transform(new CropCircleTransformation(this))
                        .placeholder(R.drawable.ic_account_circle_white_48dp)
                        .into(imageViewProfilePicture);
            }
        }
    }

    @Override
    public void UpdateUserResponseFinish(String response) {
        //If there was a response then save user information
        if(response != null){
            // A non-null reply counts as success: the returned user data replaces the stored
            // values and then the screen closes.
            saveUserInfo(response);
            finish();
        }else{
            // A null reply means the update failed; the form is made usable again so the user can
            // retry.
            enableEditAccountActions();
            (new DialogUtilities()).showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
    }

    @Override
    public void GetUserResponseFinish(String response) {
        //If there is a response then save user information
        if(response != null){
            // On failure the fields keep whatever the layout shows and only an error dialog
            // appears.
            saveUserInfo(response);
        }else{
            //There was an error
            (new DialogUtilities()).showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }

    }


    /**
     * Parses the user JSON, writes name, image URL, email, phone and membership number to
     * preferences, and fills the photo and form from it; both task callbacks use it with the
     * server reply.
     */
    public void saveUserInfo(String response){
        //Retrieve shared preference utilities
        PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
        //Parse the JSon string
        String userName  = "";
        String userImage = "";
        String email     = "";
        String phone     = "";

        try{
            // Values are read in order, so a missing key stops parsing there and keeps what was
            // already read; for example, a reply without avatar still stores name, email and phone
            // but an empty image URL.
            JSONObject json         = new JSONObject(response);
            JSONObject user         = json.getJSONObject("user");

            //Retrieve user name and phone
            mFirstName      = user.getString("first_name");
            mLastName       = user.getString("last_name");
            phone           = user.getString("phone");
            userName        = mFirstName + " " + mLastName;
            email           = user.getString("email");

            JSONObject avatarObject = user.getJSONObject("avatar");

            //Retrieve user image
             userImage = avatarObject.getString("original_url");

            // When the avatar URL is the placeholder path, the image of the first authentication
            // profile is used instead.
            if(userImage.equals("/avatars/original/missing.png")) {
                //Fall back to the image of the first authentication profile
                JSONArray jsonArray = user.getJSONArray("authentication_profiles");
                // If that array is empty or missing, the outer catch ends parsing with userImage
                // still holding the placeholder path and the membership number left unread.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                userImage = jsonObject.getString("profile_image_url");
            }

            // membership number
            try {
                // Parse the Membership number into the object
                String membershipNumber = user.getString("bn_member_number");
                // The number is stored before the check, so a JSON null is written as the text
                // "null", which onResume treats as no membership.
                preferenceUtilities.writeKeyValue(this, membershipNumber, Constants.PREFERENCE_USER_MEMBERSHIP);
                // A missing key throws into the inner catch, so the membership step never stops
                // the other values from being saved.
                if(membershipNumber != null && !membershipNumber.equals("null")){
                    TextView textViewMembership = (TextView)findViewById(R.id.textViewMembership);
                    textViewMembership.setText(membershipNumber);
                }

            }catch (JSONException jsException) {
                // No membership in the JSON.
            }

        }catch(JSONException e){
            e.printStackTrace();
        }


        // All four values are written even after a parsing error, which overwrites the stored ones
        // with what was read, or with empty strings.
        preferenceUtilities.writeKeyValue(this, userName, Constants.PREFERENCE_USER_NAME);
        preferenceUtilities.writeKeyValue(this, userImage, Constants.PREFERENCE_USER_IMAGE);
        preferenceUtilities.writeKeyValue(this, email, Constants.PREFERENCE_USER_EMAIL);
        preferenceUtilities.writeKeyValue(this, phone, Constants.PREFERENCE_USER_PHONE);

        //Set the user image on the image view
        ImageView imageViewProfilePicture = (ImageView)findViewById(R.id.imageViewAccountSettingsEdit);
        // Loads the profile image from its URL with a circular crop, showing the placeholder icon
        // while it loads.
        Glide.with(this)
                .load(userImage)
                .bitmapTransform(new CropCircleTransformation(this))
                .placeholder(R.drawable.ic_account_circle_white_48dp)
                .into(imageViewProfilePicture);

        EditText firstName = (EditText)findViewById(R.id.editTextFirstNameEdit);
        EditText lastName  = (EditText)findViewById(R.id.editTextLastNameEdit);
        EditText phoneEditText     = (EditText)findViewById(R.id.editTextPhoneEdit);

        // Fields are only overwritten with non-empty values, so a failed parse leaves what the
        // layout or user already has.
        if(firstName != null && !mFirstName.equals("")){
            firstName.setText(mFirstName);
        }

        if(lastName != null && !mLastName.equals("")){
            lastName.setText(mLastName);
        }

        if(phoneEditText !=null && !phone.equals("")){
            phoneEditText.setText(phone);
        }
        // A JSON null phone reads as the text "null" and is shown as an empty field.
        if(phone.equals("null")){
            phoneEditText.setText("");

        }

    }

    public void onTermsofUseClicked(View view){
        // Opens the terms page in a browser only when some app can handle it, since startActivity
        // would throw otherwise.
        Uri webPage = Uri.parse(getString(R.string.url_terms));
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);

        //There is an activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void onPrivacyPolicyClicked(View view){
        // Same check as the terms link, for the privacy page.
        Uri webPage = Uri.parse(getString(R.string.url_privacy));
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);

        //There is an activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Undoes disableEditAccountActions after a failed update, letting the done button be pressed
     * again and hiding the progress bar.
     */
    private void enableEditAccountActions(){
        //Enable edit account done button
        Button accountEditDoneButton = (Button)findViewById(R.id.buttonEditAccountDone);
        if(accountEditDoneButton != null){
            accountEditDoneButton.setClickable(true);
        }

        //Hide progress bar
        ProgressBar accountSettingsEditProgressBar = (ProgressBar)findViewById(R.id.progressBarAccountSettingsEdit);
        if(accountSettingsEditProgressBar != null){
            accountSettingsEditProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the done button unclickable and shows the progress bar while an update is running.
     */
    private void disableEditAccountActions(){
        //Disable edit account done button
        Button accountEditDoneButton = (Button)findViewById(R.id.buttonEditAccountDone);
        if(accountEditDoneButton != null){
            accountEditDoneButton.setClickable(false);
        }

        //Show progress bar
        ProgressBar accountSettingsEditProgressBar = (ProgressBar)findViewById(R.id.progressBarAccountSettingsEdit);
        if(accountSettingsEditProgressBar != null){
            // Raised above its siblings so the spinner is drawn over the form.
            accountSettingsEditProgressBar.bringToFront();
            accountSettingsEditProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
