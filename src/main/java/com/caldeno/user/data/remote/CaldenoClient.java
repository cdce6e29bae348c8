package com.caldeno.user.data.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.caldeno.user.Constants;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients, one per base URL, and hands out the Caldeno API service.
 */
public class CaldenoClient {

    private static final Map<String, Retrofit> clients = new HashMap<>();
    /**
     * The application context the cached clients read the token from. A new one drops the cache.
     */
    private static Context clientsContext;

    public static Retrofit getClient(Context context) {
        return getClient(context, Constants.CALDENO_BASE_URL);
    }

    public static CaldenoService getCaldenoService(Context context) {
        return getClient(context).create(CaldenoService.class);
    }

    static synchronized Retrofit getClient(Context context, String baseUrl) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != clientsContext) {
            clients.clear();
            clientsContext = appContext;
        }
        Retrofit retrofit = clients.get(baseUrl);
        if (retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor(appContext))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    // Answers on the main thread, as Retrofit does on a device (off a device it picks no executor).
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            clients.put(baseUrl, retrofit);
        }
        return retrofit;
    }
}
