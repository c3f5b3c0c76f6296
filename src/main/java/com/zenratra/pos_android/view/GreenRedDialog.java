/*
 * Builds two-button dialogs over a shared green/red card layout. The main class inflates the
 * layout in its constructor and wires the left and right buttons. Each button passes the text
 * typed in an optional input field to a custom OnClickListener, and dismisses the dialog unless
 * auto-dismiss was turned off for that side. A button is hidden when both its text and its
 * listener are null. The nested Builder mimics AlertDialog.Builder but renders the message, title
 * and positive and negative buttons into a similar layout, mapping positive to the right button
 * and negative to the left. It also applies the same transparent, unanimated card window.
 */
package com.zenratra.pos_android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.databinding.DialogGreenRedBinding;
import com.zenratra.pos_android.util.Util;

import org.apache.commons.lang3.StringUtils;

public class GreenRedDialog extends AlertDialog {
    private CharSequence message;
    private CharSequence title;
    private final CharSequence rightBtnText;
    private final CharSequence leftBtnText;
    private View view;
    private EditText editText;
    private View inputContainer;
    private Button leftBtn;
    private Button rightBtn;
    private final OnClickListener leftBtnClickListener;
    private final OnClickListener rightBtnClickListener;
    /**
     * When turned off, the button runs its listener but leaves the dialog open, so the caller must
     * dismiss it.
     */
    private boolean autoDismissLeftButton = true;
    private boolean autoDismissRightButton = true;

    public GreenRedDialog(@NonNull Context context, CharSequence message, CharSequence leftBtnText, OnClickListener leftBtnClickListener, CharSequence rightBtnText, OnClickListener rightBtnClickListener) {
        super(context);

        this.message = message;
        this.leftBtnText = leftBtnText;
        this.leftBtnClickListener = leftBtnClickListener;
        this.rightBtnText = rightBtnText;
        this.rightBtnClickListener = rightBtnClickListener;

        // The layout is inflated in the constructor, so the views exist as soon as the dialog is
        // built. getEditText and setInputVisible can therefore be used before show().
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_green_red, null);
        setView(view);
        // Back presses and taps outside the dialog do not close it, so only the buttons or code
        // can.
        setCancelable(false);
        inputContainer = view.findViewById(R.id.input_container);
        editText = view.findViewById(R.id.etext);

        TextView tvMessage = view.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        leftBtn = view.findViewById(R.id.btn_left);
        // The button is shown if either text or a listener is given. With a listener but no text,
        // setText is called with null.
        if (leftBtnText != null || leftBtnClickListener != null) {
            leftBtn.setText(leftBtnText);
            Util.styleSemanticDialogActionButton(leftBtn, getContext());
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (leftBtnClickListener != null) {
                        // Passes the current input text even when the input is hidden, in which
                        // case it is whatever the field holds.
                        leftBtnClickListener.onClick(leftBtn, editText.getText().toString());
                    }
                    if (autoDismissLeftButton) {
                        dismiss();
                    }
                }
            });
        } else {
            leftBtn.setVisibility(View.GONE);
        }

        rightBtn = view.findViewById(R.id.btn_right);
        if (rightBtnText != null || rightBtnClickListener != null) {
            rightBtn.setText(rightBtnText);
            Util.styleSemanticDialogActionButton(rightBtn, getContext());
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rightBtnClickListener != null) {
                        rightBtnClickListener.onClick(rightBtn, editText.getText().toString());
                    }
                    if (autoDismissRightButton) {
                        dismiss();
                    }
                }
            });
        } else {
            rightBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is styled both here and in show(), so the transparent, unanimated card
        // applies whichever runs first.
        prepareWindow();
    }

    @Override
    public void show() {
        prepareWindow();
        super.show();
        // After showing, the input container follows the edit text's visibility, keeping the two
        // in sync even if only the edit text was changed directly.
        if (inputContainer != null) {
            inputContainer.setVisibility(editText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        if (editText.getVisibility() == View.VISIBLE) {
            // Focus goes to the input only when it is visible.
            editText.requestFocus();
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public GreenRedDialog setAutoDismissLeftButton(boolean autoDismiss) {
        this.autoDismissLeftButton = autoDismiss;
        return this;
    }

    public GreenRedDialog setAutoDismissRightButton(boolean autoDismiss) {
        this.autoDismissRightButton = autoDismiss;
        return this;
    }

    /**
     * Disables both actions together, for example while the caller is working on a press with
     * auto-dismiss turned off.
     */
    public void setActionButtonsEnabled(boolean enabled) {
        if (leftBtn != null) {
            leftBtn.setEnabled(enabled);
        }
        if (rightBtn != null) {
            rightBtn.setEnabled(enabled);
        }
    }

    /**
     * Sets the container and the field together. The container is null-checked because
     * findViewById may not find it in the layout.
     */
    public void setInputVisible(boolean visible) {
        if (inputContainer != null) {
            inputContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        editText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void prepareWindow() {
        Util.styleCardDialogWindow(this);
        if (getWindow() != null) {
            // A transparent window background leaves only the inflated card visible. Zero
            // animations make the dialog appear and disappear without a transition.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().setWindowAnimations(0);
        }
    }

    /**
     * Unlike DialogInterface.OnClickListener, this listener receives the pressed button and the
     * input text rather than a button index.
     */
    public interface OnClickListener {
        void onClick(View view, String text);
    }

    /**
     * Each setter stores its value instead of passing it to AlertDialog.Builder, so create() can
     * draw everything into the custom layout.
     */
    public static class Builder extends AlertDialog.Builder {
        CharSequence message;
        CharSequence title;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener neutralListener;

        public Builder(@NonNull Context context) {
            super(context);
        }

        public Builder(@NonNull Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public Builder setMessage(int messageResId) {
            // Resource ids are resolved to text at once and go through the CharSequence overloads.
            return setMessage(getContext().getString(messageResId));
        }

        @Override
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        @Override
        public Builder setTitle(int titleResId) {
            return setTitle(getContext().getString(titleResId));
        }

        @Override
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            return setPositiveButton(getContext().getString(textId), listener);
        }

        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            return setNegativeButton(getContext().getString(textId), listener);
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            return setNeutralButton(getContext().getString(textId), listener);
        }

        @Override
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        /**
         * Overridden only so that chained calls keep returning this Builder type.
         */
        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        @Override
        public AlertDialog create() {
            // Inflates a fresh layout on each create(), so one Builder can produce several
            // independent dialogs.
            DialogGreenRedBinding binding = DialogGreenRedBinding.inflate(LayoutInflater.from(getContext()));
            setView(binding.getRoot());
            binding.tvMessage.setText(message);
            // A null or empty title hides the title view entirely instead of leaving a blank line.
            if (StringUtils.isNotEmpty(title)) {
                binding.tvTitle.setText(title);
                binding.tvTitle.setVisibility(View.VISIBLE);
            } else {
                binding.tvTitle.setVisibility(View.GONE);
            }
            // The dialog is created before the buttons are wired because the click lambdas need
            // this dialog reference.
            AlertDialog dialog = super.create();
            if (positiveText != null || positiveListener != null) {
                binding.btnRight.setText(positiveText);
                Util.styleSemanticDialogActionButton(binding.btnRight, getContext());
                // Unlike the main class, Builder buttons always dismiss after the listener runs.
                binding.btnRight.setOnClickListener(v -> {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                });
            } else {
                binding.btnRight.setVisibility(View.GONE);
            }

            if (negativeText != null || negativeListener != null) {
                binding.btnLeft.setText(negativeText);
                Util.styleSemanticDialogActionButton(binding.btnLeft, getContext());
                binding.btnLeft.setOnClickListener(v -> {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                });
            } else {
                binding.btnLeft.setVisibility(View.GONE);
            }

            // Mirrors prepareWindow for dialogs made by the Builder.
            Util.styleCardDialogWindow(dialog);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setWindowAnimations(0);
            }
            return dialog;
        }
    }
}
