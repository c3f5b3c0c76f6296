/*
 * Binds the booking_hall_dialog layout's empty-state text, close image and halls list to final
 * fields. Inflating through either overload ends in bind, which checks the three ids in the order
 * empty_state, iv_close, rv_halls. It either returns a binding holding all of them or throws a
 * NullPointerException carrying the resource name of the first id it could not find.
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

/**
 * Holds references to the views of the booking_hall_dialog layout.
 */
public final class BookingHallDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final RecyclerView rvHalls;

  private BookingHallDialogBinding(@NonNull FrameLayout rootView, @NonNull TextView emptyState,
      @NonNull ImageView ivClose, @NonNull RecyclerView rvHalls) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.ivClose = ivClose;
    this.rvHalls = rvHalls;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookingHallDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookingHallDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that attaching happens only through addView below; when
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.booking_hall_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookingHallDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving the labelled block by break skips the return, so control reaches the throw with id
    // set to the missing view.
    missingId: {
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

      id = R.id.rv_halls;
      RecyclerView rvHalls = ViewBindings.findChildViewById(rootView, id);
      if (rvHalls == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new BookingHallDialogBinding((FrameLayout) rootView, emptyState, ivClose, rvHalls);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
