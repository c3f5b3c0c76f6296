/*
 * Exposes the three MaterialButtons and the TextView of the dialog_change_cashbox layout as final
 * fields on one object. inflate creates the views and calls bind. bind checks the four ids in
 * order and builds the binding only when all of them resolve, casting the root to FrameLayout. A
 * missing child stops binding with a NullPointerException that names its resource id.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;

public final class DialogChangeCashboxBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCash;

  @NonNull
  public final MaterialButton btnCreditBank;

  @NonNull
  public final MaterialButton btnCreditCash;

  @NonNull
  public final TextView textView;

  /**
   * Reached only from bind, with all four views already found under the root.
   */
  private DialogChangeCashboxBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCash, @NonNull MaterialButton btnCreditBank,
      @NonNull MaterialButton btnCreditCash, @NonNull TextView textView) {
    this.rootView = rootView;
    this.btnCash = btnCash;
    this.btnCreditBank = btnCreditBank;
    this.btnCreditCash = btnCreditCash;
    this.textView = textView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangeCashboxBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangeCashboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_change_cashbox, parent, false);
    // addView on the parent runs after inflation, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangeCashboxBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_cash;
      MaterialButton btnCash = ViewBindings.findChildViewById(rootView, id);
      if (btnCash == null) {
        break missingId;
      }

      id = R.id.btn_credit_bank;
      MaterialButton btnCreditBank = ViewBindings.findChildViewById(rootView, id);
      if (btnCreditBank == null) {
        break missingId;
      }

      id = R.id.btn_credit_cash;
      MaterialButton btnCreditCash = ViewBindings.findChildViewById(rootView, id);
      if (btnCreditCash == null) {
        break missingId;
      }

      // This id is textView in camel case, unlike the snake-case button ids. The layout must use
      // exactly this name, or binding stops at this step.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new DialogChangeCashboxBinding((FrameLayout) rootView, btnCash, btnCreditBank,
          btnCreditCash, textView);
    }
    // For example, if btn_cash and btn_credit_bank resolve but btn_credit_cash does not, id holds
    // R.id.btn_credit_cash and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
