/*
 * Reuses the parent's argument Bundle, key names and accessors, but builds its own dialog with a
 * title and a view holding the message and a QR code. The message text gets clickable web links,
 * and the QR image is encoded from the link argument at 200 by 200 pixels. Positive and negative
 * buttons only notify the listener. The neutral button first opens a system share chooser with a
 * subject and text, then notifies the listener. Three extra setters store the link and share
 * options in the same Bundle.
 */
package com.zenratra.pos_android.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.util.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.apache.commons.lang3.StringUtils;

public class GreenRedQrCodeDialogFragment extends GreenRedDialogFragment {
    public static String TAG = "GreenRedQrCodeDialogFragment";

    @NonNull
    public static GreenRedQrCodeDialogFragment newInstance() {
        return new GreenRedQrCodeDialogFragment();
    }

    /**
     * Never reads simpleDialog or the input settings. This dialog always uses the QR layout and
     * AlertDialog's own buttons, which dismiss the dialog after a click.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // resolve title, message and button texts
        int titleId = getIntOrDefault("titleId", 0);
        int messageId = getIntOrDefault("messageId", 0);
        final int positiveTitleId = getIntOrDefault("positiveTitleId", 0);
        final int negativeTitleId = getIntOrDefault("negativeTitleId", 0);
        final int neutralTitleId = getIntOrDefault("neutralTitleId", 0);

        String title = titleId > 0 ? getContext().getString(titleId) : getStringOrDefault("title", null);
        final String message = messageId > 0 ? getContext().getString(messageId) : getStringOrDefault("message", null);
        final String positiveTitle = positiveTitleId > 0 ? getContext().getString(positiveTitleId) : getStringOrDefault("positiveTitle", null);
        final String negativeTitle = negativeTitleId > 0 ? getContext().getString(negativeTitleId) : getStringOrDefault("negativeTitle", null);
        final String neutralTitle = neutralTitleId > 0 ? getContext().getString(neutralTitleId) : getStringOrDefault("neutralTitle", null);

        // Arguments specific to this subclass. shareSubject and shareText may be absent, and the
        // neutral handler then substitutes defaults.
        String link = getStringOrDefault("link", null);
        String shareSubject = getStringOrDefault("shareSubject", null);
        String shareText = getStringOrDefault("shareText", null);

        View localView = LayoutInflater.from(getContext()).inflate(R.layout.holder_qrcode_message, null);

        // message with clickable links
        TextView tvMessage = localView.findViewById(R.id.tv_message);
        // Linkify marks web URLs in the message as link spans. LinkMovementMethod is what lets
        // taps on those spans open the links.
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        tvMessage.setText(s);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView ivQrCode = localView.findViewById(R.id.iv_qrcode);

        try {
            // If encoding throws WriterException, the image view is left without a bitmap and the
            // dialog still opens.
            Bitmap bitmap = Util.encodeAsBitmap(link, BarcodeFormat.QR_CODE, 200, 200);
            if (bitmap != null) {
                ivQrCode.setImageBitmap(bitmap);
            }

        } catch (WriterException e) {
            // do nothing
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Unlike the parent's layout mode, the title goes to AlertDialog's own title area, and the
        // message sits in the custom view.
        builder.setTitle(title);
        builder.setView(localView);

        if (positiveTitle != null) {
            builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the accessor because the listener field is private in the parent.
                    if (getListener() != null) {
                        getListener().onDialogButtonClick(GreenRedQrCodeDialogFragment.this, which, positiveTitleId, null);
                    }
                }
            });
        }
        if (negativeTitle != null) {
            builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (getListener() != null) {
                        getListener().onDialogButtonClick(GreenRedQrCodeDialogFragment.this, which, negativeTitleId, null);
                    }
                }
            });
        }
        if (neutralTitle != null) {
            builder.setNeutralButton(neutralTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Plain-text share. The subject falls back to the fiscal_check string when
                    // shareSubject is null or empty, and the body falls back to the dialog
                    // message. createChooser shows the app picker with the send string as its
                    // title.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String subject = StringUtils.defaultIfEmpty(shareSubject, getString(R.string.fiscal_check));
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, StringUtils.defaultIfEmpty(shareText, message));
                    startActivity(Intent.createChooser(intent, getString(R.string.send)));

                    // The listener is notified after the chooser has been started, with the
                    // neutral label's resource id.
                    if (getListener() != null) {
                        getListener().onDialogButtonClick(GreenRedQrCodeDialogFragment.this, which, neutralTitleId, null);
                    }
                }
            });
        }

        final AlertDialog dialog = builder.create();
        // Styled with the preview window helper rather than the card style used by the parent.
        dialog.setOnShowListener(dialog1 -> Util.stylePreviewDialogWindow(dialog));
        return dialog;
    }

    @NonNull
    public GreenRedQrCodeDialogFragment setLink(String link) {
        this.addArgument("link", link);
        return this;
    }

    @NonNull
    public GreenRedQrCodeDialogFragment setShareSubject(String shareSubject) {
        this.addArgument("shareSubject", shareSubject);
        return this;
    }

    @NonNull
    public GreenRedQrCodeDialogFragment setShareText(String shareText) {
        this.addArgument("shareText", shareText);
        return this;
    }

}
