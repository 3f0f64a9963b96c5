/*
 * Turns an incoming URI intent into a launch of the navigation app's main activity. onReceive
 * matches the intent data against the routeto and show/point paths, reads the lat and lon query
 * parameters as floats, and starts an intent that carries them as extras with a ROUTE_TO or
 * SHOW_POINT action. An unmatched URI or an unparsable coordinate becomes a DataMatchException,
 * which onReceive logs as a warning instead of launching anything.
 */
package com.quaratec.nav;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.quaratec.nav.utils.LogWrap;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public final class RemoteCallsExecutor {

	private static final String TAG = "RemoteCallsExecutor";
	
	private static final String latitude = "lat";
	private static final String longitude = "lon";

	private static final int ROUTE_TO = 0;
	private static final int SEARCH = 1;
	private static final int SHOW_POINT = 2;

	/**
	 * Maps paths under the com.quaratec.nav authority to codes; a URI that matches none of them
	 * gives -1.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(-1) {
		{
			addURI("com.quaratec.nav", "routeto", ROUTE_TO);
			addURI("com.quaratec.nav", "show/point", SHOW_POINT);
			addURI("com.quaratec.nav", "search", SEARCH);
		}
	};

	private final class ParamsMatchException extends ParseException {

		private static final long serialVersionUID = 1L;

		public ParamsMatchException(String param) {
			super(String.format("Can not parse param %s", param), 0);
		}
	}

	private final class DataMatchException extends ParseException {

		private static final long serialVersionUID = 1L;
		
		DataMatchException(String uri) {
			super("Error parsing intent data " + uri, 0);
		}
	}

	public static String getLonParamName() {
		return longitude;
	}

	public static String getLatParamName() {
		return latitude;
	}

	/**
	 * Starts the activity only when a launcher intent could be built.
	 */
	public void onReceive(Context context, Intent intent) {
		try {
			Intent launcher = createLauncherIntent(context, intent);
			context.startActivity(launcher);
		} catch (DataMatchException ex) {
			LogWrap.w(TAG, ex.toString());
		}
	}

	private Intent createLauncherIntent(Context context, Intent intent) throws DataMatchException {
		int id = uriMatcher.match(intent.getData());
		
		Intent launcher;
		try {
			// search is registered in the matcher but has no case here, so it falls to default and
			// is rejected like an unknown URI.
			switch (id) {
			case ROUTE_TO:
				launcher = createRouteToIntent(context, intent.getData());
				break;
			
			case SHOW_POINT:
				launcher = createShowPointIntent(context, intent.getData());
				break;

			default:
				throw new DataMatchException(intent.getDataString());
			}
		} catch (ParamsMatchException ex) {
			throw new DataMatchException(intent.getDataString() + ". " + ex.getMessage());
		}
		return launcher;
	}

	private Intent createRouteToIntent(Context context, Uri uri)
			throws ParamsMatchException {
		float lat = getFloatParamFromUri(latitude, uri);
		float lon = getFloatParamFromUri(longitude, uri);
		return createActionIntentWithCoords(context, lat, lon, "com.quaratec.nav.ROUTE_TO");
	}

	private Intent createShowPointIntent(Context context, Uri uri)
			throws ParamsMatchException {
		float lat = getFloatParamFromUri(latitude, uri);
		float lon = getFloatParamFromUri(longitude, uri);
		return createActionIntentWithCoords(context, lat, lon, "com.quaratec.nav.SHOW_POINT");
	}

	private Intent createActionIntentWithCoords(Context context, float lat, float lon, String action) {
		// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an Activity;
		// the coordinates travel under the lat and lon extra names that getLatParamName and
		// getLonParamName expose.
		Intent launcher = new Intent()
				.setComponent(
						new ComponentName(
								"com.quaratec.nav.nt_rus_plus_kaz_rn201103", 
								"com.quaratec.nav.nt_rus_plus_kaz_rn201103.MainActivity"))
				.putExtra(longitude, lon)
				.putExtra(latitude, lat)
				.setAction(action)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return launcher;
	}

	private float getFloatParamFromUri(String param, Uri uri) throws ParamsMatchException {
		
		String p = null;
		try {
			p = uri.getQueryParameter(param);	
			// Float.valueOf takes a dot decimal, so 55.75 parses here; a missing parameter gives
			// null, and the NullPointerException from trim lands in the last catch.
			return Float.valueOf(p.trim());		//works ok with russian and english locales 
			
		} catch (NumberFormatException e) {		// fallback to device locale
			NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			try {
				return nf.parse(p.trim()).floatValue();
			} catch (ParseException e1) {
				LogWrap.w("RM", "", e1);
				throw new ParamsMatchException(param);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ParamsMatchException(param);
		}
	}
}
