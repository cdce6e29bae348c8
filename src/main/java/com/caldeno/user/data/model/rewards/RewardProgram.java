/*
 * Holds point counts, a progress figure, an enrolment flag, a loosely typed rewards list and the
 * merchant program details as Gson reads them from JSON. RewardsResponse wraps it under
 * reward_program.
 */
package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RewardProgram {

	/**
	 * Each int field defaults to 0 when its key is missing from the JSON.
	 */
	@SerializedName("total_points")
	private int totalPoints;

	/**
	 * Kept as the whole int received. Nothing here derives it from currentPoints and totalPoints,
	 * so it need not agree with them.
	 */
	@SerializedName("progress_percentage")
	private int progressPercentage;

	@SerializedName("current_points")
	private int currentPoints;

	@SerializedName("enrolled")
	private boolean enrolled;

	/**
	 * Declared as List<Object>, so Gson fills it with generic forms, such as maps for JSON objects
	 * and Double for numbers, not RewardsItem instances.
	 */
	@SerializedName("rewards")
	private List<Object> rewards;

	@SerializedName("merchant_reward_program")
	private MerchantRewardProgram merchantRewardProgram;

	public void setTotalPoints(int totalPoints){
		this.totalPoints = totalPoints;
	}

	public int getTotalPoints(){
		return totalPoints;
	}

	public void setProgressPercentage(int progressPercentage){
		this.progressPercentage = progressPercentage;
	}

	public int getProgressPercentage(){
		return progressPercentage;
	}

	public void setCurrentPoints(int currentPoints){
		this.currentPoints = currentPoints;
	}

	public int getCurrentPoints(){
		return currentPoints;
	}

	public void setEnrolled(boolean enrolled){
		this.enrolled = enrolled;
	}

	public boolean isEnrolled(){
		return enrolled;
	}

	public void setRewards(List<Object> rewards){
		this.rewards = rewards;
	}

	public List<Object> getRewards(){
		return rewards;
	}

	public void setMerchantRewardProgram(MerchantRewardProgram merchantRewardProgram){
		this.merchantRewardProgram = merchantRewardProgram;
	}

	public MerchantRewardProgram getMerchantRewardProgram(){
		return merchantRewardProgram;
	}

	@Override
 	public String toString(){
		return 
			"RewardProgram{" + 
			"total_points = '" + totalPoints + '\'' + 
			",progress_percentage = '" + progressPercentage + '\'' + 
			",current_points = '" + currentPoints + '\'' + 
			",enrolled = '" + enrolled + '\'' + 
			",rewards = '" + rewards + '\'' + 
			",merchant_reward_program = '" + merchantRewardProgram + '\'' + 
			"}";
		}
}
