package com.draridor.android.event;

/**
 * Posted by LocationMonitor on the main thread when a fix is asked for and no location provider
 * is enabled.
 */
public class LocationNoProviderEvent {
}
