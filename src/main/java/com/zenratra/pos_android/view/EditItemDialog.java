/*
 * Shows a dialog for entering the quantity and price of an item, either when adding a catalogue
 * Item or when changing an existing BillItem. The constructors capture the starting values and
 * digit limits, and the fluent setters configure listeners and display flags before show() is
 * called. show() fills the fields, limits what can be typed into them and wires the step buttons.
 * The confirm button parses both fields and hands the quantity and price to the listener along
 * with the dialog. The dialog does not dismiss itself, so the listener decides whether to close
 * it.
 */
package com.zenratra.pos_android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Item;
import com.zenratra.pos_android.databinding.DialogInputQtyBinding;
import com.zenratra.pos_android.util.DecimalDigitsInputFilter;
import com.zenratra.pos_android.util.IOnInputItemValues;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class EditItemDialog extends AlertDialog {
    /**
     * Hiding price details also removes the price controls and re-anchors the action row under the
     * quantity input.
     */
    boolean isShowPriceDetails = true;
    DialogInputQtyBinding binding;
    IOnInputItemValues listener;
    CharSequence name;
    boolean emphasizeFreePrice;
    /**
     * Step applied by the quantity up and down buttons: 0.05 for fractional measure units
     * (measureUnit >= 1), otherwise 1.
     */
    double interval;
    /**
     * Largest number of integer digits allowed in the quantity, both for typing and for the up
     * button. It is at least 5, and wider if Util.getDigitsBeforeZero reports more for the
     * starting quantity.
     */
    final int ITEM_DIGITS_BEFORE_ZERO;
    /**
     * Largest number of integer digits allowed in the price, both for typing and for adjustPrice.
     * It is at least 6, and wider if the starting price needs more.
     */
    final int PRICE_DIGITS_BEFORE_ZERO;
    int measureUnit;
    /**
     * Only the Item constructors set this to true, which makes the confirm button read "add"
     * instead of "change".
     */
    boolean isAddItem;
    boolean isFreePrice;
    double initQty;
    double initPrice;
    View.OnClickListener deleteListener;

    public EditItemDialog(@NonNull Context context, Item item) {
        // The suggested quantity is 0.1 for fractional measure units and 1 otherwise.
        this(context, item, item.measureUnit() >= 1 ? 0.1 : 1);
    }

    public EditItemDialog(@NonNull Context context, Item item, double suggestedQty) {
        super(context);
        name = item.name();
        initPrice = item.price();
        measureUnit = item.measureUnit();
        isFreePrice = item.isFreePrice();
        isAddItem = true;
        // For a new item the suggested quantity, not a stored one, becomes the starting value.
        initQty = suggestedQty;
        interval = measureUnit >= 1 ? 0.05 : 1;
        ITEM_DIGITS_BEFORE_ZERO = Math.max(Util.getDigitsBeforeZero(initQty), 5);
        PRICE_DIGITS_BEFORE_ZERO = Math.max(Util.getDigitsBeforeZero(initPrice), 6);
    }

    /**
     * Used to edit an existing bill line, so the quantity and price start from that line.
     */
    public EditItemDialog(@NonNull Context context, BillItem item) {
        super(context);
        name = item.name();
        initQty = item.qty();
        initPrice = item.price();
        measureUnit = item.measureUnit();
        isFreePrice = item.isFreePrice();
        isAddItem = false;
        interval = measureUnit >= 1 ? 0.05 : 1;
        ITEM_DIGITS_BEFORE_ZERO = Math.max(Util.getDigitsBeforeZero(initQty), 5);
        PRICE_DIGITS_BEFORE_ZERO = Math.max(Util.getDigitsBeforeZero(initPrice), 6);
    }

    public EditItemDialog setOnInputValueListener(IOnInputItemValues listener) {
        this.listener = listener;
        return this;
    }

    public EditItemDialog setOnDeleteButtonListener(View.OnClickListener listener) {
        this.deleteListener = listener;
        return this;
    }

    public EditItemDialog isShowPriceDetails(boolean isShow) {
        this.isShowPriceDetails = isShow;
        return this;
    }

    public EditItemDialog setEmphasizeFreePrice(boolean emphasizeFreePrice) {
        this.emphasizeFreePrice = emphasizeFreePrice;
        return this;
    }

    @Override
    public void show() {
        // The layout is inflated once, on the first show(), and filters and listeners are rebound
        // each time. binding is null until the first show(), so the private helpers below must only
        // run after this line.
        if (binding == null) {
            binding = DialogInputQtyBinding.inflate(getLayoutInflater());
            setView(binding.getRoot());
        }

        binding.tvItemName.setText(name);
        // The delete button is only made visible and wired when a delete listener was set.
        // Otherwise it keeps the layout's own visibility.
        if (deleteListener != null) {
            binding.btnDel.setVisibility(View.VISIBLE);
            binding.btnDel.setOnClickListener(deleteListener);
        }
        binding.tvPriceAddItem.setVisibility(isShowPriceDetails ? View.VISIBLE : View.GONE);
        binding.inputPrice.setVisibility(isShowPriceDetails ? View.VISIBLE : View.GONE);

        // Fractional units get a decimal keyboard and three decimals; whole units get an integer
        // keyboard and no decimals. For example, 1.5 shows as "1.500", while 2.0 for a whole unit
        // shows as "2".
        if (measureUnit >= 1) {
            binding.etQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            binding.etQty.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ITEM_DIGITS_BEFORE_ZERO, 3, false)});
            // Locale.US keeps a dot as the decimal separator, which Double.parseDouble reads back.
            binding.etQty.setText(String.format(Locale.US, "%.3f", initQty));
        } else {
            binding.etQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            binding.etQty.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(ITEM_DIGITS_BEFORE_ZERO, 0, false)});
            binding.etQty.setText(String.format(Locale.US, "%.0f", initQty));
        }

        binding.etQty.setEnabled(true);
        // Puts the cursor after the last character so that typing appends.
        binding.etQty.setSelection(binding.etQty.getText().length());

        // Only free-price items let the price be typed. Otherwise the field shows the fixed price
        // read-only.
        binding.etPrice.setEnabled(isFreePrice);
        binding.etPrice.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(PRICE_DIGITS_BEFORE_ZERO, 2, false)});
        binding.etPrice.setText(String.format(Locale.US, "%.2f", initPrice));
        binding.etPrice.setSelection(binding.etPrice.getText().length());
        // Both helpers read isShowPriceDetails and binding, so they run after the visibility above
        // has been set.
        applyFreePriceMode();
        updateActionRowPosition();

        binding.btnAddItem.setText(isAddItem ? R.string.add : R.string.to_change);

        binding.btnUp.setOnClickListener(v -> {
            try {
                // Commas are turned into dots before parsing. A parse failure ends in the catch
                // and shows a snackbar. For example, "1,250" plus 0.05 gives 1.3, which is written
                // back as "1.300".
                double qty = Double.parseDouble(StringUtils.replaceChars(binding.etQty.getText().toString(), ',', '.')) + interval;
                // Rejects a step that would need more integer digits than the input filter allows,
                // instead of writing a value the filter would refuse.
                if (Util.getDigitsBeforeZero(qty) > ITEM_DIGITS_BEFORE_ZERO) {
                    throw new MyCustomException(App.getContext().getString(R.string.value_will_exceed_maximum));
                }
                binding.etQty.setText(String.format(Locale.US, measureUnit >= 1 ? "%.3f" : "%.0f", qty));
                binding.etQty.setSelection(binding.etQty.getText().length());
            } catch (Exception e) {
                Util.getSnackBarError(binding.getRoot(), e.getLocalizedMessage()).show();
            }
        });

        binding.btnDown.setOnClickListener(v -> {
            try {
                double qty = Double.parseDouble(StringUtils.replaceChars(binding.etQty.getText().toString(), ',', '.'));
                // Subtracts only when the result stays at or above zero. For example, 0.030 with a
                // step of 0.05 stays at 0.030 and does not go negative.
                if (qty >= interval) {
                    qty -= interval;
                }
                binding.etQty.setText(String.format(Locale.US, measureUnit >= 1 ? "%.3f" : "%.0f", qty));
                binding.etQty.setSelection(binding.etQty.getText().length());
            } catch (Exception e) {
                Util.getSnackBarError(binding.getRoot(), e.getLocalizedMessage()).show();
            }
        });

        binding.btnPriceDown.setOnClickListener(v -> adjustPrice(-1));
        binding.btnPriceUp.setOnClickListener(v -> adjustPrice(1));

        binding.btnAddItem.setOnClickListener(v -> {
            try {
                // Either field being empty or unparsable throws, and the error is shown as a
                // snackbar. The listener is not called in that case.
                double qty = Double.parseDouble(StringUtils.replaceChars(binding.etQty.getText().toString(), ',', '.'));
                double price = Double.parseDouble(StringUtils.replaceChars(binding.etPrice.getText().toString(), ',', '.'));
                if (listener != null) {
                    // Passes the dialog itself so the listener can dismiss it. The last argument
                    // is always 0 here.
                    listener.onInputValue(EditItemDialog.this, qty, price, 0);
                }
            } catch (Exception e) {
                Util.getSnackBarError(binding.getRoot(), e.getLocalizedMessage()).show();
            }
        });

        // The empty dismiss listener replaces any dismiss listener set earlier, on each show().
        setOnDismissListener(dialog -> {
        });

        // Keeps the soft keyboard hidden when the dialog opens, since the step buttons cover the
        // common input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
        super.show();
        // Card styling is applied after super.show(), once the window is on screen.
        Util.styleCardDialogWindow(this);
    }

    /**
     * The price controls and free-price colours appear only when price details are shown and the
     * item is free-price with emphasis requested. Colours are set but never reset, which holds
     * as long as the emphasis settings do not change between shows.
     */
    private void applyFreePriceMode() {
        if (!isShowPriceDetails) {
            binding.llPriceControls.setVisibility(View.GONE);
            return;
        }

        boolean emphasize = isFreePrice && emphasizeFreePrice;
        binding.tvFreePriceBadge.setVisibility(emphasize ? View.VISIBLE : View.GONE);
        binding.llPriceControls.setVisibility(emphasize ? View.VISIBLE : View.GONE);
        if (!emphasize) {
            return;
        }

        int posColor = ContextCompat.getColor(getContext(), R.color.fin_pos);
        int posDarkColor = ContextCompat.getColor(getContext(), R.color.fin_pos_dark);
        int cashSurface = ContextCompat.getColor(getContext(), R.color.fin_surface_cash);
        binding.tvPriceAddItem.setTextColor(posDarkColor);
        binding.inputPrice.setBoxBackgroundColor(cashSurface);
        binding.inputPrice.setBoxStrokeColor(posDarkColor);
        binding.btnAddItem.setBackgroundTintList(ColorStateList.valueOf(posColor));
        binding.btnAddItem.setTextColor(ContextCompat.getColor(getContext(), R.color.fin_text_inverse));
    }

    /**
     * Anchors the action row below the price barrier when price details are shown, and directly
     * below the quantity input otherwise. This way no gap is left where the hidden price section
     * was.
     */
    private void updateActionRowPosition() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.layoutActions.getLayoutParams();
        params.topToBottom = isShowPriceDetails ? R.id.barrier_price_section : R.id.input_qty;
        binding.layoutActions.setLayoutParams(params);
    }

    /**
     * Steps the price by whole units, rounded to two decimals and never below zero. For example,
     * 0.40 with -1 gives -0.60, which is clamped to 0 and shown as "0.00".
     */
    private void adjustPrice(double amount) {
        try {
            double price = Double.parseDouble(StringUtils.replaceChars(binding.etPrice.getText().toString(), ',', '.'));
            price = Math.max(0, Util.round(price + amount, 2));
            if (Util.getDigitsBeforeZero(price) > PRICE_DIGITS_BEFORE_ZERO) {
                throw new MyCustomException(App.getContext().getString(R.string.value_will_exceed_maximum));
            }
            binding.etPrice.setText(String.format(Locale.US, "%.2f", price));
            binding.etPrice.setSelection(binding.etPrice.getText().length());
        } catch (Exception e) {
            Util.getSnackBarError(binding.getRoot(), e.getLocalizedMessage()).show();
        }
    }
}
