/*
 * ArrayAdapter that draws each TrackEvent, lift or run, as a row with distance, top speed, drop
 * and unit labels, converted using the metric flag fixed at construction. getView reuses rows
 * through a ViewHolder in the row's tag and formats the three figures. It then uses the event type
 * to choose the name and whether the drop area is visible. addToFront puts an event at index 0
 * while addAll appends, and getAll and getAllIds copy out in adapter order.
 */
package com.draridor.android.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draridor.android.R;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.android.util.MathUtil;
import com.draridor.track.model.TrackEvent;
import com.draridor.track.model.TrackEventType;

import java.util.ArrayList;
import java.util.List;

public class TrackEventAdapter extends ArrayAdapter<TrackEvent> {
    private boolean metric;

    public TrackEventAdapter(Context context, boolean metric) {
        // The base getView writes each item's toString into event_name, and the type-based label
        // below then replaces it.
        super(context, R.layout.track_event_item, R.id.event_name);
        this.metric = metric;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = super.getView(position, convertView, parent);

        TextView eventNameView, distanceView, dropView, topSpeedView, dropUnitView, topSpeedUnitView, distanceUnitView;
        LinearLayout eventDescentLayout;
        ViewHolder holder = (ViewHolder) listItem.getTag();
        if (holder != null) {
            eventNameView = holder.eventName;
            distanceView = holder.distance;
            dropView = holder.drop;
            topSpeedView = holder.topSpeed;
            dropUnitView = holder.dropUnit;
            topSpeedUnitView = holder.topSpeedUnit;
            distanceUnitView = holder.distanceUnit;
            eventDescentLayout = holder.eventDescentLayout;
        } else {
            // On the first use of a freshly inflated row, each view is looked up once and stored,
            // so reused rows skip findViewById.
            eventNameView = (TextView) listItem.findViewById(R.id.event_name);
            distanceView = (TextView) listItem.findViewById(R.id.event_distance);
            dropView = (TextView) listItem.findViewById(R.id.event_descent);
            topSpeedView = (TextView) listItem.findViewById(R.id.event_top_speed);
            dropUnitView = (TextView) listItem.findViewById(R.id.event_drop_unit);
            topSpeedUnitView = (TextView) listItem.findViewById(R.id.event_top_speed_unit);
            distanceUnitView = (TextView) listItem.findViewById(R.id.event_distance_unit);
            eventDescentLayout = (LinearLayout) listItem.findViewById(R.id.event_descent_layout);
            ViewHolder newHolder = new ViewHolder(eventNameView, distanceView,
                    dropView, topSpeedView, dropUnitView, topSpeedUnitView, distanceUnitView, eventDescentLayout);
            listItem.setTag(newHolder);
        }

        TrackEvent event = getItem(position);
        // Distance and speed are rounded to one decimal and drop to a whole number; drop uses
        // Math.abs, so a negative elevation loss still shows as positive.
        final String distance = MathUtil
                .formatSingleDecimal(LocalizedUnitsUtil.localizedDistanceFromTrack(event.getTotalDistance(), metric));
        final String topSpeed = MathUtil.formatSingleDecimal(LocalizedUnitsUtil.localizedSpeedFromTrack(
                event.getMaxSpeed(), metric));
        final String drop = MathUtil.formatWholeNumber(LocalizedUnitsUtil.localizedDropFromTrack(
                Math.abs(event.getElevationLoss()), metric));

        distanceView.setText(distance);
        dropView.setText(drop);
        topSpeedView.setText(topSpeed);
        // Lifts hide the drop area with INVISIBLE, which keeps its space, and runs show it. Any
        // other type blanks the name and leaves the drop area as the reused row last had it, for
        // example hidden if that row last showed a lift.
        if (event.getTrackEventType() == TrackEventType.SKI_LIFT) {
            eventNameView.setText(R.string.lift);
            eventDescentLayout.setVisibility(View.INVISIBLE);
        }
        else if (event.getTrackEventType()==TrackEventType.SKI_RUN){
            eventNameView.setText(R.string.run);
            eventDescentLayout.setVisibility(View.VISIBLE);
        }
        else{
            eventNameView.setText(null);
        }
        // The three unit labels follow the same flag as the conversions, for example label_km,
        // label_kph and label_m in metric mode.
        if (metric) {
            topSpeedUnitView.setText(R.string.label_kph);
            dropUnitView.setText(R.string.label_m);
            distanceUnitView.setText(R.string.label_km);
        }
        else{
            topSpeedUnitView.setText(R.string.label_mph);
            dropUnitView.setText(R.string.label_ft);
            distanceUnitView.setText(R.string.label_mi);
        }

        return listItem;
    }

    /**
     * Inserts at index 0 and shifts every existing event down one place; with the default
     * notify-on-change, the list redraws at once.
     */
    public void addToFront(TrackEvent event) {
        insert(event, 0);
    }

    /**
     * Appends the events in list order after any events already present, with one add call for
     * each item.
     */
    public void addAll(List<TrackEvent> list) {
        for (TrackEvent trk : list) {
            this.add(trk);
        }
    }

    public ArrayList<TrackEvent> getAll() {
        int size = this.getCount();
        ArrayList<TrackEvent> items = new ArrayList<>(size);
        for (int i = 0; i<size; i++) {
            items.add(this.getItem(i));
        }
        return items;
    }

    public ArrayList<String> getAllIds() {
        int size = this.getCount();
        ArrayList<String> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // String.valueOf converts each event id to text, keeping adapter order.
            items.add(String.valueOf(this.getItem(i).getId()));
        }
        return items;
    }

    /**
     * Holds the row's seven text views and the drop-area layout so reused rows avoid repeated
     * lookups.
     */
    private class ViewHolder {
        protected final TextView eventName;
        protected final TextView distance;
        protected final TextView drop;
        protected final TextView topSpeed;
        protected final TextView dropUnit;
        protected final TextView topSpeedUnit;
        protected final TextView distanceUnit;
        protected final LinearLayout eventDescentLayout;

        public ViewHolder(TextView eventNameView, TextView distance, TextView drop, TextView topSpeed,
                          TextView dropUnit, TextView topSpeedUnit, TextView distanceUnit, LinearLayout eventDescentLayout) {
            this.eventName = eventNameView;
            this.distance = distance;
            this.drop = drop;
            this.topSpeed = topSpeed;
            this.dropUnit = dropUnit;
            this.topSpeedUnit = topSpeedUnit;
            this.distanceUnit = distanceUnit;
            this.eventDescentLayout = eventDescentLayout;
        }
    }
}
