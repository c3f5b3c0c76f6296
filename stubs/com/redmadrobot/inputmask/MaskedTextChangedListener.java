// Stand-in for the input-mask-android library (com.redmadrobot.inputmask), which no registry
// serves: formats an EditText's text by a mask as it is typed. Characters outside brackets are
// literals, inserted where missing; inside brackets [0] is a required digit and [9] an optional one.
// Example: mask "+38 (0[00]) [000]-[00]-[00]" turns "0671234567" into "+38 (067) 123-45-67",
// extracted value "671234567".
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskedTextChangedListener implements TextWatcher {
    public static final Companion Companion = new Companion();

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    public static final class Companion {
        private Companion() {
        }

        public MaskedTextChangedListener installOn(EditText editText, String mask, ValueListener valueListener) {
            MaskedTextChangedListener listener = new MaskedTextChangedListener(mask, valueListener);
            // The library's installOn also makes the listener the field's focus-change listener.
            // This stub only adds it as a text watcher.
            editText.addTextChangedListener(listener);
            return listener;
        }
    }

    private final String mask;
    private final ValueListener valueListener;
    private boolean formatting;

    MaskedTextChangedListener(String mask, ValueListener valueListener) {
        this.mask = mask;
        this.valueListener = valueListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (formatting) {
            return;
        }
        String input = text.toString();
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        int requiredSlots = 0;
        int filledRequiredSlots = 0;
        boolean inSlots = false;
        int in = 0;
        for (char m : mask.toCharArray()) {
            if (m == '[' || m == ']') {
                inSlots = m == '[';
                continue;
            }
            if (!inSlots) {
                // Literals are written only while input is left, so deleting them stays possible.
                if (in < input.length()) {
                    formatted.append(m);
                    if (input.charAt(in) == m) {
                        in++;
                    }
                }
                continue;
            }
            // Only '0' counts as a required slot. Every other character inside brackets, including
            // 'A', 'a', '_' and '-', is treated here as an optional digit, while the library uses
            // those for letters and for letters or digits.
            if (m == '0') {
                requiredSlots++;
            }
            while (in < input.length() && !Character.isDigit(input.charAt(in))) {
                in++;
            }
            if (in < input.length()) {
                formatted.append(input.charAt(in));
                extracted.append(input.charAt(in));
                in++;
                if (m == '0') {
                    filledRequiredSlots++;
                }
            }
        }
        if (!input.equals(formatted.toString())) {
            formatting = true;
            text.replace(0, text.length(), formatted);
            Selection.setSelection(text, text.length());
            formatting = false;
        }
        if (valueListener != null) {
            valueListener.onTextChanged(filledRequiredSlots == requiredSlots, extracted.toString(), formatted.toString());
        }
    }
}
