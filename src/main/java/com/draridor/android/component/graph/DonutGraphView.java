/*
 * Draws a donut chart as colored wedges around a circle, followed by an inner disk that hollows
 * out the center. setValues supplies the wedges, the total a full circle stands for and the center
 * color, and sets the flag that lets onDraw run. Before that call nothing is drawn. draw fits the
 * circle inside the padded area, sweeps the wedges clockwise from the top, fills any unused share
 * with a resource color and then paints the inner disk.
 */
package com.draridor.android.component.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.draridor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a donut graph.
 */
public class DonutGraphView extends View {
    private List<DataBean> dataBeans;
    private int centerFillColor;
    private boolean valuesSet;
    /**
     * Amount that one full turn stands for; it is 100 until setValues replaces it.
     */
    private double scale;
    private Paint paint;

    public DonutGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DonutGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DonutGraphView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        dataBeans = new ArrayList<DataBean>();
        scale = 100;
        centerFillColor = Color.WHITE;
    }

    /**
     * Sets values and scale on DonutGraphView
     *
     * @param dataBeans the wedges to draw, each with its color and amount
     * @param scale     total amount donut graph represents
     * @param bgColor   the background color to fill the inner circle
     */
    public void setValues(final List<DataBean> dataBeans, final double scale, final int bgColor) {
        // The caller's list is kept by reference, not copied, so changes made to it later appear
        // on the next redraw.
        this.dataBeans = dataBeans;
        this.scale = scale;
        this.centerFillColor = bgColor;

        valuesSet = true;

        invalidate();
        requestLayout();
    }

    public static class DataBean {
        public int color;
        public float amount;

        public DataBean(int color, float amount) {
            this.color = color;
            this.amount = amount;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (valuesSet) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            int right = getWidth() - getPaddingRight();
            int bottom = getHeight() - getPaddingBottom();

            // Passes the content box inside the padding as an origin plus a width and height.
            draw(canvas, left, top, right - left, bottom - top);
        }
    }

    private void draw(Canvas canvas, int x, int y, int width, int height) {
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;

        // We have to calculate the smallest dimension
        int centerX = (left + right) / 2;
        int centerY = (bottom + top) / 2;

        double rCoef = 0.5;
        // The circle fits the smaller side. For example, a 300 by 200 content box gives absRadius
        // 200 and a radius of 100.
        int absRadius = Math.min(Math.abs(right - left), Math.abs(bottom - top));
        int radius = (int) (absRadius * rCoef);

        // start at top
        float startAngle = 270;

        float currentAngle = startAngle;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float totalAmount = 0;
        for (DataBean dataBean : dataBeans) {
            paint.setColor(dataBean.color);

            // Each wedge's sweep is its share of scale. For example, an amount of 25 with a scale
            // of 100 gives 90 degrees, and the next wedge starts where this one ends.
            float angle = (float) ((dataBean.amount / scale) * 360);
            // Because useCenter is true, the arc is filled as a pie wedge that reaches the center.
            canvas.drawArc(oval, currentAngle, angle, true, paint);

            currentAngle = currentAngle + angle;

            totalAmount += dataBean.amount;
        }

        // fill in leftover space if not full
        if (totalAmount < scale) {
            paint.setColor(getResources().getColor(R.color.donut_fill));
            double amount = scale - totalAmount;
            float angle = (float) ((amount / scale) * 360);
            canvas.drawArc(oval, currentAngle, angle, true, paint);
        }

        paint.setColor(centerFillColor);
        // The inner disk is 80 percent of the outer radius, so 100 becomes 80. It must be painted
        // last so it covers the wedge centers and leaves a ring 20 pixels thick.
        radius = (int) (radius - (radius * 0.2));
        oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(oval, 0, 360, true, paint);
    }
}
