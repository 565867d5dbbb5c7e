/*
 * Shows mountains as markers on a Google map, either every mountain or the signed-in user's
 * favourites, as chosen by the MAP_COVERAGE_TYPE_KEY intent extra. onCreate inflates the map,
 * configures it in setupMap, then either reuses the marker list saved in the instance state or
 * loads it with a background task. drawMap adds one marker per mountain, stores the mountain id as
 * the marker's snippet and dismisses the progress dialog that onCreate showed. On the first camera
 * change the view is fitted to bounds built from the user's location and nearby or favourite
 * mountains, and tapping a marker reads the id back, loads that mountain and opens its detail
 * screen.
 */
package com.draridor.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draridor.android.db.model.DbMountain;
import com.draridor.android.db.model.ModelUtil;
import com.draridor.model.Mountain;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MountainMapActivity extends BaseFragmentActivity
{
    private GoogleMap map;
    /**
     * Mountains drawn as markers; null until loaded or restored, and saved across recreation under
     * MAP_MTNS_KEY.
     */
    private List<DbMountain> mtns;
    /**
     * MAP_COVERAGE_TYPE_ALL or MAP_COVERAGE_TYPE_FAVS, read from the intent and defaulting to ALL;
     * any other value makes the load task return null.
     */
    private int mapCoverageType;
    
    public static final String MAP_MTNS_KEY = "MAP_MTNS_KEY";
    public static final String MAP_COVERAGE_TYPE_KEY = "MAP_COVERAGE_TYPE_KEY";
    public static final int MAP_COVERAGE_TYPE_ALL = 1;
    public static final int MAP_COVERAGE_TYPE_FAVS = 2;
    
    /**
     * Lower and upper ends of the range the satellite menu item cycles through, matching
     * GoogleMap's numbered map types from MAP_TYPE_NORMAL to MAP_TYPE_HYBRID; MAP_TYPE_NONE (0) is
     * left out.
     */
    public static final int MIN_MAP_TYPE = 1;
    public static final int MAX_MAP_TYPE = 4;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Inflating the map layout can fail when the maps API is unavailable
        try
        {
            this.setContentView(R.layout.activity_mountain_map);
        }
        catch (Exception e)
        {
            Toast.makeText(this, this.getString(R.string.error_invalid_maps_api), 
                    Toast.LENGTH_SHORT).show();
            // The return stops the rest of onCreate from running against a layout that never
            // loaded.
            this.finish();
            return;
        }
        
        // Checks for the Google Maps app package through isGoogleMapsInstalled.
        if (!isGoogleMapsInstalled()) 
        {
            Toast.makeText(this, this.getString(R.string.error_invalid_maps_api), 
                    Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        
        // Get data from state
        if (savedInstanceState != null)
        {
            // Reads back the list that onSaveInstanceState stored as an ArrayList; a non-null
            // result skips the database load below.
            mtns = (List<DbMountain>) savedInstanceState.getSerializable(MAP_MTNS_KEY);
        }
        
        // Get map coverage type
        mapCoverageType = this.getIntent().getIntExtra(MAP_COVERAGE_TYPE_KEY, MAP_COVERAGE_TYPE_ALL);
        
        // setupMap must run before the check below; if no map could be obtained, map stays null
        // and neither the dialog nor any data load happens.
        setupMap();
        
        if (map != null)
        {
            // The dialog is shown before both load paths and is only dismissed in drawMap.
            progressDialog.setMessage(this.getString(R.string.dialog_message_loading_map));
            progressDialog.show();
            
            // Try to restore data if we have it, otherwise force an update
            if (mtns == null)
            {
                // The task's onPostExecute calls drawMap, which dismisses the dialog even when no
                // mountain was found.
                new GetMountainsFromDbTask().execute();
            }
            else
            {
                drawMap();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        if (mtns != null)
        {
            // The cast requires the list to be an ArrayList so that it can be stored as
            // Serializable.
            savedInstanceState.putSerializable(MAP_MTNS_KEY, (ArrayList<DbMountain>)mtns);
        }
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        // Returning true keeps the menu shown.
        return true;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        this.getSupportMenuInflater().inflate(R.menu.activity_mountain_map, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        { 
            case R.id.menu_mtn_map_satellite:
                if (map != null)
                {
                    // Worked cycle: setupMap starts the map at terrain (3); one press gives 4, and
                    // the next press finds 4 is not below MAX_MAP_TYPE and wraps to 1, then 2, 3
                    // and so on.
                    int currentType = map.getMapType();
                    if (currentType < MAX_MAP_TYPE)
                    {
                        map.setMapType(currentType + 1);
                    }
                    else
                    {
                        map.setMapType(MIN_MAP_TYPE);
                    }
                }
                break;
                
            default:
                break;
        }
        // The base class still sees every item, including the one handled here.
        return super.onOptionsItemSelected(item);
    } 
    
    
    
    
    
    private boolean isGoogleMapsInstalled() 
    {
        boolean installed = false;
           try 
           {
               // NameNotFoundException means the package is absent, leaving installed false.
               this.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
               installed = true;
           } 
           catch (PackageManager.NameNotFoundException e) {}
           
           return installed;
    }
    
    
    
    @Override
    protected String getViewName()
    {
        return "Map";
    }
    
    
    
    
    
    private void setupMap()
    {
        // Set up map references
        if (map == null) 
        {
            SupportMapFragment frag = 
                    (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(
                    R.id.mtn_map_fragment);
            
            // getMap may return null when the map is not available, in which case every setting
            // below is skipped and map stays null.
            map = frag.getMap();
        }
        
        // Attach event handlers, etc
        if (map != null)
        {
            // Terrain is the starting point for the map-type cycle in onOptionsItemSelected.
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            
            // Map controls
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true); // 'Blue Dot'
            // Turns on the device-location layer that the location button above relies on.
            map.setMyLocationEnabled(true);
            
            // Update camera view when map loaded
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
            {
                @Override
                public void onCameraChange(CameraPosition camPosition)
                {
                    // buildBounds returns null when no location is known and nothing else gives a
                    // point; the camera is then left where it is.
                    LatLngBounds latLngBounds = buildBounds();
                    if (latLngBounds != null)
                    {
                        // Update camera only once on initial load
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 20));
                    }
                    // The listener removes itself after its first call whether or not the camera
                    // moved, so later pans and zooms are never refitted.
                    map.setOnCameraChangeListener(null);
                }
            });
            
            // Marker click listener
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker)
                {
                    // Get mountain reference
                    String mtnId = marker.getSnippet();
                    // The snippet holds the mountain id as a decimal string written by drawMap,
                    // which Long.valueOf parses back into the key for the lookup.
                    if (mtnId != null)
                    {
                        DbMountain dbmtn = app.getDrariDorDataManager().getMountain(Long.valueOf(mtnId));
                        // Converted to the lean model, the same form the search screen passes
                        // under "mtn_key".
                        Mountain mtn = ModelUtil.toLeanApiModel(dbmtn);
                        
                        // Open the mountain detail activity
                        Intent intent = new Intent(MountainMapActivity.this, MountainDetailTabActivity.class);
                        intent.putExtra("mtn_key", mtn);
                        startActivity(intent);
                    }
                    
                    // Returning 'true' suppresses the default marker click behaviour
                    return true;
                }
            });
        }
    }
    
    
    
    private void drawMap()
    {
        if (mtns != null && map != null)
        {
            // Clearing first removes markers from an earlier draw, so drawing again does not
            // duplicate them.
            map.clear();
            
            // Add markers
            for (DbMountain mtn : mtns)
            {
                LatLng latLng = new LatLng(mtn.getLatitude(), mtn.getLongitude());
                map.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                        .snippet(String.valueOf(mtn.getId())));
            }
            Log.d("DrariDor", "MountainMapActivity added markers to map");
            progressDialog.dismiss();
        }
        else
        {
            // The dialog is dismissed even when nothing could be drawn.
            progressDialog.dismiss();
        }
    }
    
    
    private LatLngBounds buildBounds()
    {
        LatLngBounds latLngBounds = null;
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        
        // Center map on user-defined location or device's last known location
        Location location = null;
        // A location the user set takes priority over the device's last known location.
        if (app.getLocationMonitor().getUserDefinedLocation() != null) 
        {
            location = app.getLocationMonitor().getUserDefinedLocation();
        }
        else
        {
            location = app.getLocationMonitor().getLastKnownLocation(true);
        }
        
        // For ALL, the bounds cover the mountains that the proximity search returns around the
        // location; for example, three results give the smallest box holding those three points,
        // and a null result falls back to the location alone.
        if (mapCoverageType == MAP_COVERAGE_TYPE_ALL)
        {
            // For 'all snow', just show mountains near current location
            if (location == null)
            {
                // With no location at all there is nothing to centre on, so null is returned and
                // the camera stays where it is.
                return latLngBounds;
            }
            
            List<DbMountain> nearest = app.getDrariDorDataManager().getMountainsWithinProximity(
                    location.getLatitude(), location.getLongitude(), "10");
            if (nearest != null)
            {
                for (DbMountain dbmtn : nearest)
                {
                    boundsBuilder.include(new LatLng(dbmtn.getLatitude(), dbmtn.getLongitude()));
                }
            }
            else
            {
                // Fall back to device's location
                boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }            
        }
        else if (mapCoverageType == MAP_COVERAGE_TYPE_FAVS)
        {
            // For favs only, show mountains that are fav'd, otherwise the current location
            if (mtns == null || mtns.isEmpty())
            {
                if (location == null) 
                {
                    return latLngBounds;
                }
                boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            else
            {
                for (DbMountain dbmt : mtns)
                {
                    boundsBuilder.include(new LatLng(dbmt.getLatitude(), dbmt.getLongitude()));
                }
            }                        
        }
        
        // build gives the smallest bounds containing every point included above.
        latLngBounds = boundsBuilder.build();
        return latLngBounds;
    }
    
    
    private class GetMountainsFromDbTask extends AsyncTask<Void, Void, List<DbMountain>> 
    {
        @Override
        protected void onPreExecute() 
        {
        }

        @Override
        protected List<DbMountain> doInBackground(Void... args) 
        {
            // This local shadows the field; the field is set only in onPostExecute, on the main
            // thread.
            List<DbMountain> mtns = null;
                        
            if (mapCoverageType == MAP_COVERAGE_TYPE_ALL)
            {
                // Get all mountains
                mtns = app.getDrariDorDataManager().getAllMountains();
            }
            else if (mapCoverageType == MAP_COVERAGE_TYPE_FAVS)
            {
                // Get the user's favorite mountains
                if (app.getAuthenticationManager().isLoggedIn())
                {
                    // A user who is not logged in gets null, which onPostExecute does not store, so
                    // the map keeps no markers.
                    mtns = app.getDrariDorDataManager().getFavoriteMountains(
                            app.getAuthenticationManager().getUserId());
                }
            }
            
            return mtns;
        }
        
        @Override
        protected void onPostExecute(List<DbMountain> result)  
        {
            // Only a non-empty result replaces the field; drawMap runs either way to end the
            // loading dialog.
            if (result != null && !result.isEmpty())
            {
                mtns = result;
            }
            drawMap();
        }
    }

}
