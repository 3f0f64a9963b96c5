/*
 * The start: launches the app as Android's launcher does, on an 800x480 landscape device with an SD
 * card, follows each screen that it starts, and prints the screen on top, with a screenshot in
 * target/screen.png. -Dclick=accept,yes clicks those views on the screens in turn. It runs the
 * stand-in servers, the update server with the archives of the folder -Darchives=DIR.
 * Run it with: mvn -Pstart test
 */
package com.quaratec.nav.start;

import android.content.Intent;

import com.quaratec.nav.nt_rus_plus_kaz_rn201103.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		String archives = System.getProperty("archives");
		StandInServer.start(archives == null ? null : new File(archives));
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		host.launch(MainActivity.class, launcher);
		System.out.println(host.screen());
		for (String click : System.getProperty("click", "").split(",")) {
			if (click.isEmpty())
				continue;
			host.click(click);
			System.out.println("-- clicked " + click + "\n" + host.screen());
		}
		host.screenshot(new File("target/screen.png"));
		System.out.println("screenshot: target/screen.png");
	}
}
