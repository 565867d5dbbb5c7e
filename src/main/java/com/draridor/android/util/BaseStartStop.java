package com.draridor.android.util;

/**
 * Lifecycle base of the app's managers: the application starts each one once; subclasses do
 * their work in start() and stop() and call super.start() and super.stop().
 */
public class BaseStartStop {

	public void start() {
	}

	public void stop() {
	}
}
