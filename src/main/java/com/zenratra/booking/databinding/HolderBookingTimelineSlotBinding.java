/*
 * Binds the two text views of holder_booking_timeline_slot, tv_status and tv_time, to final fields
 * alongside the card root. Both inflate overloads funnel into bind. bind returns a binding only
 * when both views are found beneath the root, and otherwise throws a NullPointerException naming
 * whichever id was missing first.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds references to the views of the holder_booking_timeline_slot layout, whose root is a
 * MaterialCardView.
 */
public final class HolderBookingTimelineSlotBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  private HolderBookingTimelineSlotBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvStatus, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderBookingTimelineSlotBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the card is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderBookingTimelineSlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps the card as the returned root. addView attaches it only
    // on request, and fails with a null parent.
    View root = inflater.inflate(R.layout.holder_booking_timeline_slot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBookingTimelineSlotBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // tv_status is looked up before tv_time, so if both are missing the error names tv_status.
    missingId: {
      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Requires the root to be a MaterialCardView.
      return new HolderBookingTimelineSlotBinding((MaterialCardView) rootView, tvStatus, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
