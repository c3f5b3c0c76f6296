/*
 * Builds a configurable alert dialog whose title, message, button labels and text-input options
 * are stored in the fragment's argument Bundle by chained setters and read back in onCreateDialog.
 * Depending on the simpleDialog flag, it builds either a plain AlertDialog or one wrapping an
 * inflated layout with up to two buttons and an optional text field. Each click is reported to a
 * listener, which onAttach resolves from the parent fragment first and from the attaching context
 * second. The listener receives the button code, the label's resource id and, in layout mode, the
 * typed text. onDetach clears the listener again.
 */
package com.zenratra.pos_android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.util.Util;

/**
 * GreenRedDialogFragment - GENERIC DIALOG
 */
public class GreenRedDialogFragment extends DialogFragment {

    public static String TAG = "GreenRedDialogFragment";

    /**
     * Set in onAttach and reset to null in onDetach. It stays null when no host implements the
     * interface, so every click handler checks it before calling.
     */
    private GreenRedDialogListener listener;

    /**
     * Returns a fragment with no arguments. The chained setters create the argument Bundle on
     * their first call and add keys to it afterwards.
     */
    @NonNull
    public static GreenRedDialogFragment newInstance() {
        return new GreenRedDialogFragment();
    }

    /**
     * Each label is resolved from an int resource id first and from a plain string second. The
     * build then takes one of two paths: a plain AlertDialog when simpleDialog is set, otherwise a
     * custom layout with its own buttons.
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

        // A positive resource id wins over the string key. For example, setTitle(R.string.x) plus
        // setTitle("Hi") shows the resource text. With neither set, the value is null, and a null
        // button label keeps that button out of the dialog.
        String title = titleId > 0 ? getContext().getString(titleId) : getStringOrDefault("title", null);
        final String message = messageId > 0 ? getContext().getString(messageId) : getStringOrDefault("message", null);
        final String positiveTitle = positiveTitleId > 0 ? getContext().getString(positiveTitleId) : getStringOrDefault("positiveTitle", null);
        final String negativeTitle = negativeTitleId > 0 ? getContext().getString(negativeTitleId) : getStringOrDefault("negativeTitle", null);
        final String neutralTitle = neutralTitleId > 0 ? getContext().getString(neutralTitleId) : getStringOrDefault("neutralTitle", null);

        // In this mode AlertDialog draws the title, message and buttons itself and dismisses after
        // a click. The handlers therefore only notify the listener and pass null as input, because
        // there is no text field here.
        if (getBooleanOrDefault("simpleDialog", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(title);
            builder.setMessage(message);

            if (positiveTitle != null) {
                builder.setPositiveButton(positiveTitle,
                        (dialog1, which) -> {
                            if (listener != null) {
                                // "which" is AlertDialog's own BUTTON_POSITIVE, BUTTON_NEGATIVE or
                                // BUTTON_NEUTRAL code, the same constants the layout mode passes
                                // explicitly.
                                listener.onDialogButtonClick(GreenRedDialogFragment.this, which, positiveTitleId, null);
                            }
                        });
            }
            if (negativeTitle != null) {
                builder.setNegativeButton(negativeTitle,
                        (dialog1, which) -> {
                            if (listener != null) {
                                listener.onDialogButtonClick(GreenRedDialogFragment.this, which, negativeTitleId, null);
                            }
                        });
            }
            if (neutralTitle != null) {
                builder.setNeutralButton(neutralTitle,
                        (dialog1, which) -> {
                            if (listener != null) {
                                listener.onDialogButtonClick(GreenRedDialogFragment.this, which, neutralTitleId, null);
                            }
                        });
            }

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialog1 -> Util.styleCardDialogWindow(dialog));
            return dialog;
        }

        // Layout mode. The view is inflated without a parent because setView below places it
        // inside the dialog.
        View localView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_green_red, null);
        final EditText editText = localView.findViewById(R.id.etext);
        View rlContainer = localView.findViewById(R.id.input_container);
        // The input area is made visible only after setInput(true). Hint and initial text fall
        // back to "" when absent or null, because Bundle.getString returns the default in both
        // cases.
        if (getBooleanOrDefault("input", false)) {
            rlContainer.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            editText.setHint(getStringOrDefault("hint", ""));
            editText.setText(getStringOrDefault("inputValue", ""));
            // Presence is checked instead of using a default, because 0 is itself a valid input
            // type (TYPE_NULL). Without a stored value, the field keeps the input type from the
            // layout.
            if (hasArg("inputType")) {
                editText.setInputType(getIntOrDefault("inputType", 0));
            }
            editText.requestFocus();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(localView);

        TextView tvTitle = localView.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        TextView tvMessage = localView.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        // The right button carries the positive action. These are plain Buttons, not AlertDialog
        // buttons, so each handler dismisses the fragment itself after notifying. The field's text
        // is sent even when the input area is hidden. Only a right and a left button are wired in
        // this layout.
        final Button btnRight = localView.findViewById(R.id.btn_right);
        if (positiveTitle != null) {
            btnRight.setText(positiveTitle);
            Util.styleSemanticDialogActionButton(btnRight, requireContext());
            btnRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogButtonClick(GreenRedDialogFragment.this, DialogInterface.BUTTON_POSITIVE, positiveTitleId, editText.getText().toString());
                    }
                    // Dismissing through the DialogFragment also removes the fragment from its
                    // FragmentManager, not just the window.
                    GreenRedDialogFragment.this.dismiss();
                }
            });
        } else {
            // Without a label the button is set to GONE, so it takes no space in the layout.
            btnRight.setVisibility(View.GONE);
        }

        // The left button mirrors the right one, but reports BUTTON_NEGATIVE and the negative
        // label's resource id.
        final Button btnLeft = localView.findViewById(R.id.btn_left);
        if (negativeTitle != null) {
            btnLeft.setText(negativeTitle);
            Util.styleSemanticDialogActionButton(btnLeft, requireContext());
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogButtonClick(GreenRedDialogFragment.this, DialogInterface.BUTTON_NEGATIVE, negativeTitleId, editText.getText().toString());
                    }
                    GreenRedDialogFragment.this.dismiss();
                }
            });
        } else {
            btnLeft.setVisibility(View.GONE);
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> Util.styleCardDialogWindow(dialog));
        return dialog;
    }

    /**
     * This is package-private so the QR subclass can read the same keys. It returns the default
     * when there are no arguments, or when the key is missing or holds another type.
     */
    int getIntOrDefault(String key, int defaultValue) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Used where any stored value, including 0, must count as "set".
     */
    private boolean hasArg(String key) {
        Bundle bundle = this.getArguments();
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * Returns the default also when null was stored explicitly. For example, setMessage((String)
     * null) reads back as the given default.
     */
    String getStringOrDefault(String key, String defaultValue) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    private boolean getBooleanOrDefault(String key, boolean defaultValue) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * The listener field is private, so subclasses reach it through this accessor.
     */
    GreenRedDialogListener getListener() {
        return this.listener;
    }

    /**
     * A dialog shown from a fragment's child FragmentManager reports to that parent fragment, even
     * if the activity also implements the interface. Otherwise the attaching context is used, and
     * if neither matches, clicks go unreported.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.getParentFragment() != null && this.getParentFragment() instanceof GreenRedDialogListener) {
            this.listener = (GreenRedDialogListener) this.getParentFragment();
        } else if (context instanceof GreenRedDialogListener) {
            this.listener = (GreenRedDialogListener) context;
        } else {
            this.listener = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached fragment no longer points at its former host.
        this.listener = null;
    }

    /**
     * which is a DialogInterface button code. buttonTypeId is the label's resource id, or 0 when
     * the label was set as a string. input is the field text in layout mode, and null otherwise.
     */
    public interface GreenRedDialogListener {
        void onDialogButtonClick(DialogFragment dialog, int which, int buttonTypeId, String input);
    }

    /**
     * Reuses the current Bundle, so successive setters add up, and setArguments is called again
     * with the same or a new Bundle. Writing the same key twice keeps the last value, so
     * setTitle("A") then setTitle("B") shows "B".
     */
    void addArgument(String key, String value) {
        Bundle args;
        if (this.getArguments() != null) args = this.getArguments();
        else args = new Bundle();
        args.putString(key, value);
        this.setArguments(args);
    }

    private void addArgument(String key, int value) {
        Bundle args;
        if (this.getArguments() != null) args = this.getArguments();
        else args = new Bundle();
        args.putInt(key, value);
        this.setArguments(args);
    }

    private void addArgument(String key, boolean value) {
        Bundle args;
        if (this.getArguments() != null) args = this.getArguments();
        else args = new Bundle();
        args.putBoolean(key, value);
        this.setArguments(args);
    }

    /**
     * Sets DialogFragment's cancelable flag directly rather than storing an argument.
     */
    @NonNull
    public GreenRedDialogFragment setCancel(boolean cancel) {
        this.setCancelable(cancel);
        return this;
    }

    /**
     * The int and String overloads write different keys, so both can be present. In that case a
     * positive id takes precedence when the dialog is built.
     */
    @NonNull
    public GreenRedDialogFragment setMessage(int text) {
        this.addArgument("messageId", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setMessage(String text) {
        this.addArgument("message", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setTitle(int text) {
        this.addArgument("titleId", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setTitle(String text) {
        this.addArgument("title", text);
        return this;
    }

    /**
     * A button appears only after a label is set through either overload.
     */
    @NonNull
    public GreenRedDialogFragment setPositiveButton(int text) {
        this.addArgument("positiveTitleId", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setPositiveButton(String text) {
        this.addArgument("positiveTitle", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setNegativeButton(int text) {
        this.addArgument("negativeTitleId", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setNegativeButton(String text) {
        this.addArgument("negativeTitle", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setNeutralButton(int text) {
        this.addArgument("neutralTitleId", text);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setNeutralButton(String text) {
        this.addArgument("neutralTitle", text);
        return this;
    }

    /**
     * Read only in layout mode. The simpleDialog path never looks at it.
     */
    @NonNull
    public GreenRedDialogFragment setInput(boolean input) {
        this.addArgument("input", input);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setInputType(int inputType) {
        this.addArgument("inputType", inputType);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setHint(String hint) {
        this.addArgument("hint", hint);
        return this;
    }

    @NonNull
    public GreenRedDialogFragment setInputValue(String value) {
        this.addArgument("inputValue", value);
        return this;
    }

    /**
     * True selects the plain AlertDialog path, which ignores the input, hint, inputValue and
     * inputType arguments.
     */
    @NonNull
    public GreenRedDialogFragment setSimpleDialog(boolean simpleDialog) {
        this.addArgument("simpleDialog", simpleDialog);
        return this;
    }
}
