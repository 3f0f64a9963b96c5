/*
 * Bridges Android GPS updates to a native library. gpsStart registers this object for fixes about
 * once a second and a status listener that keeps the latest satellite snapshot in gpsStatus. Each
 * fix is converted into GMT time of day and a packed date, and up to twelve satellites are copied
 * into a reusable array. Everything is then handed to the native locationUpdate. Subclasses decide
 * how to tell the user that GPS is off.
 */
package com.syterix.android.wrapper;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

public abstract class BndNav implements LocationListener {
	protected Context context;
	private GpsStatus.Listener gpsListener;
  private GpsStatus gpsStatus = null;

  private static final String _GPS_TIMEZONE  = "GMT";
  /**
   * The two calendars are reused on every fix to avoid allocating new ones.
   */
  private        Calendar _gps_calendarA;  // Date and time of the last fix
  private        Calendar _gps_calendarB;  // Day of the last fix, reset to 00:00:00
  private        int      _gpsTime;
  private        int      _gpsDate;


	/**
	 * The libraries load before any instance exists, so init and locationUpdate can be bound.
	 */
	static
	{
		System.loadLibrary("log");
		System.loadLibrary("freetype");
		System.loadLibrary("png14");
		System.loadLibrary("sivl3-mt");
	}

	private static class Satellite {
		public int azimuth, elevation, prn, snr;
	}

	private Satellite[] satellites = null;
	
	public BndNav(Context ctx) {
		this.context = ctx;
	    this._gps_calendarA = new GregorianCalendar(TimeZone.getTimeZone(_GPS_TIMEZONE));
	    this._gps_calendarB = new GregorianCalendar(TimeZone.getTimeZone(_GPS_TIMEZONE));
		// Fixed at twelve slots; entries are created lazily and reused across fixes.
		satellites = new Satellite[12];
		// Runs last, after the calendars and array are ready.
		init(ctx);
	}
	
	private native void init(Context ctx);
	private native void locationUpdate(float accuracy,float bearing,double latitude,double longitude,double altitude,float speed,int gpsTime, int gpsDate,
			Satellite[] satellites, int nbSatellites, int nbUsedSatellites);

	public void gpsStart() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Only shows the alert; registration below still goes ahead with GPS disabled.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			createGpsDisabledAlert();
		}
		gpsListener = new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {
        // Passing the previous object back lets the manager refill it rather than allocate a new
        // one.
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
			}
		};
		locationManager.addGpsStatusListener(gpsListener);
		// Minimum interval 1000 ms and minimum distance 0 m, so updates are limited only by time.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}
	
	public void gpsStop() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeGpsStatusListener(gpsListener);
		locationManager.removeUpdates(this);
	}

	protected abstract void createGpsDisabledAlert();

	@Override
	public void onLocationChanged(Location location) {
    _gps_calendarA.setTimeInMillis(location.getTime());
    _gps_calendarB.set(_gps_calendarA.get(Calendar.YEAR), _gps_calendarA.get(Calendar.MONTH), _gps_calendarA.get(Calendar.DATE), 0, 0, 0);
        
    // Milliseconds since GMT midnight, truncated to whole seconds. Set with six fields, calendarB
    // keeps its construction-time millisecond, which dividing by 1000 discards. A fix at
    // 13:45:30.750 gives 49530 seconds, then 49530000.
    _gpsTime = (int) ((location.getTime()/1000) - (_gps_calendarB.getTimeInMillis()/1000))*1000;
    // Packs year, month and day as decimal digits YYYYMMDD; one is added because Calendar.MONTH
    // counts from zero.
    _gpsDate = _gps_calendarA.get(Calendar.YEAR)*10000 + (_gps_calendarA.get(Calendar.MONTH) + 1)*100 + _gps_calendarA.get(Calendar.DATE);

    int i = 0;
    int nbSat = 0;
    int nbUsedSat = 0;

    // Until the first status event gpsStatus is null, and zero satellites are reported.
    if (gpsStatus != null) {
        Iterator<GpsSatellite> iter = gpsStatus.getSatellites().iterator();
        while (iter.hasNext()) {
            GpsSatellite gpsSatellite = iter.next();
            if (i < 12) {
                if (satellites[i] == null) satellites[i] = new Satellite();
                satellites[i].prn = gpsSatellite.getPrn();
                satellites[i].elevation = (int)gpsSatellite.getElevation();
                satellites[i].azimuth = (int)gpsSatellite.getAzimuth();
                satellites[i].snr = (int)gpsSatellite.getSnr();
            }
            if (gpsSatellite.usedInFix())
                nbUsedSat++;
            i++;
        }
        // Counts every reported satellite, including any past the twelfth that are not stored;
        // slots beyond the count may hold data from earlier fixes.
        nbSat = i;
    }
	locationUpdate(location.getAccuracy(), location.getBearing(), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), _gpsTime, _gpsDate, satellites, nbSat, nbUsedSat);
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

}
