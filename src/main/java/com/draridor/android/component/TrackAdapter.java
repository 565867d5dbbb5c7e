/*
 * ArrayAdapter that draws each Track as a profile list row with its start day and month, mountain
 * name, run count, top speed and total drop, plus unit labels. Unlike the other adapters it keeps
 * the application instead of a fixed metric flag, so isMetric is read on every getView and a
 * changed preference shows the next time a row is drawn. getView reuses rows through a ViewHolder
 * in the row's tag and asks the app's track data manager for each row's run count. addAll, getAll
 * and getAllIds move items into and out of the adapter's list in order.
 */
package com.draridor.android.component;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draridor.android.DrariDorApplication;
import com.draridor.android.R;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackEventType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class TrackAdapter extends ArrayAdapter<Track> {
    /**
     * Every instance shares both formatters, which use the default locale. SimpleDateFormat is not
     * thread-safe, so formatting must stay on one thread at a time. Example: a start on the 7th of
     * March gives "7" and "Mar" in an English locale.
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("d");
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMM");

    private DrariDorApplication app;

    public TrackAdapter(DrariDorApplication app) {
        // The app serves as the Context; the base getView writes each item's toString into
        // track_mtn_name before the name is set below.
        super(app, R.layout.profile_track_list_item, R.id.track_mtn_name);
        this.app = app;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = super.getView(position, convertView, parent);

        TextView day, month, mountainName, runs, drop, topSpeed, dropUnits, topSpeedUnits;
        ViewHolder holder = (ViewHolder) listItem.getTag();

        if (holder != null) {
            day = holder.day;
            month = holder.month;
            mountainName = holder.mountainName;
            runs = holder.runs;
            drop = holder.drop;
            topSpeed = holder.topSpeed;
            dropUnits = holder.dropUnits;
            topSpeedUnits = holder.topSpeedUnits;

        } else {
            // have to manually initialize the view references for ArrayAdapter
            day = (TextView) listItem.findViewById(R.id.track_day);
            month = (TextView) listItem.findViewById(R.id.track_month);
            mountainName = (TextView) listItem.findViewById(R.id.track_mtn_name);
            runs = (TextView) listItem.findViewById(R.id.track_runs);
            drop = (TextView) listItem.findViewById(R.id.track_descent);
            topSpeed = (TextView) listItem.findViewById(R.id.track_top_speed);
            dropUnits = (TextView) listItem.findViewById(R.id.track_drop_units);
            topSpeedUnits = (TextView) listItem.findViewById(R.id.track_top_speed_units);
            ViewHolder newHolder = new ViewHolder(day, month, mountainName, runs, drop, topSpeed, dropUnits, topSpeedUnits);
            listItem.setTag(newHolder);
        }

        Track track = getItem(position);
        // Date reads the start time as milliseconds since the epoch.
        Date date = new Date(track.getStartTime());
        day.setText(String.valueOf(DAY_FORMAT.format(date)));
        month.setText(String.valueOf(MONTH_FORMAT.format(date)));
        if (track.getMtnName() != null) {
            mountainName.setText(track.getMtnName());
        } else {
            mountainName.setText(R.string.unknown_mtn);
        }

        // Elevation loss goes through Math.abs, so a loss stored as -850 or as 850 feeds 850 into
        // the drop conversion. Speed keeps one decimal and drop is shown as a whole number.
        String formttedTopSpeed = MathUtil.formatSingleDecimal(LocalizedUnitsUtil.localizedSpeedFromTrack(track.getStats().getMaxSpeed(), app.isMetric()));
        String formttedDrop = MathUtil.formatWholeNumber(LocalizedUnitsUtil.localizedDropFromTrack(Math.abs(track.getStats().getElevationLoss()), app.isMetric()));
        topSpeed.setText(formttedTopSpeed);
        drop.setText(formttedDrop);

        // This is one lookup for each drawn row; any result below 0 is shown as 0.
        int runsCount = app.getTrackDataManager().getNumberOfEvents(track.getId(), TrackEventType.SKI_RUN);
        if (runsCount > -1) {
            runs.setText(String.valueOf(runsCount));
        } else {
            runs.setText("0");
        }

        // The labels read isMetric again, so they match the flag used for the conversions above.
        if (app.isMetric()) {
            topSpeedUnits.setText(R.string.label_kph);
            dropUnits.setText(R.string.label_m);
        } else {
            topSpeedUnits.setText(R.string.label_mph);
            dropUnits.setText(R.string.label_ft);
        }

        return listItem;
    }

    public void addAll(List<Track> list) {
        for (Track trk : list) {
            this.add(trk);
        }
    }

    public ArrayList<Track> getAll() {
        int size = this.getCount();
        ArrayList<Track> items = new ArrayList<Track>(size);
        for (int i = 0; i < size; i++) {
            items.add(this.getItem(i));
        }
        return items;
    }

    public ArrayList<String> getAllIds() {
        int size = this.getCount();
        ArrayList<String> items = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            // String.valueOf turns each id into text, unlike MountainAdapter, which adds getId as
            // returned.
            items.add(String.valueOf(this.getItem(i).getId()));
        }
        return items;
    }

    /**
     * Cached child views for one row; as a non-static inner class, each holder also keeps a
     * reference to its adapter.
     */
    private class ViewHolder {
        protected final TextView day;
        protected final TextView month;
        protected final TextView mountainName;
        protected final TextView runs;
        protected final TextView drop;
        protected final TextView topSpeed;
        protected final TextView dropUnits;
        protected final TextView topSpeedUnits;

        public ViewHolder(TextView day, TextView month, TextView mountainName, TextView runs, TextView drop, TextView topSpeed, TextView dropUnits, TextView topSpeedUnits) {
            this.day = day;
            this.month = month;
            this.mountainName = mountainName;
            this.runs = runs;
            this.drop = drop;
            this.topSpeed = topSpeed;
            this.dropUnits = dropUnits;
            this.topSpeedUnits = topSpeedUnits;
        }
    }
}
