/*
 * Compound LinearLayout that inflates layout_high_low into itself and keeps references to its
 * high, low and divider text views. Both attribute-taking constructors run init, which applies the
 * optional XML attributes for the two texts, one shared text color and the high text size. The
 * one-argument constructor passes a null attribute set. After construction, setHigh and setLow
 * replace the two texts.
 */
package com.draridor.android.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draridor.android.R;

public class HighLowView extends LinearLayout {
    private TextView high;
    private TextView low;
    private TextView divider;

    @SuppressLint("NewApi")
    public HighLowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public HighLowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's views as children of this LinearLayout,
        // so the returned view is this one and the lookups below search it.
        View view = inflater.inflate(R.layout.layout_high_low, this);
        high = (TextView)view.findViewById(R.id.high);
        low = (TextView)view.findViewById(R.id.low);
        divider = (TextView)view.findViewById(R.id.divider);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HighLowView, 0, 0);

        try {
            String highText = attributes.getString(R.styleable.HighLowView_highLowHighText);
            String lowText = attributes.getString(R.styleable.HighLowView_highLowLowText);
            if (highText != null) {
                high.setText(highText);
            }
            if (lowText != null) {
                low.setText(lowText);
            }
            // -1 is the fallback when the color is absent; a given color is applied to all three
            // views, the divider included.
            int textColorCode = attributes.getColor(R.styleable.HighLowView_highLowTextColor, -1);
            if (textColorCode != -1) {
                high.setTextColor(textColorCode);
                low.setTextColor(textColorCode);
                divider.setTextColor(textColorCode);
            }
            // Only the high view can be resized; setTextSize reads this integer as scaled pixels.
            int highTextSize = attributes.getInteger(R.styleable.HighLowView_highLowTextSizeHigh, -1);
            if (highTextSize != -1) {
                high.setTextSize(highTextSize);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if one of the reads above throws.
            attributes.recycle();
        }
    }

    public HighLowView(Context context) {
        this(context, null);
    }

    public void setHigh(String text) {
        high.setText(text);
    }

    public void setLow(String text) {
        low.setText(text);
    }
}
