/*
 * Binds the holder_booking_hall layout's three text views to final fields, next to its card root.
 * Both inflate overloads delegate to bind, which looks up tv_meta, tv_name and tv_selected in that
 * order. It returns a binding only if all three exist; the first one missing is reported by
 * resource name in a NullPointerException.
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
 * Holds references to the views of the holder_booking_hall layout, whose root is a
 * MaterialCardView.
 */
public final class HolderBookingHallBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSelected;

  private HolderBookingHallBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvMeta,
      @NonNull TextView tvName, @NonNull TextView tvSelected) {
    this.rootView = rootView;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvSelected = tvSelected;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderBookingHallBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the card is neither attached nor given layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderBookingHallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the card itself is returned and is attached only on request;
    // an attachToParent of true with a null parent throws.
    View root = inflater.inflate(R.layout.holder_booking_hall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBookingHallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break jumps past the return to the throw, with id holding the id that was not found.
    missingId: {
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

      id = R.id.tv_selected;
      TextView tvSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvSelected == null) {
        break missingId;
      }

      // The root view must be a MaterialCardView for this cast.
      return new HolderBookingHallBinding((MaterialCardView) rootView, tvMeta, tvName, tvSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
