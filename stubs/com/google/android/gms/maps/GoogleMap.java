/*
 * Stand-in for Google Maps Android API v2's GoogleMap (Google Play services; the renderer and
 * Google's map service are not served as a jar). It draws no map: it keeps the markers, polylines,
 * map type and camera it is given, calls the camera-change listener once its view is laid out and
 * after each camera move, and hands a marker to the marker-click listener when that marker is
 * tapped (performMarkerClick, the stand-in's tap).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_TERRAIN = 3;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private int mapType = 1;
	private boolean myLocationEnabled;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private int width;
	private int height;

	GoogleMap() {
	}

	/** Called by the map's view with its size; the first real size counts as the map being laid out. */
	void setSize(int width, int height) {
		boolean firstLayout = (this.width <= 0 || this.height <= 0) && width > 0 && height > 0;
		this.width = width;
		this.height = height;
		if (firstLayout) {
			postCameraChange();
		}
	}

	private void postCameraChange() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = cameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(cameraPosition);
				}
			}
		});
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	/**
	 * @throws IllegalStateException when the view is not laid out yet, as the map API does
	 */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.resolve(width, height);
		postCameraChange();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** The stand-in's: the markers on the map. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The stand-in's: the lines on the map. */
	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	/** The stand-in's: whether the my-location layer is on. */
	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/**
	 * The stand-in's tap on a marker of this map: hands it to the marker-click listener and returns
	 * whether the listener consumed the tap.
	 */
	public boolean performMarkerClick(Marker marker) {
		if (!markers.contains(marker) || markerClickListener == null) {
			return false;
		}
		return markerClickListener.onMarkerClick(marker);
	}
}
