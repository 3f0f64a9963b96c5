/*
 * Checks that FpsCounter hands a frame rate to its callback once every given number of frames.
 */
package com.quaratec.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FpsCounterTest {
	@Test
	public void reportsOncePerIntervalOfFrames() throws Exception {
		final List<Double> reported = new ArrayList<Double>();
		FpsCounter counter = new FpsCounter(3, fps -> reported.add(fps));
		counter.update();
		counter.update();
		assertEquals(0, reported.size());
		// The 10 ms sleep keeps the elapsed time above zero, so with three frames the reported
		// rate stays below 300.
		Thread.sleep(10);
		counter.update();
		assertEquals(1, reported.size());
		assertTrue(reported.get(0) > 0 && reported.get(0) < 300);
		// update(3) counts three frames in one call, which reaches the next report.
		counter.update(3);
		assertEquals(2, reported.size());
	}
}
