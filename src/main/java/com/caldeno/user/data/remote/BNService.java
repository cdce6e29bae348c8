/*
 * One GET whose two arguments become the member_number and other_id query parameters; 123 and abc
 * give v1/members?member_number=123&other_id=abc.
 */
package com.caldeno.user.data.remote;

import com.caldeno.user.data.model.MembershipResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Membership API, relative to Constants.BN_BASE_URL.
 */
public interface BNService {

    @GET("v1/members")
    Call<MembershipResponse> checkMembership(@Query("member_number") String memberNumber,
                                             @Query("other_id") String otherId);
}
