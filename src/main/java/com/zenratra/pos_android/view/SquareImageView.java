package com.zenratra.pos_android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Always square: the height is forced to the measured width, so the height spec passed in does not
 * limit the final height.
 */
public class SquareImageView extends AppCompatImageView {

    /**
     * this default constructor is used, if View is initiated programmatically
     * @param context is needed to create View
     */
    public SquareImageView(Context context) {
        super(context);
    }

    /**
     * this constructor is used by the layoutInflater and gets custom values from xml
     * @param context context is needed to create View
     * @param attrs custom variables from xml
     */
    public SquareImageView(Context context, AttributeSet attrs) {
        // 0 means no default style attribute.
        this(context, attrs, 0);
    }

    /**
     * this constructor initialises this custom View with a default style attribute
     * @param context context is needed to create View
     * @param attrs custom variables from xml
     * @param defStyleAttr default style attribute
     */
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);
    }
}
