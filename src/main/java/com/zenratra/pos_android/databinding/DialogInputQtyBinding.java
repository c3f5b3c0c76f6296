/*
 * Gives typed access to the views of the dialog_input_qty layout: quantity and price fields with
 * their step buttons, labels, an action row and progress views. inflate builds the tree from that
 * layout and passes it to bind, which runs twenty id lookups in a fixed order. Every one must
 * succeed, or bind throws, naming the first missing id. The one field not looked up,
 * linearLayout4, is the root cast to FrameLayout, so the root of this layout must be a
 * FrameLayout.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogInputQtyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Barrier is a ConstraintLayout helper, but here it is required and found by id like any other
   * view; the binding only holds the reference.
   */
  @NonNull
  public final Barrier barrierPriceSection;

  @NonNull
  public final Barrier barrierTitleSection;

  @NonNull
  public final MaterialButton btnAddItem;

  @NonNull
  public final MaterialButton btnDel;

  @NonNull
  public final MaterialButton btnDown;

  @NonNull
  public final MaterialButton btnPriceDown;

  @NonNull
  public final MaterialButton btnPriceUp;

  @NonNull
  public final MaterialButton btnUp;

  @NonNull
  public final TextInputEditText etPrice;

  @NonNull
  public final TextInputEditText etQty;

  @NonNull
  public final TextInputLayout inputPrice;

  @NonNull
  public final TextInputLayout inputQty;

  @NonNull
  public final LinearLayout layoutActions;

  /**
   * Same object as rootView: bind assigns the cast root here instead of searching for a child.
   */
  @NonNull
  public final FrameLayout linearLayout4;

  @NonNull
  public final LinearLayout llPriceControls;

  @NonNull
  public final TextView tvFreePriceBadge;

  @NonNull
  public final TextView tvItemName;

  @NonNull
  public final TextView tvPriceAddItem;

  @NonNull
  public final TextView tvQty;

  /**
   * Two separate required views: viewProgress is a FrameLayout container and viewProgressAll a
   * ProgressBar, and bind fails if either id is absent.
   */
  @NonNull
  public final FrameLayout viewProgress;

  @NonNull
  public final ProgressBar viewProgressAll;

  /**
   * Private, so each instance comes from bind, which has already checked that every argument is
   * non-null and lies under the same root.
   */
  private DialogInputQtyBinding(@NonNull FrameLayout rootView,
      @NonNull Barrier barrierPriceSection, @NonNull Barrier barrierTitleSection,
      @NonNull MaterialButton btnAddItem, @NonNull MaterialButton btnDel,
      @NonNull MaterialButton btnDown, @NonNull MaterialButton btnPriceDown,
      @NonNull MaterialButton btnPriceUp, @NonNull MaterialButton btnUp,
      @NonNull TextInputEditText etPrice, @NonNull TextInputEditText etQty,
      @NonNull TextInputLayout inputPrice, @NonNull TextInputLayout inputQty,
      @NonNull LinearLayout layoutActions, @NonNull FrameLayout linearLayout4,
      @NonNull LinearLayout llPriceControls, @NonNull TextView tvFreePriceBadge,
      @NonNull TextView tvItemName, @NonNull TextView tvPriceAddItem, @NonNull TextView tvQty,
      @NonNull FrameLayout viewProgress, @NonNull ProgressBar viewProgressAll) {
    this.rootView = rootView;
    this.barrierPriceSection = barrierPriceSection;
    this.barrierTitleSection = barrierTitleSection;
    this.btnAddItem = btnAddItem;
    this.btnDel = btnDel;
    this.btnDown = btnDown;
    this.btnPriceDown = btnPriceDown;
    this.btnPriceUp = btnPriceUp;
    this.btnUp = btnUp;
    this.etPrice = etPrice;
    this.etQty = etQty;
    this.inputPrice = inputPrice;
    this.inputQty = inputQty;
    this.layoutActions = layoutActions;
    this.linearLayout4 = linearLayout4;
    this.llPriceControls = llPriceControls;
    this.tvFreePriceBadge = tvFreePriceBadge;
    this.tvItemName = tvItemName;
    this.tvPriceAddItem = tvPriceAddItem;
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
  public static DialogInputQtyBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view detached; the caller attaches getRoot itself, for example as a dialog's
    // content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputQtyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater take layout params from it without
    // adding the view. The add below then happens only on request, and it requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.dialog_input_qty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputQtyBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves it on the view that was not found.
    // For example, if barrier_price_section exists but barrier_title_section does not, the break
    // happens on the second lookup, and none of the later eighteen ids are tried.
    missingId: {
      id = R.id.barrier_price_section;
      Barrier barrierPriceSection = ViewBindings.findChildViewById(rootView, id);
      if (barrierPriceSection == null) {
        break missingId;
      }

      id = R.id.barrier_title_section;
      Barrier barrierTitleSection = ViewBindings.findChildViewById(rootView, id);
      if (barrierTitleSection == null) {
        break missingId;
      }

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

      id = R.id.btn_price_down;
      MaterialButton btnPriceDown = ViewBindings.findChildViewById(rootView, id);
      if (btnPriceDown == null) {
        break missingId;
      }

      id = R.id.btn_price_up;
      MaterialButton btnPriceUp = ViewBindings.findChildViewById(rootView, id);
      if (btnPriceUp == null) {
        break missingId;
      }

      id = R.id.btn_up;
      MaterialButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.et_price;
      TextInputEditText etPrice = ViewBindings.findChildViewById(rootView, id);
      if (etPrice == null) {
        break missingId;
      }

      id = R.id.et_qty;
      TextInputEditText etQty = ViewBindings.findChildViewById(rootView, id);
      if (etQty == null) {
        break missingId;
      }

      id = R.id.input_price;
      TextInputLayout inputPrice = ViewBindings.findChildViewById(rootView, id);
      if (inputPrice == null) {
        break missingId;
      }

      id = R.id.input_qty;
      TextInputLayout inputQty = ViewBindings.findChildViewById(rootView, id);
      if (inputQty == null) {
        break missingId;
      }

      id = R.id.layout_actions;
      LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutActions == null) {
        break missingId;
      }

      // Cast, not searched, and done between lookups: a non-FrameLayout root throws
      // ClassCastException here, and any ids checked after it are then never reported.
      FrameLayout linearLayout4 = (FrameLayout) rootView;

      id = R.id.ll_price_controls;
      LinearLayout llPriceControls = ViewBindings.findChildViewById(rootView, id);
      if (llPriceControls == null) {
        break missingId;
      }

      id = R.id.tv_free_price_badge;
      TextView tvFreePriceBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvFreePriceBadge == null) {
        break missingId;
      }

      id = R.id.tv_item_name;
      TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemName == null) {
        break missingId;
      }

      id = R.id.tv_price_add_item;
      TextView tvPriceAddItem = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceAddItem == null) {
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

      // Reached only when all twenty lookups return views. The second cast of rootView cannot
      // fail, because the same cast above already succeeded.
      return new DialogInputQtyBinding((FrameLayout) rootView, barrierPriceSection,
          barrierTitleSection, btnAddItem, btnDel, btnDown, btnPriceDown, btnPriceUp, btnUp,
          etPrice, etQty, inputPrice, inputQty, layoutActions, linearLayout4, llPriceControls,
          tvFreePriceBadge, tvItemName, tvPriceAddItem, tvQty, viewProgress, viewProgressAll);
    }
    // getResourceName yields the full name, for example "com.zenratra.pos_android:id/et_qty", so the
    // message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
