/*
 * Gives typed access to the views of the dialog_green_red layout. inflate builds the view tree
 * from that layout and passes it to bind. bind looks up each required child by id and either
 * returns a binding that holds all of them or throws, naming the first id it could not find. The
 * root must be a FrameLayout, and linearLayout4 is that same root object, so that field and
 * getRoot return one view.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogGreenRedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnLeft;

  @NonNull
  public final MaterialButton btnRight;

  @NonNull
  public final TextInputEditText etext;

  @NonNull
  public final TextInputLayout inputContainer;

  /**
   * Not found by id: bind fills this with the root view itself, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout linearLayout4;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvTitle;

  private DialogGreenRedBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnLeft,
      @NonNull MaterialButton btnRight, @NonNull TextInputEditText etext,
      @NonNull TextInputLayout inputContainer, @NonNull FrameLayout linearLayout4,
      @NonNull TextView tvMessage, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLeft = btnLeft;
    this.btnRight = btnRight;
    this.etext = etext;
    this.inputContainer = inputContainer;
    this.linearLayout4 = linearLayout4;
    this.tvMessage = tvMessage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGreenRedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no parent layout params apply, and the caller must add getRoot to a
    // container or window itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGreenRedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding afterwards keeps the inflated view as the
    // root, rather than the parent; a given parent still supplies layout params. When
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.dialog_green_red, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGreenRedBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this block leaves id holding
    // the first missing view. For example, if tv_message is absent, the search stops there and
    // tv_title is never tried.
    missingId: {
      id = R.id.btn_left;
      MaterialButton btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_right;
      MaterialButton btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.etext;
      TextInputEditText etext = ViewBindings.findChildViewById(rootView, id);
      if (etext == null) {
        break missingId;
      }

      id = R.id.input_container;
      TextInputLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      // A cast, not a lookup: a root that is not a FrameLayout fails here with ClassCastException,
      // not with the missing-view message below.
      FrameLayout linearLayout4 = (FrameLayout) rootView;

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogGreenRedBinding((FrameLayout) rootView, btnLeft, btnRight, etext,
          inputContainer, linearLayout4, tvMessage, tvTitle);
    }
    // Only reached through a break, so id is never unset here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
