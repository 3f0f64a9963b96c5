/*
 * Checks that the resource download prompt shows its question, reports yes as RESULT_OK and
 * reports no as RESULT_CANCELED.
 */
package com.quaratec.nav.distrib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.quaratec.license.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestResourcesDownloadTest {
	/**
	 * Starts a new activity for each button so the two results do not mix. The screen must be
	 * finishing after the click before its result code is read through the Robolectric shadow.
	 */
	private int resultOf(int button) {
		Activity screen = Robolectric.setupActivity(RequestResourcesDownload.class);
		assertEquals("Map resources are missing. Download them now?",
				((TextView) screen.findViewById(R.id.message)).getText().toString());
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultCode();
	}

	@Test
	public void yesGivesOkAndNoCancels() {
		assertEquals(Activity.RESULT_OK, resultOf(R.id.yes));
		assertEquals(Activity.RESULT_CANCELED, resultOf(R.id.no));
	}
}
