/*
 * Builds and runs a modal dialog that splits a sale total across cash, bank, bonus and debt
 * amounts. show() fills the fields from the client context or earlier data, then hooks one
 * updateState runnable to every amount field and the bonus checkbox, so the remaining amount and
 * whether Apply is enabled are recomputed on each edit. Apply builds a MixedPaymentData, validates
 * it against the total and the client context, and passes it to the callback. Cancel, Close and a
 * dialog cancel report onCancel instead.
 */
package com.zenratra.pos_android.util;

import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenratra.booking.util.SimpleTextWatcher;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.async.MixedPaymentHelper;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class MixedPaymentDialogHelper {

    /**
     * Gets the result of the dialog: the validated data on Apply, or a cancel from the Cancel or
     * Close button, Back, or a touch outside.
     */
    public interface Callback {
        void onApply(MixedPaymentData paymentData);

        void onCancel();
    }

    private MixedPaymentDialogHelper() {
    }

    /**
     * callback must be non-null. A null clientPaymentContext locks bonus and debt, hides the
     * available-balance fields and shows a hint that a client card is needed.
     */
    public static void show(final AppCompatActivity activity,
                            final double totalAmount,
                            final MixedPaymentData initialData,
                            final MixedPaymentHelper.ClientPaymentContext clientPaymentContext,
                            final boolean bonusAsDiscountAllowed,
                            final Callback callback) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_mixed_payment, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .create();

        final ImageButton closeButton = dialogView.findViewById(R.id.btn_close);
        final MaterialButton cancelButton = dialogView.findViewById(R.id.btn_cancel);
        final MaterialButton applyButton = dialogView.findViewById(R.id.btn_apply);
        final MaterialButton fillCashButton = dialogView.findViewById(R.id.btn_fill_cash);
        final MaterialCheckBox bonusAsDiscountCheckBox = dialogView.findViewById(R.id.checkbox_bonus_as_discount);

        final TextInputLayout inputBonus = dialogView.findViewById(R.id.input_bonus);
        final TextInputLayout inputDebt = dialogView.findViewById(R.id.input_debt);
        final TextInputLayout inputCard = dialogView.findViewById(R.id.input_card);
        final TextInputLayout inputBonusAvailable = dialogView.findViewById(R.id.input_bonus_available);
        final TextInputLayout inputDebtAvailable = dialogView.findViewById(R.id.input_debt_available);

        final TextInputEditText editTotal = dialogView.findViewById(R.id.edit_total);
        final TextInputEditText editCard = dialogView.findViewById(R.id.edit_card);
        final TextInputEditText editBonusAvailable = dialogView.findViewById(R.id.edit_bonus_available);
        final TextInputEditText editDebtAvailable = dialogView.findViewById(R.id.edit_debt_available);
        final TextInputEditText editCash = dialogView.findViewById(R.id.edit_cash);
        final TextInputEditText editBank = dialogView.findViewById(R.id.edit_bank);
        final TextInputEditText editBonus = dialogView.findViewById(R.id.edit_bonus);
        final TextInputEditText editDebt = dialogView.findViewById(R.id.edit_debt);
        final TextInputEditText editRemaining = dialogView.findViewById(R.id.edit_remaining);

        // The four editable amount fields share one filter array. The total, remaining and
        // available fields get no filter.
        final InputFilter[] moneyFilter = new InputFilter[]{new DecimalDigitsInputFilter(10, 2, false)};
        editCash.setFilters(moneyFilter);
        editBank.setFilters(moneyFilter);
        editBonus.setFilters(moneyFilter);
        editDebt.setFilters(moneyFilter);

        // The card code comes from the context first, then from the earlier data, and falls back
        // to an empty string, so later code never sees it null from this branch.
        final String clientCardCode = clientPaymentContext != null
                ? clientPaymentContext.cardCode
                : initialData != null ? initialData.cardCode() : "";
        final double maxBonus = clientPaymentContext != null ? clientPaymentContext.bonusBalance : 0d;
        final double maxDebt = clientPaymentContext != null ? clientPaymentContext.availableDebt : 0d;
        // A balance at or below 0.0001 counts as none. Debt also needs debtEnabled on the context.
        final boolean bonusAllowed = clientPaymentContext != null && maxBonus > 0.0001;
        final boolean debtAllowed = clientPaymentContext != null && clientPaymentContext.debtEnabled && maxDebt > 0.0001;
        // Without earlier data, the whole total is put in the first amount slot, which the apply
        // path fills from the cash field. That makes the dialog open balanced, with cash equal to
        // the total.
        final MixedPaymentData startingData = initialData != null
                ? initialData.withCardCode(clientCardCode)
                : new MixedPaymentData(totalAmount, 0d, 0d, 0d, clientCardCode, bonusAsDiscountAllowed);

        setMoneyText(editTotal, totalAmount);
        editCard.setText(StringUtils.defaultIfBlank(clientCardCode, activity.getString(R.string.mixed_payment_no_client_card)));
        setMoneyText(editBonusAvailable, maxBonus);
        setMoneyText(editDebtAvailable, maxDebt);
        setMoneyText(editCash, startingData.cashAmount());
        setMoneyText(editBank, startingData.bankAmount());
        setMoneyText(editBonus, startingData.bonusAmount());
        setMoneyText(editDebt, startingData.debtAmount());

        // This must run after the amounts are prefilled, because a locked field is overwritten
        // with 0.00. Any earlier bonus or debt amount in a locked field is dropped.
        setFieldEditable(inputBonus, editBonus, bonusAllowed);
        setFieldEditable(inputDebt, editDebt, debtAllowed);

        inputCard.setHelperText(clientPaymentContext == null
                ? activity.getString(R.string.mixed_payment_client_card_required_hint)
                : null);
        inputBonusAvailable.setVisibility(clientPaymentContext != null ? View.VISIBLE : View.GONE);
        inputDebtAvailable.setVisibility(clientPaymentContext != null ? View.VISIBLE : View.GONE);
        bonusAsDiscountCheckBox.setVisibility(bonusAsDiscountAllowed ? View.VISIBLE : View.GONE);
        bonusAsDiscountCheckBox.setChecked(startingData.bonusAsDiscount());

        // Locked fields count as zero. Example: total 100.00, cash 60.00, bank 30.00, bonus 10.00
        // allowed, debt locked gives remaining 0.00, so Apply is enabled. A remaining of -5.00
        // means an overpayment.
        final Runnable updateState = () -> {
            final double bonusAmount = bonusAllowed ? parseMoney(editBonus) : 0d;
            final double debtAmount = debtAllowed ? parseMoney(editDebt) : 0d;
            final double remaining = DiscountHelper.roundMoney(totalAmount
                    - parseMoney(editCash)
                    - parseMoney(editBank)
                    - bonusAmount
                    - debtAmount);
            setMoneyText(editRemaining, remaining);

            // With no bonus entered, the checkbox is locked and reset to bonusAsDiscountAllowed.
            // setChecked only fires the listener when the state changes, so the nested updateState
            // stops after one more run.
            final boolean bonusDiscountEnabled = bonusAsDiscountAllowed && bonusAllowed && bonusAmount > 0.0001;
            bonusAsDiscountCheckBox.setEnabled(bonusDiscountEnabled);
            if (!bonusDiscountEnabled) {
                bonusAsDiscountCheckBox.setChecked(bonusAsDiscountAllowed);
            }

            // A tolerance of one cent absorbs rounding, so remaining values of 0.01 and -0.01
            // still allow Apply.
            applyButton.setEnabled(Math.abs(remaining) <= 0.01d);
        };

        // The listeners are attached only after the initial texts are set, so setup does not
        // trigger updates before every view is configured.
        final SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                updateState.run();
            }
        };

        editCash.addTextChangedListener(watcher);
        editBank.addTextChangedListener(watcher);
        editBonus.addTextChangedListener(watcher);
        editDebt.addTextChangedListener(watcher);
        bonusAsDiscountCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateState.run());

        // Puts the rest of the total into cash, never below zero. Example: total 100.00, bank
        // 30.00, bonus 10.00 gives cash 60.00. If bank alone is 120.00, cash becomes 0.00 and
        // remaining shows -20.00.
        fillCashButton.setOnClickListener(v -> {
            final double remaining = DiscountHelper.roundMoney(totalAmount
                    - parseMoney(editBank)
                    - (bonusAllowed ? parseMoney(editBonus) : 0d)
                    - (debtAllowed ? parseMoney(editDebt) : 0d));
            setMoneyText(editCash, Math.max(remaining, 0d));
            updateState.run();
        });

        // dismiss() does not fire the dialog's cancel listener, so onCancel is reported once for
        // these buttons.
        final View.OnClickListener cancelListener = v -> {
            dialog.dismiss();
            callback.onCancel();
        };
        closeButton.setOnClickListener(cancelListener);
        cancelButton.setOnClickListener(cancelListener);
        // Locked fields are sent as 0 whatever their text says. The discount flag is set only when
        // the option is shown and checked.
        applyButton.setOnClickListener(v -> {
            try {
                final MixedPaymentData paymentData = new MixedPaymentData(
                        parseMoney(editCash),
                        parseMoney(editBank),
                        debtAllowed ? parseMoney(editDebt) : 0d,
                        bonusAllowed ? parseMoney(editBonus) : 0d,
                        clientCardCode,
                        bonusAsDiscountAllowed && bonusAsDiscountCheckBox.isChecked()
                );
                // Any exception from this call or the constructor is shown in an error alert, and
                // the dialog stays open for correction.
                MixedPaymentHelper.validateMixedPayment(paymentData, totalAmount, clientPaymentContext);
                dialog.dismiss();
                callback.onApply(paymentData);
            } catch (final Exception exception) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(exception.getLocalizedMessage())
                        .setPositiveButton(R.string.ok_, null)
                        .show();
            }
        });

        // Covers Back and a touch outside, which cancel the dialog without going through the
        // buttons.
        dialog.setOnCancelListener(dialogInterface -> callback.onCancel());
        dialog.show();
        Util.styleCardDialogWindow(dialog);
        // The first recompute runs after show(), so the remaining field, the checkbox state and
        // Apply are correct before any edit.
        updateState.run();
    }

    /**
     * Besides blocking focus and clicks, a locked field is reset to 0.00. An unlocked field keeps
     * its text.
     */
    private static void setFieldEditable(final TextInputLayout layout,
                                         final TextInputEditText editText,
                                         final boolean editable) {
        layout.setEnabled(editable);
        editText.setEnabled(editable);
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setClickable(editable);
        if (!editable) {
            editText.setText(String.format(Locale.US, "%.2f", 0d));
        }
    }

    private static void setMoneyText(final TextInputEditText editText, final double value) {
        editText.setText(String.format(Locale.US, "%.2f", DiscountHelper.roundMoney(value)));
    }

    /**
     * A comma is read as a decimal point, so "12,50" gives 12.5. Empty or unparseable text gives 0
     * before it goes to clampMoney.
     */
    private static double parseMoney(final TextInputEditText editText) {
        if (editText == null || editText.getText() == null) {
            return 0d;
        }
        return DiscountHelper.clampMoney(NumberUtils.toDouble(StringUtils.replaceChars(editText.getText().toString(), ',', '.'), 0d));
    }
}
