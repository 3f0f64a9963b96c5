/*
 * Callbacks for network up and down, each passed the connected-networks bitmask.
 */
package com.quaratec.nav.services.DownloadService;

public interface ConnectionListener {
	public void onNetworkUp(int connected_networks_mask);
	public void onNetworkDown(int connected_networks_mask);
}
