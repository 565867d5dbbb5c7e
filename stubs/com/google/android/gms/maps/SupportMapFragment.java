/*
 * Stand-in for Google Maps Android API v2's SupportMapFragment (Google Play services, not served
 * as a jar): a support Fragment whose view is a plain, empty view standing for the map; it tells
 * the GoogleMap stand-in its size so that the map knows when it is laid out.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapSurface(inflater.getContext(), getMap());
	}

	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	private static class MapSurface extends View {

		private final GoogleMap map;

		MapSurface(Context context, GoogleMap map) {
			super(context);
			this.map = map;
			setBackgroundColor(0xffe8e4d8);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			map.setSize(w, h);
		}
	}
}
