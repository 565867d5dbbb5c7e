package com.draridor.android.component.chart;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of one chart axis: the axis values, filled in by ChartView from its series (first
 * value at the start of the axis, the bottom for the left axis), each shown by the subclass's view.
 */
public abstract class LabelAdapter extends BaseAdapter {

	private List<Double> values = new ArrayList<Double>();

	void setValues(List<Double> values) {
		this.values = values;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Double getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
