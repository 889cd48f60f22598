package com.quararel.sakonmm.numberpickerlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quararel.sakonmm.R;

/**
 * The platform's number wheel with its range settable from a layout (np_min, np_max), a typeface,
 * and a value listener that is handed this picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
        // The maximum goes first, so that the minimum never lies above it.
        setMaxValue(array.getInt(R.styleable.NumberPicker_np_max, getMaxValue()));
        setMinValue(array.getInt(R.styleable.NumberPicker_np_min, getMinValue()));
        array.recycle();
    }

    /**
     * Sets the typeface of the shown value.
     */
    public void setTypeface(Typeface typeface) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) ((TextView) getChildAt(i)).setTypeface(typeface);
        }
        invalidate();
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }
}
