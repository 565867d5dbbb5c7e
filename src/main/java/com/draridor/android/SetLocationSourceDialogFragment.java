/*
 * Dialog that lets the user type a custom location or, when a custom one is already active, go
 * back to the device's location. Either choice is posted on app.bus as a
 * LocationSourceChangeEvent, and the dialog then dismisses itself. getInstance sets the source in
 * effect when the dialog opens. That value survives recreation as an int in the saved-state
 * bundle, and updateViews uses it to pick the label and whether the device button and the "or" row
 * show.
 */
package com.draridor.android;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draridor.android.event.LocationSourceChangeEvent;
import com.draridor.android.event.LocationSourceChangeEvent.LocationSource;

public class SetLocationSourceDialogFragment extends BaseDialogFragment {

	private static final String	LOC_SOURCE_KEY	= "loc_source";

	private TextView sourceLabel;
	private EditText sourceCustomInput;
	private Button sourceDeviceButton;
	private LinearLayout sourceOrLayout;

	/**
	 * DEVICE is used when the dialog is created without getInstance and no saved state exists.
	 */
	private LocationSource currentSource = LocationSource.DEVICE;

	/**
	 * The source is held in a plain field, so after recreation it comes back only through
	 * onSaveInstanceState and onActivityCreated.
	 */
	public static SetLocationSourceDialogFragment getInstance(final LocationSource currentSource) {
		SetLocationSourceDialogFragment frag = new SetLocationSourceDialogFragment();
		frag.currentSource = currentSource;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.dialog_title_set_location_source));
		View view = inflater.inflate(R.layout.fragment_set_location_source_dialog, container);

		sourceLabel = (TextView) view.findViewById(R.id.set_location_source_label);
		sourceCustomInput = (EditText) view.findViewById(R.id.set_location_source_custom_input);
		sourceDeviceButton = (Button) view.findViewById(R.id.set_location_source_device_button);
		sourceOrLayout = (LinearLayout) view.findViewById(R.id.set_location_source_or_layout);

		sourceCustomInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Accepts the Done action, or an Enter key event reported with actionId 0, which
				// is the value KEYCODE_UNKNOWN holds.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && actionId == KeyEvent.KEYCODE_UNKNOWN)) {
					// An empty or blank entry is not posted; the user is asked for input instead.
					if (sourceCustomInput.getText() != null && !sourceCustomInput.getText().toString().trim().isEmpty()) {
						String input = sourceCustomInput.getText().toString().trim();
						Log.d("DrariDor", "SetLocationSourceDialogFragment inputLocation:" + input);
						// The event is posted only while attached, but the dialog is dismissed
						// either way.
						if (getActivity() != null) {
							app.bus.post(new LocationSourceChangeEvent(LocationSource.USER_DEFINED, input));
						}
						dismiss();
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), getString(R.string.input_required_general), Toast.LENGTH_SHORT).show();
						}
					}
					// Blank input is still reported as handled, so the key press is consumed and
					// the dialog stays open for another try.
					handled = true;
				}
				return handled;
			}
		});

		// The soft keyboard opens with the dialog, so the user can type at once.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A restored value replaces the one set by getInstance.
		if (savedInstanceState != null && savedInstanceState.containsKey(LOC_SOURCE_KEY)) {
			int currentSourceKey = savedInstanceState.getInt(LOC_SOURCE_KEY);
			currentSource = LocationSource.fromKey(currentSourceKey);
		}

		updateViews();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored as its int key; onActivityCreated turns it back with LocationSource.fromKey.
		savedInstanceState.putInt(LOC_SOURCE_KEY, currentSource.getKey());
	}

	/**
	 * For DEVICE only the text field is offered; for USER_DEFINED the device button and its
	 * listener are added as a way back. Any other source leaves the views as the layout defines
	 * them.
	 */
	private void updateViews() {
		if (currentSource.equals(LocationSource.DEVICE)) {
			sourceLabel.setText(getString(R.string.dialog_message_set_custom_location));
			sourceDeviceButton.setVisibility(View.GONE);
			sourceOrLayout.setVisibility(View.GONE);
		} else if (currentSource.equals(LocationSource.USER_DEFINED)) {
			sourceLabel.setText(getString(R.string.dialog_message_set_new_custom_location));
			sourceDeviceButton.setVisibility(View.VISIBLE);
			sourceOrLayout.setVisibility(View.VISIBLE);
			sourceDeviceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.bus.post(new LocationSourceChangeEvent(LocationSource.DEVICE, null));
					dismiss();
				}
			});
		}
	}
}
