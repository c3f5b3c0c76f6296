/*
 * Gives typed access to the retry button, text view and web view of the content_main layout, whose
 * root must be a RelativeLayout. Both inflate overloads inflate the layout and hand its root to
 * bind. bind fails fast with an exception naming the first missing view.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button retrybtn;

  @NonNull
  public final TextView textview;

  @NonNull
  public final WebView webview;

  private ContentMainBinding(@NonNull RelativeLayout rootView, @NonNull Button retrybtn,
      @NonNull TextView textview, @NonNull WebView webview) {
    this.rootView = rootView;
    this.retrybtn = retrybtn;
    this.textview = textview;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the parent supply layout params, while bind
    // still receives the inflated root itself.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in the order retrybtn, textview, webview. A null result jumps past the
    // constructor to the error path, with id set to that view's id.
    missingId: {
      id = R.id.retrybtn;
      Button retrybtn = ViewBindings.findChildViewById(rootView, id);
      if (retrybtn == null) {
        break missingId;
      }

      id = R.id.textview;
      TextView textview = ViewBindings.findChildViewById(rootView, id);
      if (textview == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ContentMainBinding((RelativeLayout) rootView, retrybtn, textview, webview);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
