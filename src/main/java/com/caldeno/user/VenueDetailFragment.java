/*
 * Reads a Parceler-wrapped Venue from its arguments under "venue" and fills the detail layout with
 * it. It sets the text fields and shows the menu button only when the venue has a menu URL. It
 * loads the cover image with Glide while a spinner runs and hides the happy-hour views when the
 * venue has none. Without that argument mItem stays null and the layout is returned unfilled.
 */
package com.caldeno.user;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.caldeno.user.data.model.Venue;

import org.parceler.Parcels;

public class VenueDetailFragment extends Fragment {
  private static final String TAG = "VenueDetailFragment";


  public static final String ARG_ITEM_ID = "item_id";

  private Venue mItem;

  /**
   * The framework recreates fragments through a public no-argument constructor, so the data must
   * travel in the arguments bundle, not in constructor parameters.
   */
  public VenueDetailFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only the key is checked; the fragment must be created with an arguments bundle, as the
    // hosting activity does.
    if (getArguments().containsKey("venue")) {
      Parcelable venueWrapped = getArguments().getParcelable("venue");
      mItem = Parcels.unwrap(venueWrapped);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_venue_detail, container, false);

    if (mItem != null) {
      ((TextView) rootView.findViewById(R.id.venue_detail_name)).setText(mItem.getName());
      ((TextView) rootView.findViewById(R.id.venue_detail_address)).setText(
          mItem.getAddress());
      ((TextView) rootView.findViewById(R.id.venue_detail_phone)).setText(
          mItem.getPhone());

      ((TextView) rootView.findViewById(R.id.venue_detail_description)).setText(
          mItem.getDescription());

      // A null urls object, a null menu URL or an empty one all hide the button; INVISIBLE still
      // reserves its space, so the layout does not shift.
      if((mItem.getUrls() != null) && (mItem.getUrls().getMenu() != null) && !mItem.getUrls().getMenu().equals("")){
        ((Button) rootView.findViewById(R.id.venuemenubutton)).setVisibility(View.VISIBLE);
      }else{
        ((Button) rootView.findViewById(R.id.venuemenubutton)).setVisibility(View.INVISIBLE);
      }

      ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewVenueDetail);
      final ProgressBar progressBar =
              (ProgressBar) rootView.findViewById(R.id.progress);

      // Venues without a cover photo fall back to the placeholder.
      String url = "";
      // The catch swallows any failure while reading the URL, such as a missing cover photo, and
      // leaves url empty.
      try {
        url = mItem.getCoverPhoto().getOriginalUrl();
      } catch (Exception ex) {
      }

      Glide
              .with(getActivity())
              .load(url)
              .placeholder(
                      R.drawable.default_cover_photo)
              .dontAnimate()
              .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                  // Hiding the spinner on both failure and success means it never keeps spinning
                  // over the placeholder.
                  progressBar.setVisibility(View.GONE);
                  // Returning false lets Glide finish its normal handling, so the image or
                  // placeholder is still set on the view.
                  return false;
                }    @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                  progressBar.setVisibility(View.GONE);
                  return false;
                }
              })
              .into(imageView);

      ImageView happyHourIcon = (ImageView) rootView.findViewById(R.id.imageViewVenueDetailHappyHour);
      TextView happyHourText = (TextView) rootView.findViewById(R.id.venue_detail_happy_hour);
      // Only the hidden case is handled; the icon and text otherwise keep whatever visibility the
      // layout gives them.
      if (!mItem.getHappyHour()) {
        // hide HH icon & wording
        happyHourIcon.setVisibility(View.INVISIBLE);
        happyHourText.setVisibility(View.INVISIBLE);
      }
    }

    return rootView;
  }
}
