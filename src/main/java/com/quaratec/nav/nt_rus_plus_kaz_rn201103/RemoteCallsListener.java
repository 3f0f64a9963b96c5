/*
 * Receives broadcasts and, after logging each one, passes it with its context to the one
 * RemoteCallsExecutor this receiver instance owns.
 */
package com.quaratec.nav.nt_rus_plus_kaz_rn201103;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaratec.nav.RemoteCallsExecutor;
import com.quaratec.nav.utils.LogWrap;

public final class RemoteCallsListener extends BroadcastReceiver {

	private final RemoteCallsExecutor impl = new RemoteCallsExecutor();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogWrap.i("RemoteCallsListener", "onRecieve");
		impl.onReceive(context, intent);
	}
}
