package com.caldeno.user.data.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caldeno.user.Constants;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for a base URL and hands out the Caldeno API service.
 */
public class CaldenoClient {

    public static Retrofit getClient(Context context) {
        return getClient(context, Constants.CALDENO_BASE_URL);
    }

    public static CaldenoService getCaldenoService(Context context) {
        return getClient(context).create(CaldenoService.class);
    }

    static Retrofit getClient(Context context, String baseUrl) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(context))
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                // Answers on the main thread, as Retrofit does on a device (off a device it picks no executor).
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
