/*
 * Retrofit builds the requests from these annotations. Relative paths are appended to the base
 * URL's path, {id} is replaced by the @Path argument, and the Gson converter turns @Body objects
 * into JSON. Each method returns a Call that runs only when it is executed or enqueued. Calls
 * typed ResponseBody leave the answer unparsed.
 */
package com.caldeno.user.data.remote;

import com.caldeno.user.data.model.ApplyDiscountRequest;
import com.caldeno.user.data.model.CreditCardTokens;
import com.caldeno.user.data.model.NewAddressRequest;
import com.caldeno.user.data.model.NewOrderRequest;
import com.caldeno.user.data.model.UserAddress;
import com.caldeno.user.data.model.VenueResponse;
import com.caldeno.user.data.model.VenuesResponse;
import com.caldeno.user.data.model.menus.GetMenuResponse;
import com.caldeno.user.data.model.rewards.RedeemRewardResponse;
import com.caldeno.user.data.model.rewards.RewardsResponse;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Caldeno user API, relative to Constants.CALDENO_BASE_URL. Null query values are left out.
 */
public interface CaldenoService {

    /**
     * Every parameter is text, so a caller passing 2 as page sends page=2; lat and lon are also
     * sent as strings.
     */
    @GET("v1/venues")
    Call<VenuesResponse> getVenues(@Query("page") String page, @Query("search") String query,
                                   @Query("merchant_id") String merchantId,
                                   @Query("latitude") String lat, @Query("longitude") String lon);

    /**
     * The id is URL-encoded into the path, so an id of 7 requests v1/venues/7.
     */
    @GET("v1/venues/{id}")
    Call<VenueResponse> getVenue(@Path("id") String id);

    /**
     * The url is the venue's absolute urls.menu.
     */
    @GET
    Call<GetMenuResponse> getMenu(@Url String url);

    @POST("v1/orders/discount")
    Call<ResponseBody> applyDiscount(@Body ApplyDiscountRequest request);

    @POST("v1/orders")
    Call<ResponseBody> newOrder(@Body NewOrderRequest request);

    @POST("v1/addresses")
    Call<ResponseBody> newAddress(@Body NewAddressRequest request);

    @GET("v1/addresses")
    Call<List<UserAddress>> getAddresses(@Query("venue_id") String venueId);

    /**
     * The answer body is not read; AddressesActivity checks only the status code.
     */
    @DELETE("v1/addresses/{id}")
    Call<ResponseBody> deleteAddress(@Path("id") String id);

    @GET("v1/credit-card")
    Call<CreditCardTokens> getStripeTokens(@Query("merchant_id") String merchantId);

    /**
     * Sends only the merchant, with no card id, and parses the answer as a CreditCardTokens.
     */
    @DELETE("v1/credit-card")
    Call<CreditCardTokens> deleteStripeToken(@Query("merchant_id") String merchantId);

    @GET("v1/rewards")
    Call<RewardsResponse> getRewards(@Query("merchant_id") String merchantId);

    @POST("v1/rewards/enrollment")
    Call<RewardsResponse> enrollRewards(@Query("merchant_id") String merchantId);

    /**
     * Takes no parameters and no body, so the request is a bare POST.
     */
    @POST("v1/rewards/redemption")
    Call<RedeemRewardResponse> redeemRewards();

    @DELETE("v1/rewards/redemption")
    Call<RedeemRewardResponse> removeRewards();
}
