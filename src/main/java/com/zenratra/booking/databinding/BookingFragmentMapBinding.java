/*
 * Binds the five required child views of booking_fragment_map (a table layout, a toolbar, two text
 * views and a progress frame) to the final fields of one object. Both inflate overloads end in
 * bind, which can also be called directly on a root inflated elsewhere. bind resolves each id in
 * turn and constructs the binding only if every one is present; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;

/**
 * Holds references to the views of the booking_fragment_map layout (the landscape hall map).
 */
public final class BookingFragmentMapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TableLayout tb;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvChangeDate;

  @NonNull
  public final TextView tvSelectHall;

  @NonNull
  public final FrameLayout viewProgress;

  private BookingFragmentMapBinding(@NonNull FrameLayout rootView, @NonNull TableLayout tb,
      @NonNull Toolbar toolbar, @NonNull TextView tvChangeDate, @NonNull TextView tvSelectHall,
      @NonNull FrameLayout viewProgress) {
    this.rootView = rootView;
    this.tb = tb;
    this.toolbar = toolbar;
    this.tvChangeDate = tvChangeDate;
    this.tvSelectHall = tvSelectHall;
    this.viewProgress = viewProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookingFragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookingFragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attaching, so the inflater only borrows the parent's
    // layout params and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.booking_fragment_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookingFragmentMapBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so after a break it still holds the id that was not
    // found.
    missingId: {
      id = R.id.tb;
      TableLayout tb = ViewBindings.findChildViewById(rootView, id);
      if (tb == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_change_date;
      TextView tvChangeDate = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeDate == null) {
        break missingId;
      }

      id = R.id.tv_select_hall;
      TextView tvSelectHall = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectHall == null) {
        break missingId;
      }

      id = R.id.view_progress;
      FrameLayout viewProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw a ClassCastException instead of
      // reaching the NullPointerException below.
      return new BookingFragmentMapBinding((FrameLayout) rootView, tb, toolbar, tvChangeDate,
          tvSelectHall, viewProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
