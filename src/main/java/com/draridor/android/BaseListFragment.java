package com.draridor.android;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * The list twin of BaseFragment: gets the app from the hosting activity and is registered on the
 * app's bus while resumed, so the subclasses' @Subscribe methods receive events.
 */
public abstract class BaseListFragment extends SherlockListFragment {

	protected DrariDorApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null) {
			app = (DrariDorApplication) getActivity().getApplication();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (app != null) {
			app.getBus().register(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (app != null) {
			app.getBus().unregister(this);
		}
	}
}
