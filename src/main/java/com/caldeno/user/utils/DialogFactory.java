package com.caldeno.user.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.caldeno.user.R;

/**
 * Builds the blocking, transparent progress dialog shown while a request runs.
 */
public class DialogFactory {

    /**
     * Not shown yet: callers call show(), then hide() or dismiss().
     */
    public static ProgressDialog createProgressLoading(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setMessage("");
        progressDialog.setTitle("");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return progressDialog;
    }
}
