/*
 * Wraps the single object that Gson reads from the reward key of a JSON body.
 */
package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

public class RedeemRewardResponse {

	@SerializedName("reward")
	private Reward reward;

	public void setReward(Reward reward){
		this.reward = reward;
	}

	public Reward getReward(){
		return reward;
	}

	@Override
 	public String toString(){
		return 
			"RedeemRewardResponse{" + 
			"reward = '" + reward + '\'' + 
			"}";
		}
}
