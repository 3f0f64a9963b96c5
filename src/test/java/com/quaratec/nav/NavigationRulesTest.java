/*
 * Robolectric unit tests for four pieces of the navigation side: how a screen size is judged, how
 * a settings file is parsed and filled in, which fields a location fix reports, and the order in
 * which the native transfer stream returns values.
 */
package com.quaratec.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.quaratec.nav.utils.ResolutionSupport;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
	@Test
	public void resolutionExactBadAndFatal() {
		ResolutionSupport exact = new ResolutionSupport(480, 800);
		assertFalse(exact.bad());
		assertEquals(800, exact.optimalWidth());
		ResolutionSupport wide = new ResolutionSupport(854, 480);
		assertTrue(wide.bad());
		assertFalse(wide.fatal());
		assertEquals(480, wide.optimalHeight());
		// A height that is too short is bad but still usable, and 300 is reported as 272. A height
		// of 200 is already fatal.
		ResolutionSupport small = new ResolutionSupport(480, 300);
		assertTrue(small.bad());
		assertEquals(272, small.optimalHeight());
		assertTrue(new ResolutionSupport(320, 240).fatal());
		assertTrue(new ResolutionSupport(480, 200).fatal());
	}

	@Test
	public void settingsKeepValuesAndFillMissing() throws Exception {
		NavSettingsConfig settings = new NavSettingsConfig();
		// Only two of the four lines become parameters. The "#" line is a comment and "broken" has
		// no "=". The trailing "# mine" is cut off but the space before it stays, which is why
		// "res/own/ " is expected below.
		settings.readConfig(new ByteArrayInputStream("# comment = no\nres_dir = res/own/ # mine\nbroken\nstart_point=1,2\n".getBytes()));
		assertEquals(2, settings.getAllParams().size());
		assertEquals("1,2", settings.getDefaultPoint());
		// The map directory is not in the text, yet a default value comes back before
		// generateMissing runs.
		assertEquals("maps/data", settings.getMapDir());
		// Fills in the screen size from the arguments as strings, and leaves values already read
		// unchanged.
		settings.generateMissing(480, 272);
		assertEquals("res/own/ ", settings.getResourcesDir());
		assertEquals("480", settings.getScreenWidth());
		assertEquals("272", settings.getScreenHeight());
		// setParam returns false when the key already existed and true when it is new. The value
		// is replaced in both cases.
		assertFalse(settings.setParam("start_point", "3,4"));
		assertEquals("3,4", settings.getParam("start_point", null));
		assertTrue(settings.setParam("new", "v"));
	}

	@Test
	public void fixDataMaskAndCopy() {
		Location location = new Location("gps");
		location.setLatitude(1);
		location.setBearing(90);
		location.setAccuracy(5);
		LocationFixData fix = new LocationFixData();
		// Before Enable(true) is called, an update leaves the mask at 0.
		fix.UpdateFix(location);
		assertEquals(0, fix.getFieldMask());
		fix.Enable(true);
		fix.UpdateTTFF(300);
		fix.UpdateFix(location);
		// 0x1 | 0x8 | 0x10 = 0x19, the same value the copy reaches after its own update.
		assertEquals(0x1 | 0x8 | 0x10, fix.getFieldMask());
		// The copy keeps the enabled state and the TTFF of 300, but starts with an empty mask.
		LocationFixData copy = new LocationFixData(fix);
		assertEquals(0, copy.getFieldMask());
		assertEquals(300, copy.getTTFF());
		copy.UpdateFix(location);
		assertEquals(0x19, copy.getFieldMask());
		LocationFixData none = new LocationFixData();
		// Touch on a fresh fix that was never enabled still sets the 0x1 bit.
		none.Touch();
		assertEquals(0x1, none.getFieldMask());
	}

	@Test
	public void transferStreamPopsInReverseAndDefaultsOnOtherType() {
		NativeTransferStream stream = new NativeTransferStream();
		// Pushes two floats, then "s", then 7, and pops come out last in, first out. Popping a
		// float while an int is on top yields 0 but still removes the int, so the string comes
		// next. The final popInt meets the first float and yields 0 as well.
		new CoordsMessage(37.62f, 55.75f).Serialize(stream);
		stream.pushString("s");
		stream.pushInt(7);
		assertEquals(0f, stream.popFloat(), 0);
		assertEquals("s", stream.popString());
		assertEquals(55.75f, stream.popFloat(), 0);
		assertEquals(0, stream.popInt());
	}
}
