/*
 * Binds AddMembershipActivity's save button and membership field by id, and sends save-button
 * clicks to submit. unbind clears both fields and the button's listener, and may be called only
 * once.
 */
package com.caldeno.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AddMembershipActivity_ViewBinding implements Unbinder {
  private AddMembershipActivity target;

  private View view2131296337;

  @UiThread
  public AddMembershipActivity_ViewBinding(AddMembershipActivity target) {
    // Uses the activity window's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddMembershipActivity_ViewBinding(final AddMembershipActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.buttonSave, "field 'buttonSave' and method 'submit'");
    target.buttonSave = Utils.castView(view, R.id.buttonSave, "field 'buttonSave'", Button.class);
    view2131296337 = view;
    // The debouncing listener folds rapid repeated taps into a single call to submit.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submit(clicked);
      }
    });
    target.editTextMembership = Utils.findRequiredViewAsType(source, R.id.editTextMembership, "field 'editTextMembership'", TextInputEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddMembershipActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonSave = null;
    target.editTextMembership = null;

    // Removing the click listener releases its reference to the activity.
    view2131296337.setOnClickListener(null);
    view2131296337 = null;
  }
}
