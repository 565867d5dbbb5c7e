package com.draridor.android.event;

/**
 * Posted by SetLocationSourceDialogFragment when the user chooses where the nearby list searches
 * from: the device's location, or a place typed in (input, geocoded by the list; null for DEVICE).
 */
public class LocationSourceChangeEvent {

	public enum LocationSource {
		DEVICE(1),
		USER_DEFINED(2);

		private final int key;

		private LocationSource(int k) {
			this.key = k;
		}

		public int getKey() {
			return this.key;
		}

		/**
		 * Returns null for an unknown key.
		 */
		public static LocationSource fromKey(int k) {
			for (LocationSource ls : LocationSource.values()) {
				if (ls.key == k) {
					return ls;
				}
			}
			return null;
		}
	}

	private final LocationSource locationSource;
	private final String input;

	public LocationSourceChangeEvent(LocationSource locationSource, String input) {
		this.locationSource = locationSource;
		this.input = input;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	public String getInput() {
		return input;
	}

	@Override
	public String toString() {
		return "LocationSourceChangeEvent [locationSource=" + locationSource + ", input=" + input + "]";
	}
}
