/*
 * Wires the activity's annotated fields and click method to real views. The constructor finds
 * buttonSave and editTextDescription under a root view and stores them in the target's fields. It
 * routes clicks on the button to submit. unbind undoes all of this and can run only once.
 */
package com.caldeno.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VehicleDescriptionActivity_ViewBinding implements Unbinder {
  private VehicleDescriptionActivity target;

  private View buttonSaveView;

  @UiThread
  public VehicleDescriptionActivity_ViewBinding(VehicleDescriptionActivity target) {
    // Uses the window's decor view as the root, so it must run after setContentView or the
    // required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VehicleDescriptionActivity_ViewBinding(final VehicleDescriptionActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing under source; the text only labels the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.buttonSave, "field 'buttonSave' and method 'submit'");
    target.buttonSave = Utils.castView(view, R.id.buttonSave, "field 'buttonSave'", Button.class);
    buttonSaveView = view;
    // The debouncing listener drops a rapid second tap, so submit, which finishes the activity, is
    // not run twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit(p0);
      }
    });
    target.editTextDescription = Utils.findRequiredViewAsType(source, R.id.editTextDescription, "field 'editTextDescription'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VehicleDescriptionActivity target = this.target;
    // target is cleared next, so a second unbind call lands here and throws instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonSave = null;
    target.editTextDescription = null;

    // Removing the listener stops the button from keeping the activity reachable through the
    // anonymous class after unbind.
    buttonSaveView.setOnClickListener(null);
    buttonSaveView = null;
  }
}
