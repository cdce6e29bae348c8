/*
 * Describes a merchant's reward program as Gson reads it from JSON: the merchant's id and name, an
 * enabled flag, three labels for points, and the rewards on offer. It is not Parcelable, unlike
 * the menu models. RewardProgram holds one under merchant_reward_program.
 */
package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MerchantRewardProgram {

	/**
	 * This is a primitive int, so a missing merchant_id key leaves 0 rather than null.
	 */
	@SerializedName("merchant_id")
	private int merchantId;

	/**
	 * Three separate label strings for points; this class only stores them and chooses none of
	 * them itself.
	 */
	@SerializedName("point_name_none")
	private String pointNameNone;

	@SerializedName("enabled")
	private boolean enabled;

	@SerializedName("merchant_name")
	private String merchantName;

	@SerializedName("point_name_plural")
	private String pointNamePlural;

	@SerializedName("point_name_singular")
	private String pointNameSingular;

	@SerializedName("rewards")
	private List<RewardsItem> rewards;

	public void setPointNamePlural(String pointNamePlural){
		this.pointNamePlural = pointNamePlural;
	}

	public String getPointNamePlural(){
		return pointNamePlural;
	}

	public void setMerchantName(String merchantName){
		this.merchantName = merchantName;
	}

	public String getMerchantName(){
		return merchantName;
	}

	public void setMerchantId(int merchantId){
		this.merchantId = merchantId;
	}

	public int getMerchantId(){
		return merchantId;
	}

	public void setPointNameSingular(String pointNameSingular){
		this.pointNameSingular = pointNameSingular;
	}

	public String getPointNameSingular(){
		return pointNameSingular;
	}

	public void setPointNameNone(String pointNameNone){
		this.pointNameNone = pointNameNone;
	}

	public String getPointNameNone(){
		return pointNameNone;
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public boolean isEnabled(){
		return enabled;
	}

	public void setRewards(List<RewardsItem> rewards){
		this.rewards = rewards;
	}

	public List<RewardsItem> getRewards(){
		return rewards;
	}

	/**
	 * Every value, including the int and the boolean, is printed inside single quotes. So output
	 * such as merchant_id = '0' does not mean the field is a String.
	 */
	@Override
 	public String toString(){
		return 
			"MerchantRewardProgram{" + 
			"point_name_plural = '" + pointNamePlural + '\'' + 
			",merchant_name = '" + merchantName + '\'' + 
			",merchant_id = '" + merchantId + '\'' + 
			",point_name_singular = '" + pointNameSingular + '\'' + 
			",point_name_none = '" + pointNameNone + '\'' + 
			",enabled = '" + enabled + '\'' + 
			",rewards = '" + rewards + '\'' + 
			"}";
		}
}
