/*
 * Binds the holder_booking_table layout's image view and five text views to final fields,
 * alongside its card root. inflate inflates the layout and hands its root to bind, which can also
 * be used on a root obtained some other way. bind resolves the six ids in sequence and builds the
 * binding only when all are present; otherwise it throws a NullPointerException that names the
 * first absent id.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds references to the views of the holder_booking_table layout, whose root is a
 * MaterialCardView.
 */
public final class HolderBookingTableBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvTable;

  @NonNull
  public final TextView tvTime;

  private HolderBookingTableBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView imageView, @NonNull TextView tvDate, @NonNull TextView tvName,
      @NonNull TextView tvPhone, @NonNull TextView tvTable, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.tvDate = tvDate;
    this.tvName = tvName;
    this.tvPhone = tvPhone;
    this.tvTable = tvTable;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderBookingTableBinding inflate(@NonNull LayoutInflater inflater) {
    // Behaves like the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderBookingTableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the card itself. Attaching through addView
    // follows only when requested, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.holder_booking_table, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBookingTableBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go imageView, tv_date, tv_name, tv_phone, tv_table, tv_time; the first null breaks
    // out with id still set to that view's id.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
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

      id = R.id.tv_table;
      TextView tvTable = ViewBindings.findChildViewById(rootView, id);
      if (tvTable == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a MaterialCardView.
      return new HolderBookingTableBinding((MaterialCardView) rootView, imageView, tvDate, tvName,
          tvPhone, tvTable, tvTime);
    }
    // getResourceName converts the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
