/*
 * Runs the signed-in user's main screen: a navigation drawer whose menu items and header swap
 * fragments in the flContent container and set a centered action bar title. On creation, and again
 * each time the drawer finishes opening, it runs a user lookup with the stored token.
 * GetUserResponseFinish receives the JSON, and saveUserInfo stores id, name, avatar URL, email and
 * phone in preferences and fills the drawer header. When the user has no uploaded avatar, the
 * linked profile's image is downloaded and sent back as a Base64 JPEG through UpdateUserTask. Both
 * task fields are swapped for new instances before each run.
 */
package com.caldeno.user;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.caldeno.user.accountSettings.AccountSettingsFragment;
import com.caldeno.user.accountSettings.CreditCardInfoActivityFragment;
import com.caldeno.user.orders.OrderHistoryFragment;
import com.caldeno.user.rewards.RewardsFragment;
import com.caldeno.user.tasks.GetUserInterface;
import com.caldeno.user.tasks.GetUserTask;
import com.caldeno.user.tasks.UpdateUserInterface;
import com.caldeno.user.tasks.UpdateUserTask;

import java.io.ByteArrayOutputStream;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity
        implements UpdateUserInterface,
        NavigationView.OnNavigationItemSelectedListener,
        GetUserInterface{

    /**
     * Title text inside the custom action bar view; assigned in setupActionBar and rewritten by
     * every navigation choice.
     */
    TextView textviewTitle;

    /**
     * Created in onCreate before the drawer listener can fire, because that listener reads the
     * token through it.
     */
    PreferenceUtilities pf;
    ImageView imageViewUser;
    TextView textViewUser;
    Toolbar toolbar;
    /**
     * Lets the anonymous drawer listener and the Glide callback reach the activity, where `this`
     * would mean the inner object.
     */
    Context mContext;
    /**
     * Both tasks are created with the activity, so the first cancel in onCreate and in the Glide
     * callback always has an object to act on.
     */
    UpdateUserTask updateUserTask = new UpdateUserTask();
    GetUserTask getUserTask = new GetUserTask();

    private static final String TAG = "HomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Set first, because the drawer listener and saveUserInfo's Glide calls read mContext.
        mContext=this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before any click handler, since it is where textviewTitle gets assigned.
        setupActionBar();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View hView =  navigationView.getHeaderView(0);
        // Rewards is hidden from the menu, although onNavigationItemSelected still maps its id to
        // RewardsFragment.
        navigationView.getMenu().findItem(R.id.nav_rewards).setVisible(false);

        View footer = navigationView.findViewById(R.id.footerPoweredBy);
        footer.setVisibility(View.VISIBLE);

        // Tapping the drawer header does the same as choosing the settings item: set the title,
        // replace the content with AccountSettingsFragment, close the drawer.
        hView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textviewTitle.setText(R.string.action_settings);
                        try {
                            Class fragmentClass = AccountSettingsFragment.class;
                            Fragment fragment = (Fragment) fragmentClass.newInstance();
                            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawer(Gravity.START);
                    }
                });
        pf=new PreferenceUtilities();
        textViewUser=(TextView)hView.findViewById(R.id.textViewuser);
        imageViewUser=(ImageView)hView.findViewById(R.id.imageViewUser);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            //called when a drawer has settled in a completely open state
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each full opening refreshes the header: cancel the earlier task, then execute a
                // fresh one wired to this activity with the stored token.
                getUserTask.cancel(true);
                getUserTask = null;
                getUserTask = new GetUserTask();
                getUserTask.getUserInterface = HomeActivity.this;
                getUserTask.execute(pf.readToken(mContext));
            }
        };
        // The toggle is both the drawer listener and the hamburger icon; syncState matches the
        // icon to the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        Fragment fragment = new VenueListFragment();
        // The first fragment is added; every later navigation uses replace, so the container keeps
        // a single fragment.
        getSupportFragmentManager().beginTransaction().add(R.id.flContent, fragment).commit();
        // Same refresh as in onDrawerOpened, so the header is filled without the user opening the
        // drawer.
        getUserTask.cancel(true);
        getUserTask = null;
        getUserTask = new GetUserTask();
        getUserTask.getUserInterface = this;
        getUserTask.execute(pf.readToken(this));

    }

    @Override
    public void GetUserResponseFinish(String result){
        // A null result means the lookup gave nothing usable, so a generic error dialog is shown
        // and no stored user data is touched.
        if(result != null){
            Log.d(TAG, result);
            saveUserInfo(result);
        }else{
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(this,R.string.generic_error_title,R.string.generic_error);
        }
    }

    public void saveUserInfo(String result){
        Log.i(TAG,result);
        PreferenceUtilities pf = new PreferenceUtilities();
        String id ="";
        String name="";
        String avatarurl="";
        String email="";
        String phone="";

        try {
            // Parsing stops at the first missing key. For example, a user with id 42, first_name
            // "Ana" and last_name "Ruiz" but no "avatar" ends with id "42", name "Ana Ruiz", email
            // and phone set, and avatarurl still "".
            JSONObject jo = new JSONObject(result);
            JSONObject uo = jo.getJSONObject("user");
            String first_name = uo.getString("first_name");
            String last_name = uo.getString("last_name");
            phone = uo.getString("phone");
            // Concatenating with "" turns the int into its text form, such as 42 into "42".
            id = id + uo.getInt("id");
            name= first_name + " " + last_name ;
            email = uo.getString("email");
            JSONObject ao = uo.getJSONObject("avatar");
            avatarurl= ao.getString("original_url");
            // This exact path marks a user without an uploaded avatar; the first entry of
            // authentication_profiles supplies the replacement image URL.
            if (avatarurl.equals("/avatars/original/missing.png")) {
                // No uploaded avatar: use the linked profile's image and upload it as the avatar
                JSONArray arr = uo.getJSONArray("authentication_profiles");
                JSONObject jObjTemp = arr.getJSONObject(0);
                avatarurl = jObjTemp.getString("profile_image_url");

                Glide.with(mContext)
                        .load(avatarurl)
                        .asBitmap()
                        .placeholder(R.drawable.default_cover_photo)
                        .into(new SimpleTarget<Bitmap>(420,420) {
                            // Glide calls this once the image is decoded at the 420 by 420 size
                            // requested above.
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // JPEG at quality 100, and Base64.DEFAULT inserts line breaks into
                                // the encoded text.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] byteArrayImage = baos.toByteArray();

                                String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

                                PreferenceUtilities pf = new PreferenceUtilities();
                                updateUserTask.cancel(true);
                                updateUserTask=null;
                                updateUserTask = new UpdateUserTask();
                                updateUserTask.updateUserInterface = HomeActivity.this;
                                // Token, four empty strings, then the image; the response goes to
                                // UpdateUserResponseFinish, which does nothing with it.
                                updateUserTask.execute(pf.readToken(mContext),"","","","",encodedImage);
                            }

                        });



            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These writes run even after a JSONException, storing whatever was parsed before it and
        // "" for the rest.
        pf.writeKeyValue(this, id, Constants.PREFERENCE_USER_UID);
        pf.writeKeyValue(this, name, Constants.PREFERENCE_USER_NAME);
        pf.writeKeyValue(this, avatarurl, Constants.PREFERENCE_USER_IMAGE);
        pf.writeKeyValue(this, email, Constants.PREFERENCE_USER_EMAIL);
        pf.writeKeyValue(this, phone, Constants.PREFERENCE_USER_PHONE);

        // For the fallback case the header shows the linked profile image, since avatarurl was
        // replaced above; any exception from the load is swallowed.
        try {
            Glide.with(this).load(avatarurl).bitmapTransform(new CropCircleTransformation(this)).placeholder(R.drawable.ic_account_circle_white_48dp).into(imageViewUser);
        } catch (Exception e){}

        textViewUser.setText(name);
    }
    /**
     * The avatar upload's result is received here and ignored.
     */
    @Override
    public void UpdateUserResponseFinish(String result){

    }

    @Override
    public void onBackPressed() {
         DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer; only when it is closed does it leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // An id matching none of the branches leaves this null, so newInstance throws, the catch
        // logs it, and the current fragment stays.
        Class fragmentClass = null;
        if (id == R.id.nav_venues) {
            textviewTitle.setText(R.string.app_name);
            fragmentClass = VenueListFragment.class;
        } else if (id == R.id.nav_history) {
            textviewTitle.setText(R.string.order_history);
            fragmentClass = OrderHistoryFragment.class;
        } else if (id == R.id.nav_payment) {
            textviewTitle.setText(R.string.title_payment);
            fragmentClass = CreditCardInfoActivityFragment.class;

        } else if (id == R.id.nav_settings) {
            textviewTitle.setText(R.string.action_settings);
            fragmentClass = AccountSettingsFragment.class;

        } else if (id == R.id.nav_rewards) {
            textviewTitle.setText(R.string.menu_rewards);
            fragmentClass = RewardsFragment.class;
        }

        try {
            // Each choice creates a new fragment instance through its no-argument constructor, so
            // no fragment state is kept between selections.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Below this version no custom view is set up and textviewTitle is left unassigned.
        if (android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
            ActionBar actionBar = getSupportActionBar();

            View v = getLayoutInflater().inflate(R.layout.actionbar_background, null);

            //Create layout params for the container view.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            textviewTitle= (TextView)v.findViewById(R.id.actionbar_textview);
            textviewTitle.setText(R.string.app_name);
            // The inflated layout replaces the standard title, which is turned off next so the two
            // do not show together.
            actionBar.setCustomView(v, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // A transparent drawable fills the icon slot so no app icon shows beside the centered
            // title.
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            actionBar.setIcon(colorDrawable);
            actionBar.setHomeButtonEnabled(true);
        }
    }

}
