/*
 * The host's part, played for the start and the tests through Robolectric's shadows: what Android
 * itself does for the app (permissions granted, an SD card with free space, a device id, a network,
 * bound services, and following the activities that the app starts). It does nothing of the app's own work.
 */
package com.quaratec.nav.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {
	public static final String DEVICE_ID = "356938035643809";
	/** How long the screens stay unchanged before they count as settled */
	private static final long QUIET_MILLIS = 1500;

	/** The screens on top of each other, the last started first */
	public final Deque<Activity> screens = new ArrayDeque<Activity>();
	/** The request code that each screen was started with */
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

	public Host() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeSpace(1L << 32);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		network(ConnectivityManager.TYPE_WIFI);
	}

	public static File sdcard() {
		return Environment.getExternalStorageDirectory();
	}

	public static void freeSpace(long bytes) {
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(sdcard(), blocks, blocks, blocks);
	}

	/** Connects the networks of the types given (mobile, wifi, in that order), none for no network */
	public static void network(int... types) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			boolean up = Arrays.binarySearch(types, type) >= 0;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Sends a broadcast to the receivers that the manifest declares for it, as Android does (Robolectric
	 * matches only the actions of the manifest's receivers)
	 */
	public static void broadcast(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
	}

	public Activity launch(Class<? extends Activity> cls, Intent intent) {
		screens.push(Robolectric.buildActivity(cls, intent).setup().get());
		return settle();
	}

	public Activity top() {
		return screens.peek();
	}

	/**
	 * Runs the main thread until the screens stay unchanged for a while.
	 * @return the screen on top
	 */
	public Activity settle() {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
			if (step())
				quietSince = System.currentTimeMillis();
		}
		return screens.peek();
	}

	/** Runs the main thread until the condition holds, for 30 s at the most */
	public Activity await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out" + (screens.isEmpty() ? "" : " on " + screen()));
			step();
		}
		return screens.peek();
	}

	/**
	 * Runs the main thread for 20 ms of its time: a screen started for a result comes on top, a finished
	 * screen on top hands its result to the launched one.
	 * @return whether the screens changed
	 */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		if (screens.isEmpty())
			return pause();
		// what is started for a result comes on top; only the launched screen starts screens for a result
		ShadowActivity.IntentForResult started = shadowOf(screens.getLast()).getNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null) {
			Activity next = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
			requestCodes.put(next, started.requestCode);
			screens.push(next);
			return true;
		}
		Activity top = screens.peek();
		// A finishing screen that was not started for a result stays in screens, unlike Android,
		// which takes a finished activity off its task.
		if (top.isFinishing() && requestCodes.containsKey(top)) {
			screens.pop();
			ShadowActivity child = shadowOf(top);
			// The result always goes to the bottom screen, whereas Android hands it to the
			// activity that asked for it.
			shadowOf(screens.getLast()).callOnActivityResult(requestCodes.remove(top), child.getResultCode(), child.getResultIntent());
			return true;
		}
		return pause();
	}

	private static boolean pause() {
		try { Thread.sleep(20); } catch (InterruptedException e) { }
		return false;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the view of that id name on the top screen, then settles */
	public Activity click(String idName) {
		Activity top = screens.peek();
		int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
		if (!top.findViewById(id).performClick())
			throw new IllegalStateException("nothing happens on " + idName);
		return settle();
	}

	/** The screen on top: the activity, the texts it shows, and a dialog over it */
	public String screen() {
		Activity top = screens.peek();
		StringBuilder text = new StringBuilder(top.getClass().getName());
		texts(top.getWindow().getDecorView(), text);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			texts(dialog.getWindow().getDecorView(), text.append("\n[dialog]"));
		return text.toString();
	}

	private static void texts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), text);
	}

	/** Draws the screen on top, or the dialog over it, into a PNG file */
	public void screenshot(File png) throws IOException {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : screens.peek().getWindow()).getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
