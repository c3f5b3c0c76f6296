/*
 * Gives typed access to the four buttons of the dialog_prro_period layout: cancel, confirm, from
 * and to. inflate builds the tree and hands its root to bind, which finds each button by id and
 * throws an error naming the first one that is absent.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;

public final class DialogPrroPeriodBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPeriodCancel;

  @NonNull
  public final MaterialButton btnPeriodConfirm;

  @NonNull
  public final MaterialButton btnPeriodFrom;

  @NonNull
  public final MaterialButton btnPeriodTo;

  /**
   * Private, so a binding exists only after bind has found all four buttons.
   */
  private DialogPrroPeriodBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnPeriodCancel, @NonNull MaterialButton btnPeriodConfirm,
      @NonNull MaterialButton btnPeriodFrom, @NonNull MaterialButton btnPeriodTo) {
    this.rootView = rootView;
    this.btnPeriodCancel = btnPeriodCancel;
    this.btnPeriodConfirm = btnPeriodConfirm;
    this.btnPeriodFrom = btnPeriodFrom;
    this.btnPeriodTo = btnPeriodTo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrroPeriodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrroPeriodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but attaching is left to the addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_prro_period, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrroPeriodBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If btn_period_from is missing but cancel and confirm exist, the block is left with id set to
    // btn_period_from, and btn_period_to is never looked up.
    missingId: {
      id = R.id.btn_period_cancel;
      MaterialButton btnPeriodCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodCancel == null) {
        break missingId;
      }

      id = R.id.btn_period_confirm;
      MaterialButton btnPeriodConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodConfirm == null) {
        break missingId;
      }

      id = R.id.btn_period_from;
      MaterialButton btnPeriodFrom = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodFrom == null) {
        break missingId;
      }

      id = R.id.btn_period_to;
      MaterialButton btnPeriodTo = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodTo == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a FrameLayout fails with
      // ClassCastException, and only after all four buttons were found.
      return new DialogPrroPeriodBinding((FrameLayout) rootView, btnPeriodCancel, btnPeriodConfirm,
          btnPeriodFrom, btnPeriodTo);
    }
    // In that example the message ends in id/btn_period_from, the name getResourceName gives for
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
