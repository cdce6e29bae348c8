package com.caldeno.user.data.model.rewards;

/** A redeemed reward: the same JSON object as a program's RewardsItem. */
public class Reward extends RewardsItem {}
