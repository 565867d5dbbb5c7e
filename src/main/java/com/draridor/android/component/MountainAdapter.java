/*
 * ArrayAdapter that draws each Mountain as a list row with its name, location, 24-hour snow,
 * surface conditions and a three-part snow graph. getView lets ArrayAdapter inflate or reuse the
 * row, caches the child views in a ViewHolder stored as the row's tag, then fills them from the
 * item. The metric flag, fixed at construction, decides both the converted 24-hour figure and its
 * unit suffix. addAll, getAll and getAllIds add to or copy out of the adapter's own list in order.
 */
package com.draridor.android.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draridor.android.R;
import com.draridor.android.component.graph.SingleLineGraphView;
import com.draridor.android.util.LocalizedUnitsUtil;
import com.draridor.model.Mountain;

import java.util.ArrayList;
import java.util.List;

public class MountainAdapter extends ArrayAdapter<Mountain> {
    private boolean metric;

    public MountainAdapter(Context context, int resource, boolean metric) {
        // With this text view id, the base getView writes each item's toString into the name view;
        // the code below then overwrites it with getName.
        super(context, resource, R.id.mountain_list_name);
        this.metric = metric;
    }

    public boolean isMetric() {
        return metric;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = super.getView(position, convertView, parent);

        TextView name, locationName, snow24, snowConditions;
        SingleLineGraphView snowConditionsGraph;
        // A null tag means the row was just inflated and its views must be looked up once; a
        // reused row carries the holder set on its first pass.
        ViewHolder holder = (ViewHolder) listItem.getTag();

        if (holder != null) {
            name = holder.name;
            locationName = holder.locationName;
            snow24 = holder.snow24;
            snowConditions = holder.snowConditions;
            snowConditionsGraph = holder.snowConditionsGraph;

        } else {
            // have to manually initialize the view references for ArrayAdapter
            name = (TextView) listItem.findViewById(R.id.mountain_list_name);
            locationName = (TextView) listItem.findViewById(R.id.mountain_list_location_name);
            snow24 = (TextView) listItem.findViewById(R.id.mountain_list_snow_24);
            snowConditions = (TextView) listItem.findViewById(R.id.mountain_list_snow_conditions);
            snowConditionsGraph = (SingleLineGraphView) listItem.findViewById(R.id.mountain_list_snow_conditions_graph);
            ViewHolder newHolder = new ViewHolder(name, locationName, snow24, snowConditions, snowConditionsGraph);
            listItem.setTag(newHolder);
        }

        Mountain mtn = getItem(position);

        name.setText(mtn.getName());
        // City comes first and state is preferred over country; with no city the field is blanked
        // even when state or country exist. Example: city Alta, state null, country US gives
        // "Alta, US".
        if (mtn.getCity() != null && mtn.getState() != null) {
            locationName.setText(mtn.getCity() + ", " + mtn.getState());
        } else if (mtn.getCity() != null && mtn.getCountry() != null) {
            locationName.setText(mtn.getCity() + ", " + mtn.getCountry());
        } else if (mtn.getCity() != null) {
            locationName.setText(mtn.getCity());
        } else {
            locationName.setText("");
        }

        // default inch, handle metric if true
        int localizedSnow24 = LocalizedUnitsUtil.localizedLength(mtn.getSnow_24(), metric);
        snow24.setText(appendLengthModifier(String.valueOf(localizedSnow24)));

        String snowSurfacePrimary = mtn.getSnow_surface_primary();
        // null and the exact strings NA and N/A show as blank; the match is case-sensitive, so
        // "na" would be shown.
        if (snowSurfacePrimary != null && !snowSurfacePrimary.equals("NA") && !snowSurfacePrimary.equals("N/A")) {
            snowConditions.setText(mtn.getSnow_surface_primary());
        } else {
            snowConditions.setText("");
        }

        // The graph scale is the sum of the three raw values but never below 300, and these values
        // are not unit-converted. Example: 120+10+5=135 gives a scale of 300, while 250+40+20=310
        // gives 310.
        int snowTotal = mtn.getSnow_base_upper() + mtn.getSnow_48() + mtn.getSnow_24();
        if (snowTotal <= 300) {
            snowConditionsGraph.setValues(mtn.getSnow_base_upper(), mtn.getSnow_48(), mtn.getSnow_24(), 300.0, SingleLineGraphView.Orientation.HORIZONTAL);
        } else { // Actual snow total
            snowConditionsGraph.setValues(mtn.getSnow_base_upper(), mtn.getSnow_48(), mtn.getSnow_24(), snowTotal, SingleLineGraphView.Orientation.HORIZONTAL);
        }

        return listItem;
    }

    public void addAll(List<Mountain> list) {
        for (Mountain mtn : list) {
            this.add(mtn);
        }
    }

    /**
     * Copies the items in adapter order into a new list, so changing the returned list leaves the
     * adapter untouched.
     */
    public ArrayList<Mountain> getAll() {
        int size = this.getCount();
        ArrayList<Mountain> items = new ArrayList<Mountain>(size);
        for (int i = 0; i < size; i++) {
            items.add(this.getItem(i));
        }
        return items;
    }

    public ArrayList<String> getAllIds() {
        int size = this.getCount();
        ArrayList<String> items = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            items.add(this.getItem(i).getId());
        }
        return items;
    }

    /**
     * Example: 12 becomes 12" in imperial mode, or 12 followed by U+339D, the square-cm character,
     * in metric mode.
     */
    private String appendLengthModifier(String str) {
        return metric ? str + "\u339d" : str + "\"";
    }

    private class ViewHolder {
        protected final TextView name;
        protected final TextView locationName;
        protected final TextView snow24;
        protected final TextView snowConditions;
        protected final SingleLineGraphView snowConditionsGraph;

        public ViewHolder(TextView name, TextView locationName, TextView snow24, TextView snowConditions, SingleLineGraphView snowConditionsGraph) {
            this.name = name;
            this.locationName = locationName;
            this.snow24 = snow24;
            this.snowConditions = snowConditions;
            this.snowConditionsGraph = snowConditionsGraph;
        }
    }
}
