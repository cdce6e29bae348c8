package com.caldeno.user.utils;

import retrofit2.Retrofit;

/**
 * Holder of the factory that keeps the charge service built on the app's Retrofit client.
 */
public final class ChargeCall {

    private ChargeCall() {
    }

    public static class Factory {

        private final ChargeService service;

        public Factory(Retrofit retrofit) {
            service = retrofit.create(ChargeService.class);
        }
    }
}
