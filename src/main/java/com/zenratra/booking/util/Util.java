/*
 * Shared Android helpers for connectivity checks, theme lookup, hiding the keyboard, building
 * Snackbars, storing doubles in SharedPreferences, and Date arithmetic and formatting. Every date
 * helper that takes one date first goes through copyDate, so the caller's Date is never changed
 * and a null date means the current time. All Calendar work uses the default time zone.
 */
package com.zenratra.booking.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * These are shared, mutable static formatters created with the default locale, so changing one
     * affects every caller, including formatTimeRange.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm EE d.MM");
    public static SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE d MMMM");
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("EE d.MM");
    public static SimpleDateFormat smallDateFormat = new SimpleDateFormat("d.MM");

    /**
     * Check does device has network connection
     *
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context is reported as offline instead of throwing.
        if (context == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // On Android Q and above, a network counts only if it has a cellular, Wi-Fi or
            // Ethernet transport. Any other transport alone returns false, and internet
            // reachability itself is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true;
                    }
                }
            } else {
                // Older versions use the NetworkInfo API; any exception from it is swallowed and
                // treated as no connection.
                try {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) return true;
                } catch (Exception ignored) {}
            }

        }

        return false;
    }

    /**
     * The id is resolved as a theme attribute, following references. The result is value.data,
     * which is a colour only when the attribute resolves to one; an unresolved attribute leaves
     * the default 0.
     */
    public static int getThemeColor(Context context, int colorRes) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorRes, value, true);
        return value.data;
    }

    /**
     * Does nothing when no view in the activity has focus, because the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Takes the token from the given view, so this works even when the activity has no focused
     * view; a null view is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Looks up a string by its resource name. If no such name exists, getIdentifier returns 0 and
     * getString throws.
     */
    private String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(aString, "string", packageName);
        return context.getString(resId);
    }

    /**
     * These overloads turn resource ids into text and default to LENGTH_SHORT, then call the
     * four-argument builder.
     */
    public static Snackbar getSnackBarMessage(View parentView, int resMessage) {
        return getSnackBarMessage(parentView, parentView.getContext().getString(resMessage), Snackbar.LENGTH_SHORT);
    }

    public static Snackbar getSnackBarMessage(View parentView, String strMessage) {
        return getSnackBarMessage(parentView, strMessage, Snackbar.LENGTH_SHORT);
    }

    public static Snackbar getSnackBarMessage(View parentView, int resMessage, int interval) {
        return getSnackBarMessage(parentView, parentView.getContext().getString(resMessage), interval);
    }

    /**
     * Raises the text limit to 10 lines so long messages still show. The Snackbar is returned
     * without being shown, so the caller must call show().
     */
    public static Snackbar getSnackBarMessage(View parentView, String strMessage, int interval) {
        Snackbar snackbar = Snackbar.make(parentView, strMessage, interval);
        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        mainTextView.setMaxLines(10);
        return snackbar;
    }

    public static Snackbar getSnackBarError(View parentView, int resMessage) {
        return getSnackBarError(parentView, parentView.getContext().getString(resMessage));
    }

    /**
     * The error style has a red background, all-caps text and a fixed 4000 ms duration, which
     * Snackbar treats as a custom length in milliseconds.
     */
    public static Snackbar getSnackBarError(View parentView, String strMessage) {
        Snackbar snackbar = Snackbar.make(parentView, strMessage, 4000);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(parentView.getContext(), com.zenratra.booking.R.color.red_A700));
        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        mainTextView.setMaxLines(10);
        mainTextView.setAllCaps(true);
        return snackbar;
    }

    public static Snackbar getSnackBarError(View parentView, int resMessage, int interval) {
        return getSnackBarError(parentView, parentView.getContext().getString(resMessage), interval);
    }

    /**
     * Same red background and 10-line limit as the two-argument version, but keeps the text's case
     * and uses the caller's duration.
     */
    public static Snackbar getSnackBarError(View parentView, String strMessage, int interval) {
        Snackbar snackbar = Snackbar.make(parentView, strMessage, interval);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(parentView.getContext(), com.zenratra.booking.R.color.red_A700));
        TextView mainTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        mainTextView.setMaxLines(10);
        return snackbar;
    }

    /**
     * SharedPreferences has no double type, so the raw IEEE 754 bits are stored as a long. For
     * example, 1.5 is stored as 0x3FF8000000000000; getDouble reverses this.
     */
    public static SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    public static double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
        // The default is encoded the same way, so a missing key decodes back to exactly
        // defaultValue. A key that holds a non-long value makes getLong throw ClassCastException.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * A null date becomes the current time, and every date helper below inherits this behaviour.
     */
    public static Date copyDate(Date date) {
        return date != null ? new Date(date.getTime()) : new Date();
    }

    /**
     * Truncates to local midnight: 14:37:12.500 becomes 00:00:00.000 on the same day.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyDate(date));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Calendar.add rolls over hours and days, so 23:50 plus 20 gives 00:10 the next day. Negative
     * minutes move backwards.
     */
    public static Date addMinutes(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyDate(date));
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * Ignores seconds; 09:45:59 gives 585.
     */
    public static int getMinutesOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyDate(date));
        return (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
    }

    /**
     * Values of 1440 or more move forward whole days and then set the remainder as the time of
     * day.
     */
    public static Date setMinutesOfDay(Date date, int minutesFromStartDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyDate(date));
        // Worked example for 1530: days = 1 and minuteInDay = 90, giving 01:30 on the next day.
        int daysFromStart = Math.max(0, minutesFromStartDay / (24 * 60));
        // A negative count gives a negative remainder, which is clamped to 0, so it yields
        // midnight of the given day.
        int minuteInDay = Math.max(0, minutesFromStartDay % (24 * 60));
        calendar.set(Calendar.HOUR_OF_DAY, minuteInDay / 60);
        calendar.set(Calendar.MINUTE, minuteInDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (daysFromStart > 0) {
            calendar.add(Calendar.DATE, daysFromStart);
        }
        return calendar.getTime();
    }

    /**
     * stepMinutes must be positive; 0 throws ArithmeticException. Rounding works on
     * minute-of-hour: 10:07 with step 15 has offset 7, so 8 is added to reach 10:15. With step 25,
     * 10:55 becomes 11:15. An already aligned minute is kept and only its seconds are cleared, so
     * 10:15:40 becomes 10:15:00.
     */
    public static Date roundUpToStep(Date date, int stepMinutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyDate(date));
        int minuteOffset = calendar.get(Calendar.MINUTE) % stepMinutes;
        if (minuteOffset != 0) {
            calendar.add(Calendar.MINUTE, stepMinutes - minuteOffset);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Compares year and day-of-year in the default time zone; a null on either side counts as
     * different days.
     */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar firstCalendar = Calendar.getInstance();
        firstCalendar.setTime(first);
        Calendar secondCalendar = Calendar.getInstance();
        secondCalendar.setTime(second);
        return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns an empty string when either end is missing; otherwise the result looks like "09:00 -
     * 10:30".
     */
    public static String formatTimeRange(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        return timeFormat.format(start) + " - " + timeFormat.format(end);
    }

    /**
     * Splits minutes into hours and a remainder and omits a zero part. 135 gives "2 год 15 хв",
     * 120 gives "2 год" and 45 gives "45 хв"; zero or negative input gives "0 хв".
     */
    public static String formatDurationMinutes(long minutes) {
        if (minutes <= 0) {
            return "0 хв";
        }
        long hours = minutes / 60;
        long rest = minutes % 60;
        if (hours > 0 && rest > 0) {
            return hours + " год " + rest + " хв";
        }
        if (hours > 0) {
            return hours + " год";
        }
        return rest + " хв";
    }

}
