package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

/**
 * A redeemed reward. It is only checked for null and logged.
 */
public class Reward {

	@SerializedName("id")
	private String id;

	@SerializedName("reward_type")
	private String rewardType;

	@SerializedName("amount")
	private int amount;

	@SerializedName("points_required")
	private int pointsRequired;

	@Override
 	public String toString(){
		return 
			"Reward{" + 
			"id = '" + id + '\'' + 
			",reward_type = '" + rewardType + '\'' + 
			",amount = '" + amount + '\'' + 
			",points_required = '" + pointsRequired + '\'' + 
			"}";
		}
}
