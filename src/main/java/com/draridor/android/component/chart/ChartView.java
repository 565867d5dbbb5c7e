/*
 * Draws line series over a fixed grid and keeps the left axis labels as its only child views.
 * computeRange sets the shared bounds minX..maxY from every series' points. fillLabelValues turns
 * the Y bounds into one value per grid line and passes them to the LabelAdapter, whose change
 * notice reaches refreshLabels through labelObserver and rebuilds the label views. The widest
 * label pushes the plot area right, and onDraw maps each point from the bounds into that area.
 */
package com.draridor.android.component.chart;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart: the series it is given drawn over a grid, scaled to fit the points of all series,
 * with the left axis labels (the grid lines' values, bottom to top) shown by the left LabelAdapter.
 */
public class ChartView extends ViewGroup {

	/** Horizontal grid lines, and so left labels, from the bottom to the top line. */
	private static final int GRID_LINES = 5;
	/**
	 * onDraw draws GRID_COLUMNS + 1 vertical lines, so 4 gives lines at 0, 25, 50, 75 and 100% of
	 * the plot width.
	 */
	private static final int GRID_COLUMNS = 4;

	private final List<LinearSeries> series = new ArrayList<LinearSeries>();
	private LabelAdapter leftLabelAdapter;
	/**
	 * Kept in a field so that the same instance can be unregistered from the old adapter when
	 * another one is set.
	 */
	private final DataSetObserver labelObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refreshLabels();
		}
	};

	private final Paint gridPaint = new Paint();
	private final Paint seriesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	private double minX, maxX, minY, maxY;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A ViewGroup skips onDraw by default, so without this the grid and lines would not be
		// drawn.
		setWillNotDraw(false);
		gridPaint.setColor(0xffcccccc);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		seriesPaint.setStyle(Paint.Style.STROKE);
		// Gives usable 0..1 bounds before any series is added.
		computeRange();
	}

	public void addSeries(LinearSeries s) {
		series.add(s);
		// Bounds are recomputed only here and in the constructor, so points added to a series
		// after this call keep the old scale until the next addSeries.
		computeRange();
		fillLabelValues();
		invalidate();
	}

	public void setLeftLabelAdapter(LabelAdapter adapter) {
		if (leftLabelAdapter != null) {
			// Detaches the old adapter so that its later changes no longer rebuild this chart's
			// labels.
			leftLabelAdapter.unregisterDataSetObserver(labelObserver);
		}
		leftLabelAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(labelObserver);
			fillLabelValues();
		} else {
			refreshLabels();
		}
	}

	/** The bounds of all points; an empty or flat range is widened so that it can be scaled. */
	private void computeRange() {
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		for (LinearSeries s : series) {
			for (LinearSeries.LinearPoint p : s.getPoints()) {
				minX = Math.min(minX, p.getX());
				maxX = Math.max(maxX, p.getX());
				minY = Math.min(minY, p.getY());
				maxY = Math.max(maxY, p.getY());
			}
		}
		// With no points, min stays above max, so both axes fall back to 0..1.
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
			minY = 0;
			maxY = 1;
		}
		// A flat range would make onDraw divide by zero; for example, a single point (3, 7) gives
		// x 3..4 and y 6..8.
		if (minX == maxX) {
			maxX = minX + 1;
		}
		if (minY == maxY) {
			minY -= 1;
			maxY += 1;
		}
	}

	private void fillLabelValues() {
		if (leftLabelAdapter == null) {
			return;
		}
		List<Double> values = new ArrayList<Double>();
		for (int i = 0; i < GRID_LINES; i++) {
			// The values are evenly spaced from minY to maxY: with y 0..100 they are 0, 25, 50, 75
			// and 100, matching lineY(0) to lineY(4).
			values.add(minY + (maxY - minY) * i / (GRID_LINES - 1));
		}
		// notifies labelObserver, which rebuilds the label views
		leftLabelAdapter.setValues(values);
	}

	private void refreshLabels() {
		removeAllViews();
		if (leftLabelAdapter != null) {
			for (int i = 0; i < leftLabelAdapter.getCount(); i++) {
				addView(leftLabelAdapter.getView(i, null, this));
			}
		}
		// New labels may have a new width, which moves chartLeft, so layout must run again.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// Each label may take at most a third of the width and any height; the widest one sets the
		// label column.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	private int labelWidth() {
		int w = 0;
		for (int i = 0; i < getChildCount(); i++) {
			w = Math.max(w, getChildAt(i).getMeasuredWidth());
		}
		return w;
	}

	private int chartLeft() {
		return getPaddingLeft() + labelWidth();
	}

	private int chartTop() {
		return getPaddingTop();
	}

	private int chartRight() {
		return getWidth() - getPaddingRight();
	}

	private int chartBottom() {
		return getHeight() - getPaddingBottom();
	}

	/** The y of the i-th horizontal grid line, 0 being the bottom one. */
	private float lineY(int i) {
		return chartBottom() - (chartBottom() - chartTop()) * (float) i / (GRID_LINES - 1);
	}

	/**
	 * Each label gets the band around its grid line, cut at the chart's top and bottom, so that the
	 * adapter's gravity keeps the end labels inside the axis.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int left = getPaddingLeft();
		int right = left + labelWidth();
		// With several labels, band is the spacing of the grid lines. For example, a 400px plot
		// with 5 labels gives 100px, so label 0, centred on y 400, gets 350..400 after the cut at
		// the bottom.
		float band = count > 1 ? (chartBottom() - chartTop()) / (float) (count - 1) : chartBottom() - chartTop();
		for (int i = 0; i < count; i++) {
			float y = count > 1 ? chartBottom() - band * i : chartBottom();
			int top = (int) Math.max(chartTop(), y - band / 2);
			int bottom = (int) Math.min(chartBottom(), y + band / 2);
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top), MeasureSpec.EXACTLY));
			child.layout(left, top, right, bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = chartLeft();
		float right = chartRight();
		float top = chartTop();
		float bottom = chartBottom();
		if (right <= left || bottom <= top) {
			return;
		}

		for (int i = 0; i < GRID_LINES; i++) {
			canvas.drawLine(left, lineY(i), right, lineY(i), gridPaint);
		}
		for (int i = 0; i <= GRID_COLUMNS; i++) {
			float x = left + (right - left) * i / GRID_COLUMNS;
			canvas.drawLine(x, top, x, bottom, gridPaint);
		}

		float density = getResources().getDisplayMetrics().density;
		for (LinearSeries s : series) {
			path.reset();
			boolean first = true;
			for (LinearSeries.LinearPoint p : s.getPoints()) {
				// minX maps to left and maxX to right. Y is flipped because screen y grows
				// downward, so with y 0..100 on a 400px plot starting at 0, y 25 lands at 300.
				float x = (float) (left + (p.getX() - minX) / (maxX - minX) * (right - left));
				float y = (float) (bottom - (p.getY() - minY) / (maxY - minY) * (bottom - top));
				if (first) {
					path.moveTo(x, y);
					first = false;
				} else {
					path.lineTo(x, y);
				}
			}
			seriesPaint.setColor(s.getLineColor());
			// The stored width is in dp; for example, 2 dp at density 1.5 strokes 3 px.
			seriesPaint.setStrokeWidth(s.getLineWidth() * density);
			canvas.drawPath(path, seriesPaint);
		}
	}
}
