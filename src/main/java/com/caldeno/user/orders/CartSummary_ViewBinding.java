/*
 * Binds a CartSummary screen to its layout with Butterknife. The constructor looks up each view by
 * id, stores it in the target's field and hooks the two click handlers, and unbind reverses all of
 * that. Lookups fail at once when a view is missing. The two clickable views are kept in fields so
 * that their listeners can be removed later, and each binding can be unbound only once.
 */
package com.caldeno.user.orders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caldeno.user.R;

public class CartSummary_ViewBinding implements Unbinder {
  private CartSummary target;

  private View view2131296572;

  private View view2131296323;

  @UiThread
  public CartSummary_ViewBinding(CartSummary target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CartSummary_ViewBinding(final CartSummary target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, naming this field and method, if the id is
    // absent from the layout.
    view = Utils.findRequiredView(source, R.id.linearLayoutButtonFulFillment, "field 'linearLayoutButtonFulFillment' and method 'openFulFillment'");
    target.linearLayoutButtonFulFillment = Utils.castView(view, R.id.linearLayoutButtonFulFillment, "field 'linearLayoutButtonFulFillment'", LinearLayout.class);
    view2131296572 = view;
    // The debouncing listener drops clicks that arrive before it re-enables itself on the main
    // thread, so rapid repeat taps do not each reach openFulFillment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openFulFillment(clicked);
      }
    });
    target.textViewFulFillment = Utils.findRequiredViewAsType(source, R.id.textViewFulFillment, "field 'textViewFulFillment'", TextView.class);
    target.textViewFulFillment2 = Utils.findRequiredViewAsType(source, R.id.textViewFulFillment2, "field 'textViewFulFillment2'", TextView.class);
    target.linearLayoutDelivery = Utils.findRequiredViewAsType(source, R.id.linearLayoutDelivery, "field 'linearLayoutDelivery'", LinearLayout.class);
    target.textViewDeliveryAmount = Utils.findRequiredViewAsType(source, R.id.textViewDeliveryAmount, "field 'textViewDeliveryAmount'", TextView.class);
    target.textViewTextMembership = Utils.findRequiredViewAsType(source, R.id.textViewTextMembership, "field 'textViewTextMembership'", TextView.class);
    target.linearLayoutMembership = Utils.findRequiredViewAsType(source, R.id.linearLayoutMembership, "field 'linearLayoutMembership'", LinearLayout.class);
    target.linearLayoutRewards = Utils.findRequiredViewAsType(source, R.id.linearLayoutRewards, "field 'linearLayoutRewards'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.buttonApplyReward, "field 'buttonApplyReward' and method 'applyReward'");
    target.buttonApplyReward = Utils.castView(view, R.id.buttonApplyReward, "field 'buttonApplyReward'", Button.class);
    view2131296323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.applyReward(clicked);
      }
    });
    target.textViewTextCurrentRewards = Utils.findRequiredViewAsType(source, R.id.textViewTextCurrentRewards, "field 'textViewTextCurrentRewards'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is set to null before the fields are cleared, so a second call finds null and throws
    // instead of clearing twice.
    CartSummary target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linearLayoutButtonFulFillment = null;
    target.textViewFulFillment = null;
    target.textViewFulFillment2 = null;
    target.linearLayoutDelivery = null;
    target.textViewDeliveryAmount = null;
    target.textViewTextMembership = null;
    target.linearLayoutMembership = null;
    target.linearLayoutRewards = null;
    target.buttonApplyReward = null;
    target.textViewTextCurrentRewards = null;

    // Removing the listeners stops the views from calling back into the target after unbinding.
    view2131296572.setOnClickListener(null);
    view2131296572 = null;
    view2131296323.setOnClickListener(null);
    view2131296323 = null;
  }
}
