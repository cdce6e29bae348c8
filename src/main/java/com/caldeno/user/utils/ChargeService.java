/*
 * Retrofit declaration that posts a card nonce in the request body to the charge endpoint and
 * expects no response body.
 */
package com.caldeno.user.utils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ChargeService {
    @POST("/chargeForCookie")
    Call<Void> charge(@Body ChargeRequest nonce);

    class ChargeRequest {
        final String nonce;

        ChargeRequest(String nonce) {
            this.nonce = nonce;
        }
    }

    /**
     * Shape for reading the message of an error reply.
     */
    class ChargeErrorResponse {
        String errorMessage;
    }
}
