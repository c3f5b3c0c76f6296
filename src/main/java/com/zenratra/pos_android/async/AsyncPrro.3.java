package com.zenratra.pos_android.async;
import android.os.AsyncTask;
import android.os.Bundle;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKPAY;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.LastShiftTotals;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotals;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsPayForm;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {
    /**
     * Static and shared by all task instances. Both maps are read and written only inside the
     * synchronized static methods, which share the class lock.
     */
    private static final HashMap<String, HashMap<String, String>> sFiscalPrintExtrasCache;
    private static final HashMap<Long, Double> sPrintedCheckBonusAccrualCache;

    AsyncAction mAction;
    AsyncListener mListener;

    @Override
    protected void onPostExecute(MyAsyncTaskResult mat) {
        // The listener may be gone by the time the task finishes. When present, progress is hidden
        // before the result is delivered.
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, mat);
        }
    }

    private static class PaymentFormsData {
        CHECKPAY[] payments = new CHECKPAY[0];
        double bonusDiscount;
        double cashProvided;
        double change;
        String templatePaymentName = "ГОТІВКА";
        String templatePaymentMethod = "ГОТІВКА";
    }

    /**
     * A null map gives an empty result. Entries with null keys are dropped, and null values are
     * kept as null.
     */
    private static HashMap<String, String> toStringHashMap(Map<?, ?> raw) {
        HashMap<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }

        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }

            result.put(String.valueOf(entry.getKey()), entry.getValue() != null ? String.valueOf(entry.getValue()) : null);
        }

        return result;
    }

    /**
     * Keeps only the card and client-bonus keys, and only their non-empty values. If all of them
     * are empty, nothing is stored and any earlier entry for the bill stays. Otherwise the bill's
     * entry is replaced.
     */
    private static synchronized void cacheFiscalPrintExtras(String billNo, Map<String, String> rawExtras) {
        if (StringUtils.isEmpty(billNo) || rawExtras == null) {
            return;
        }

        String cardRekv = rawExtras.get("%card_rekv%");
        String cardPaysys = rawExtras.get("%card_paysys%");
        String bonusCard = rawExtras.get("%client_bonus_card%");
        String bonusBase = rawExtras.get("%client_bonus_base_balance%");
        String bonusPercent = rawExtras.get("%client_bonus_percent%");
        String bonusAccrued = rawExtras.get("%client_bonus_accrued%");
        String bonusBalanceAfter = rawExtras.get("%client_bonus_balance_after%");
        String bonusInfo = rawExtras.get("%client_bonus_info%");

        if (StringUtils.isEmpty(cardRekv) && StringUtils.isEmpty(cardPaysys) && StringUtils.isEmpty(bonusCard)
                && StringUtils.isEmpty(bonusBase) && StringUtils.isEmpty(bonusPercent)
                && StringUtils.isEmpty(bonusAccrued) && StringUtils.isEmpty(bonusBalanceAfter)
                && StringUtils.isEmpty(bonusInfo)) {
            return;
        }

        HashMap<String, String> extras = new HashMap<>();
        if (StringUtils.isNotEmpty(cardRekv)) {
            extras.put("%card_rekv%", cardRekv);
        }
        if (StringUtils.isNotEmpty(cardPaysys)) {
            extras.put("%card_paysys%", cardPaysys);
        }
        if (StringUtils.isNotEmpty(bonusCard)) {
            extras.put("%client_bonus_card%", bonusCard);
        }
        if (StringUtils.isNotEmpty(bonusBase)) {
            extras.put("%client_bonus_base_balance%", bonusBase);
        }
        if (StringUtils.isNotEmpty(bonusPercent)) {
            extras.put("%client_bonus_percent%", bonusPercent);
        }
        if (StringUtils.isNotEmpty(bonusAccrued)) {
            extras.put("%client_bonus_accrued%", bonusAccrued);
        }
        if (StringUtils.isNotEmpty(bonusBalanceAfter)) {
            extras.put("%client_bonus_balance_after%", bonusBalanceAfter);
        }
        if (StringUtils.isNotEmpty(bonusInfo)) {
            extras.put("%client_bonus_info%", bonusInfo);
        }
        sFiscalPrintExtrasCache.put(billNo, extras);
    }

    /**
     * Returns a copy, so callers can change the map without touching the cache.
     */
    private static synchronized HashMap<String, String> getCachedFiscalPrintExtras(String billNo) {
        if (StringUtils.isEmpty(billNo)) {
            return null;
        }

        HashMap<String, String> extras = sFiscalPrintExtrasCache.get(billNo);
        return extras != null ? new HashMap<>(extras) : null;
    }

    private static synchronized double getPrintedCheckBonusAccrual(long checkId) {
        Double value = sPrintedCheckBonusAccrualCache.get(checkId);
        return value != null ? value : 0.0;
    }

    /**
     * Ignores non-positive check ids and amounts up to 0.0001. Otherwise it adds to the running
     * total for the check and rounds it with Util.round2.
     */
    private static synchronized void increasePrintedCheckBonusAccrual(long checkId, double amount) {
        if (checkId <= 0 || amount <= 0.0001) {
            return;
        }

        double current = getPrintedCheckBonusAccrual(checkId);
        sPrintedCheckBonusAccrualCache.put(checkId, Util.round2(current + amount, 2));
    }

    private static PaymentFormsData buildPaymentFormsData(Connection con, long checkId, PayType payType, double paymentAmount, double checkTotalAmount,
                                                          boolean bonusAsProvided, HashMap<String, String> fiscalPrintExtras) throws SQLException {
        PaymentFormsData data = new PaymentFormsData();
        paymentAmount = DiscountHelper.roundMoney(paymentAmount);
        // A zero or negative amount (after rounding) returns no payment lines with the default
        // cash template.
        if (paymentAmount <= 0.0001) {
            return data;
        }

        if (payType == PayType.COMBINED) {
            MixedPaymentData mixedPayment = MixedPaymentHelper.loadMixedPayment(con, checkId);
            if (mixedPayment != null && mixedPayment.hasAnyAmount()) {
                // Share of the stored split that belongs to this payment. For example, a 200.00
                // check paid 50.00 now gives a ratio of 0.25, so a stored 120.00 cash / 80.00 card
                // becomes 30.00 / 20.00. A zero check total means the whole split is used, and the
                // ratio is clamped to 0..1.
                double ratio = checkTotalAmount > 0.0001 ? paymentAmount / checkTotalAmount : 1;
                ratio = Math.max(0, Math.min(ratio, 1));

                double cashAmount = prorateMixedAmount(mixedPayment.cashAmount(), ratio);
                double bankAmount = prorateMixedAmount(mixedPayment.bankAmount(), ratio);
                double debtAmount = prorateMixedAmount(mixedPayment.debtAmount(), ratio);
                double bonusAmount = prorateMixedAmount(mixedPayment.bonusAmount(), ratio);
                // Bonus counts as a discount only when the stored split says so and the caller is
                // not sending bonus as a provided amount. In that case it is zeroed below so it is
                // not also sent as a payment line.
                double bonusDiscountAmount = (mixedPayment.bonusAsDiscount() && !bonusAsProvided) ? bonusAmount : 0;
                if (bonusDiscountAmount > 0.0001) {
                    bonusAmount = 0;
                }

                // Debt has no payment form of its own and is sent as part of the cash amount.
                double cashProvided = DiscountHelper.roundMoney(cashAmount + debtAmount);
                double expectedTotal = DiscountHelper.roundMoney(paymentAmount - bonusDiscountAmount);
                double actualTotal = DiscountHelper.roundMoney(cashProvided + bankAmount + bonusAmount);
                // Per-part rounding can leave the parts a cent or so away from the amount to pay.
                // For example, an expected 100.00 against parts summing to 99.99 gives a delta of
                // 0.01, which is put onto one part.
                double delta = DiscountHelper.roundMoney(expectedTotal - actualTotal);
                if (Math.abs(delta) > 0.0001) {
                    // The delta goes to the card amount first, then to cash (when cash exists or
                    // the delta is positive), and only then to bonus. Each part is clamped at
                    // zero, so a large negative delta can still leave the sum off.
                    if (bankAmount > 0.0001) {
                        bankAmount = Math.max(0, DiscountHelper.roundMoney(bankAmount + delta));
                    } else if (cashProvided > 0.0001 || delta > 0) {
                        cashProvided = Math.max(0, DiscountHelper.roundMoney(cashProvided + delta));
                    } else {
                        bonusAmount = Math.max(0, DiscountHelper.roundMoney(bonusAmount + delta));
                    }
                }

                ArrayList<CHECKPAY> payments = new ArrayList<>();
                ArrayList<String> lines = new ArrayList<>();

                if (cashProvided > 0.0001) {
                    CHECKPAY cashPayment = new CHECKPAY(0, "Готівка", cashProvided, cashProvided, 0.0);
                    if (bonusAsProvided) {
                        cashPayment.SKIP_PROVIDED = true;
                    }
                    payments.add(cashPayment);
                    lines.add(formatPaymentLine(lines.isEmpty(), "Готівка", cashProvided));
                }
                if (bankAmount > 0.0001) {
                    String paySystem = buildPaySystemXml(fiscalPrintExtras, bankAmount);
                    payments.add(new CHECKPAY(1, "Банківська картка", bankAmount, bankAmount, 0.0, paySystem));
                    lines.add(formatPaymentLine(lines.isEmpty(), "Картка", bankAmount));
                }
                if (bonusAmount > 0.0001) {
                    CHECKPAY bonusPayment = new CHECKPAY(2, "БОНУСИ", bonusAmount, bonusAmount, 0.0);
                    // Bonus payment lines always get SKIP_PROVIDED. Cash lines get it only when
                    // bonusAsProvided is set.
                    bonusPayment.SKIP_PROVIDED = true;
                    payments.add(bonusPayment);
                    lines.add(formatPaymentLine(lines.isEmpty(), "Бонуси", bonusAmount));
                }
                // Every part came out zero, so one cash line for the expected total keeps the
                // check from having no payment.
                if (payments.isEmpty()) {
                    CHECKPAY fallback = new CHECKPAY(0, "Готівка", expectedTotal, expectedTotal, 0.0);
                    cashProvided = expectedTotal;
                    if (bonusAsProvided) {
                        fallback.SKIP_PROVIDED = true;
                    }
                    payments.add(fallback);
                    lines.add(formatPaymentLine(true, "Готівка", cashProvided));
                }

                // These flags are true only when a single non-bonus form is left. Only then is a
                // bonus discount shown separately with a plain cash or card template.
                boolean payedByCash = cashProvided > 0.0001 && bankAmount <= 0.0001 && bonusAmount <= 0.0001;
                boolean payedByCard = bankAmount > 0.0001 && cashProvided <= 0.0001 && bonusAmount <= 0.0001;
                boolean showBonusSeparately = bonusDiscountAmount > 0.0001 && (payedByCash || payedByCard);

                data.payments = payments.toArray(new CHECKPAY[0]);
                data.bonusDiscount = bonusDiscountAmount;
                data.cashProvided = cashProvided;
                data.change = 0;

                if (showBonusSeparately) {
                    data.templatePaymentName = payedByCash ? "ГОТІВКА" : "БЕЗГОТІВКОВА";
                    data.templatePaymentMethod = payedByCash ? "ГОТІВКА" : "КАРТКА";
                } else {
                    data.templatePaymentName = "КОМБ.";
                    StringBuilder method = new StringBuilder();
                    // The first line has no prefix and later ones start on a new "[L]" line, for
                    // example "Готівка 30.00\r\n[L]Картка [R]20.00".
                    for (String line : lines) {
                        method.append(line);
                    }
                    data.templatePaymentMethod = method.toString();
                }
                return data;
            }

            // No stored split for a combined payment: treat the whole amount as cash
            CHECKPAY cashPayment = new CHECKPAY(0, "Готівка", paymentAmount, paymentAmount, 0.0);
            if (bonusAsProvided) {
                cashPayment.SKIP_PROVIDED = true;
            }
            data.payments = new CHECKPAY[]{cashPayment};
            data.cashProvided = paymentAmount;
            return data;
        }

        // Every pay type other than CREDIT_BANK is sent as cash with code 0.
        int payTypeToSend = 0;
        String payTypeNameToSend = "Готівка";
        if (payType == PayType.CREDIT_BANK) {
            payTypeToSend = 1;
            payTypeNameToSend = "Банківська картка";
        }

        String paySystem = payTypeToSend == 1 ? buildPaySystemXml(fiscalPrintExtras, paymentAmount) : null;
        CHECKPAY payment = new CHECKPAY(payTypeToSend, payTypeNameToSend, paymentAmount, paymentAmount, 0.0, paySystem);
        if (bonusAsProvided && payTypeToSend == 0) {
            payment.SKIP_PROVIDED = true;
        }

        data.payments = new CHECKPAY[]{payment};
        // Only cash sets cashProvided. Card payments leave it at zero.
        data.cashProvided = payTypeToSend == 0 ? paymentAmount : 0;
        data.change = 0;
        data.templatePaymentName = payTypeToSend == 1 ? "БЕЗГОТІВКОВА" : "ГОТІВКА";
        data.templatePaymentMethod = payTypeToSend == 1 ? "КАРТКА" : "ГОТІВКА";
        return data;
    }

    private static double prorateMixedAmount(double value, double ratio) {
        if (value <= 0.0001 || ratio <= 0) {
            return 0;
        }
        return DiscountHelper.roundMoney(value * ratio);
    }

    /**
     * Returns null when there are no extras or no "%card_paysys%" template. Locale.US makes
     * "%sum%" use a decimal point, for example 125.5 becomes "125.50".
     */
    private static String buildPaySystemXml(HashMap<String, String> fiscalPrintExtras, double amount) {
        if (fiscalPrintExtras == null) {
            return null;
        }

        String paySystem = fiscalPrintExtras.get("%card_paysys%");
        if (StringUtils.isEmpty(paySystem)) {
            return null;
        }
        return StringUtils.replace(paySystem, "%sum%", String.format(Locale.US, "%.2f", amount));
    }

    /**
     * The first line is plain "label amount". Later lines start a new row with the label left and
     * the amount right.
     */
    private static String formatPaymentLine(boolean first, String label, double amount) {
        return first ? String.format(Locale.US, "%s %.2f", label, amount) : String.format(Locale.US, "\r\n[L]%s [R]%.2f", label, amount);
    }

    private Bundle buildReportPreviewPayload(Connection con, User user, String title, String subtitle, String previewTitle, String printText,
                                             String exportSubject, String exportText) throws Exception {
        Bundle payload = new Bundle();
        CharSequence previewText = PrintHelper.buildFormattedTextPreview(con, user, printText);

        payload.putString("headerTitle", title);
        payload.putString("headerMeta", subtitle);
        payload.putString("previewTitle", previewTitle);
        payload.putString("printText", printText);
        payload.putCharSequence("previewText", previewText);
        // The share subject defaults to the title. The share text defaults to the preview text, or
        // to the raw print text when there is no preview.
        payload.putString("shareSubject", StringUtils.defaultIfBlank(exportSubject, title));
        payload.putString("shareText", StringUtils.defaultIfBlank(exportText, previewText != null ? previewText.toString() : printText));
        return payload;
    }

    private String buildReportHeaderMeta(String fiscalNumber, String shiftId) {
        return mListener.getContext().getString(R.string.prro_report_header_meta, StringUtils.defaultString(fiscalNumber, "-"), StringUtils.defaultString(shiftId, "-"));
    }

    private Bundle buildXReportPreviewPayload(Connection con, User user, PrroConf conf, LastShiftTotals lastTotals) throws Exception {
        ShiftTotals totals = lastTotals != null ? lastTotals.Totals : null;
        String reportText = buildXReportPrintText(conf, totals);
        // The header's second slot, which takes a shift id, is filled with the current time here.
        // A null value would show as "-".
        String headerMeta = buildReportHeaderMeta(conf.cashRegNum, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date()));
        return buildReportPreviewPayload(con, user, mListener.getContext().getString(R.string.x_report), headerMeta, mListener.getContext().getString(R.string.report_preview_title), reportText, mListener.getContext().getString(R.string.x_report), null);
    }

    private String buildXReportPrintText(PrroConf conf, ShiftTotals totals) {
        StringBuilder text = new StringBuilder();
        // Missing totals or sections give zeros, so the report still prints with empty figures.
        double sales = totals != null && totals.Real != null ? totals.Real.Sum : 0;
        int salesCount = totals != null && totals.Real != null ? totals.Real.OrdersCount : 0;
        // Return sums may arrive negative. Their absolute value is shown, and it is subtracted in
        // the net line.
        double returns = totals != null && totals.Ret != null ? Math.abs(totals.Ret.Sum) : 0;
        int returnsCount = totals != null && totals.Ret != null ? totals.Ret.OrdersCount : 0;
        double serviceInput = totals != null ? totals.ServiceInput : 0;
        double serviceOutput = totals != null ? totals.ServiceOutput : 0;

        text.append("[C][B]").append(mListener.getContext().getString(R.string.x_report)).append("\n");
        text.append("[C]").append(StringUtils.defaultString(conf.pointName)).append("\n");
        text.append("[C]").append(StringUtils.defaultString(conf.pointAddress)).append("\n");
        if (StringUtils.isNotBlank(conf.tin)) {
            text.append("[C]ПН: ").append(conf.tin).append("\n");
        }
        text.append("[HR]\n");
        text.append("[C]").append(mListener.getContext().getString(R.string.x_report_notice)).append("\n");
        text.append("[HR]\n");
        text.append("[C][B]Продаж").append("\n");
        appendMarkupMetric(text, "Кількість чеків", String.valueOf(salesCount), null, false);
        appendPayFormsMarkup(text, totals != null && totals.Real != null ? totals.Real.PayForm : null, false);
        appendMarkupMetric(text, "Сума продажу", formatMoney(sales), "грн", true);
        text.append("[HR]\n");
        text.append("[C][B]Повернення").append("\n");
        appendMarkupMetric(text, "Кількість чеків", String.valueOf(returnsCount), null, false);
        appendPayFormsMarkup(text, totals != null && totals.Ret != null ? totals.Ret.PayForm : null, true);
        appendMarkupMetric(text, "Сума повернень", formatMoney(returns), "грн", true);
        text.append("[HR]\n");
        appendMarkupMetric(text, "Продаж мінус повернення", formatMoney(sales - returns), "грн", true);
        appendTaxesMarkup(text, "Податки продажу", totals != null && totals.Real != null ? totals.Real.Tax : null, false);
        appendTaxesMarkup(text, "Податки повернень", totals != null && totals.Ret != null ? totals.Ret.Tax : null, true);
        text.append("[HR]\n");
        appendMarkupMetric(text, "Службове внесення", formatMoney(serviceInput), "грн", false);
        appendMarkupMetric(text, "Службова видача", formatMoney(serviceOutput), "грн", false);
        text.append("[HR]\n");
        text.append("[C]Касир: ").append(StringUtils.defaultString(conf.cashier)).append("\n");
        text.append("[C]").append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date())).append("\n");
        text.append("[C]ФН: ").append(StringUtils.defaultString(conf.cashRegNum));
        return text.toString();
    }

    /**
     * Labels longer than 18 characters get a row of their own with the value right-aligned below.
     * Shorter ones share one row with the value.
     */
    private void appendMarkupMetric(StringBuilder text, String label, String value, String unit, boolean emphasize) {
        String normalizedValue = StringUtils.defaultString(value);
        if (StringUtils.isNotBlank(unit)) {
            normalizedValue += " " + unit;
        }

        if (label != null && label.length() > 18) {
            text.append(emphasize ? "[L][B]" : "[L]").append(StringUtils.defaultString(label)).append("\n");
            text.append(emphasize ? "[R][B]" : "[R]").append(normalizedValue).append("\n");
            return;
        }

        text.append(emphasize ? "[L][B]" : "[L]").append(StringUtils.defaultString(label)).append(" [R]");
        if (emphasize) {
            text.append("[B]");
        }
        text.append(normalizedValue).append("\n");
    }

    /**
     * Null lists and null entries are skipped. Blank form names fall back to a generic label. With
     * negateSums set, the absolute value of each sum is printed.
     */
    private void appendPayFormsMarkup(StringBuilder text, List<ShiftTotalsPayForm> payForms, boolean negateSums) {
        if (payForms == null) {
            return;
        }

        for (ShiftTotalsPayForm payForm : payForms) {
            if (payForm == null) {
                continue;
            }

            double sum = payForm.Sum;
            if (negateSums) {
                sum = Math.abs(sum);
            }
            appendMarkupMetric(text, StringUtils.defaultIfBlank(payForm.PayFormName, "Форма оплати"), formatMoney(sum), "грн", false);
        }
    }

}
