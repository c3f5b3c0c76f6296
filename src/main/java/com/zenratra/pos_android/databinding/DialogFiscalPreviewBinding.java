/*
 * Collects the eleven child views of the dialog_fiscal_preview layout into one typed object under
 * a FrameLayout root: three MaterialButtons, a MaterialCardView, an ImageView, a NestedScrollView
 * and five TextViews. Callers get an instance from inflate, which inflates the layout and may
 * attach it to a parent, or from bind on an existing tree. bind resolves the children in
 * declaration order and calls the private constructor only once every lookup succeeds. A missing
 * id aborts with a NullPointerException naming that id, so field access after construction needs
 * no null checks.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class DialogFiscalPreviewBinding implements ViewBinding {
  /**
   * Returned by getRoot. This is the view that inflate attaches to the parent, or the one the
   * caller passed to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnFiscalContinue;

  @NonNull
  public final MaterialButton btnFiscalPrint;

  @NonNull
  public final MaterialButton btnFiscalShare;

  @NonNull
  public final MaterialCardView cardFiscalPreview;

  @NonNull
  public final ImageView ivQrcode;

  @NonNull
  public final NestedScrollView scrollFiscalContent;

  @NonNull
  public final TextView tvCheckPreview;

  @NonNull
  public final TextView tvFiscalHeaderMeta;

  @NonNull
  public final TextView tvFiscalHeaderStatus;

  @NonNull
  public final TextView tvFiscalLink;

  @NonNull
  public final TextView tvFiscalPreviewTitle;

  /**
   * Private, so a binding cannot exist with any field unset. bind is its only caller.
   */
  private DialogFiscalPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnFiscalContinue, @NonNull MaterialButton btnFiscalPrint,
      @NonNull MaterialButton btnFiscalShare, @NonNull MaterialCardView cardFiscalPreview,
      @NonNull ImageView ivQrcode, @NonNull NestedScrollView scrollFiscalContent,
      @NonNull TextView tvCheckPreview, @NonNull TextView tvFiscalHeaderMeta,
      @NonNull TextView tvFiscalHeaderStatus, @NonNull TextView tvFiscalLink,
      @NonNull TextView tvFiscalPreviewTitle) {
    this.rootView = rootView;
    this.btnFiscalContinue = btnFiscalContinue;
    this.btnFiscalPrint = btnFiscalPrint;
    this.btnFiscalShare = btnFiscalShare;
    this.cardFiscalPreview = cardFiscalPreview;
    this.ivQrcode = ivQrcode;
    this.scrollFiscalContent = scrollFiscalContent;
    this.tvCheckPreview = tvCheckPreview;
    this.tvFiscalHeaderMeta = tvFiscalHeaderMeta;
    this.tvFiscalHeaderStatus = tvFiscalHeaderStatus;
    this.tvFiscalLink = tvFiscalLink;
    this.tvFiscalPreviewTitle = tvFiscalPreviewTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFiscalPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is returned detached and its layout params are not
    // resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFiscalPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root. The optional attachment
    // follows, and a null parent with a true flag fails in addView.
    View root = inflater.inflate(R.layout.dialog_fiscal_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFiscalPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The eleven lookups run in the constructor's parameter order. The first one that returns null
    // breaks out, and the later views are not searched.
    missingId: {
      id = R.id.btn_fiscal_continue;
      MaterialButton btnFiscalContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnFiscalContinue == null) {
        break missingId;
      }

      id = R.id.btn_fiscal_print;
      MaterialButton btnFiscalPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnFiscalPrint == null) {
        break missingId;
      }

      id = R.id.btn_fiscal_share;
      MaterialButton btnFiscalShare = ViewBindings.findChildViewById(rootView, id);
      if (btnFiscalShare == null) {
        break missingId;
      }

      id = R.id.card_fiscal_preview;
      MaterialCardView cardFiscalPreview = ViewBindings.findChildViewById(rootView, id);
      if (cardFiscalPreview == null) {
        break missingId;
      }

      id = R.id.iv_qrcode;
      ImageView ivQrcode = ViewBindings.findChildViewById(rootView, id);
      if (ivQrcode == null) {
        break missingId;
      }

      // The search covers views under rootView, so views nested inside the card or the scroll view
      // are found as long as they are descendants of the root.
      id = R.id.scroll_fiscal_content;
      NestedScrollView scrollFiscalContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollFiscalContent == null) {
        break missingId;
      }

      id = R.id.tv_check_preview;
      TextView tvCheckPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckPreview == null) {
        break missingId;
      }

      id = R.id.tv_fiscal_header_meta;
      TextView tvFiscalHeaderMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalHeaderMeta == null) {
        break missingId;
      }

      id = R.id.tv_fiscal_header_status;
      TextView tvFiscalHeaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalHeaderStatus == null) {
        break missingId;
      }

      id = R.id.tv_fiscal_link;
      TextView tvFiscalLink = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalLink == null) {
        break missingId;
      }

      id = R.id.tv_fiscal_preview_title;
      TextView tvFiscalPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFiscalPreviewTitle == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root. It runs only after all eleven children have been
      // found.
      return new DialogFiscalPreviewBinding((FrameLayout) rootView, btnFiscalContinue,
          btnFiscalPrint, btnFiscalShare, cardFiscalPreview, ivQrcode, scrollFiscalContent,
          tvCheckPreview, tvFiscalHeaderMeta, tvFiscalHeaderStatus, tvFiscalLink,
          tvFiscalPreviewTitle);
    }
    // Reached only via a break. For example, a failed tv_fiscal_link lookup yields a message
    // ending in that id's package:id/tv_fiscal_link name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
