/*
 * Gives typed access to the views of the dialog_input_qty_pos layout: a quantity field with step
 * buttons, add and delete buttons, name and quantity labels, and two progress views. It works like
 * the other dialog bindings: inflate builds the tree from the layout and calls bind. bind looks up
 * ten required views in order and returns a binding only when all are present. Otherwise it
 * throws, naming the first missing id. linearLayout4 is the root itself, so the layout's root must
 * be a FrameLayout.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogInputQtyPosBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAddItem;

  @NonNull
  public final MaterialButton btnDel;

  @NonNull
  public final MaterialButton btnDown;

  @NonNull
  public final MaterialButton btnUp;

  @NonNull
  public final TextInputEditText etQty;

  @NonNull
  public final TextInputLayout inputQty;

  /**
   * bind assigns the cast root view here, so this field and getRoot refer to one object.
   */
  @NonNull
  public final FrameLayout linearLayout4;

  @NonNull
  public final TextView tvItemName;

  @NonNull
  public final TextView tvQty;

  @NonNull
  public final FrameLayout viewProgress;

  @NonNull
  public final ProgressBar viewProgressAll;

  /**
   * Private, so every instance passes through bind's null checks first.
   */
  private DialogInputQtyPosBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnAddItem, @NonNull MaterialButton btnDel,
      @NonNull MaterialButton btnDown, @NonNull MaterialButton btnUp,
      @NonNull TextInputEditText etQty, @NonNull TextInputLayout inputQty,
      @NonNull FrameLayout linearLayout4, @NonNull TextView tvItemName, @NonNull TextView tvQty,
      @NonNull FrameLayout viewProgress, @NonNull ProgressBar viewProgressAll) {
    this.rootView = rootView;
    this.btnAddItem = btnAddItem;
    this.btnDel = btnDel;
    this.btnDown = btnDown;
    this.btnUp = btnUp;
    this.etQty = etQty;
    this.inputQty = inputQty;
    this.linearLayout4 = linearLayout4;
    this.tvItemName = tvItemName;
    this.tvQty = tvQty;
    this.viewProgress = viewProgress;
    this.viewProgressAll = viewProgressAll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputQtyPosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view stays detached until the caller places getRoot somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputQtyPosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; attaching happens on the next line when
    // asked, and it then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_input_qty_pos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputQtyPosBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before the search, so a break leaves id on the first view not
    // found. For example, if btn_up is missing, btn_add_item, btn_del and btn_down were found, and
    // et_qty onward is never searched.
    missingId: {
      id = R.id.btn_add_item;
      MaterialButton btnAddItem = ViewBindings.findChildViewById(rootView, id);
      if (btnAddItem == null) {
        break missingId;
      }

      id = R.id.btn_del;
      MaterialButton btnDel = ViewBindings.findChildViewById(rootView, id);
      if (btnDel == null) {
        break missingId;
      }

      id = R.id.btn_down;
      MaterialButton btnDown = ViewBindings.findChildViewById(rootView, id);
      if (btnDown == null) {
        break missingId;
      }

      id = R.id.btn_up;
      MaterialButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.et_qty;
      TextInputEditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.input_qty;
      TextInputLayout inputQty = ViewBindings.findChildViewById(rootView, id);
      if (inputQty == null) {
        break missingId;
      }

      // A cast rather than a search: a root of another type throws ClassCastException here instead
      // of the missing-view exception.
      FrameLayout linearLayout4 = (FrameLayout) rootView;

      id = R.id.tv_item_name;
      TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemName == null) {
        break missingId;
      }

      id = R.id.tv_qty;
      TextView tvQty = ViewBindings.findChildViewById(rootView, id);
      if (tvQty == null) {
        break missingId;
      }

      id = R.id.view_progress;
      FrameLayout viewProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress == null) {
        break missingId;
      }

      id = R.id.view_progress_all;
      ProgressBar viewProgressAll = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressAll == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the repeated root cast cannot fail at this
      // point.
      return new DialogInputQtyPosBinding((FrameLayout) rootView, btnAddItem, btnDel, btnDown,
          btnUp, etQty, inputQty, linearLayout4, tvItemName, tvQty, viewProgress, viewProgressAll);
    }
    // The message carries the resource's full name, so it identifies the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
