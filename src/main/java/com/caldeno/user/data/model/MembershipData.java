/*
 * Holds the four text fields of a membership answer, each with a getter and a setter, which Gson
 * fills from the appname, membernumber, member and message keys.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MembershipData {

    @SerializedName("appname")
    private String appname;
    @SerializedName("membernumber")
    private String membernumber;
    @SerializedName("member")
    private String member;
    @SerializedName("message")
    private String message;

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppname() {
        return appname;
    }

    public void setMembernumber(String membernumber) {
        this.membernumber = membernumber;
    }

    public String getMembernumber() {
        return membernumber;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getMember() {
        return member;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Prints every field, including membernumber.
     */
    @Override
    public String toString() {
        // Concatenation turns null fields into the text null, so an unset member prints member =
        // 'null'.
        return
                "MembershipData{" +
                        "appname = '" + appname + '\'' +
                        ",membernumber = '" + membernumber + '\'' +
                        ",member = '" + member + '\'' +
                        ",message = '" + message + '\'' +
                        "}";
    }
}
