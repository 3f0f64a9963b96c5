/*
 * The host's part for the location service: Android keeps the GpsStatus APIs for apps that target
 * SDK 30 or lower (the app and the wrapper target 10), while Robolectric refuses them above SDK 30.
 * This shadow, named in robolectric.properties, gives them back: it keeps the GpsStatus listeners,
 * and simulateGpsStatus hands them a satellite status, as the GPS chip does.
 */
package com.quaratec.nav.start;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsListeners = new CopyOnWriteArraySet<GpsStatus.Listener>();
	private GpsStatus gpsStatus = null;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	/**
	 * Ignores the status passed and gives null before simulateGpsStatus; Android fills in the one
	 * given.
	 */
	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return gpsStatus;
	}

	public boolean hasGpsStatusListeners() {
		return !gpsListeners.isEmpty();
	}

	/** Hands the listeners the event, with the satellites and the time to first fix given */
	public void simulateGpsStatus(int event, GnssStatus satellites, int timeToFirstFix) {
		gpsStatus = GpsStatus.create(satellites, timeToFirstFix);
		for (GpsStatus.Listener listener : gpsListeners)
			listener.onGpsStatusChanged(event);
	}
}
