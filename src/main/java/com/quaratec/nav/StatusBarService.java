/*
 * Keeps the app in the foreground with an ongoing notification while it runs in the background.
 * onStartCommand builds a notification whose tap opens MainActivity, gives it a custom layout with
 * icon, app name and background text, and calls startForeground; binding is not supported.
 */
package com.quaratec.nav;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.quaratec.license.R;
import com.quaratec.nav.nt_rus_plus_kaz_rn201103.MainActivity;

public class StatusBarService extends Service {

    static final String ACTION_START = "com.quaratec.nav.START";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        CharSequence tickerText = getText(R.string.app_name);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(R.drawable.ic_stat_notify_quaratec, tickerText, when);

        Intent launcher = new Intent(this, MainActivity.class);
        launcher.addCategory("android.intent.category.LAUNCHER");
        launcher.setAction("android.intent.action.MAIN");

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with these.
        PendingIntent contentIntent = PendingIntent
        		.getActivity(getApplicationContext(), 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getText(R.string.app_name), getText(R.string.in_background), contentIntent);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.customstatusbar);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);
        contentView.setTextViewText(R.id.title, getText(R.string.app_name));
        contentView.setTextViewText(R.id.text, getText(R.string.in_background));
        // Replaces the default layout set by setLatestEventInfo; the content intent set there
        // still applies.
        notification.contentView = contentView;

        startForeground(R.string.in_background, notification);
        
        // The system won't recreate this service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent ignore) {
		return null;
	}
}
