/*
 * Declares the one card-vault call, which posts an add-card request and returns the vault's
 * add-card response.
 */
package com.caldeno.user.data.remote;

import com.caldeno.user.data.model.SpreedlyRequestAddCard;
import com.caldeno.user.data.model.SpreedlyResponseAddCard;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Card vault API, relative to Constants.SPREEDLY_BASE_URL.
 */
public interface SpreedlyService {

    /**
     * With no leading slash, Retrofit resolves the path under the base URL's path; environment_key
     * goes as a query parameter and the request as the body.
     */
    @POST("v1/payment_methods.json")
    Call<SpreedlyResponseAddCard> createSpreedlyToken(@Query("environment_key") String environmentKey,
                                                      @Body SpreedlyRequestAddCard request);
}
