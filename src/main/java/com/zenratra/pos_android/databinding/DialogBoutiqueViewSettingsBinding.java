/*
 * Binds the dialog_boutique_view_settings layout: a LinearLayout root with close and save buttons,
 * two Material Sliders and two TextViews. inflate builds the view tree and passes its root to
 * bind, and bind may also be called directly on a tree inflated elsewhere. Each child is looked up
 * by id in a fixed order. The first missing one ends the search with a NullPointerException whose
 * message carries the resource name.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

public final class DialogBoutiqueViewSettingsBinding implements ViewBinding {
  /**
   * The root passed to bind, kept as a LinearLayout so getRoot can return that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBoutiqueViewClose;

  @NonNull
  public final MaterialButton btnBoutiqueViewSave;

  @NonNull
  public final Slider sliderBoutiqueCategoryScale;

  @NonNull
  public final Slider sliderBoutiqueItemScale;

  @NonNull
  public final TextView tvBoutiqueCategoryScaleValue;

  @NonNull
  public final TextView tvBoutiqueItemScaleValue;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so each public field is
   * set once from a found view.
   */
  private DialogBoutiqueViewSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBoutiqueViewClose,
      @NonNull MaterialButton btnBoutiqueViewSave, @NonNull Slider sliderBoutiqueCategoryScale,
      @NonNull Slider sliderBoutiqueItemScale,
      @NonNull TextView tvBoutiqueCategoryScaleValue,
      @NonNull TextView tvBoutiqueItemScaleValue) {
    this.rootView = rootView;
    this.btnBoutiqueViewClose = btnBoutiqueViewClose;
    this.btnBoutiqueViewSave = btnBoutiqueViewSave;
    this.sliderBoutiqueCategoryScale = sliderBoutiqueCategoryScale;
    this.sliderBoutiqueItemScale = sliderBoutiqueItemScale;
    this.tvBoutiqueCategoryScaleValue = tvBoutiqueCategoryScaleValue;
    this.tvBoutiqueItemScaleValue = tvBoutiqueItemScaleValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBoutiqueViewSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment. Use the three-argument form when the root
    // needs layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBoutiqueViewSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, the inflater returns the inflated root itself, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.dialog_boutique_view_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBoutiqueViewSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The lookup order is two buttons, two sliders, then two value TextViews. For example, if both
    // sliders are missing, only the category slider id is reported, because the first null breaks
    // out.
    missingId: {
      id = R.id.btn_boutique_view_close;
      MaterialButton btnBoutiqueViewClose = ViewBindings.findChildViewById(rootView, id);
      if (btnBoutiqueViewClose == null) {
        break missingId;
      }

      id = R.id.btn_boutique_view_save;
      MaterialButton btnBoutiqueViewSave = ViewBindings.findChildViewById(rootView, id);
      if (btnBoutiqueViewSave == null) {
        break missingId;
      }

      id = R.id.slider_boutique_category_scale;
      Slider sliderBoutiqueCategoryScale = ViewBindings.findChildViewById(rootView, id);
      if (sliderBoutiqueCategoryScale == null) {
        break missingId;
      }

      id = R.id.slider_boutique_item_scale;
      Slider sliderBoutiqueItemScale = ViewBindings.findChildViewById(rootView, id);
      if (sliderBoutiqueItemScale == null) {
        break missingId;
      }

      id = R.id.tv_boutique_category_scale_value;
      TextView tvBoutiqueCategoryScaleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBoutiqueCategoryScaleValue == null) {
        break missingId;
      }

      id = R.id.tv_boutique_item_scale_value;
      TextView tvBoutiqueItemScaleValue = ViewBindings.findChildViewById(rootView, id);
      if (tvBoutiqueItemScaleValue == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a different root type fails here with
      // ClassCastException.
      return new DialogBoutiqueViewSettingsBinding((LinearLayout) rootView, btnBoutiqueViewClose,
          btnBoutiqueViewSave, sliderBoutiqueCategoryScale, sliderBoutiqueItemScale,
          tvBoutiqueCategoryScaleValue, tvBoutiqueItemScaleValue);
    }
    // Reached only after a break. At that point id holds the id of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
