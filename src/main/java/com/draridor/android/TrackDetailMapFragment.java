/*
 * Draws a track's route as a red polyline on a map and fits the camera around it.
 * onActivityCreated configures the map. Points restored from saved state are drawn at once;
 * otherwise a background task loads the full track, collects the latitude and longitude of every
 * location point, stores them in points and draws them. The points field is shared by the task,
 * drawMap and onSaveInstanceState, which writes it to the bundle so a re-created fragment can skip
 * the database. A menu item cycles the map type.
 */
package com.draridor.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.track.model.Track;
import com.draridor.track.model.TrackPointLocation;
import com.draridor.track.model.TrackSegment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TrackDetailMapFragment extends BaseMapFragment {

    /**
     * Together with MAX_MAP_TYPE this bounds the toggle cycle: GoogleMap types 1 to 4 are normal,
     * satellite, terrain and hybrid.
     */
    private static final int MIN_MAP_TYPE = 1;

    private static final int MAX_MAP_TYPE = 4;

    private static final String MAP_POINTS_KEY = "map_points";

    public static final String TRACK_ID_KEY = "track_id_key";

    /**
     * Route points in load order. It stays null until they are loaded or restored, and
     * onPostExecute never stores an empty list here.
     */
    private List<LatLng> points;

    private long trackId;

    public static TrackDetailMapFragment newInstance(long trackId) {
        TrackDetailMapFragment frag = new TrackDetailMapFragment();
        frag.trackId = trackId;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // This is the list written by onSaveInstanceState; when it is present, the database
            // task is skipped below. A re-created fragment gets its track id back here too.
            points = (List<LatLng>) savedInstanceState.getSerializable(MAP_POINTS_KEY);
            trackId = savedInstanceState.getLong(TRACK_ID_KEY, trackId);
        }

        setupMap();

        // With no map, setupMap has already shown the error toast, and neither loading nor drawing
        // happens.
        if (map != null) {
            if (points == null) {
                new GetPointsFromDbTask().execute(trackId);
            } else {
                drawMap();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_track_detail_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_track_map_toggle:
                if (map != null) {
                    int initialType = map.getMapType();
                    // Example: terrain (3) becomes 4, and a further press wraps 4 back to 1.
                    if (initialType < MAX_MAP_TYPE) {
                        map.setMapType(initialType + 1);
                    } else {
                        map.setMapType(MIN_MAP_TYPE);
                    }
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putLong(TRACK_ID_KEY, trackId);
        if (points != null) {
            // The cast holds because every list assigned to points is an ArrayList, either built
            // by the task or restored from this same key.
            savedInstanceState.putSerializable(MAP_POINTS_KEY, (ArrayList<LatLng>) points);
        }
    }

    private void setupMap() {

        if (map != null) {
            // Terrain is the starting type; the options-menu toggle moves on from it.
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_maps_api), Toast.LENGTH_SHORT).show();
        }
    }

    private void drawMap() {
        if (points != null && map != null) {
            // Clearing first removes any polyline from an earlier draw, so repeated calls never
            // stack lines.
            map.clear();

            PolylineOptions opt = new PolylineOptions();
            opt.color(0xffFF0000);
            opt.width(3.5f);
            // All segments are flattened into one list, so a track with several segments draws as
            // one continuous line.
            opt.addAll(points);
            map.addPolyline(opt);

            // The bounds enclose every route point; the camera fits them with 20 pixels of
            // padding.
            final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (LatLng pt : points) {
                boundsBuilder.include(pt);
            }

            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20));
            } catch (IllegalStateException e) {
                // Map not laid out yet; move the camera on the first camera change instead.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    // Reuses the same final bounds builder, so the deferred move targets exactly
                    // the bounds computed above.
                    public void onCameraChange(CameraPosition position) {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20));
                        // Remove listener to prevent position reset on camera move.
                        map.setOnCameraChangeListener(null);
                    }
                });
            }

            Log.d("DrariDor", "TrackDetailMapFragment added " + points.size() + " points to map polyline");
        }
    }

    /**
     * Turns one track id into the ordered list of route coordinates, or null when the argument
     * count is wrong.
     */
    private class GetPointsFromDbTask extends AsyncTask<Long, Void, List<LatLng>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<LatLng> doInBackground(Long... params) {
            if (params == null || params.length != 1) {
                return null;
            }

            List<LatLng> mapPoints = null;

            Long id = params[0];

            Track track = app.getTrackDataManager().getTrackFull(id);
            mapPoints = new ArrayList<LatLng>();

            // A missing track gives an empty list, so nothing is drawn.
            if (track == null) {
                return mapPoints;
            }

            for (TrackSegment segment : track.getSegments()) {

                Set<TrackPointLocation> locationPoints = segment.getLocationPoints();

                for (TrackPointLocation tpl : locationPoints) {

                    final LatLng latLong = new LatLng(tpl.getLatitude(), tpl.getLongitude());
                    mapPoints.add(latLong);
                }
            }

            return mapPoints;
        }

        @Override
        protected void onPostExecute(List<LatLng> result) {
            // An empty result leaves points null, so nothing is drawn and nothing is saved to the
            // instance state.
            if (result != null && !result.isEmpty()) {
                points = result;
                drawMap();
            }
        }
    }

}
