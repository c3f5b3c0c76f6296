/*
 * Binds the two views of the activity_splash layout, an image and a text view, under a
 * RelativeLayout root. Either inflate method leads to bind, which returns a holder only when both
 * imgView2 and txt are found and otherwise throws a NullPointerException naming the missing id.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgView2;

  @NonNull
  public final TextView txt;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgView2,
      @NonNull TextView txt) {
    this.rootView = rootView;
    this.imgView2 = imgView2;
    this.txt = txt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches by hand, so bind always works on the layout's own root;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If imgView2 is missing, the break leaves id at R.id.imgView2 and txt is never looked up.
      id = R.id.imgView2;
      ImageView imgView2 = ViewBindings.findChildViewById(rootView, id);
      if (imgView2 == null) {
        break missingId;
      }

      id = R.id.txt;
      TextView txt = ViewBindings.findChildViewById(rootView, id);
      if (txt == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ActivitySplashBinding((RelativeLayout) rootView, imgView2, txt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
