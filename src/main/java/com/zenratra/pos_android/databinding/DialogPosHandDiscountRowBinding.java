/*
 * Gives typed access to the eleven views of the dialog_pos_hand_discount_row layout: two action
 * buttons, a close image button, four price and discount edit fields, one TextInputLayout and
 * three text labels. inflate builds the tree from the layout and passes its root to bind. bind
 * resolves each view by id in a fixed order and either returns a complete binding or throws an
 * error naming the first missing id.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogPosHandDiscountRowBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the layout root to FrameLayout, so the root element
   * must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final TextInputEditText editBasePrice;

  @NonNull
  public final TextInputEditText editDiscountPercent;

  @NonNull
  public final TextInputEditText editDiscountSum;

  @NonNull
  public final TextInputEditText editFinalPrice;

  /**
   * Unlike the two action buttons, the close control is a plain ImageButton, so
   * MaterialButton-only methods are not available on it.
   */
  @NonNull
  public final ImageButton ibClose;

  @NonNull
  public final TextInputLayout inputDiscountPercent;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so the only way to get an instance is through bind after all eleven lookups have
   * succeeded.
   */
  private DialogPosHandDiscountRowBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnApply, @NonNull MaterialButton btnCancel,
      @NonNull TextInputEditText editBasePrice,
      @NonNull TextInputEditText editDiscountPercent, @NonNull TextInputEditText editDiscountSum,
      @NonNull TextInputEditText editFinalPrice, @NonNull ImageButton ibClose,
      @NonNull TextInputLayout inputDiscountPercent, @NonNull TextView tvMeta,
      @NonNull TextView tvName, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnCancel = btnCancel;
    this.editBasePrice = editBasePrice;
    this.editDiscountPercent = editDiscountPercent;
    this.editDiscountSum = editDiscountSum;
    this.editFinalPrice = editFinalPrice;
    this.ibClose = ibClose;
    this.inputDiscountPercent = inputDiscountPercent;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPosHandDiscountRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root carries no layout params from a container until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPosHandDiscountRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but never attaches here. parent must be non-null
    // when attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.dialog_pos_hand_discount_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, as long as it contains every id below and its root
   * is a FrameLayout.
   */
  @NonNull
  public static DialogPosHandDiscountRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in the order written. If only ib_close and tv_title are absent, id holds
    // ib_close when the block is left, and the error names it.
    missingId: {
      id = R.id.btn_apply;
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.edit_base_price;
      TextInputEditText editBasePrice = ViewBindings.findChildViewById(rootView, id);
      if (editBasePrice == null) {
        break missingId;
      }

      id = R.id.edit_discount_percent;
      TextInputEditText editDiscountPercent = ViewBindings.findChildViewById(rootView, id);
      if (editDiscountPercent == null) {
        break missingId;
      }

      id = R.id.edit_discount_sum;
      TextInputEditText editDiscountSum = ViewBindings.findChildViewById(rootView, id);
      if (editDiscountSum == null) {
        break missingId;
      }

      id = R.id.edit_final_price;
      TextInputEditText editFinalPrice = ViewBindings.findChildViewById(rootView, id);
      if (editFinalPrice == null) {
        break missingId;
      }

      id = R.id.ib_close;
      ImageButton ibClose = ViewBindings.findChildViewById(rootView, id);
      if (ibClose == null) {
        break missingId;
      }

      id = R.id.input_discount_percent;
      TextInputLayout inputDiscountPercent = ViewBindings.findChildViewById(rootView, id);
      if (inputDiscountPercent == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when none of the eleven lookups returned null.
      return new DialogPosHandDiscountRowBinding((FrameLayout) rootView, btnApply, btnCancel,
          editBasePrice, editDiscountPercent, editDiscountSum, editFinalPrice, ibClose,
          inputDiscountPercent, tvMeta, tvName, tvTitle);
    }
    // getResourceName turns the id back into package:id/entry text for the message, for example
    // one ending in id/tv_meta when that label is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
