/*
 * Binds the seven required views of booking_list_dialog to the final fields of one binding: three
 * buttons, the empty-state and header texts, a close image and the bookings list. Callers use an
 * inflate overload, or call bind on an existing root. bind finds each id in a fixed order, stops
 * at the first one that is absent and reports it by resource name in a NullPointerException. A
 * binding is therefore only ever built with all seven views non-null.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.button.MaterialButton;

/**
 * Holds references to the views of the booking_list_dialog layout.
 */
public final class BookingListDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnNextDay;

  @NonNull
  public final MaterialButton btnPickDate;

  @NonNull
  public final MaterialButton btnPrevDay;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final RecyclerView rvBooking;

  @NonNull
  public final TextView tvHeader;

  private BookingListDialogBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnNextDay, @NonNull MaterialButton btnPickDate,
      @NonNull MaterialButton btnPrevDay, @NonNull TextView emptyState, @NonNull ImageView ivClose,
      @NonNull RecyclerView rvBooking, @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.btnNextDay = btnNextDay;
    this.btnPickDate = btnPickDate;
    this.btnPrevDay = btnPrevDay;
    this.emptyState = emptyState;
    this.ivClose = ivClose;
    this.rvBooking = rvBooking;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookingListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // This shortcut passes no parent, so the root is neither attached nor given a container's
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookingListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout's own root, which bind
    // expects. addView below attaches it when asked, and throws if parent is null.
    View root = inflater.inflate(R.layout.booking_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookingListDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order btn_next_day, btn_pick_date, btn_prev_day, empty_state, iv_close,
    // rv_booking, tv_header; if several views are missing, only the first in that order is named.
    missingId: {
      id = R.id.btn_next_day;
      MaterialButton btnNextDay = ViewBindings.findChildViewById(rootView, id);
      if (btnNextDay == null) {
        break missingId;
      }

      id = R.id.btn_pick_date;
      MaterialButton btnPickDate = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDate == null) {
        break missingId;
      }

      id = R.id.btn_prev_day;
      MaterialButton btnPrevDay = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevDay == null) {
        break missingId;
      }

      id = R.id.empty_state;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.rv_booking;
      RecyclerView rvBooking = ViewBindings.findChildViewById(rootView, id);
      if (rvBooking == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      // This line is reached only when every lookup succeeded; the root must itself be a
      // FrameLayout for the cast.
      return new BookingListDialogBinding((FrameLayout) rootView, btnNextDay, btnPickDate,
          btnPrevDay, emptyState, ivClose, rvBooking, tvHeader);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message; an id
    // unknown to the resources would make it throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
