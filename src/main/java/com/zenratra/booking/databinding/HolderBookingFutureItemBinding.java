/*
 * Binds the views of the holder_booking_future_item layout, a delete button and six text views, to
 * final fields. inflate inflates the layout and passes its root to bind, and bind can also be used
 * on a view inflated elsewhere. Every view is required: bind returns a binding only when all seven
 * lookups succeed, and otherwise throws a NullPointerException naming the first missing id.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds references to the views of the holder_booking_future_item layout, whose root is a
 * MaterialCardView.
 */
public final class HolderBookingFutureItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvTime;

  private HolderBookingFutureItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnDelete, @NonNull TextView tvComment, @NonNull TextView tvDate,
      @NonNull TextView tvMeta, @NonNull TextView tvName, @NonNull TextView tvPhone,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.tvComment = tvComment;
    this.tvDate = tvDate;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderBookingFutureItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the card is created without a container's layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderBookingFutureItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only informs the root's layout params here. Attaching is left to
    // addView so that the view returned is the card, not the parent.
    View root = inflater.inflate(R.layout.holder_booking_future_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBookingFutureItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is assigned before its lookup, so the error path after the block knows which view
    // was absent.
    missingId: {
      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.tv_comment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_phone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The casts assume the inflated root is a MaterialCardView; any other root type throws a
      // ClassCastException here.
      return new HolderBookingFutureItemBinding((MaterialCardView) rootView, btnDelete, tvComment,
          tvDate, tvMeta, tvName, tvPhone, tvTime);
    }
    // The message names the missing id by its resource name, for example the tv_phone entry if
    // that lookup was the first to fail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
