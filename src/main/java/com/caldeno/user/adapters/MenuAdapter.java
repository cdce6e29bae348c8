/*
 * A SimpleAdapter under its own name that adds no behaviour, so binding works exactly as in the
 * base class.
 */
package com.caldeno.user.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends SimpleAdapter {

    public MenuAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);


    }


}
