/*
 * Supplies one TextView label per chart value, reusing a passed-in view when one is given. Each
 * label's gravity depends on its index and the orientation, so the two end labels can sit flush
 * with the axis ends. When metric is false the value is converted from meters to feet before it is
 * formatted as a whole number.
 */
package com.draridor.android.component.chart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draridor.android.util.MathUtil;

import java.text.DecimalFormat;

public class ValueLabelAdapter extends LabelAdapter {
    private Context context;
    private LabelOrientation orientation;
    private boolean metric;

    /**
     * The pattern has no fraction digits or grouping, so values round to whole numbers with the
     * default half-even rule: 12.5 gives "12" and 13.5 gives "14".
     */
    private DecimalFormat FMT = new DecimalFormat("#####");

    public ValueLabelAdapter(final Context context, final LabelOrientation orientation, final boolean metric) {
        this.context = context;
        this.orientation = orientation;
        this.metric = metric;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        if (view == null) {
            view = new TextView(context);
        }
        final TextView labelTextView = (TextView) view;

        int gravity;
        // Gravity based on position
        if (orientation == LabelOrientation.VERTICAL) {
            // With a count of 1, index 0 matches this first branch, so a single label gets the
            // first-label gravity.
            if (i == 0) {
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (i == getCount() - 1) {
                gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            }
        } else if (orientation == LabelOrientation.HORIZONTAL) {
            if (i == 0) {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else if (i == getCount() - 1) {
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else {
                gravity = Gravity.CENTER;
            }
        } else {
            // A null orientation also lands here and centers the label.
            gravity = Gravity.CENTER;
        }

        labelTextView.setGravity(gravity);
        // These padding values are raw pixels and are not scaled for screen density.
        labelTextView.setPadding(2, 0, 4, 0);

        double value = getItem(i);

        // Convert if necessary
        if (metric == false) {
            value = MathUtil.metersToFt(value);
        }
        String valueString = FMT.format(value);


        labelTextView.setText(valueString);

        return view;
    }

    public enum LabelOrientation {
        HORIZONTAL,
        VERTICAL
    }
}
