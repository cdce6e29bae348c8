/*
 * Wires AddAddressActivity's views and its save-button click to the activity's fields and submit
 * method, and clears them again on unbind. The constructor looks up each view by id under a root
 * view and throws if a view is missing or of the wrong type. The save button's view is kept in a
 * field so unbind can remove its listener.
 */
package com.caldeno.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AddAddressActivity_ViewBinding implements Unbinder {
  private AddAddressActivity target;

  private View view2131296337;

  @UiThread
  public AddAddressActivity_ViewBinding(AddAddressActivity target) {
    // The single-argument form uses the activity window's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddAddressActivity_ViewBinding(final AddAddressActivity target, View source) {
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
    target.linearLayoutAddress1 = Utils.findRequiredViewAsType(source, R.id.linearLayoutAddress1, "field 'linearLayoutAddress1'", LinearLayout.class);
    target.linearLayoutAddress2 = Utils.findRequiredViewAsType(source, R.id.linearLayoutAddress2, "field 'linearLayoutAddress2'", LinearLayout.class);
    target.editTextOp1 = Utils.findRequiredViewAsType(source, R.id.editTextOp1, "field 'editTextOp1'", TextInputEditText.class);
    target.editTextOp2 = Utils.findRequiredViewAsType(source, R.id.editTextOp2, "field 'editTextOp2'", TextInputEditText.class);
    target.editTextNote = Utils.findRequiredViewAsType(source, R.id.editTextNote, "field 'editTextNote'", TextInputEditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AddAddressActivity target = this.target;
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonSave = null;
    target.linearLayoutAddress1 = null;
    target.linearLayoutAddress2 = null;
    target.editTextOp1 = null;
    target.editTextOp2 = null;
    target.editTextNote = null;

    // Removing the listener drops its reference to the activity along with the other cleared
    // fields.
    view2131296337.setOnClickListener(null);
    view2131296337 = null;
  }
}
