/*
 * Binds the holder_hall_map_cell layout's table image, load-bar layout and table-number text to
 * final fields. inflate hands the inflated root to bind. bind takes clCell straight from the root,
 * then looks up the three children in order. It returns a binding only if all three exist, and
 * otherwise throws a NullPointerException that names the first missing id.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;

/**
 * Holds references to the views of the holder_hall_map_cell layout, whose root cl_cell is a
 * ConstraintLayout.
 */
public final class HolderHallMapCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clCell;

  @NonNull
  public final ImageView ivTable;

  @NonNull
  public final LinearLayout layoutLoadBar;

  @NonNull
  public final TextView tvTableNum;

  private HolderHallMapCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clCell, @NonNull ImageView ivTable,
      @NonNull LinearLayout layoutLoadBar, @NonNull TextView tvTableNum) {
    this.rootView = rootView;
    this.clCell = clCell;
    this.ivTable = ivTable;
    this.layoutLoadBar = layoutLoadBar;
    this.tvTableNum = tvTableNum;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderHallMapCellBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderHallMapCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the cell's own root rather than the parent.
    // Attaching happens only through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.holder_hall_map_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderHallMapCellBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // clCell is the root itself, so clCell and getRoot() refer to the same ConstraintLayout. A
      // root of any other type throws a ClassCastException here, before any lookup.
      ConstraintLayout clCell = (ConstraintLayout) rootView;

      // id is set before each lookup so that a break leaves it naming the view that was not found.
      id = R.id.iv_table;
      ImageView ivTable = ViewBindings.findChildViewById(rootView, id);
      if (ivTable == null) {
        break missingId;
      }

      id = R.id.layout_load_bar;
      LinearLayout layoutLoadBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoadBar == null) {
        break missingId;
      }

      id = R.id.tv_table_num;
      TextView tvTableNum = ViewBindings.findChildViewById(rootView, id);
      if (tvTableNum == null) {
        break missingId;
      }

      return new HolderHallMapCellBinding((ConstraintLayout) rootView, clCell, ivTable,
          layoutLoadBar, tvTableNum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
