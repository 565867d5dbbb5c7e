package com.draridor.android.component.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.draridor.android.R;

/**
 * 4 segment single line graph view that subclasses {@link View}.
 * It draws a bar graph with 4 segments; 1, 2 and 3 are determined by the inputs in horizontal or vertical format and 4 is the remainder
 * of the graph.
 */
public class SingleLineGraphView extends View {
    private int step1;
    private int step2;
    private int step3;
    private int step4;

    private Orientation orientation = null;
    private double scale;

    private Paint borderPaint;
    private Paint step0Paint;
    private Paint step1Paint;
    private Paint step2Paint;
    private Paint step3Paint;
    private Paint step4Paint;

    private boolean valuesSet;
    private boolean drawRemainder = true;
    private boolean drawBorder = false;
    /**
     * -1 means no override; a color that is exactly -1 (opaque white) can't be used as an
     * override.
     */
    private int remainderColorOverride = -1;

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public SingleLineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SingleLineGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SingleLineGraphView, 0, 0);
        try {
            drawRemainder = typedArray.getBoolean(R.styleable.SingleLineGraphView_graphDrawRemainder, true);
            drawBorder = typedArray.getBoolean(R.styleable.SingleLineGraphView_graphShowBorder, false);
            // The remainder color is read as an int, so only integer or color values given
            // directly in the attribute take effect.
            remainderColorOverride = typedArray.getInt(R.styleable.SingleLineGraphView_graphRemainderColor, -1);
        } finally {
            typedArray.recycle();
        }

        step0Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        step0Paint.setColor(getResources().getColor(R.color.graph_base));
        step0Paint.setStyle(Paint.Style.FILL);

        step1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        step1Paint.setColor(getResources().getColor(R.color.snow_base_depth));
        step1Paint.setStyle(Paint.Style.FILL);

        step2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        step2Paint.setColor(getResources().getColor(R.color.snow_48_hr));
        step2Paint.setStyle(Paint.Style.FILL);

        step3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        step3Paint.setColor(getResources().getColor(R.color.snow_24_hr));
        step3Paint.setStyle(Paint.Style.FILL);

        step4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (remainderColorOverride != -1) {
            step4Paint.setColor(remainderColorOverride);
        } else {
            step4Paint.setColor(getResources().getColor(R.color.graph_remainder));
        }
        step4Paint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources().getColor(R.color.graph_border));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Sets values on single line graph, horizontal with a scale of 100
     *
     * @param step1 positive integer representing first segment size
     * @param step2 positive integer representing second segment
     * @param step3 positive integer representing third segment
     */
    public void setValues(final int step1,
                          final int step2,
                          final int step3) {
        setValues(step1, step2, step3, 100, Orientation.HORIZONTAL);
    }

    /**
     * Sets values on single line graph
     *
     * @param step1  positive integer representing first segment size
     * @param step2  positive integer representing second segment
     * @param step3  positive integer representing third segment
     * @param scale  the range which the steps represent, at least 100
     * @param orient {@see enum Orientation}, horizontal or vertical
     */
    public void setValues(final int step1,
                          final int step2,
                          final int step3,
                          final double scale,
                          final Orientation orient) {
        // Zero is accepted, so steps need only be non-negative despite the wording.
        if (step1 < 0 || step2 < 0 || step3 < 0) {
            throw new IllegalStateException("Error, steps must be positive integers");
        }
        // Ensure that steps add up to be less than or equal to the scale
        if (step1 + step2 + step3 > scale) {
            throw new IllegalStateException("Error, sum of steps must be less than or equal to scale");
        }
        if (orient == null) {
            throw new IllegalStateException("Error, orientation cannot be null");
        }
        if (scale < 100) {
            throw new IllegalStateException("Error, scale must be at least 100");
        }

        this.step1 = step1;
        this.step2 = step2;
        this.step3 = step3;
        this.scale = scale;
        this.orientation = orient;

        // The remainder fills the scale, e.g. steps 20, 30, 10 on scale 100 give step4 = 40.
        this.step4 = (int) Math.round(scale - (step1 + step2 + step3));

        this.valuesSet = true;

        invalidate();
        requestLayout();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (!valuesSet) {
            Log.d("DrariDor", "Values not set, cannot draw single line graph");
        } else {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = getWidth() - getPaddingRight();
            int bottom = getHeight() - getPaddingBottom();

            // Each fraction is a share of scale; all four together add up to 1.
            double step1Fact = step1 / scale;
            double step2Fact = step2 / scale;
            double step3Fact = step3 / scale;
            double step4Fact = step4 / scale;

            int actualSize;
            int step1Size;
            int step2Size;
            int step3Size;
            int step4Size;
            // Segment sizes share the padded width or height, so the bar stays inside the padding.
            if (orientation.equals(Orientation.HORIZONTAL)) {
                actualSize = right - left;
            } else {
                actualSize = bottom - top;
            }

            // Each size is truncated on its own, so the segments can end a few pixels short of the
            // full length.
            step1Size = (int) (actualSize * step1Fact);
            step2Size = (int) (actualSize * step2Fact);
            step3Size = (int) (actualSize * step3Fact);
            step4Size = (int) (actualSize * step4Fact);

            if (orientation.equals(Orientation.HORIZONTAL)) {
                // Horizontal segment ends are offsets from left, so left padding shifts the whole bar.
                canvas.drawRect(left, top, left + step1Size, bottom, step1Paint);
                canvas.drawRect(left + step1Size, top, left + step1Size + step2Size, bottom, step2Paint);
                canvas.drawRect(left + step1Size + step2Size, top, left + step1Size + step2Size + step3Size, bottom, step3Paint);

                if (drawRemainder) {
                    canvas.drawRect(left + step1Size + step2Size + step3Size, top, left + step1Size + step2Size + step3Size + step4Size, bottom, step4Paint);
                }
            } else {
                // treat top of vertical graph as begin bar
                if (drawRemainder) {
                    // In vertical mode the remainder sits at the top and step1 ends at the bottom,
                    // so the bar grows upward.
                    canvas.drawRect(left, top, right, top + step4Size, step4Paint);
                }

                // note, draw order is reversed, begin at top and end at bottom
                canvas.drawRect(left, top + step4Size, right, step3Size + step4Size + top, step3Paint);
                canvas.drawRect(left, step3Size + step4Size + top, right, step2Size + step3Size + step4Size + top, step2Paint);
                canvas.drawRect(left, step2Size + step3Size + step4Size + top, right, step1Size + step2Size + step3Size + step4Size + top, step1Paint);

                // draw in a base / bottom
                canvas.drawRect(left, bottom - 2, right, bottom, step0Paint);

                // The border is drawn only in vertical mode; drawBorder has no effect on
                // horizontal graphs.
                if (drawBorder) {
                    canvas.drawRect(left, top, right, bottom, borderPaint);
                }
            }
        }
    }
}
