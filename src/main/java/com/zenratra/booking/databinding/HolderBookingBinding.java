/*
 * Gives typed, direct access to the seven child views of the holder_booking layout, whose root is
 * a MaterialCardView. The inflate overloads create the tree and pass its root to bind. bind finds
 * each required child by ID in a fixed order and throws, naming the first one it cannot find.
 * Otherwise it builds the binding around the root, cast to MaterialCardView.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Created only through bind, because the constructor is private.
 */
public final class HolderBookingBinding implements ViewBinding {
  /**
   * The root must be a MaterialCardView; bind casts to it, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Guideline is a ConstraintLayout helper view that draws nothing, but it is still required here,
   * so removing it from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvHall;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvTable;

  @NonNull
  public final TextView tvTime;

  private HolderBookingBinding(@NonNull MaterialCardView rootView, @NonNull Guideline guideline2,
      @NonNull TextView tvDate, @NonNull TextView tvHall, @NonNull TextView tvName,
      @NonNull TextView tvPhone, @NonNull TextView tvTable, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.guideline2 = guideline2;
    this.tvDate = tvDate;
    this.tvHall = tvHall;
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
  public static HolderBookingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderBookingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's own root is returned. If attachToParent is true,
    // parent must be non-null, since addView is called on it next.
    View root = inflater.inflate(R.layout.holder_booking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderBookingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID before searching, so a break leaves id holding the first ID that was
    // not found; the order of the steps decides which view is reported.
    missingId: {
      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_hall;
      TextView tvHall = ViewBindings.findChildViewById(rootView, id);
      if (tvHall == null) {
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

      // Reached only after all seven lookups found their views.
      return new HolderBookingBinding((MaterialCardView) rootView, guideline2, tvDate, tvHall,
          tvName, tvPhone, tvTable, tvTime);
    }
    // Converts the ID to its readable resource name for the message, such as one ending in
    // :id/tv_phone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
