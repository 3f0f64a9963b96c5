/*
 * Checks that the licence screen shows its title, finishes with RESULT_OK on accept and finishes
 * with RESULT_CANCELED on reject.
 */
package com.quaratec.nav.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quaratec.license.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuaratecLicenseTest {
	/**
	 * Each call builds a fresh activity, checks the title, clicks the given button and requires
	 * the screen to be finishing, so the two clicks never share one activity.
	 */
	private Activity click(int button) {
		Activity screen = Robolectric.setupActivity(QuaratecLicense.class);
		assertEquals("License agreement", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void acceptGivesOkAndRejectCancels() {
		assertEquals(Activity.RESULT_OK, shadowOf(click(R.id.accept)).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(click(R.id.reject)).getResultCode());
	}
}
