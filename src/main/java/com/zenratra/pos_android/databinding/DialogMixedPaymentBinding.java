/*
 * Gives typed access to the nineteen views of the dialog_mixed_payment layout, so callers use
 * fields instead of repeated id lookups. A caller either uses inflate, which builds the tree from
 * the layout and hands its root to bind, or calls bind on a tree it already has. bind resolves
 * every view in a fixed order. It either returns a binding with every field set or throws an error
 * that names the first id it could not find. The fields point at the live views in the tree, so
 * changes made through them show on screen.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogMixedPaymentBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot. Its FrameLayout type comes from the cast in bind,
   * so the layout's root element must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnFillCash;

  @NonNull
  public final MaterialCheckBox checkboxBonusAsDiscount;

  @NonNull
  public final TextInputEditText editBank;

  @NonNull
  public final TextInputEditText editBonus;

  @NonNull
  public final TextInputEditText editBonusAvailable;

  @NonNull
  public final TextInputEditText editCard;

  @NonNull
  public final TextInputEditText editCash;

  @NonNull
  public final TextInputEditText editDebt;

  @NonNull
  public final TextInputEditText editDebtAvailable;

  @NonNull
  public final TextInputEditText editRemaining;

  @NonNull
  public final TextInputEditText editTotal;

  @NonNull
  public final TextInputLayout inputBonus;

  @NonNull
  public final TextInputLayout inputBonusAvailable;

  @NonNull
  public final TextInputLayout inputCard;

  @NonNull
  public final TextInputLayout inputDebt;

  @NonNull
  public final TextInputLayout inputDebtAvailable;

  /**
   * Private, so instances come only from bind, which calls it after every lookup has returned
   * non-null. It stores the references as given and does not check them again.
   */
  private DialogMixedPaymentBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnApply,
      @NonNull MaterialButton btnCancel, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnFillCash, @NonNull MaterialCheckBox checkboxBonusAsDiscount,
      @NonNull TextInputEditText editBank, @NonNull TextInputEditText editBonus,
      @NonNull TextInputEditText editBonusAvailable, @NonNull TextInputEditText editCard,
      @NonNull TextInputEditText editCash, @NonNull TextInputEditText editDebt,
      @NonNull TextInputEditText editDebtAvailable, @NonNull TextInputEditText editRemaining,
      @NonNull TextInputEditText editTotal, @NonNull TextInputLayout inputBonus,
      @NonNull TextInputLayout inputBonusAvailable, @NonNull TextInputLayout inputCard,
      @NonNull TextInputLayout inputDebt, @NonNull TextInputLayout inputDebtAvailable) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.btnCancel = btnCancel;
    this.btnClose = btnClose;
    this.btnFillCash = btnFillCash;
    this.checkboxBonusAsDiscount = checkboxBonusAsDiscount;
    this.editBank = editBank;
    this.editBonus = editBonus;
    this.editBonusAvailable = editBonusAvailable;
    this.editCard = editCard;
    this.editCash = editCash;
    this.editDebt = editDebt;
    this.editDebtAvailable = editDebtAvailable;
    this.editRemaining = editRemaining;
    this.editTotal = editTotal;
    this.inputBonus = inputBonus;
    this.inputBonusAvailable = inputBonusAvailable;
    this.inputCard = inputCard;
    this.inputDebt = inputDebt;
    this.inputDebtAvailable = inputDebtAvailable;
  }

  /**
   * Returns the same root that inflate built or that bind received; the caller must show this view
   * for the bound fields to be visible.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container and the caller must place it somewhere itself.
   */
  @NonNull
  public static DialogMixedPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMixedPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot to false lets the inflater build layout params
    // from the parent without adding the root yet. The addView below then attaches it only when
    // asked.
    View root = inflater.inflate(R.layout.dialog_mixed_payment, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree that holds these ids, not only one from inflate. The root is cast to
   * FrameLayout only after all lookups succeed, so a root of another type fails with
   * ClassCastException rather than a missing-id error.
   */
  @NonNull
  public static DialogMixedPaymentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step assigns id before its lookup, so on break id still names the view that failed.
    // Lookups run top to bottom, so if both btn_apply and edit_cash are absent, the error names
    // btn_apply.
    missingId: {
      id = R.id.btn_apply;
      // findChildViewById yields null when no view below rootView carries the id, and each null
      // check tests for that.
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_close;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_fill_cash;
      MaterialButton btnFillCash = ViewBindings.findChildViewById(rootView, id);
      if (btnFillCash == null) {
        break missingId;
      }

      id = R.id.checkbox_bonus_as_discount;
      MaterialCheckBox checkboxBonusAsDiscount = ViewBindings.findChildViewById(rootView, id);
      if (checkboxBonusAsDiscount == null) {
        break missingId;
      }

      id = R.id.edit_bank;
      TextInputEditText editBank = ViewBindings.findChildViewById(rootView, id);
      if (editBank == null) {
        break missingId;
      }

      id = R.id.edit_bonus;
      TextInputEditText editBonus = ViewBindings.findChildViewById(rootView, id);
      if (editBonus == null) {
        break missingId;
      }

      id = R.id.edit_bonus_available;
      TextInputEditText editBonusAvailable = ViewBindings.findChildViewById(rootView, id);
      if (editBonusAvailable == null) {
        break missingId;
      }

      id = R.id.edit_card;
      TextInputEditText editCard = ViewBindings.findChildViewById(rootView, id);
      if (editCard == null) {
        break missingId;
      }

      id = R.id.edit_cash;
      TextInputEditText editCash = ViewBindings.findChildViewById(rootView, id);
      if (editCash == null) {
        break missingId;
      }

      id = R.id.edit_debt;
      TextInputEditText editDebt = ViewBindings.findChildViewById(rootView, id);
      if (editDebt == null) {
        break missingId;
      }

      id = R.id.edit_debt_available;
      TextInputEditText editDebtAvailable = ViewBindings.findChildViewById(rootView, id);
      if (editDebtAvailable == null) {
        break missingId;
      }

      id = R.id.edit_remaining;
      TextInputEditText editRemaining = ViewBindings.findChildViewById(rootView, id);
      if (editRemaining == null) {
        break missingId;
      }

      id = R.id.edit_total;
      TextInputEditText editTotal = ViewBindings.findChildViewById(rootView, id);
      if (editTotal == null) {
        break missingId;
      }

      id = R.id.input_bonus;
      TextInputLayout inputBonus = ViewBindings.findChildViewById(rootView, id);
      if (inputBonus == null) {
        break missingId;
      }

      id = R.id.input_bonus_available;
      TextInputLayout inputBonusAvailable = ViewBindings.findChildViewById(rootView, id);
      if (inputBonusAvailable == null) {
        break missingId;
      }

      id = R.id.input_card;
      TextInputLayout inputCard = ViewBindings.findChildViewById(rootView, id);
      if (inputCard == null) {
        break missingId;
      }

      id = R.id.input_debt;
      TextInputLayout inputDebt = ViewBindings.findChildViewById(rootView, id);
      if (inputDebt == null) {
        break missingId;
      }

      id = R.id.input_debt_available;
      TextInputLayout inputDebtAvailable = ViewBindings.findChildViewById(rootView, id);
      if (inputDebtAvailable == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null, which is what lets every field
      // be marked NonNull.
      return new DialogMixedPaymentBinding((FrameLayout) rootView, btnApply, btnCancel, btnClose,
          btnFillCash, checkboxBonusAsDiscount, editBank, editBonus, editBonusAvailable, editCard,
          editCash, editDebt, editDebtAvailable, editRemaining, editTotal, inputBonus,
          inputBonusAvailable, inputCard, inputDebt, inputDebtAvailable);
    }
    // getResourceName turns the integer id back into text of the form package:id/entry, so a
    // missing edit_total gives a message ending in id/edit_total.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is returned; views found before the failure are dropped along with the
    // local variables.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
