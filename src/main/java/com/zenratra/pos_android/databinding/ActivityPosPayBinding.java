/*
 * Holds typed references to the views of the activity_pos_pay layout, so callers can reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * methods, which both end in bind, or passes an already inflated root straight to bind. bind looks
 * up each required child by id in a fixed order and builds the holder only once all of them are
 * found. The first absent view ends the lookup with a NullPointerException that names its id. All
 * fields are final, so a holder keeps pointing at the same view objects for its whole life.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances can only come from bind, since the constructor is private, so every instance has
 * passed the presence check for all of its child views.
 */
public final class ActivityPosPayBinding implements ViewBinding {
  /**
   * Top-level view of the inflated layout, returned by getRoot; unlike the child views it is kept
   * private.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBlue;

  @NonNull
  public final MaterialButton btnGreen;

  @NonNull
  public final MaterialButton btnOrange;

  @NonNull
  public final MaterialButton btnTerminalPrivat;

  @NonNull
  public final MaterialButton btnTerminalPrivat2;

  @NonNull
  public final MaterialButton btnYellow;

  @NonNull
  public final TextInputEditText editCash;

  @NonNull
  public final TextInputEditText editChange;

  @NonNull
  public final TextInputEditText editDiscount;

  @NonNull
  public final MaterialCardView footerCard;

  @NonNull
  public final MaterialCardView headerCard;

  @NonNull
  public final ImageButton ibPricetagsBtn;

  @NonNull
  public final ImageButton ibPrroBtn;

  @NonNull
  public final TextInputLayout inputCache;

  @NonNull
  public final MaterialCardView inputCard;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llInputBar;

  @NonNull
  public final RecyclerView rvPayBillItem;

  @NonNull
  public final TextView tvLabelBillNum;

  @NonNull
  public final TextView tvPayNum;

  /**
   * Despite the tv prefix this field is an editable TextInputEditText, matching the type bind
   * reads for the tvPaySum id.
   */
  @NonNull
  public final TextInputEditText tvPaySum;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final LinearLayout vgHeader;

  @NonNull
  public final FrameLayout viewProgress;

  @NonNull
  public final ProgressBar viewProgressAll;

  /**
   * Only stores the references and does no checks of its own, relying on bind to have found every
   * view first.
   */
  private ActivityPosPayBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnBlue,
      @NonNull MaterialButton btnGreen, @NonNull MaterialButton btnOrange,
      @NonNull MaterialButton btnTerminalPrivat, @NonNull MaterialButton btnTerminalPrivat2,
      @NonNull MaterialButton btnYellow, @NonNull TextInputEditText editCash,
      @NonNull TextInputEditText editChange, @NonNull TextInputEditText editDiscount,
      @NonNull MaterialCardView footerCard, @NonNull MaterialCardView headerCard,
      @NonNull ImageButton ibPricetagsBtn, @NonNull ImageButton ibPrroBtn,
      @NonNull TextInputLayout inputCache, @NonNull MaterialCardView inputCard,
      @NonNull LinearLayout llBottomBar, @NonNull LinearLayout llInputBar,
      @NonNull RecyclerView rvPayBillItem, @NonNull TextView tvLabelBillNum,
      @NonNull TextView tvPayNum, @NonNull TextInputEditText tvPaySum, @NonNull TextView tvTitle,
      @NonNull LinearLayout vgHeader, @NonNull FrameLayout viewProgress,
      @NonNull ProgressBar viewProgressAll) {
    this.rootView = rootView;
    this.btnBlue = btnBlue;
    this.btnGreen = btnGreen;
    this.btnOrange = btnOrange;
    this.btnTerminalPrivat = btnTerminalPrivat;
    this.btnTerminalPrivat2 = btnTerminalPrivat2;
    this.btnYellow = btnYellow;
    this.editCash = editCash;
    this.editChange = editChange;
    this.editDiscount = editDiscount;
    this.footerCard = footerCard;
    this.headerCard = headerCard;
    this.ibPricetagsBtn = ibPricetagsBtn;
    this.ibPrroBtn = ibPrroBtn;
    this.inputCache = inputCache;
    this.inputCard = inputCard;
    this.llBottomBar = llBottomBar;
    this.llInputBar = llInputBar;
    this.rvPayBillItem = rvPayBillItem;
    this.tvLabelBillNum = tvLabelBillNum;
    this.tvPayNum = tvPayNum;
    this.tvPaySum = tvPaySum;
    this.tvTitle = tvTitle;
    this.vgHeader = vgHeader;
    this.viewProgress = viewProgress;
    this.viewProgressAll = viewProgressAll;
  }

  /**
   * Satisfies ViewBinding with the layout's ConstraintLayout root, the view a caller attaches to
   * the screen.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * detached.
   */
  @NonNull
  public static ActivityPosPayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPosPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the root by hand afterwards, so bind
    // receives the layout's own root rather than the parent; a given parent still supplies layout
    // params.
    View root = inflater.inflate(R.layout.activity_pos_pay, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also be called on a root inflated elsewhere, but that root must come from this layout and
   * be a ConstraintLayout, or the final cast throws ClassCastException.
   */
  @NonNull
  public static ActivityPosPayBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: each step stores its id in id before searching, so a break leaves id holding
    // exactly the first missing view. For example, if btn_blue and btn_green are found but
    // btn_orange is not, the block exits with id equal to R.id.btn_orange and the later ids are
    // never searched.
    missingId: {
      id = R.id.btn_blue;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when nothing matches.
      MaterialButton btnBlue = ViewBindings.findChildViewById(rootView, id);
      if (btnBlue == null) {
        break missingId;
      }

      id = R.id.btn_green;
      MaterialButton btnGreen = ViewBindings.findChildViewById(rootView, id);
      if (btnGreen == null) {
        break missingId;
      }

      id = R.id.btn_orange;
      MaterialButton btnOrange = ViewBindings.findChildViewById(rootView, id);
      if (btnOrange == null) {
        break missingId;
      }

      id = R.id.btn_terminal_privat;
      MaterialButton btnTerminalPrivat = ViewBindings.findChildViewById(rootView, id);
      if (btnTerminalPrivat == null) {
        break missingId;
      }

      id = R.id.btn_terminal_privat_2;
      MaterialButton btnTerminalPrivat2 = ViewBindings.findChildViewById(rootView, id);
      if (btnTerminalPrivat2 == null) {
        break missingId;
      }

      id = R.id.btn_yellow;
      MaterialButton btnYellow = ViewBindings.findChildViewById(rootView, id);
      if (btnYellow == null) {
        break missingId;
      }

      id = R.id.edit_cash;
      TextInputEditText editCash = ViewBindings.findChildViewById(rootView, id);
      if (editCash == null) {
        break missingId;
      }

      id = R.id.edit_change;
      TextInputEditText editChange = ViewBindings.findChildViewById(rootView, id);
      if (editChange == null) {
        break missingId;
      }

      id = R.id.edit_discount;
      TextInputEditText editDiscount = ViewBindings.findChildViewById(rootView, id);
      if (editDiscount == null) {
        break missingId;
      }

      id = R.id.footer_card;
      MaterialCardView footerCard = ViewBindings.findChildViewById(rootView, id);
      if (footerCard == null) {
        break missingId;
      }

      id = R.id.header_card;
      MaterialCardView headerCard = ViewBindings.findChildViewById(rootView, id);
      if (headerCard == null) {
        break missingId;
      }

      id = R.id.ib_pricetags_btn;
      ImageButton ibPricetagsBtn = ViewBindings.findChildViewById(rootView, id);
      if (ibPricetagsBtn == null) {
        break missingId;
      }

      id = R.id.ib_prro_btn;
      ImageButton ibPrroBtn = ViewBindings.findChildViewById(rootView, id);
      if (ibPrroBtn == null) {
        break missingId;
      }

      id = R.id.input_cache;
      TextInputLayout inputCache = ViewBindings.findChildViewById(rootView, id);
      if (inputCache == null) {
        break missingId;
      }

      id = R.id.input_card;
      MaterialCardView inputCard = ViewBindings.findChildViewById(rootView, id);
      if (inputCard == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_input_bar;
      LinearLayout llInputBar = ViewBindings.findChildViewById(rootView, id);
      if (llInputBar == null) {
        break missingId;
      }

      id = R.id.rv_pay_bill_item;
      RecyclerView rvPayBillItem = ViewBindings.findChildViewById(rootView, id);
      if (rvPayBillItem == null) {
        break missingId;
      }

      id = R.id.tv_label_bill_num;
      TextView tvLabelBillNum = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelBillNum == null) {
        break missingId;
      }

      id = R.id.tv_pay_num;
      TextView tvPayNum = ViewBindings.findChildViewById(rootView, id);
      if (tvPayNum == null) {
        break missingId;
      }

      id = R.id.tvPaySum;
      TextInputEditText tvPaySum = ViewBindings.findChildViewById(rootView, id);
      if (tvPaySum == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vg_header;
      LinearLayout vgHeader = ViewBindings.findChildViewById(rootView, id);
      if (vgHeader == null) {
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

      // Reached only when every lookup above succeeded; the cast assumes the root of
      // activity_pos_pay is a ConstraintLayout.
      return new ActivityPosPayBinding((ConstraintLayout) rootView, btnBlue, btnGreen, btnOrange,
          btnTerminalPrivat, btnTerminalPrivat2, btnYellow, editCash, editChange, editDiscount,
          footerCard, headerCard, ibPricetagsBtn, ibPrroBtn, inputCache, inputCard, llBottomBar,
          llInputBar, rvPayBillItem, tvLabelBillNum, tvPayNum, tvPaySum, tvTitle, vgHeader,
          viewProgress, viewProgressAll);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, so the
    // exception message is readable. The local variable may share the label's spelling because
    // Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
