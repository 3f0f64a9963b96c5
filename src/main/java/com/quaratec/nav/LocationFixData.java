/*
 * Accumulates the latest position fix, time to first fix and tracked satellites, and marks in a
 * bit mask which fields currently hold valid data. UpdateFix fills position fields only while
 * enabled, setting FIX plus one bit for each optional value the Location carries; updateSats sets
 * the SATS bit. Clear resets only the mask, leaving the stored values and time in place.
 */
package com.quaratec.nav;

import android.location.GpsSatellite;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationFixData {
    /**
     * Bits of mFieldMask: for example, a fix with altitude and accuracy but no speed or bearing
     * gives 0x1 | 0x2 | 0x10 = 0x13.
     */
    private final int NOTHING = 0x0;
    private final int FIX_MASK = 0x1;
    private final int ALTITUDE_MASK = 0x2;
    private final int SPEED_MASK = 0x4;
    private final int BEARING_MASK = 0x8;
    private final int ACCURACY_MASK = 0x10;
    private final int SATS_MASK = 0x20;

    private boolean mEnabled = false;
    private int mTTFF = 0;
    private int mFieldMask = NOTHING;
    private long mTime = 0;

    private float mLongitude;
    private float mLatitude;
    private float mAltitude;
    private float mSpeedMtPS;
    private float mBearing;
    private float mAccuracy;

    private List<GpsSatellite> mSats = new ArrayList<GpsSatellite>();

    public LocationFixData() {
    }

    /**
     * Copies only the enabled flag, TTFF and time; the mask starts empty, coordinates stay zero
     * and the satellite list is empty.
     */
    public LocationFixData(LocationFixData w) {
        mEnabled = w.mEnabled;
        mTTFF = w.mTTFF;
        mFieldMask = NOTHING;
        mTime = w.mTime;
    }

    public void Enable(boolean enabled) { mEnabled = enabled; }

    public void Touch() {
        // Only the first call with a zero time marks a fix and stamps the current clock; once
        // mTime is set, even after Clear, it does nothing.
        if (mTime == 0) {
            mFieldMask |= FIX_MASK;
            mTime = System.currentTimeMillis();
        }
    }

    public void UpdateTTFF(int ttff) {
        mTTFF = ttff;
    }

    public void UpdateFix(Location location) {
        // While disabled, fixes are ignored and the mask is left unchanged.
        if (mEnabled) {
            mFieldMask |= FIX_MASK;
            mTime = location.getTime();
            mLongitude = (float)location.getLongitude();
            mLatitude = (float)location.getLatitude();
            // Optional values are written only when present, so a field without its bit may still
            // hold an older value.
            if (location.hasAltitude()) {
                mFieldMask |= ALTITUDE_MASK;
                mAltitude = (float)location.getAltitude();
            }
            if (location.hasSpeed()) {
                mFieldMask |= SPEED_MASK;
                mSpeedMtPS = location.getSpeed();
            }
            if (location.hasBearing()) {
                mFieldMask |= BEARING_MASK;
                mBearing = location.getBearing();
            }
            if (location.hasAccuracy()) {
                mFieldMask |= ACCURACY_MASK;
                mAccuracy = location.getAccuracy();
            }
        }
    }

    public void Clear() {
        mFieldMask = NOTHING;
    }

    public int getTTFF() { return mTTFF; }
    public int getFieldMask() { return mFieldMask; }
    public long getTime() { return mTime; }
    public float getLongitude() { return mLongitude; }
    public float getLatitude() { return mLatitude; }
    public float getAltitude() { return mAltitude; }
    public float getSpeedMtPS() { return mSpeedMtPS; }
    public float getBearing() { return mBearing; }
    public float getAccuracy() { return mAccuracy; }

    public int getTrackedSatsCnt() { return mSats.size(); }
    /**
     * toArray returns a new array, so callers cannot change the internal list through it.
     */
    public Object[] getSatellites() { return mSats.toArray(); }
    public void updateSats(Iterable<GpsSatellite> sats) {
        mSats.clear();
        for (GpsSatellite sat: sats)
            mSats.add(sat);
        // The SATS bit is set even when the iterable is empty, so the bit alone does not mean
        // satellites are tracked.
        mFieldMask |= SATS_MASK;
    }
}
