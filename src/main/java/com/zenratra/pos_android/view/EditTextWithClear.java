/*
 * An EditText that shows a clear icon at its end whenever it holds text, and empties itself when
 * that end area is pressed. When the field is empty, the end drawable falls back to a configurable
 * default resource, where 0 means no drawable.
 */
package com.zenratra.pos_android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.zenratra.pos_android.R;

public class EditTextWithClear extends AppCompatEditText {
    /**
     * The drawable resource shown at the end while the field is empty. A change takes effect only
     * on the next text change, because nothing refreshes the icon here.
     */
    int defaultDrawable = 0;

    public EditTextWithClear(Context context) {
        super(context);
        setupClearButtonWithAction();
    }

    public EditTextWithClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClearButtonWithAction();
    }

    public EditTextWithClear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClearButtonWithAction();
    }

    public void setDefaultDrawable(int resId) {
        this.defaultDrawable = resId;
    }

    public void setupClearButtonWithAction() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every text change, including the setText(null) from the clear tap, so
                // the icon switches back to the default as soon as the field empties.
                int clearButtonImage = !TextUtils.isEmpty(EditTextWithClear.this.getText()) ? R.drawable.ic_clear : defaultDrawable;
                EditTextWithClear.this.setCompoundDrawablesWithIntrinsicBounds(0, 0, clearButtonImage, 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press counts as a tap on the icon when its x position falls inside the
                    // right compound padding. Returning true consumes the press, so the cursor
                    // does not move. This also applies when no drawable is set.
                    if ((int) event.getX() >= EditTextWithClear.this.getWidth() - EditTextWithClear.this.getCompoundPaddingRight()) {
                        EditTextWithClear.this.setText(null);
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
