/*
 * Shows a growing list of venues in a RecyclerView with endless scrolling and opens a venue's
 * detail screen when a row is tapped. The constructor attaches a scroll listener to the given
 * RecyclerView. That listener calls the OnLoadMoreListener when the user nears the end, and
 * isLoading blocks further calls until setLoaded is invoked. Null entries in venuesArray render as
 * a spinner row instead of a venue. A tap resets cart state, stores the venue's currency, and
 * starts VenueDetailActivity with the venue wrapped by Parceler.
 */
package com.caldeno.user.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.VenueDetailActivity;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.orders.CartItemsContent;
import com.caldeno.user.tasks.OnLoadMoreListener;

import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.parceler.Parcels;

public class VenueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "VenueAdapter";
    Context mContext;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    RecyclerView recyclerView;

    private LruCache<String, Bitmap> mMemoryCache;


    private OnLoadMoreListener onLoadMoreListener;
    private boolean isLoading;
    /**
     * How many rows before the end a load is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;


    private List<? extends Map<String, ?>> mData;
    /**
     * Held by reference, and may contain null, which marks a loading row; its indices are the
     * adapter positions.
     */
    public List<Venue> venuesArray;

    public static class VenueViewHolder extends RecyclerView.ViewHolder {


        TextView textViewName;
        TextView textViewAddress;
        ImageView venue_photo;
        TextView textViewDistance;
        TextView textViewVenueHappyHour;
        ImageView imageViewHappyHour;

        VenueViewHolder(View v) {
            super(v);

            textViewName = (TextView) v.findViewById(R.id.textViewName);
            textViewAddress = (TextView) v.findViewById(R.id.textViewAddress);
            venue_photo = (ImageView) v.findViewById(R.id.venue_photo);
            textViewDistance = (TextView) v.findViewById(R.id.textViewDistance);

            textViewVenueHappyHour = (TextView) v.findViewById(R.id.textViewVenueHappyHour);

            imageViewHappyHour = (ImageView) v.findViewById(R.id.imageViewHappyHour);


        }

    }


    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }


    /**
     * The RecyclerView must already have a LinearLayoutManager, since it is cast here and used
     * inside the scroll listener.
     */
    public VenueAdapter(RecyclerView mRecyclerView, Context context, List<Venue> venues) {

        venuesArray = venues;
        mContext = context;
        recyclerView = mRecyclerView;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // With 20 items and last visible position 15, 20 <= 15 + 5 triggers a load.
                // isLoading is set even when no listener is registered, so only setLoaded
                // re-enables loading.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });

    }



    @Override
    public int getItemViewType(int position) {
        // A null venue stands for the loading row.
        return venuesArray.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return venuesArray == null ? 0 : venuesArray.size();
    }


    /**
     * Must be called after each load completes, or the scroll listener never requests more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }


    @Override
    public void onClick(View v) {

        // Maps the tapped row view back to its list position; onCreateViewHolder registers this
        // adapter as the click listener of every venue row.
        int itemPosition = recyclerView.getChildLayoutPosition(v);
        venuesArray.get(itemPosition).getId();

        // Cart contents and the "limit_cart" preference are reset before the chosen venue's screen
        // starts.
        CartItemsContent.clearOrdersMenu();
        PreferenceUtilities mPref = new PreferenceUtilities();
        mPref.writeKeyValue(mContext, "false", "limit_cart");

        final Intent intent = new Intent(mContext, VenueDetailActivity.class);

        Bundle b = new Bundle();

        // Parceler wraps the Venue so it can be put into the Intent's extras under "venue".
        Parcelable wrapped = Parcels.wrap(venuesArray.get(itemPosition));
        b.putParcelable("venue", wrapped);
        intent.putExtras(b);
        // Stored under "currency", the key the add-on and order-status adapters read when choosing
        // the currency for prices.
        mPref.writeKeyValue(mContext,  venuesArray.get(itemPosition).getCurrency(), "currency");

        mContext.startActivity(intent);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {

            View v;
            if("com.caldeno.whitelabel.user".equals("com.caldeno.user"))
                v = LayoutInflater.from(mContext).inflate(R.layout.venue_list, parent, false);
            else
                v = LayoutInflater.from(mContext).inflate(R.layout.venue_list_whitelabel, parent, false);

            v.setOnClickListener(this);

            return new VenueViewHolder(v);

        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }
        // Reached only for a view type other than the two that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof VenueViewHolder) {
            VenueViewHolder mholder = (VenueViewHolder) holder;

            mholder.textViewName.setText(venuesArray.get(position).getName());
            mholder.textViewAddress.setText(venuesArray.get(position).getAddress());
            String distance_txt = mContext.getString(R.string.miles_km);

            // The unit is chosen by the localized string: if R.string.miles_km contains "kms" the
            // kilometre distance is used, otherwise miles. The value is rounded up, so 2.3 shows
            // as "3" followed by that string.
            if(distance_txt.contains("kms")){
                if(venuesArray.get(position).getDistanceKm() != null)
                    mholder.textViewDistance.setText(
                            (int)Math.ceil(venuesArray.get(position).getDistanceKm().doubleValue())+distance_txt);
            }else{
                if(venuesArray.get(position).getDistance() != null)
                    mholder.textViewDistance.setText(
                            (int)Math.ceil(venuesArray.get(position).getDistance().doubleValue())+distance_txt);
            }

            mholder.textViewName.setText(venuesArray.get(position).getName());
            String photo_venue = "";

            try {
                if("com.caldeno.whitelabel.user".equals("com.caldeno.user"))
                    photo_venue = venuesArray.get(position).getListViewPhoto().getOriginalUrl();
                else
                    photo_venue = venuesArray.get(position).getCoverPhoto().getOriginalUrl();
            } catch (Exception e) {
                // Any failure while reading the photo, such as a missing photo object, falls back
                // to an empty URL.
                photo_venue = "";
            }

            // Glide loads the image asynchronously, showing default_cover_photo until it arrives,
            // and rounds the corners with radius 15 and margin 0.
            Glide.with(mContext)
                    .load(photo_venue)
                    .placeholder(R.drawable.default_cover_photo)
                    .dontAnimate()
                    .bitmapTransform(new RoundedCornersTransformation(mContext, 15, 0))
                    .into(mholder.venue_photo);

            // Visibility is reset first because holders are reused; the miles distance alone
            // decides whether the view is hidden, even when kilometres are shown.
            mholder.textViewDistance.setVisibility(View.VISIBLE);
            if(venuesArray.get(position).getDistance() == null)
                mholder.textViewDistance.setVisibility(View.GONE);

            // INVISIBLE keeps the happy-hour badge's space, so venue rows keep the same layout
            // whether or not the badge shows.
            if (!venuesArray.get(position).getHappyHour()) {
                mholder.textViewVenueHappyHour.setVisibility(View.INVISIBLE);
                mholder.imageViewHappyHour.setVisibility(View.INVISIBLE);
            } else {
                mholder.textViewVenueHappyHour.setVisibility(View.VISIBLE);
                mholder.imageViewHappyHour.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row shows a spinning progress bar with no fixed progress.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }


    } //onBindViewHolder


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }


}
