/*
 * Static helpers for a point-of-sale Android app: connectivity checks, number, quantity and date
 * formatting and parsing, digit-per-byte encoding for scales, QR bitmap generation, and dialog
 * building, sizing and button styling. For error dialogs, showUnexpectedError unwraps the Context
 * to an Activity, shows the dialog only while that Activity is alive, and then calls
 * styleCardDialogWindow, which sizes the window and hands off to styleDialogButtons.
 * styleDialogButtons sets each button's colour through styleSystemDialogButton and
 * isSafeDialogAction, then rearranges the button bar. createFiscalDialogView passes its inputs to
 * createPreviewDialogView, which uses encodeAsBitmap to draw the QR image. resolveClientTheme maps
 * the client type to a theme resource, and the only shared mutable state is the two public date
 * formats.
 */
package com.zenratra.pos_android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.User;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Util
{
    private static final String TAG = "Util";
    /**
     * Shared formatters for day.month.year with and without 24-hour time; they are created without
     * a locale, so the default locale at class load applies.
     */
    public static SimpleDateFormat ShortDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public static SimpleDateFormat FullDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Opaque ARGB colours for set and unset QR modules in encodeAsBitmap.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Dialog sizes in dp; each is converted to pixels with the current display density at the
     * point of use.
     */
    private static final int MAX_CARD_DIALOG_WIDTH_DP = 520;
    private static final int CARD_DIALOG_SIDE_MARGIN_DP = 24;
    /**
     * Applied only by stylePreviewDialogWindow, to cap the window height at this fraction of the
     * screen height.
     */
    private static final float MAX_CARD_DIALOG_HEIGHT_RATIO = 0.88f;
    private static final int DIALOG_BUTTON_HEIGHT_DP = 56;
    private static final int DIALOG_BUTTON_MIN_WIDTH_DP = 148;
    private static final int DIALOG_BUTTON_SPACING_DP = 8;
    private static final int DIALOG_BUTTON_SIDE_PADDING_DP = 20;
    private static final int DIALOG_BUTTON_BAR_TOP_PADDING_DP = 14;
    private static final int DIALOG_BUTTON_BAR_BOTTOM_PADDING_DP = 6;

    /**
     * Returns false for a null context, a missing ConnectivityManager, or an exception on the
     * pre-Q path.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
        {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            // On Q and later, the active network counts only if it carries cellular, Wi-Fi or
            // Ethernet transport; any other transport leaves the result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null)
                {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true;
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true;
                }
            }
            else
            {
                // Before Q, the deprecated NetworkInfo is used, and a network must report
                // isConnected, not merely exist.
                try
                {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected())
                    {
                        return true;
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        return false;
    }

    /**
     * Counts the integer digits of |d| by finding the decimal point in a fixed six-decimal
     * rendering, e.g. 123.45 gives "123.450000" and 3, and 0.5 gives 1. Locale.US guarantees a '.'
     * separator, and NaN or infinity has no dot, so those give -1.
     */
    public static int getDigitsBeforeZero(double d)
    {
        return String.format(Locale.US, "%f", Math.abs(d)).indexOf('.');
    }

    /**
     * The overloads all end in the four-argument form; the text-only forms use 4500 ms as a custom
     * Snackbar duration.
     */
    public static Snackbar getSnackBarError(View view, @StringRes int stringId)
    {
        return getSnackBarError(view, view.getContext().getString(stringId));
    }

    public static Snackbar getSnackBarError(View view, String text)
    {
        return getSnackBarError(view, text, 4500);
    }

    public static Snackbar getSnackBarError(View view, @StringRes int stringId, int duration)
    {
        return getSnackBarError(view, view.getContext().getString(stringId), duration);
    }

    /**
     * Builds the Snackbar but does not show it, so the caller must call show(). The text is
     * upper-cased and may wrap to 10 lines, so long error messages are not cut at the default line
     * limit.
     */
    public static Snackbar getSnackBarError(View view, String text, int duration)
    {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.red_A700));
        TextView snackTextView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        snackTextView.setMaxLines(10);
        snackTextView.setAllCaps(true);
        return snackbar;
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is painted onto a new
     * ARGB_8888 bitmap at its intrinsic size, and Bitmap.createBitmap rejects a width or height of
     * zero or less, which drawables without an intrinsic size report.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    public static void hideKeyboard(Activity activity)
    {
        View view = activity.getCurrentFocus();
        if (view != null)
        {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Weaker than isNetworkAvailable: any active network info counts, even one that is not
     * connected. A null context fails on getSystemService.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr != null && connMgr.getActiveNetworkInfo() != null;
    }

    /**
     * Scales by 10^decimalPlace, rounds half up to a long, and scales back, e.g. 1.2345 with 2
     * gives 123.449... and then 123, returning 1.23. Binary representation error can tip values
     * that sit on a half, and Math.round clamps products beyond the long range.
     */
    public static double round(double d, int decimalPlace)
    {
        if (decimalPlace < 0) throw new IllegalArgumentException();
        double p = (long) Math.pow(10.0d, (double) decimalPlace);
        return Math.round(d * p) / p;
    }

    /**
     * BigDecimal.valueOf starts from the double's shortest decimal string, so 2.345 becomes
     * exactly 2.345 and HALF_UP to 2 places gives 2.35.
     */
    public static double round2(double d, int decimalPlace)
    {
        if (decimalPlace < 0) throw new IllegalArgumentException();
        BigDecimal bd = BigDecimal.valueOf(d);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static String measureUnitToString(int measureUnit)
    {
        return "шт";
    }

    /**
     * A unit of exactly 1 prints three decimals, e.g. 1.5 gives "1.500". Any other unit prints a
     * whole number with half-up rounding, e.g. 2.5 gives "3".
     */
    public static String qtyToString(BillItem billItem)
    {
        if (billItem.measureUnit() == 1)
            return String.format(Locale.US, "%.3f", billItem.qty());
        return String.format(Locale.US, "%.0f", billItem.qty());
    }

    /**
     * Unlike the BillItem overload, every unit from 1 upward gets three decimals here.
     */
    public static String qtyToString(int measureUnit, double qty)
    {
        if (measureUnit >= 1)
            return String.format(Locale.US, "%.3f", qty);
        return String.format(Locale.US, "%.0f", qty);
    }

    public static String priceToString(double price)
    {
        return String.format(Locale.US, "%.2f", price);
    }

    public static void showUnexpectedError(Context context, @StringRes int stringId)
    {
        showUnexpectedError(context, context.getString(stringId));
    }

    /**
     * The dialog is skipped when the Context has no live Activity behind it, because showing a
     * dialog on a finishing or destroyed Activity's window fails. Styling runs after show(), once
     * the dialog's window and buttons exist.
     */
    public static void showUnexpectedError(Context context, String msg)
    {
        Activity activity = getActivity(context);
        if (!isActivityAlive(activity))
        {
            Log.w(TAG, "Skip unexpected error dialog because activity is not valid");
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok_, null)
                .create();
        dialog.show();
        styleCardDialogWindow(dialog);
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity appears, e.g. a
     * ContextThemeWrapper around an Activity yields that Activity. Application contexts and null
     * yield null.
     */
    public static Activity getActivity(Context context)
    {
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
            {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public static boolean isActivityAlive(Activity activity)
    {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityContextAlive(Context context)
    {
        return isActivityAlive(getActivity(context));
    }

    /**
     * Splits on commas, trims each part, and keeps only the parts that parse as integers, in
     * order, e.g. "1, x ,3" gives [1, 3]. Each failed part is skipped without advancing the
     * counter, so the trailing slots are dropped by the subarray.
     */
    private static int[] getIntArrayFromCommaString(String string)
    {
        String[] strings = string.split(",");
        int[] intArray = new int[strings.length];
        int counter = 0;
        for (String s : strings)
        {
            try
            {
                intArray[counter] = Integer.parseInt(s.trim());
                counter++;
            }
            catch (Exception ignored)
            {
            }
        }
        return ArrayUtils.subarray(intArray, 0, counter);
    }

    /**
     * Reorders the first eight characters from day-month-year to year-month-day, e.g. "01122014"
     * becomes "20141201"; anything after them, such as a time, is dropped.
     */
    public static String dateItoa(String date)
    {
        if (date == null || date.length() < 8) // 01122014 01122014 12:03:12
            return "";
        return date.substring(4, 8) + date.substring(2, 4) + date.substring(0, 2);
    }

    /**
     * Null or empty input returns 0.0. Otherwise the value is parsed as-is and then retried with
     * commas turned into dots, so "12,5" gives 12.5. If the retry fails too, as with "1,234.5"
     * becoming "1.234.5", it throws NumberFormatException.
     */
    public static double parseDouble(String value) throws Exception
    {
        if (StringUtils.isEmpty(value))
            return 0.0;

        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ignored)
        {
            return Double.parseDouble(StringUtils.replaceChars(value, ",", "."));
        }
    }

    /**
     * Returns nine bytes: the first three are fixed, and bytes 3 to 8 hold the price in hundredths
     * as decimal digits, one digit per byte, least significant first. For example 12.34 becomes
     * 1234 and bytes 3 to 6 become 4, 3, 2, 1.
     */
    public static byte[] getPriceBytesForScales(String name, double price)
    {
        byte[] barr = new byte[9];
        barr[0] = 0x00;
        barr[1] = 0x00;
        barr[2] = 0x02;
        barr[3] = 0x00;
        barr[4] = 0x00;
        barr[5] = 0x00;
        barr[6] = 0x00;
        barr[7] = 0x00;
        barr[8] = 0x00;
        long kopecks = Math.round(price * 100);
        int i = 0;
        // At most six digits are written, so 12345.67 (1234567) loses its leading 1. A zero or
        // negative amount leaves all six digit bytes at zero.
        while (i < 6 && kopecks > 0)
        {
            barr[3 + i] = (byte) (kopecks % 10);
            kopecks /= 10;
            i++;
        }
        return barr;
    }

    /**
     * Reverses the digit-per-byte layout: the first six bytes are decimal digits, least
     * significant first, read as grams and returned in kilograms. For example 5, 2, 1, 0, 0, 0
     * gives 125 g and 0.125. Fewer than six bytes gives 0.
     */
    public static double parseWeightFromScales(String scalesName, int length, byte[] barr)
    {
        if (length >= 6)
        {
            int i = 0;
            int multiple = 1;
            int grams = 0;
            while (i < 6)
            {
                grams += barr[i] * multiple;
                multiple *= 10;
                i++;
            }
            return ((double)grams)/1000;
        }
        else
            return 0;
    }

    /**
     * Uses ZXing with a UTF-8 hint so non-ASCII content encodes correctly, and throws
     * WriterException when the content cannot be encoded. The bitmap takes the matrix's own width
     * and height, filled row by row at offset y*width.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height)
            throws WriterException
    {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>(2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix result = new MultiFormatWriter().encode(contents, format, img_width, img_height, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            int offset = y * width;
            for (int x = 0; x < width; x++)
            {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static View createFiscalDialogView(LayoutInflater inflater, String fiscalCode, String cashRegisterName, String fiscalLink)
    {
        return createFiscalDialogView(inflater, fiscalCode, cashRegisterName, fiscalLink, null);
    }

    /**
     * The fiscal link serves both as the linked text and as the QR content, and the header meta is
     * the formatted fiscal code and cash register name.
     */
    public static View createFiscalDialogView(LayoutInflater inflater, String fiscalCode, String cashRegisterName, String fiscalLink, CharSequence clientCheckSequence)
    {
        Context context = inflater.getContext();
        return createPreviewDialogView(
                inflater,
                context.getString(R.string.check_fiscalized),
                context.getString(R.string.fiscal_dialog_header_meta, fiscalCode, cashRegisterName),
                fiscalLink,
                context.getString(R.string.fiscal_dialog_preview_title),
                clientCheckSequence,
                fiscalLink
        );
    }

    /**
     * Inflates the preview layout and hides each part whose input is blank, so callers can pass
     * null for any optional piece. The preview card and its title appear only when there is check
     * text or a QR code.
     */
    public static View createPreviewDialogView(
            LayoutInflater inflater,
            String title,
            String meta,
            String primaryText,
            String secondaryText,
            CharSequence clientCheckSequence,
            String qrContent
    )
    {
        View header = inflater.inflate(R.layout.dialog_fiscal_preview, null);
        TextView fiscalHeaderTitle = header.findViewById(R.id.tv_fiscal_header_status);
        TextView fiscalHeaderMeta = header.findViewById(R.id.tv_fiscal_header_meta);
        TextView tvFiscalLink = header.findViewById(R.id.tv_fiscal_link);
        TextView fiscalPreviewTitle = header.findViewById(R.id.tv_fiscal_preview_title);
        fiscalHeaderTitle.setText(title);
        if (StringUtils.isNotBlank(meta))
        {
            fiscalHeaderMeta.setText(meta);
            fiscalHeaderMeta.setVisibility(View.VISIBLE);
        }
        else
        {
            fiscalHeaderMeta.setVisibility(View.GONE);
        }

        ImageView ivQRCode = header.findViewById(R.id.iv_qrcode);
        boolean hasQr = StringUtils.isNotBlank(qrContent);
        // Linkify turns web URLs in the text into spans, and LinkMovementMethod is needed for
        // those spans to respond to taps.
        if (StringUtils.isNotBlank(primaryText))
        {
            SpannableString s = new SpannableString(primaryText);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tvFiscalLink.setText(s);
            tvFiscalLink.setMovementMethod(LinkMovementMethod.getInstance());
            tvFiscalLink.setVisibility(View.VISIBLE);
        }
        else
        {
            tvFiscalLink.setVisibility(View.GONE);
        }
        // The QR code is drawn at 200x200 px. If encoding fails, the image is hidden and the rest
        // of the dialog is still built.
        if (hasQr)
        {
            try
            {
                Bitmap bitmap = encodeAsBitmap(qrContent, BarcodeFormat.QR_CODE, 200, 200);
                ivQRCode.setImageBitmap(bitmap);
                ivQRCode.setVisibility(View.VISIBLE);
            }
            catch (WriterException e)
            {
                ivQRCode.setVisibility(View.GONE);
            }
        }
        else
        {
            ivQRCode.setVisibility(View.GONE);
        }

        TextView tvCheck = header.findViewById(R.id.tv_check_preview);
        View previewCard = header.findViewById(R.id.card_fiscal_preview);
        // isNotEmpty is used here, so check text made only of whitespace still counts as present,
        // unlike the isNotBlank tests used elsewhere.
        boolean hasCheckSequence = StringUtils.isNotEmpty(clientCheckSequence);
        // A blank secondaryText leaves the preview title that the layout supplies.
        if (StringUtils.isNotBlank(secondaryText))
        {
            fiscalPreviewTitle.setText(secondaryText);
        }

        // The null checks let layouts without these views still inflate and fill the parts they
        // have.
        if (tvCheck != null)
        {
            if (hasCheckSequence)
            {
                tvCheck.setText(clientCheckSequence);
                tvCheck.setVisibility(View.VISIBLE);
            }
            else
            {
                tvCheck.setVisibility(View.GONE);
            }
        }
        if (previewCard != null)
        {
            previewCard.setVisibility((hasCheckSequence || hasQr) ? View.VISIBLE : View.GONE);
        }
        if (fiscalPreviewTitle != null)
        {
            fiscalPreviewTitle.setVisibility((hasCheckSequence || hasQr) ? View.VISIBLE : View.GONE);
        }

        return header;
    }

    /**
     * Call after show(), when the window exists and the dialog's buttons are created. Width is
     * min(520dp, screen width minus 24dp on each side); at density 2 on a 1080 px screen, that is
     * min(1040, 984) = 984 px. Height wraps its content.
     */
    public static void styleCardDialogWindow(AlertDialog dialog)
    {
        Context context = dialog == null ? null : dialog.getContext();
        Window window = dialog == null ? null : dialog.getWindow();
        if (context == null || window == null)
        {
            return;
        }

        // The window background is made transparent, so only the content's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);

        int maxDialogWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                MAX_CARD_DIALOG_WIDTH_DP,
                context.getResources().getDisplayMetrics()
        );
        int horizontalMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CARD_DIALOG_SIDE_MARGIN_DP,
                context.getResources().getDisplayMetrics()
        );
        int targetWidth = Math.min(maxDialogWidth, Math.max(0, context.getResources().getDisplayMetrics().widthPixels - (horizontalMargin * 2)));
        // A computed width of 0 falls back to WRAP_CONTENT instead of a zero-width window.
        window.setLayout(targetWidth > 0 ? targetWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        styleDialogButtons(dialog, context);
    }

    /**
     * Like styleCardDialogWindow, but the height is also fixed to min(88% of screen height, screen
     * height minus both margins). At density 2 on a 1920 px tall screen, that is min(1689, 1824) =
     * 1689 px.
     */
    public static void stylePreviewDialogWindow(AlertDialog dialog)
    {
        Context context = dialog == null ? null : dialog.getContext();
        Window window = dialog == null ? null : dialog.getWindow();
        if (context == null || window == null)
        {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);

        int maxDialogWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                MAX_CARD_DIALOG_WIDTH_DP,
                context.getResources().getDisplayMetrics()
        );
        int horizontalMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CARD_DIALOG_SIDE_MARGIN_DP,
                context.getResources().getDisplayMetrics()
        );
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int targetWidth = Math.min(maxDialogWidth, Math.max(0, screenWidth - (horizontalMargin * 2)));
        int targetHeight = Math.max(Math.min((int) (screenHeight * MAX_CARD_DIALOG_HEIGHT_RATIO), screenHeight - (horizontalMargin * 2)), 0);
        window.setLayout(
                targetWidth > 0 ? targetWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                targetHeight > 0 ? targetHeight : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        styleDialogButtons(dialog, context);
    }

    /**
     * Collects the visible buttons in negative, neutral, positive order, which is also their order
     * in the bar. It gives them a common size and padding and sets their colours. If their parent
     * is a LinearLayout, it also lays them out: three buttons stack vertically at full width, one
     * fills the row, and two share the row equally by weight.
     */
    private static void styleDialogButtons(AlertDialog dialog, Context context)
    {
        if (dialog == null || context == null)
        {
            return;
        }

        List<Button> dialogButtons = new ArrayList<>();
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (negativeButton != null && negativeButton.getVisibility() == View.VISIBLE)
        {
            dialogButtons.add(negativeButton);
        }
        if (neutralButton != null && neutralButton.getVisibility() == View.VISIBLE)
        {
            dialogButtons.add(neutralButton);
        }
        if (positiveButton != null && positiveButton.getVisibility() == View.VISIBLE)
        {
            dialogButtons.add(positiveButton);
        }

        if (dialogButtons.isEmpty())
        {
            return;
        }

        int targetHeight = dpToPx(context, DIALOG_BUTTON_HEIGHT_DP);
        int minButtonWidth = dpToPx(context, DIALOG_BUTTON_MIN_WIDTH_DP);
        int spacing = dpToPx(context, DIALOG_BUTTON_SPACING_DP);
        int sidePadding = dpToPx(context, DIALOG_BUTTON_SIDE_PADDING_DP);

        for (Button button : dialogButtons)
        {
            button.setAllCaps(false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setMinHeight(targetHeight);
            button.setMinimumHeight(targetHeight);
            button.setPadding(sidePadding, 0, sidePadding, 0);
        }

        styleSystemDialogButton(negativeButton, context, false);
        styleSystemDialogButton(neutralButton, context, false);
        styleSystemDialogButton(positiveButton, context, true);

        // When the parent is not a LinearLayout, the text and colour styling above still applies,
        // but the bar layout is left as it is.
        ViewParent parent = dialogButtons.get(0).getParent();
        if (!(parent instanceof LinearLayout))
        {
            return;
        }

        LinearLayout buttonBar = (LinearLayout)parent;
        buttonBar.setGravity(Gravity.CENTER);
        buttonBar.setPadding(
                dpToPx(context, 4),
                dpToPx(context, DIALOG_BUTTON_BAR_TOP_PADDING_DP),
                dpToPx(context, 4),
                dpToPx(context, DIALOG_BUTTON_BAR_BOTTOM_PADDING_DP)
        );

        if (dialogButtons.size() > 2)
        {
            buttonBar.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < dialogButtons.size(); i++)
            {
                Button button = dialogButtons.get(i);
                LinearLayout.LayoutParams params = ensureLinearLayoutParams(button);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = targetHeight;
                params.weight = 0;
                // Stacked buttons get a top margin of the spacing, except the first.
                params.setMargins(0, i == 0 ? 0 : spacing, 0, 0);
                button.setLayoutParams(params);
            }
            return;
        }

        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < dialogButtons.size(); i++)
        {
            Button button = dialogButtons.get(i);
            LinearLayout.LayoutParams params = ensureLinearLayoutParams(button);
            params.height = targetHeight;
            if (dialogButtons.size() == 1)
            {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.weight = 0;
                params.setMargins(0, 0, 0, 0);
            }
            else
            {
                // A zero width with weight 1 splits the row evenly. The left margin on the second
                // button gives the gap, and the minimum width keeps each button from shrinking
                // below 148dp.
                params.width = 0;
                params.weight = 1f;
                params.setMargins(i == 0 ? 0 : spacing, 0, 0, 0);
                button.setMinWidth(minButtonWidth);
            }
            button.setLayoutParams(params);
        }
    }

    private static void stylePrimaryDialogButton(Button button, Context context)
    {
        button.setBackgroundResource(R.drawable.bg_fin_button_legacy);
        button.setTextColor(ContextCompat.getColor(context, R.color.fin_text_inverse));
    }

    /**
     * The attribute is resolved through references. A colour resource id is loaded, and an inline
     * colour value is returned as-is. An unresolved attribute falls back to fallbackColorRes.
     */
    private static int resolveThemeColor(Context context, int attr, int fallbackColorRes)
    {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true))
        {
            if (typedValue.resourceId != 0)
            {
                return ContextCompat.getColor(context, typedValue.resourceId);
            }
            return typedValue.data;
        }
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    /**
     * Null button or context returns without change. The icon tint is set only when an icon
     * exists, so buttons without one are not given one.
     */
    public static void styleDangerActionButton(MaterialButton button, Context context)
    {
        if (button == null || context == null)
        {
            return;
        }
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_danger)));
        button.setStrokeColor(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_danger_dark)));
        button.setTextColor(ContextCompat.getColor(context, R.color.fin_text_inverse));
        if (button.getIcon() != null)
        {
            button.setIconTint(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_text_inverse)));
        }
    }

    public static void styleOutlinedActionButton(MaterialButton button, Context context)
    {
        if (button == null || context == null)
        {
            return;
        }
        // The accent comes from the theme's colorPrimary when it resolves, otherwise from the
        // fin_pos colour. It is used for stroke, text and icon, while the fill uses the card
        // surface colour.
        int accent = resolveThemeColor(context, androidx.preference.R.attr.colorPrimary, R.color.fin_pos);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_surface_card)));
        button.setStrokeColor(android.content.res.ColorStateList.valueOf(accent));
        button.setTextColor(accent);
        if (button.getIcon() != null)
        {
            button.setIconTint(android.content.res.ColorStateList.valueOf(accent));
        }
    }

    private static void styleSafeDialogButton(Button button, Context context)
    {
        // A MaterialButton draws its fill from the background tint, so it is tinted. A plain
        // Button gets the drawable background instead.
        if (button instanceof MaterialButton)
        {
            MaterialButton materialButton = (MaterialButton)button;
            materialButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_pos)));
            materialButton.setStrokeColor(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_pos_dark)));
            if (materialButton.getIcon() != null)
            {
                materialButton.setIconTint(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fin_text_inverse)));
            }
        }
        else
        {
            button.setBackgroundResource(R.drawable.bg_fin_button_safe);
        }
        button.setTextColor(ContextCompat.getColor(context, R.color.fin_text_inverse));
    }

    private static void styleSecondaryDialogButton(Button button, Context context)
    {
        button.setBackgroundResource(R.drawable.bg_fin_input);
        button.setTextColor(ContextCompat.getColor(context, R.color.fin_text_primary));
    }

    /**
     * A button whose label reads as a safe action gets the safe style whatever its position, so a
     * positive "Cancel" is styled as safe. Otherwise the positive button gets the primary style
     * and the rest the secondary style.
     */
    private static void styleSystemDialogButton(Button button, Context context, boolean positiveAction)
    {
        if (button == null || button.getVisibility() != View.VISIBLE)
        {
            return;
        }

        if (isSafeDialogAction(button.getText()))
        {
            styleSafeDialogButton(button, context);
        }
        else if (positiveAction)
        {
            stylePrimaryDialogButton(button, context);
        }
        else
        {
            styleSecondaryDialogButton(button, context);
        }
    }

    /**
     * Only safe-labelled buttons are restyled; any other visible button keeps its current look.
     */
    public static void styleSemanticDialogActionButton(Button button, Context context)
    {
        if (button == null || context == null || button.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (isSafeDialogAction(button.getText()))
        {
            styleSafeDialogButton(button, context);
        }
    }

    /**
     * The label is trimmed and lower-cased with Locale.ROOT, so case-only differences still match.
     */
    private static boolean isSafeDialogAction(CharSequence text)
    {
        if (text == null)
        {
            return false;
        }

        String label = text.toString().trim().toLowerCase(Locale.ROOT);
        if (label.isEmpty())
        {
            return false;
        }

        // The short negative answers must match exactly, so a label like "note" does not count as
        // "no". The other fragments match anywhere, so "Cancel order" or "Go back" count as safe.
        return label.equals("ні")
                || label.equals("нет")
                || label.equals("no")
                || label.contains("повернут")
                || label.contains("return")
                || label.contains("вернут")
                || label.contains("залиш")
                || label.contains("keep")
                || label.contains("остав")
                || label.contains("скас")
                || label.contains("cancel")
                || label.contains("відмін")
                || label.contains("отмен")
                || label.contains("назад")
                || label.contains("back")
                || label.contains("закрити")
                || label.contains("закрыть")
                || label.contains("close");
    }

    /**
     * Existing LinearLayout params are returned as the same object and changed in place. Any other
     * params are replaced by new ones that keep the width and height, and a missing one becomes
     * WRAP_CONTENT in both.
     */
    private static LinearLayout.LayoutParams ensureLinearLayoutParams(Button button)
    {
        ViewGroup.LayoutParams current = button.getLayoutParams();
        if (current instanceof LinearLayout.LayoutParams)
        {
            return (LinearLayout.LayoutParams)current;
        }

        return new LinearLayout.LayoutParams(
                current != null ? current.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                current != null ? current.height : ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * The result is truncated to an int, e.g. 8dp at density 1.5 is 12 px.
     */
    private static int dpToPx(Context context, int dp)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    /**
     * setTheme must run before the Activity inflates its views, or those views keep the earlier
     * theme.
     */
    public static void applyClientTheme(Activity activity, User user, boolean dialog)
    {
        if (activity == null)
        {
            return;
        }
        activity.setTheme(resolveClientTheme(user, dialog));
    }

    /**
     * Uses the user's typex, or App.CLIENT_TYPE when there is no user. CAFE and BOUTIQUE match
     * without regard to case, and any other value, null included, gets the Pos theme; the dialog
     * flag picks the dialog variant.
     */
    public static int resolveClientTheme(User user, boolean dialog)
    {
        String clientType = user != null ? user.typex() : App.CLIENT_TYPE;
        if (StringUtils.equalsIgnoreCase(clientType, "CAFE"))
        {
            return dialog ? R.style.AppTheme_NoActionBar_Dialog_Cafe : R.style.AppTheme_NoActionBar_Cafe;
        }
        if (StringUtils.equalsIgnoreCase(clientType, "BOUTIQUE"))
        {
            return dialog ? R.style.AppTheme_NoActionBar_Dialog_Boutique : R.style.AppTheme_NoActionBar_Boutique;
        }
        return dialog ? R.style.AppTheme_NoActionBar_Dialog_Pos : R.style.AppTheme_NoActionBar_Pos;
    }
}
