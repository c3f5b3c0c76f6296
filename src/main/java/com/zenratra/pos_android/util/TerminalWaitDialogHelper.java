/*
 * Wraps a non-cancelable progress dialog shown while a payment terminal works. The constructor
 * inflates it once, tints the header, spinner and force button with the given color, and forwards
 * the two buttons to the caller's listeners. show() and update() change the title and details
 * text, and hide() dismisses. The same instance can be shown again.
 */
package com.zenratra.pos_android.util;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenratra.pos_android.R;
import com.google.android.material.button.MaterialButton;

public final class TerminalWaitDialogHelper {
    private static final int MAX_DIALOG_WIDTH_DP = 520;
    private static final int DIALOG_SIDE_MARGIN_DP = 24;

    private final AppCompatActivity activity;
    private final AlertDialog dialog;
    private final TextView statusView;
    private final TextView detailsView;

    /**
     * Neither button dismisses the dialog by itself. Cancel passes BUTTON_NEGATIVE and force
     * passes BUTTON_POSITIVE, with this dialog, and the listeners must call hide() when they are
     * done.
     */
    public TerminalWaitDialogHelper(final AppCompatActivity activity,
                                    final int headerColorRes,
                                    final DialogInterface.OnClickListener cancelListener,
                                    final DialogInterface.OnClickListener forceListener) {
        this.activity = activity;

        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_terminal_wait, null, false);
        final View headerView = dialogView.findViewById(R.id.terminal_dialog_header);
        final ProgressBar progressBar = dialogView.findViewById(R.id.terminal_dialog_progress);
        statusView = dialogView.findViewById(R.id.tv_terminal_dialog_status);
        detailsView = dialogView.findViewById(R.id.tv_terminal_dialog_details);
        final MaterialButton cancelButton = dialogView.findViewById(R.id.btn_terminal_dialog_cancel);
        final MaterialButton forceButton = dialogView.findViewById(R.id.btn_terminal_dialog_force);

        final int headerColor = ContextCompat.getColor(activity, headerColorRes);
        headerView.setBackgroundColor(headerColor);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(headerColor));
        forceButton.setBackgroundTintList(ColorStateList.valueOf(headerColor));

        // Back presses and touches outside are both blocked, so the buttons are the only way out.
        dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        cancelButton.setOnClickListener(v -> cancelListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE));

        forceButton.setOnClickListener(v -> forceListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * The text is refreshed on every call. The window is resized only when the dialog goes from
     * hidden to shown.
     */
    public void show(final CharSequence title, final CharSequence message) {
        update(title, message);

        if (!dialog.isShowing()) {
            dialog.show();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        MAX_DIALOG_WIDTH_DP,
                        activity.getResources().getDisplayMetrics());
                final int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        DIALOG_SIDE_MARGIN_DP,
                        activity.getResources().getDisplayMetrics());
                // Example: a 1080 px wide screen at density 2.625 gives a max of 1365 and a margin
                // of 63, so the width is min(1365, 954) = 954.
                final int availableWidth = Math.max(activity.getResources().getDisplayMetrics().widthPixels - (sideMargin * 2), 0);
                final int dialogWidth = Math.min(maxWidth, availableWidth);

                // A width of 0 happens only when the margins take the whole screen, and then the
                // dialog wraps its content.
                dialog.getWindow().setLayout(dialogWidth > 0 ? dialogWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    public void update(final CharSequence title, final CharSequence message) {
        statusView.setText(title);
        detailsView.setText(message);
    }

    /**
     * Does nothing when the dialog is already hidden, so it can be called more than once.
     */
    public void hide() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }
}
