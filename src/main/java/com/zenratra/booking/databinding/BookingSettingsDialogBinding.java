/*
 * Gives typed, direct access to the views of the booking_settings_dialog layout, so callers read
 * fields instead of looking each view up by ID. Either inflate overload builds the view tree from
 * that layout and passes its root to bind. bind searches for each required child in a fixed order
 * and throws at the first one it cannot find, naming it by resource name. Otherwise bind wraps the
 * root, cast to FrameLayout, together with every child it found. Each field is assigned once in
 * the private constructor, so a binding always points into the one tree it was built from.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The constructor is private, so instances come only from bind, either called directly or reached
 * through one of the inflate overloads.
 */
public final class BookingSettingsDialogBinding implements ViewBinding {
  /**
   * Root of the inflated tree, handed back by getRoot. bind casts the given view to FrameLayout,
   * so a layout whose root is any other type fails with ClassCastException, and only after every
   * child lookup has already succeeded.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCloseTime;

  @NonNull
  public final MaterialButton btnOpenTime;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final TextInputEditText editDefaultDuration;

  @NonNull
  public final TextInputEditText editSlotStep;

  @NonNull
  public final TextInputLayout inputDefaultDuration;

  @NonNull
  public final TextInputLayout inputSlotStep;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final LinearLayout layoutWorkHours;

  @NonNull
  public final ScrollView scrollContent;

  @NonNull
  public final TextView tvHoursError;

  /**
   * Stores the views exactly as bind found them and performs no checks of its own, so the non-null
   * promise on each field depends entirely on bind.
   */
  private BookingSettingsDialogBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCloseTime, @NonNull MaterialButton btnOpenTime,
      @NonNull MaterialButton btnSave, @NonNull TextInputEditText editDefaultDuration,
      @NonNull TextInputEditText editSlotStep, @NonNull TextInputLayout inputDefaultDuration,
      @NonNull TextInputLayout inputSlotStep, @NonNull ImageView ivClose,
      @NonNull LinearLayout layoutWorkHours, @NonNull ScrollView scrollContent,
      @NonNull TextView tvHoursError) {
    this.rootView = rootView;
    this.btnCloseTime = btnCloseTime;
    this.btnOpenTime = btnOpenTime;
    this.btnSave = btnSave;
    this.editDefaultDuration = editDefaultDuration;
    this.editSlotStep = editSlotStep;
    this.inputDefaultDuration = inputDefaultDuration;
    this.inputSlotStep = inputSlotStep;
    this.ivClose = ivClose;
    this.layoutWorkHours = layoutWorkHours;
    this.scrollContent = scrollContent;
    this.tvHoursError = tvHoursError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookingSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root gets no layout params from any container and
    // stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookingSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent; when a parent is given, the inflater still uses it to build the root's layout
    // params.
    View root = inflater.inflate(R.layout.booking_settings_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookingSettingsDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id holding the ID of the
    // first view that was not found. When several views are missing, this fixed order decides
    // which one the exception names.
    missingId: {
      id = R.id.btn_close_time;
      // findChildViewById searches the views under rootView and returns null when none has this
      // ID, which is the case the break handles.
      MaterialButton btnCloseTime = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseTime == null) {
        break missingId;
      }

      id = R.id.btn_open_time;
      MaterialButton btnOpenTime = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenTime == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.edit_default_duration;
      TextInputEditText editDefaultDuration = ViewBindings.findChildViewById(rootView, id);
      if (editDefaultDuration == null) {
        break missingId;
      }

      id = R.id.edit_slot_step;
      TextInputEditText editSlotStep = ViewBindings.findChildViewById(rootView, id);
      if (editSlotStep == null) {
        break missingId;
      }

      id = R.id.input_default_duration;
      TextInputLayout inputDefaultDuration = ViewBindings.findChildViewById(rootView, id);
      if (inputDefaultDuration == null) {
        break missingId;
      }

      id = R.id.input_slot_step;
      TextInputLayout inputSlotStep = ViewBindings.findChildViewById(rootView, id);
      if (inputSlotStep == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.layout_work_hours;
      LinearLayout layoutWorkHours = ViewBindings.findChildViewById(rootView, id);
      if (layoutWorkHours == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.tv_hours_error;
      TextView tvHoursError = ViewBindings.findChildViewById(rootView, id);
      if (tvHoursError == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned a view, so no field of the binding is ever
      // null.
      return new BookingSettingsDialogBinding((FrameLayout) rootView, btnCloseTime, btnOpenTime,
          btnSave, editDefaultDuration, editSlotStep, inputDefaultDuration, inputSlotStep, ivClose,
          layoutWorkHours, scrollContent, tvHoursError);
    }
    // Turns the numeric ID into its package:type/name resource name, so a missing btn_save
    // produces a message ending in :id/btn_save instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
