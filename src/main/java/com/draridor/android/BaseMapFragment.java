package com.draridor.android;

import android.os.Bundle;
import android.support.v4.app.Watson;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that takes part in ActionBarSherlock's options menu (the Sherlock activity hands
 * the menu calls to fragments implementing Watson's listeners) and gives its subclass the app and
 * the map, which is set once the activity is created.
 */
public abstract class BaseMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener,
		Watson.OnPrepareOptionsMenuListener, Watson.OnOptionsItemSelectedListener {

	protected DrariDorApplication app;
	protected GoogleMap map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			app = (DrariDorApplication) getActivity().getApplication();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		map = getMap();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
