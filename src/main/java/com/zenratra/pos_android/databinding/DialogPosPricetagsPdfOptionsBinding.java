/*
 * Gives typed access to the ten views of the dialog_pos_pricetags_pdf_options layout: cancel and
 * create buttons, three checkboxes, two auto-complete inputs, one text input, and a title and
 * subtitle. inflate builds the tree and passes its root to bind. bind looks up each view by id in
 * a fixed order and either returns a binding with every field set or throws an error naming the
 * first missing id. The binding only holds references: checked states, text and any dropdown
 * content come from the layout or the caller.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogPosPricetagsPdfOptionsBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. The cast in bind requires the layout root to be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnCreate;

  /**
   * The three checkboxes start in whatever state the layout gives them; nothing here reads or sets
   * their checked state.
   */
  @NonNull
  public final MaterialCheckBox pricetagsIsforwCheckbox;

  @NonNull
  public final MaterialCheckBox pricetagsIsquantCheckbox;

  @NonNull
  public final MaterialCheckBox pricetagsOnlyweightCheckbox;

  /**
   * No adapter is attached to either auto-complete field here, so any list of choices must be set
   * by the caller after binding.
   */
  @NonNull
  public final MaterialAutoCompleteTextView pricetagsPaperInput;

  @NonNull
  public final TextInputEditText pricetagsSymbolsInput;

  @NonNull
  public final MaterialAutoCompleteTextView pricetagsTemplateInput;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind once all ten views were found.
   */
  private DialogPosPricetagsPdfOptionsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnCreate,
      @NonNull MaterialCheckBox pricetagsIsforwCheckbox,
      @NonNull MaterialCheckBox pricetagsIsquantCheckbox,
      @NonNull MaterialCheckBox pricetagsOnlyweightCheckbox,
      @NonNull MaterialAutoCompleteTextView pricetagsPaperInput,
      @NonNull TextInputEditText pricetagsSymbolsInput,
      @NonNull MaterialAutoCompleteTextView pricetagsTemplateInput, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCreate = btnCreate;
    this.pricetagsIsforwCheckbox = pricetagsIsforwCheckbox;
    this.pricetagsIsquantCheckbox = pricetagsIsquantCheckbox;
    this.pricetagsOnlyweightCheckbox = pricetagsOnlyweightCheckbox;
    this.pricetagsPaperInput = pricetagsPaperInput;
    this.pricetagsSymbolsInput = pricetagsSymbolsInput;
    this.pricetagsTemplateInput = pricetagsTemplateInput;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPosPricetagsPdfOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPosPricetagsPdfOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params are built from parent, but the root is attached only by the addView below. If
    // attachToParent is true and parent is null, that call fails.
    View root = inflater.inflate(R.layout.dialog_pos_pricetags_pdf_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPosPricetagsPdfOptionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id is assigned before its lookup, so a break leaves the failing one in id. If
    // pricetags_paper_input and tv_title are both absent, the message names pricetags_paper_input
    // because it is checked first.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_create;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.pricetags_isforw_checkbox;
      MaterialCheckBox pricetagsIsforwCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsIsforwCheckbox == null) {
        break missingId;
      }

      id = R.id.pricetags_isquant_checkbox;
      MaterialCheckBox pricetagsIsquantCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsIsquantCheckbox == null) {
        break missingId;
      }

      id = R.id.pricetags_onlyweight_checkbox;
      MaterialCheckBox pricetagsOnlyweightCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsOnlyweightCheckbox == null) {
        break missingId;
      }

      id = R.id.pricetags_paper_input;
      MaterialAutoCompleteTextView pricetagsPaperInput = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsPaperInput == null) {
        break missingId;
      }

      id = R.id.pricetags_symbols_input;
      TextInputEditText pricetagsSymbolsInput = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsSymbolsInput == null) {
        break missingId;
      }

      id = R.id.pricetags_template_input;
      MaterialAutoCompleteTextView pricetagsTemplateInput = ViewBindings.findChildViewById(rootView, id);
      if (pricetagsTemplateInput == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null, which the NonNull field annotations
      // rely on.
      return new DialogPosPricetagsPdfOptionsBinding((FrameLayout) rootView, btnCancel, btnCreate,
          pricetagsIsforwCheckbox, pricetagsIsquantCheckbox, pricetagsOnlyweightCheckbox,
          pricetagsPaperInput, pricetagsSymbolsInput, pricetagsTemplateInput, tvSubtitle, tvTitle);
    }
    // The integer id is turned back into package:id/entry text, so the error names the missing
    // view rather than giving a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
