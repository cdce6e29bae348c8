package com.caldeno.user.data.remote;

import android.content.Context;

import com.caldeno.user.Constants;
import com.caldeno.user.PreferenceUtilities;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers the tasks send by hand: the raw stored token as Authorization, the device
 * language, the package name and a JSON Accept.
 */
public class HeaderInterceptor implements Interceptor {

    private final Context mContext;

    public HeaderInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .header("CaldeNo-Package-Name", Constants.PACKAGE_NAME_HEADER);
        String token = new PreferenceUtilities().readToken(mContext);
        if (token != null) {
            builder.header("Authorization", token);
        }
        return chain.proceed(builder.build());
    }
}
