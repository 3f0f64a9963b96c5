/*
 * The start of the SyteRix wrapper program: launches BndNavActivity as Android's launcher does, with
 * GPS disabled, prints the screen on top with its alert and writes a screenshot to target/wrapper.png.
 * Run it with: mvn -Pstart-wrapper test
 */
package com.quaratec.nav.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.syterix.android.wrapper.BndNavActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapperStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.launch(BndNavActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		System.out.println(host.screen());
		host.screenshot(new File("target/wrapper.png"));
		System.out.println("screenshot: target/wrapper.png");
	}
}
