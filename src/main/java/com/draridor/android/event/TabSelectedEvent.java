package com.draridor.android.event;

/**
 * Posted on the app bus by a tab listener; the activity shows the fragment of the given class.
 */
public class TabSelectedEvent<T> {

	private final Class<T> fragmentClass;

	public TabSelectedEvent(Class<T> fragmentClass) {
		this.fragmentClass = fragmentClass;
	}

	public Class<T> getFragmentClass() {
		return fragmentClass;
	}

	@Override
	public String toString() {
		return "TabSelectedEvent [fragmentClass=" + fragmentClass + "]";
	}
}
