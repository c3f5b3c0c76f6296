/*
 * Holds typed references to the views of the activity_prro layout: thirteen views kept only as
 * plain View, plus a header, a Spinner, a scrolling table, a result text, and progress views.
 * Callers inflate through either inflate method, both of which end in bind, or they bind an
 * existing root directly. bind checks each required id in turn and throws a NullPointerException
 * that names the first one absent. The header_card lookup is the only one whose absence is
 * tolerated, leaving headerCard null. viewRoot and the private rootView end up as the same object.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Built only through bind, since the constructor is private.
 */
public final class ActivityPrroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The thirteen btn fields are typed only as View, so callers get View methods such as click
   * listeners directly but must cast to reach anything more specific.
   */
  @NonNull
  public final View btnCloseShift;

  @NonNull
  public final View btnExt;

  @NonNull
  public final View btnOpenShift;

  @NonNull
  public final View btnPeriodicalReport;

  @NonNull
  public final View btnPrintBill;

  @NonNull
  public final View btnSendCheck;

  @NonNull
  public final View btnServiceInput;

  @NonNull
  public final View btnServiceOutput;

  @NonNull
  public final View btnShiftDocuments;

  @NonNull
  public final View btnShiftTotals;

  @NonNull
  public final View btnState;

  @NonNull
  public final View btnXReport;

  @NonNull
  public final View btnZReport;

  @NonNull
  public final LinearLayout header;

  /**
   * The only nullable field: bind stores whatever the header_card lookup returns, so callers must
   * check it for null before use.
   */
  @Nullable
  public final MaterialCardView headerCard;

  @NonNull
  public final ImageView ivHeaderClose;

  @NonNull
  public final ScrollView scrollViewTable;

  @NonNull
  public final Spinner spinPrro;

  @NonNull
  public final TableLayout tableLayout;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final FrameLayout viewProgress;

  @NonNull
  public final ProgressBar viewProgressAll;

  /**
   * The same object as rootView, exposed publicly with its concrete type; bind sets both from one
   * cast of the root.
   */
  @NonNull
  public final ConstraintLayout viewRoot;

  /**
   * Stores references without checks. headerCard may be null here, and every other argument was
   * confirmed present by bind.
   */
  private ActivityPrroBinding(@NonNull ConstraintLayout rootView, @NonNull View btnCloseShift,
      @NonNull View btnExt, @NonNull View btnOpenShift, @NonNull View btnPeriodicalReport,
      @NonNull View btnPrintBill, @NonNull View btnSendCheck, @NonNull View btnServiceInput,
      @NonNull View btnServiceOutput, @NonNull View btnShiftDocuments, @NonNull View btnShiftTotals,
      @NonNull View btnState, @NonNull View btnXReport, @NonNull View btnZReport,
      @NonNull LinearLayout header, @Nullable MaterialCardView headerCard,
      @NonNull ImageView ivHeaderClose, @NonNull ScrollView scrollViewTable,
      @NonNull Spinner spinPrro, @NonNull TableLayout tableLayout, @NonNull TextView tvHeaderTitle,
      @NonNull TextView tvResult, @NonNull FrameLayout viewProgress,
      @NonNull ProgressBar viewProgressAll, @NonNull ConstraintLayout viewRoot) {
    this.rootView = rootView;
    this.btnCloseShift = btnCloseShift;
    this.btnExt = btnExt;
    this.btnOpenShift = btnOpenShift;
    this.btnPeriodicalReport = btnPeriodicalReport;
    this.btnPrintBill = btnPrintBill;
    this.btnSendCheck = btnSendCheck;
    this.btnServiceInput = btnServiceInput;
    this.btnServiceOutput = btnServiceOutput;
    this.btnShiftDocuments = btnShiftDocuments;
    this.btnShiftTotals = btnShiftTotals;
    this.btnState = btnState;
    this.btnXReport = btnXReport;
    this.btnZReport = btnZReport;
    this.header = header;
    this.headerCard = headerCard;
    this.ivHeaderClose = ivHeaderClose;
    this.scrollViewTable = scrollViewTable;
    this.spinPrro = spinPrro;
    this.tableLayout = tableLayout;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvResult = tvResult;
    this.viewProgress = viewProgress;
    this.viewProgressAll = viewProgressAll;
    this.viewRoot = viewRoot;
  }

  /**
   * Returns the layout's ConstraintLayout root, the same object held in viewRoot.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root afterwards, so bind always receives the layout's own
    // root and not the parent.
    View root = inflater.inflate(R.layout.activity_prro, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root passed in must come from activity_prro and be a ConstraintLayout, because it is cast
   * twice before the holder is built.
   */
  @NonNull
  public static ActivityPrroBinding bind(@NonNull View rootView) {
    int id;
    // Every required lookup sets id first, so a break leaves id naming the missing view, and the
    // lookups after it are skipped.
    missingId: {
      id = R.id.btnCloseShift;
      View btnCloseShift = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseShift == null) {
        break missingId;
      }

      id = R.id.btnExt;
      View btnExt = ViewBindings.findChildViewById(rootView, id);
      if (btnExt == null) {
        break missingId;
      }

      id = R.id.btnOpenShift;
      View btnOpenShift = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenShift == null) {
        break missingId;
      }

      id = R.id.btnPeriodicalReport;
      View btnPeriodicalReport = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodicalReport == null) {
        break missingId;
      }

      id = R.id.btnPrintBill;
      View btnPrintBill = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintBill == null) {
        break missingId;
      }

      id = R.id.btnSendCheck;
      View btnSendCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCheck == null) {
        break missingId;
      }

      id = R.id.btnServiceInput;
      View btnServiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceInput == null) {
        break missingId;
      }

      id = R.id.btnServiceOutput;
      View btnServiceOutput = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceOutput == null) {
        break missingId;
      }

      id = R.id.btnShiftDocuments;
      View btnShiftDocuments = ViewBindings.findChildViewById(rootView, id);
      if (btnShiftDocuments == null) {
        break missingId;
      }

      id = R.id.btnShiftTotals;
      View btnShiftTotals = ViewBindings.findChildViewById(rootView, id);
      if (btnShiftTotals == null) {
        break missingId;
      }

      id = R.id.btnState;
      View btnState = ViewBindings.findChildViewById(rootView, id);
      if (btnState == null) {
        break missingId;
      }

      id = R.id.btnXReport;
      View btnXReport = ViewBindings.findChildViewById(rootView, id);
      if (btnXReport == null) {
        break missingId;
      }

      id = R.id.btnZReport;
      View btnZReport = ViewBindings.findChildViewById(rootView, id);
      if (btnZReport == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant
      MaterialCardView headerCard = ViewBindings.findChildViewById(rootView, R.id.header_card);

      // The header_card lookup above does not assign id, so if ivHeaderClose is missing the
      // message still names ivHeaderClose and never header_card.
      id = R.id.ivHeaderClose;
      ImageView ivHeaderClose = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderClose == null) {
        break missingId;
      }

      id = R.id.scroll_view_table;
      ScrollView scrollViewTable = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewTable == null) {
        break missingId;
      }

      id = R.id.spin_prro;
      Spinner spinPrro = ViewBindings.findChildViewById(rootView, id);
      if (spinPrro == null) {
        break missingId;
      }

      id = R.id.table_layout;
      TableLayout tableLayout = ViewBindings.findChildViewById(rootView, id);
      if (tableLayout == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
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

      // The root is not looked up by id; it is cast directly, which makes viewRoot and rootView
      // identical.
      ConstraintLayout viewRoot = (ConstraintLayout) rootView;

      return new ActivityPrroBinding((ConstraintLayout) rootView, btnCloseShift, btnExt,
          btnOpenShift, btnPeriodicalReport, btnPrintBill, btnSendCheck, btnServiceInput,
          btnServiceOutput, btnShiftDocuments, btnShiftTotals, btnState, btnXReport, btnZReport,
          header, headerCard, ivHeaderClose, scrollViewTable, spinPrro, tableLayout, tvHeaderTitle,
          tvResult, viewProgress, viewProgressAll, viewRoot);
    }
    // Converts the id of the first missing view into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
