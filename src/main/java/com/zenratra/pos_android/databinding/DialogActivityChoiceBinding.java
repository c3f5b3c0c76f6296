/*
 * Wraps the dialog_activity_choice layout in a typed binding: a FrameLayout root holding six
 * MaterialButtons and a context TextView. Callers create it through inflate, which inflates the
 * layout without attaching and optionally adds it to the parent. Alternatively they call bind when
 * the view tree already exists. bind looks up the seven children one by one and throws a
 * NullPointerException naming the first id it cannot find. A layout edit that drops or renames an
 * id therefore shows up at bind time instead of later as a null field.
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

public final class DialogActivityChoiceBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, which returns the FrameLayout type rather
   * than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnActivityChoiceBooking;

  @NonNull
  public final MaterialButton btnActivityChoiceBoutique;

  @NonNull
  public final MaterialButton btnActivityChoiceCafe;

  @NonNull
  public final MaterialButton btnActivityChoiceCancel;

  @NonNull
  public final MaterialButton btnActivityChoicePos;

  @NonNull
  public final MaterialButton btnActivityChoiceWarehouse;

  @NonNull
  public final TextView tvActivityChoiceContext;

  /**
   * Private, so instances only come from bind, which has already checked every argument for null.
   */
  private DialogActivityChoiceBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnActivityChoiceBooking,
      @NonNull MaterialButton btnActivityChoiceBoutique,
      @NonNull MaterialButton btnActivityChoiceCafe,
      @NonNull MaterialButton btnActivityChoiceCancel,
      @NonNull MaterialButton btnActivityChoicePos,
      @NonNull MaterialButton btnActivityChoiceWarehouse,
      @NonNull TextView tvActivityChoiceContext) {
    this.rootView = rootView;
    this.btnActivityChoiceBooking = btnActivityChoiceBooking;
    this.btnActivityChoiceBoutique = btnActivityChoiceBoutique;
    this.btnActivityChoiceCafe = btnActivityChoiceCafe;
    this.btnActivityChoiceCancel = btnActivityChoiceCancel;
    this.btnActivityChoicePos = btnActivityChoicePos;
    this.btnActivityChoiceWarehouse = btnActivityChoiceWarehouse;
    this.tvActivityChoiceContext = tvActivityChoiceContext;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogActivityChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). The root is neither given layout params from a
    // parent nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogActivityChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_activity_choice, parent, false);
    // Attaching here rather than in the inflater keeps the bound view this layout's root. A null
    // parent with a true flag throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogActivityChoiceBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labelled block lets any failed lookup break straight to the error code after it. Only a
    // full pass reaches the return.
    missingId: {
      id = R.id.btn_activity_choice_booking;
      MaterialButton btnActivityChoiceBooking = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoiceBooking == null) {
        break missingId;
      }

      id = R.id.btn_activity_choice_boutique;
      MaterialButton btnActivityChoiceBoutique = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoiceBoutique == null) {
        break missingId;
      }

      id = R.id.btn_activity_choice_cafe;
      MaterialButton btnActivityChoiceCafe = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoiceCafe == null) {
        break missingId;
      }

      id = R.id.btn_activity_choice_cancel;
      MaterialButton btnActivityChoiceCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoiceCancel == null) {
        break missingId;
      }

      id = R.id.btn_activity_choice_pos;
      MaterialButton btnActivityChoicePos = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoicePos == null) {
        break missingId;
      }

      id = R.id.btn_activity_choice_warehouse;
      MaterialButton btnActivityChoiceWarehouse = ViewBindings.findChildViewById(rootView, id);
      if (btnActivityChoiceWarehouse == null) {
        break missingId;
      }

      id = R.id.tv_activity_choice_context;
      TextView tvActivityChoiceContext = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityChoiceContext == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout. Binding any other root type
      // throws ClassCastException here, after all children have been found.
      return new DialogActivityChoiceBinding((FrameLayout) rootView, btnActivityChoiceBooking,
          btnActivityChoiceBoutique, btnActivityChoiceCafe, btnActivityChoiceCancel,
          btnActivityChoicePos, btnActivityChoiceWarehouse, tvActivityChoiceContext);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
