package com.caldeno.user.data.remote;

import com.caldeno.user.data.model.AddCardRequest;
import com.caldeno.user.data.model.AddCardResponse;
import com.caldeno.user.data.model.ConfigResponse;
import com.caldeno.user.data.model.GetCardsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Payment service API, relative to Constants.PAYMENT_BASE_URL.
 */
public interface PaymentService {

    @GET("v1/config")
    Call<ConfigResponse> getConfig();

    @GET("v1/cards")
    Call<GetCardsResponse> getCards();

    @POST("v1/cards")
    Call<AddCardResponse> addCard(@Body AddCardRequest request);

    @DELETE("v1/cards/{uuid}")
    Call<GetCardsResponse> deleteCard(@Path("uuid") String uuid);

    /**
     * A 2xx means no CVV is needed for the venue tree; a 404 means it must be entered again.
     */
    @GET("v1/cards/{uuid}/cvv")
    Call<GetCardsResponse> isCvvRequired(@Path("uuid") String uuid, @Query("tree") String tree);

    @PUT("v1/cards/{uuid}/cvv")
    Call<GetCardsResponse> updateCvv(@Path("uuid") String uuid, @Query("tree") String tree,
                                     @Body AddCardRequest request);
}
