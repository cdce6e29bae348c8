/*
 * Top-level wrapper that Gson fills from a JSON body whose reward_program key holds the
 * RewardProgram; a missing key leaves it null.
 */
package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

public class RewardsResponse {

	@SerializedName("reward_program")
	private RewardProgram rewardProgram;

	public void setRewardProgram(RewardProgram rewardProgram){
		this.rewardProgram = rewardProgram;
	}

	public RewardProgram getRewardProgram(){
		return rewardProgram;
	}

	@Override
 	public String toString(){
		return 
			"RewardsResponse{" + 
			"reward_program = '" + rewardProgram + '\'' + 
			"}";
		}
}
