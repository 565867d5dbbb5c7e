/*
 * Holds one chart line: its points in the order they were added, plus the stroke colour and width
 * that ChartView reads when drawing.
 */
package com.draridor.android.component.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of (x, y) points drawn by ChartView in the order they were added.
 */
public class LinearSeries {

	private final List<LinearPoint> points = new ArrayList<LinearPoint>();
	private int lineColor = 0xff000000;
	private float lineWidth = 1;

	public void addPoint(LinearPoint point) {
		points.add(point);
	}

	public List<LinearPoint> getPoints() {
		// Returns the backing list itself; ChartView reads it on every draw but rescales only when
		// the series is added.
		return points;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * In dp.
	 */
	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public static class LinearPoint {

		private final double x;
		private final double y;

		public LinearPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}
	}
}
