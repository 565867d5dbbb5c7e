/*
 * Gives dialog fragments the application object and keeps them on the Otto bus only while resumed.
 * If no activity is attached during onCreate, app stays null and bus registration is skipped.
 */
package com.draridor.android;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public abstract class BaseDialogFragment extends SherlockDialogFragment {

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
