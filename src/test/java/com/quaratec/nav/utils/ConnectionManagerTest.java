/*
 * Checks the ConnectionManager singleton. connected() follows whether any network is up, while
 * ready() also applies the Wi-Fi-only setting, and a registered listener hears networks coming up
 * and going down. tearDown stops monitoring and destroys the instance after each test, because
 * every test gets the same instance.
 */
package com.quaratec.nav.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.quaratec.nav.services.DownloadService.ConnectionListener;
import com.quaratec.nav.start.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
	private final ConnectionManager manager = ConnectionManager.getInstance();

	@After
	public void tearDown() {
		manager.stopNetworkMonitoring(RuntimeEnvironment.getApplication());
		manager.destroy();
	}

	@Test
	public void wifiOnlySettingAllowsOnlyWifi() {
		manager.startNetworkMonitoring(RuntimeEnvironment.getApplication());
		Host.network(ConnectivityManager.TYPE_MOBILE);
		// With mobile only, the manager is connected but not ready while only Wi-Fi may be used.
		manager.setUseonlywifi(true);
		assertTrue(manager.connected());
		assertFalse(manager.ready());
		manager.setUseonlywifi(false);
		assertTrue(manager.ready());

		Host.network(ConnectivityManager.TYPE_WIFI);
		manager.setUseonlywifi(true);
		assertTrue(manager.ready());

		// With no network it is neither connected nor ready, whatever the setting.
		Host.network();
		manager.setUseonlywifi(false);
		assertFalse(manager.connected());
		assertFalse(manager.ready());
	}

	@Test
	public void listenerHearsNetworkUpAndDown() {
		final int[] heard = { 0, 0 };
		manager.startNetworkMonitoring(RuntimeEnvironment.getApplication());
		manager.notifyMeOnConnectionChanges(new ConnectionListener() {
			public void onNetworkUp(int mask) { heard[0] = mask; }
			public void onNetworkDown(int mask) { heard[1] = -1; }
		});
		manager.setUseonlywifi(true);
		Host.network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast is handled on the main looper, which must be idled before the
		// listener has heard anything.
		shadowOf(Looper.getMainLooper()).idle();
		// The up mask has one bit per network type, so Wi-Fi alone gives 1 << TYPE_WIFI.
		assertEquals(1 << ConnectivityManager.TYPE_WIFI, heard[0]);
		Host.network();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, heard[1]);
	}
}
