/*
 * Shows summary numbers for one track, namely total time, run distance, vertical drop and run
 * count, along with a list of its lift and run events. onCreateView finds the views and switches
 * the unit labels to kilometres and metres when the app is metric. onActivityCreated resolves the
 * track id from newInstance or saved state, loads the track, attaches the event adapter, fills in
 * the name and date and builds a stats dialog; updateViews then fills the list and the numbers.
 * The dialog can only be reached through a menu that appears when hidden options are enabled, and
 * it is dismissed on pause.
 */
package com.draridor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.component.TrackEventAdapter;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.android.util.TimeUtil;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackDetailStatsFragment extends BaseListFragment {

    public static final String TRACK_ID_KEY = "track_id_key";

    /**
     * Event types fetched for the list; only lift and run events appear.
     */
    private static Set<TrackEventType> EVENT_TYPES = new HashSet<TrackEventType>(2);
    /**
     * With no required digits and no grouping, this prints at most two decimals and drops trailing
     * zeros, e.g. 3.5 as "3.5" and 2.0 as "2".
     */
    private static final DecimalFormat DECFMT_COARSE = new DecimalFormat("##############.##");
    static {
        EVENT_TYPES.add(TrackEventType.SKI_LIFT);
        EVENT_TYPES.add(TrackEventType.SKI_RUN);
    }

    private TextView timeDisplay;
    private TextView distanceDisplay;
    private TextView verticalDropDisplay;
    private TextView runsDisplay;
    private TextView mountainName;
    private TextView trackDate;
    private View noEventsMessage;

    /**
     * Built once in onActivityCreated with an empty message; displayStatsDebugDialog fills in its
     * text each time it is opened.
     */
    private AlertDialog statsDialog;

    /**
     * Comes from newInstance, or from the saved bundle when this field is still 0.
     */
    private long trackId;
    private Track track;
    private ListView listView;
    private TrackEventAdapter adapter;

    public static TrackDetailStatsFragment newInstance(long trackId) {
        TrackDetailStatsFragment frag = new TrackDetailStatsFragment();
        frag.trackId = trackId;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_track_detail_stats, container, false);

        timeDisplay = (TextView) rootView.findViewById(R.id.track_control_time);
        distanceDisplay = (TextView) rootView.findViewById(R.id.track_control_distance);
        verticalDropDisplay = (TextView) rootView.findViewById(R.id.track_control_drop);
        runsDisplay = (TextView) rootView.findViewById(R.id.track_control_runs);
        noEventsMessage = rootView.findViewById(R.id.no_events);

        // Only the metric case changes the unit labels; otherwise the layout's own labels stay.
        if (app.isMetric()) {
           TextView distanceUnit = (TextView) rootView.findViewById(R.id.track_control_distance_unit);
           distanceUnit.setText(R.string.label_km);

           TextView dropUnit = (TextView) rootView.findViewById(R.id.track_control_drop_unit);
           dropUnit.setText(R.string.label_m);
        }

        mountainName = (TextView) rootView.findViewById(R.id.track_mtn_name);
        trackDate = (TextView) rootView.findViewById(R.id.track_date);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A value of 0 means the id was not set through newInstance, so it is read back from the
        // value onSaveInstanceState stored.
        if (trackId == 0) {
            trackId = savedInstanceState.getLong(TRACK_ID_KEY);
        }

        if (trackId > 0) {
            track = app.getTrackDataManager().getTrack(trackId);
        } else {
            Log.e("DrariDor", "trackId not present, cannot create stats views");
        }

        listView = getListView();
        adapter = new TrackEventAdapter(getActivity(), app.isMetric());
        listView.setAdapter(adapter);

        mountainName.setText(track.getMtnName());
        // The track's start time is shown as a date with an abbreviated month and the year.
        trackDate.setText(DateUtils.formatDateTime(getActivity(), track.getStartTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Track Stats");
        builder.setNegativeButton("DISMISS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The real text is written into the android.R.id.message view after the dialog is shown.
        builder.setMessage("");

        statsDialog = builder.create();

        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes a stats dialog that is still open when the fragment pauses.
        if (statsDialog != null) {
            statsDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onActivityCreated can recover the id when the field comes back as 0.
        outState.putLong(TRACK_ID_KEY, trackId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Without hidden options, the stats menu item is never inflated, so
        // displayStatsDebugDialog cannot be reached.
        if (app.isShowHiddenOptions()) {
            inflater.inflate(R.menu.fragment_track_detail_stats, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_track_stats:
                displayStatsDebugDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateViews() {
        final List<TrackEvent> trackEvents = app.getTrackDataManager().getAllTrackEventsByTypes(track.getId(), EVENT_TYPES);
        // The list shows events in the reverse of the order the data manager returns them.
        Collections.reverse(trackEvents);

        if (trackEvents.size() > 0) {
            noEventsMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Clearing before adding makes a repeated call replace the rows instead of appending
            // duplicates.
            adapter.clear();
            adapter.addAll(trackEvents);
        } else {
            noEventsMessage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Only SKI_RUN events count toward the distance, so lift rides are excluded.
        final double totalDistance = app.getTrackDataManager().getTotalDistance(trackId, TrackEventType.SKI_RUN);
        // Get total track time
        final String time = TimeUtil.getHmsFromSeconds((int) (track.getStats().getTotalTime() / 1000l));
        final String distance = MathUtil.formatSingleDecimal(LocalizedUnitsUtil.localizedDistanceFromTrack(totalDistance, app.isMetric()));
        // The vertical drop is the track's total elevation loss, converted to the user's units and
        // shown as a whole number.
        final String drop = MathUtil.formatWholeNumber(LocalizedUnitsUtil.localizedDropFromTrack(track.getStats().getElevationLoss(), app.isMetric()));
        final List<TrackEvent> runs = app.getTrackDataManager().getAllTrackEventsByType(track.getId(), TrackEventType.SKI_RUN);
        // The run count is simply the number of SKI_RUN events.
        final String runCount = String.valueOf(runs.size());

        timeDisplay.setText(time);
        distanceDisplay.setText(distance);
        runsDisplay.setText(runCount);
        verticalDropDisplay.setText(drop);
    }

    private void displayStatsDebugDialog() {
        StringBuilder messageSb = new StringBuilder();
        // Every value below is the raw stored statistic, with no unit conversion, unlike the
        // figures in updateViews.
        messageSb.append("\nTotal Distance  : " + DECFMT_COARSE.format(track.getStats().getTotalDistance()));
        messageSb.append("\nTotal Time      : " + DECFMT_COARSE.format(track.getStats().getTotalTime()));
        messageSb.append("\nMoving Time     : " + DECFMT_COARSE.format(track.getStats().getMovingTime()));
        messageSb.append("\nMax Speed       : " + DECFMT_COARSE.format(track.getStats().getMaxSpeed()));
        messageSb.append("\nAvg Speed       : " + DECFMT_COARSE.format(track.getStats().getAvgSpeed()));
        messageSb.append("\nAvg Moving Speed: " + DECFMT_COARSE.format(track.getStats().getAvgMovingSpeed()));
        messageSb.append("\nMin Elevation   : " + DECFMT_COARSE.format(track.getStats().getMinElevation()));
        messageSb.append("\nMax Elevation   : " + DECFMT_COARSE.format(track.getStats().getMaxElevation()));
        messageSb.append("\nElevation Gain  : " + DECFMT_COARSE.format(track.getStats().getElevationGain()));
        messageSb.append("\nElevation Loss  : " + DECFMT_COARSE.format(track.getStats().getElevationLoss()));
        messageSb.append("\nMin Grade       : " + DECFMT_COARSE.format(track.getStats().getMinGrade()));
        messageSb.append("\nMax Grade       : " + DECFMT_COARSE.format(track.getStats().getMaxGrade()));

        // The dialog is shown before its message view is looked up, because the dialog's views do
        // not exist until it has been created.
        if (!statsDialog.isShowing()) {
            statsDialog.show();
        }

        TextView textView = (TextView) statsDialog.findViewById(android.R.id.message);
        textView.setText(messageSb.toString());
    }

}
