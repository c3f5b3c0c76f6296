/*
 * Replaces a button's text with a generated icon: the terminal drawable with a circular badge
 * showing the terminal number. apply() clears the text and padding, then posts the drawing step so
 * the button's measured size can set the icon size. buildDrawable renders everything into one
 * square bitmap.
 */
package com.zenratra.pos_android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.appcompat.content.res.AppCompatResources;

import com.zenratra.pos_android.R;

public final class TerminalButtonIconHelper {

    private TerminalButtonIconHelper() {
    }

    public static void apply(final Button button, final Context context, final int terminalNumber) {
        button.setText("");
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setCompoundDrawablePadding(0);
        button.setContentDescription(context.getString(R.string.chashlesspay));

        // Posted to the view's queue so the size is read after layout. Before layout, width and
        // height are zero and the default size is used.
        button.post(() -> {
            final Drawable drawable = buildDrawable(context, resolveIconSize(button, context), terminalNumber);
            button.setCompoundDrawablesRelative(drawable, null, null, null);
        });
    }

    /**
     * Example at density 2: unmeasured gives 56 px. Content of 120x100 gives min 100, minus 8 =
     * 92, with a floor of 48.
     */
    private static int resolveIconSize(final Button button, final Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int defaultSize = Math.round(28f * density);
        final int availableWidth = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
        final int availableHeight = button.getHeight() - button.getPaddingTop() - button.getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0) {
            return defaultSize;
        }

        final int contentSize = Math.min(availableWidth, availableHeight);
        final int maxSafeSize = contentSize - Math.round(4f * density);
        return Math.max(maxSafeSize, Math.round(24f * density));
    }

    private static Drawable buildDrawable(final Context context, final int size, final int terminalNumber) {
        final Drawable baseDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_bank_terminal);
        // If the resource is missing, null clears the start drawable and the button stays empty.
        if (baseDrawable == null) {
            return null;
        }

        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        // Example for size 92: inset 7, left inset 7 + 9 = 16, so the bounds are (16, 7, 85, 85).
        // The extra left margin shifts the image right.
        final int inset = Math.max(1, Math.round(size * 0.08f));
        final int visualInsetLeft = inset + Math.round(size * 0.10f);
        baseDrawable.setBounds(visualInsetLeft, inset, size - inset, size - inset);
        baseDrawable.draw(canvas);

        // The badge sits in the top-right corner, 6% of the size from the top and right edges,
        // with a radius of 17% of the size.
        final float badgeRadius = size * 0.17f;
        final float badgeCx = size - badgeRadius - size * 0.06f;
        final float badgeCy = badgeRadius + size * 0.06f;

        final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(0x80FFFFFF);
        canvas.drawCircle(badgeCx, badgeCy, badgeRadius, badgePaint);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(size * 0.28f);
        textPaint.setShadowLayer(size * 0.05f, 0f, 0f, 0x70000000);

        final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Subtracting half of ascent plus descent centres the digits vertically on badgeCy,
        // because ascent is negative.
        final float baselineY = badgeCy - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        canvas.drawText(String.valueOf(terminalNumber), badgeCx, baselineY, textPaint);

        final BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        bitmapDrawable.setBounds(0, 0, size, size);
        return bitmapDrawable;
    }
}
