/*
 * Keeps one process-wide object that listens for connectivity broadcasts on each monitored
 * context, tells one listener whether a usable network came up or went down, and lends out a
 * shared pooled HTTP client. startNetworkMonitoring must run first: until then no
 * ConnectivityManager is known and every network mask is 0. The listener, the receivers and the
 * client are guarded by the object's lock. The wifi flag and the ConnectivityManager are volatile,
 * so ready() can read them without the lock.
 */
package com.quaratec.nav.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaratec.nav.services.DownloadService.ConnectionListener;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Watches the network state and keeps the http client shared by the download threads
 */
public final class ConnectionManager {
	private static final String TAG = "ConnectionManager";
	private static ConnectionManager instance = null;

	private volatile ConnectivityManager connectivity = null;
	/**
	 * Holds one receiver per context, so a second start on the same context is ignored and stop
	 * can unregister exactly that receiver. The weak keys do not keep contexts alive.
	 */
	private final Map<Context, BroadcastReceiver> receivers = new WeakHashMap<Context, BroadcastReceiver>();
	private ConnectionListener listener = null;
	/**
	 * Starts as true, so until it is changed only a wifi connection makes ready() true.
	 */
	private volatile boolean useonlywifi = true;
	private HttpClient httpClient = null;

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public synchronized void startNetworkMonitoring(Context ctx) {
		if (receivers.containsKey(ctx))
			return;
		// Each start replaces the ConnectivityManager with the one from the latest context.
		connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onConnectionChanged();
			}
		};
		ctx.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		receivers.put(ctx, receiver);
	}

	public synchronized void stopNetworkMonitoring(Context ctx) {
		BroadcastReceiver receiver = receivers.remove(ctx);
		if (receiver != null)
			ctx.unregisterReceiver(receiver);
	}

	public synchronized void notifyMeOnConnectionChanges(ConnectionListener l) {
		listener = l;
	}

	public synchronized void setUseonlywifi(boolean onlywifi) {
		useonlywifi = onlywifi;
	}

	/**
	 * @return mask of the connected network types, bit (1 << type)
	 */
	private int connectedNetworks() {
		// Example: mobile (type 0) and wifi (type 1) both connected give 1 | 2 = 3.
		int mask = 0;
		if (connectivity != null) {
			for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
				if (info != null && info.isConnected())
					mask |= 1 << info.getType();
			}
		}
		return mask;
	}

	private void onConnectionChanged() {
		ConnectionListener l;
		// The listener is read under the lock but called outside it, so a callback runs without
		// this object's monitor held.
		synchronized (this) { l = listener; }
		if (l == null)
			return;
		int mask = connectedNetworks();
		LogWrap.d(TAG, "connected networks " + mask);
		if (ready())
			l.onNetworkUp(mask);
		else
			l.onNetworkDown(mask);
	}

	public boolean connected() {
		return connectedNetworks() != 0;
	}

	/**
	 * @return true if a network that the wifi-only setting allows is up
	 */
	public boolean ready() {
		int mask = connectedNetworks();
		return useonlywifi ? (mask & (1 << ConnectivityManager.TYPE_WIFI)) != 0 : mask != 0;
	}

	public synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
			// Allows up to 8 pooled connections per route, so several download threads can share
			// one client.
			connections.setDefaultMaxPerRoute(8);
			httpClient = new DefaultHttpClient(connections);
		}
		return httpClient;
	}

	/**
	 * Leaves receivers registered, since only stopNetworkMonitoring removes them. A later
	 * getHttpClient builds a fresh client.
	 */
	public synchronized void destroy() {
		listener = null;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
}
