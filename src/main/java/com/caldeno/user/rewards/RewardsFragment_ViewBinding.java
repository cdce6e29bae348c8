/*
 * Links a RewardsFragment to its inflated view: the constructor looks up each annotated view by id
 * and assigns it to the fragment's field, and it routes clicks on buttonJoin to submit. unbind
 * undoes this by setting those fields to null and removing the click listener. ButterKnife.bind in
 * the fragment finds this class by its name.
 */
package com.caldeno.user.rewards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldeno.user.R;

public class RewardsFragment_ViewBinding implements Unbinder {
  private RewardsFragment target;

  private View buttonJoinView;

  @UiThread
  public RewardsFragment_ViewBinding(final RewardsFragment target, View source) {
    this.target = target;

    View view;
    target.enrolledUser = Utils.findRequiredViewAsType(source, R.id.enrolledUser, "field 'enrolledUser'", LinearLayout.class);
    target.unenrolledUser = Utils.findRequiredViewAsType(source, R.id.unenrolledUser, "field 'unenrolledUser'", LinearLayout.class);
    target.textViewEarnRewards = Utils.findRequiredViewAsType(source, R.id.textViewEarnRewards, "field 'textViewEarnRewards'", TextView.class);
    target.textViewEarnRewardsDescription = Utils.findRequiredViewAsType(source, R.id.textViewEarnRewardsDescription, "field 'textViewEarnRewardsDescription'", TextView.class);
    target.textViewNextReward = Utils.findRequiredViewAsType(source, R.id.textViewNextReward, "field 'textViewNextReward'", TextView.class);
    target.textViewNextRewardLine1 = Utils.findRequiredViewAsType(source, R.id.textViewNextRewardLine1, "field 'textViewNextRewardLine1'", TextView.class);
    target.textViewNextRewardLine2 = Utils.findRequiredViewAsType(source, R.id.textViewNextRewardLine2, "field 'textViewNextRewardLine2'", TextView.class);
    target.textViewCurrentReward = Utils.findRequiredViewAsType(source, R.id.textViewCurrentReward, "field 'textViewCurrentReward'", TextView.class);
    target.background_bottle = Utils.findRequiredViewAsType(source, R.id.background_bottle, "field 'background_bottle'", LinearLayout.class);
    target.imageViewBottle = Utils.findRequiredViewAsType(source, R.id.imageViewBottle, "field 'imageViewBottle'", ImageView.class);
    // The button is kept in a field so unbind can remove its listener later.
    view = Utils.findRequiredView(source, R.id.buttonJoin, "method 'submit'");
    buttonJoinView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a quick double
    // tap sends one enroll request instead of two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submit(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RewardsFragment target = this.target;
    // unbind may run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.enrolledUser = null;
    target.unenrolledUser = null;
    target.textViewEarnRewards = null;
    target.textViewEarnRewardsDescription = null;
    target.textViewNextReward = null;
    target.textViewNextRewardLine1 = null;
    target.textViewNextRewardLine2 = null;
    target.textViewCurrentReward = null;
    target.background_bottle = null;
    target.imageViewBottle = null;

    // Removing the listener stops the button from calling submit on a fragment whose fields are
    // now null.
    buttonJoinView.setOnClickListener(null);
    buttonJoinView = null;
  }
}
