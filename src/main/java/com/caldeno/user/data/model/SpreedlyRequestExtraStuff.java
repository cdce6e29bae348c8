/*
 * Gson model for the extra_stuff object of a request, holding a single string under
 * some_other_things; the response side uses its own matching class, SpreedlyResponseExtraStuff.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyRequestExtraStuff {

    @SerializedName("some_other_things")
    @Expose
    private String someOtherThings;

    /**
     *
     * @return
     * The someOtherThings
     */
    public String getSomeOtherThings() {
        return someOtherThings;
    }

    /**
     *
     * @param someOtherThings
     * The some_other_things
     */
    public void setSomeOtherThings(String someOtherThings) {
        this.someOtherThings = someOtherThings;
    }

}
