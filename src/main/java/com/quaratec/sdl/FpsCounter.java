/*
 * Counts drawn frames and, once at least mInterval have accumulated, reports frames per second for
 * the elapsed nanoTime span to the callback, then starts a new window.
 */
package com.quaratec.sdl;

public class FpsCounter {
	
	int mFrames;
	int mInterval;
	long mStartTime;
	Callback mCallback;
	
	public FpsCounter(int interval, Callback callback) {
		mInterval = interval;
		mCallback = callback;
		reset();
	}
	
	public void reset() {
		mFrames = 0;
		mStartTime = System.nanoTime();
	}
	
	public void update(int framesDrawn) {
		mFrames += framesDrawn;
		if(mFrames >= mInterval) {
			long currTime = System.nanoTime();
			// Example: 120 frames over 2,000,000,000 ns gives 1E9 / 2E9 = 0.5, and 120 * 0.5 = 60
			// fps.
			double invertedDeltaSeconds = 1E09 / ( currTime - mStartTime );
			mCallback.fpsCalculated (mFrames * invertedDeltaSeconds);
			mStartTime = currTime;
			mFrames = 0;
		}
	}
	
	public void update() {
		update(1);
	}
	
	interface Callback {
		void fpsCalculated(double fps);
	}
}
