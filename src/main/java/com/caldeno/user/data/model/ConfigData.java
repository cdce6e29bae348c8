/*
 * Gson model holding one configuration value read from the JSON field spreedly_environment_key;
 * @Expose lets it take part when Gson is set to handle only exposed fields.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigData {

    @SerializedName("spreedly_environment_key")
    @Expose
    private String spreedlyEnvironmentKey;

    /**
     *
     * @return
     * The spreedlyEnvironmentKey
     */
    public String getSpreedlyEnvironmentKey() {
        return spreedlyEnvironmentKey;
    }

    /**
     *
     * @param spreedlyEnvironmentKey
     * The spreedly_environment_key
     */
    public void setSpreedlyEnvironmentKey(String spreedlyEnvironmentKey) {
        this.spreedlyEnvironmentKey = spreedlyEnvironmentKey;
    }


}
