/*
 * Describes one reward within a merchant program as Gson reads it. It holds the reward's type,
 * amount and point cost, flags for enabled and redeemable, and links to the program and to a menu
 * item. MerchantRewardProgram keeps a list of these.
 */
package com.caldeno.user.data.model.rewards;

import com.google.gson.annotations.SerializedName;

public class RewardsItem {

	@SerializedName("redeemable")
	private boolean redeemable;

	@SerializedName("amount")
	private int amount;

	/**
	 * Typed as Object, so Gson gives null for a JSON null, a String for text and a Double for any
	 * number. Callers must check the runtime type before using it.
	 */
	@SerializedName("menu_item_id")
	private Object menuItemId;

	@SerializedName("reward_type")
	private String rewardType;

	@SerializedName("merchant_reward_program_id")
	private int merchantRewardProgramId;

	@SerializedName("id")
	private String id;

	/**
	 * Stored as given. Nothing here compares it with a point balance or derives redeemable from
	 * it.
	 */
	@SerializedName("points_required")
	private int pointsRequired;

	@SerializedName("enabled")
	private boolean enabled;

	public void setRedeemable(boolean redeemable){
		this.redeemable = redeemable;
	}

	public boolean isRedeemable(){
		return redeemable;
	}

	public void setAmount(int amount){
		this.amount = amount;
	}

	public int getAmount(){
		return amount;
	}

	public void setMenuItemId(Object menuItemId){
		this.menuItemId = menuItemId;
	}

	public Object getMenuItemId(){
		return menuItemId;
	}

	public void setRewardType(String rewardType){
		this.rewardType = rewardType;
	}

	public String getRewardType(){
		return rewardType;
	}

	public void setMerchantRewardProgramId(int merchantRewardProgramId){
		this.merchantRewardProgramId = merchantRewardProgramId;
	}

	public int getMerchantRewardProgramId(){
		return merchantRewardProgramId;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getId(){
		return id;
	}

	public void setPointsRequired(int pointsRequired){
		this.pointsRequired = pointsRequired;
	}

	public int getPointsRequired(){
		return pointsRequired;
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public boolean isEnabled(){
		return enabled;
	}

	@Override
 	public String toString(){
		return 
			"RewardsItem{" + 
			"redeemable = '" + redeemable + '\'' + 
			",amount = '" + amount + '\'' + 
			",menu_item_id = '" + menuItemId + '\'' + 
			",reward_type = '" + rewardType + '\'' + 
			",merchant_reward_program_id = '" + merchantRewardProgramId + '\'' + 
			",id = '" + id + '\'' + 
			",points_required = '" + pointsRequired + '\'' + 
			",enabled = '" + enabled + '\'' + 
			"}";
		}
}
