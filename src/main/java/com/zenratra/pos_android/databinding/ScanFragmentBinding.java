/*
 * Binds the scan_fragment layout once and exposes each required child view as a typed final field.
 * The inflate overloads build the view tree and pass it to bind, which looks up each child by id.
 * bind fails with a NullPointerException that names the first view it cannot find. The constructor
 * is private, so bind is the only way to get an instance.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.budiyev.android.codescanner.CodeScannerView;

/**
 * Typed references to the views of scan_fragment, filled once by bind so callers skip repeated id
 * lookups.
 */
public final class ScanFragmentBinding implements ViewBinding {
  /**
   * The inflated root; bind casts it to FrameLayout, so the layout's top view must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cvItemInfo;

  @NonNull
  public final ImageView ivFlash;

  @NonNull
  public final LinearLayout quantBlock;

  @NonNull
  public final CheckBox scanPlusOne;

  @NonNull
  public final CodeScannerView scanner;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final FrameLayout viewProgressScan;

  private ScanFragmentBinding(@NonNull FrameLayout rootView, @NonNull CardView cvItemInfo,
      @NonNull ImageView ivFlash, @NonNull LinearLayout quantBlock, @NonNull CheckBox scanPlusOne,
      @NonNull CodeScannerView scanner, @NonNull TextView tvResult,
      @NonNull FrameLayout viewProgressScan) {
    this.rootView = rootView;
    this.cvItemInfo = cvItemInfo;
    this.ivFlash = ivFlash;
    this.quantBlock = quantBlock;
    this.scanPlusOne = scanPlusOne;
    this.scanner = scanner;
    this.tvResult = tvResult;
    this.viewProgressScan = viewProgressScan;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout parameters for it, while false stops the
    // inflater from attaching; attaching happens below only on request.
    View root = inflater.inflate(R.layout.scan_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks to the error code after this block; returning from inside it means
    // every view was found.
    missingId: {
      id = R.id.cv_item_info;
      CardView cvItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (cvItemInfo == null) {
        break missingId;
      }

      id = R.id.ivFlash;
      ImageView ivFlash = ViewBindings.findChildViewById(rootView, id);
      if (ivFlash == null) {
        break missingId;
      }

      id = R.id.quant_block;
      LinearLayout quantBlock = ViewBindings.findChildViewById(rootView, id);
      if (quantBlock == null) {
        break missingId;
      }

      id = R.id.scan_plus_one;
      CheckBox scanPlusOne = ViewBindings.findChildViewById(rootView, id);
      if (scanPlusOne == null) {
        break missingId;
      }

      id = R.id.scanner;
      CodeScannerView scanner = ViewBindings.findChildViewById(rootView, id);
      if (scanner == null) {
        break missingId;
      }

      id = R.id.tv_result;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.view_progress_scan;
      FrameLayout viewProgressScan = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressScan == null) {
        break missingId;
      }

      return new ScanFragmentBinding((FrameLayout) rootView, cvItemInfo, ivFlash, quantBlock,
          scanPlusOne, scanner, tvResult, viewProgressScan);
    }
    // id still holds the id of the lookup that failed, so the message names that view's resource
    // in the package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
