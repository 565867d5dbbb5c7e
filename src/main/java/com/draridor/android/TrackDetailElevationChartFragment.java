/*
 * Shows one track's altitude over time as a line chart. newInstance stores the track id in a
 * field, which the saved state carries over a re-creation, and onCreateView finds the title and
 * chart views. onActivityCreated then starts a background task that loads the full track and turns
 * every location point of every segment into a (time, altitude) point. The task hands the
 * finished series to the chart on the UI thread. The title gets a metres or feet suffix chosen by
 * the app's metric setting.
 */
package com.draridor.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draridor.android.component.chart.ChartView;
import com.draridor.android.component.chart.LinearSeries;
import com.draridor.android.component.chart.ValueLabelAdapter;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;

import java.util.Set;

public class TrackDetailElevationChartFragment extends BaseFragment {

    public static final String TRACK_ID_KEY = "track_id_key";

    private TextView title;
    private ChartView chart;

    /**
     * Set by newInstance, or from the saved state when re-created; a value of 0 or less makes
     * onActivityCreated log an error and skip loading.
     */
    private long trackId;

    public static TrackDetailElevationChartFragment newInstance(long trackId) {
        TrackDetailElevationChartFragment frag = new TrackDetailElevationChartFragment();
        frag.trackId = trackId;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_track_detail_graph, container, false);

        title = (TextView) rootView.findViewById(R.id.chart_elevation_title);
        chart = (ChartView) rootView.findViewById(R.id.chart_elevation);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            trackId = savedInstanceState.getLong(TRACK_ID_KEY, trackId);
        }

        // The title suffix below is still applied when no id is present, so the chart stays empty
        // but titled.
        if (trackId <= 0) {
            Log.e("DrariDor", "trackId not present, cannot create graph views");
        } else {
            new GetLinearSeriesFromDbTask().execute(trackId);
        }

        // Appends the unit label and " vs Time" to whatever text the title view currently holds.
        if (app.isMetric()) {
            title.setText(title.getText() + " (" + getString(R.string.label_m) + ") vs Time");
        } else {
            title.setText(title.getText() + " (" + getString(R.string.label_ft) + ") vs Time");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(TRACK_ID_KEY, trackId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Takes exactly one track id and produces the series to plot, or null when the argument count
     * is wrong.
     */
    private class GetLinearSeriesFromDbTask extends AsyncTask<Long, Void, LinearSeries> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LinearSeries doInBackground(Long... params) {
            if (params == null || params.length != 1) {
                return null;
            }

            LinearSeries series = null;

            Long id = params[0];

            // Runs on the AsyncTask background thread, so the database read never blocks the UI
            // thread.
            Track track = app.getTrackDataManager().getTrackFull(id);

            series = new LinearSeries();
            series.setLineColor(0xff0099cc);
            series.setLineWidth(2);

            if (track != null) {
                // Points are added in the iteration order of the segments and of each segment's
                // point set, and the chart receives them in that order.
                for (TrackSegment segment : track.getSegments()) {
                    Set<TrackPointLocation> locationPoints = segment.getLocationPoints();
                    for (TrackPointLocation tpl : locationPoints) {
                        series.addPoint(new LinearSeries.LinearPoint(tpl.getTime(), tpl.getAltitude()));
                    }
                }
            } else {
                // Logs the field, which holds the same id that was passed to execute.
                Log.d("DrariDor", "TrackDetailGraphFragment track null in DB task, trackId:" + trackId);
            }

            // A missing track, or one with no location points, still yields a single (0, 0) point,
            // so the chart always receives a non-empty series.
            if (series.getPoints().size() == 0) {
                series.addPoint(new LinearSeries.LinearPoint(0.0, 0.0));
            }

            return series;
        }

        @Override
        protected void onPostExecute(LinearSeries series) {
            // Null only when the parameter check failed; otherwise the series is added and the
            // left axis labels follow the metric setting.
            if (series != null) {
                chart.addSeries(series);
                chart.setLeftLabelAdapter(new ValueLabelAdapter(getActivity(), ValueLabelAdapter.LabelOrientation.VERTICAL, app.isMetric()));
            }
        }
    }

}
