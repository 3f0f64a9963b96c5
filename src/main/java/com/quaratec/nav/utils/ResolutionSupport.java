/*
 * Picks a supported layout size for a screen, taking the longer side as width: 800x480 when both
 * sides reach it, otherwise width 480 with height 320 or 272, otherwise 0. bad means the screen
 * differs from the chosen size, and fatal means no size fits. For example, 854x480 gives 800x480,
 * with bad true and fatal false.
 */
package com.quaratec.nav.utils;

public class ResolutionSupport {

    public ResolutionSupport(int screen_width, int screen_height) {
	mSWidth = Math.max(screen_width, screen_height);
	mSHeight = Math.min(screen_width, screen_height);

	if ((mSWidth >= 800) && (mSHeight >= 480)) {
	    mVWidth = 800;
	    mVHeight = 480;
	} else if (mSWidth >= 480) {
	    mVWidth = 480;
	    if (mSHeight >= 320) {
		mVHeight = 320;
	    } else if (mSHeight >= 272) {
		mVHeight = 272;
	    } else {
		mVHeight = 0;
	    }
	}else{
	    mVWidth = 0;
	    mVHeight = 0;
	}
    }
    
    public boolean bad(){ return (mVHeight!=mSHeight || mVWidth!=mSWidth); }
    public boolean fatal(){ return (mVHeight==0 || mVWidth==0); }
    public int optimalWidth(){ return mVWidth; }
    public int optimalHeight(){ return mVHeight; }
    private int mSWidth, mSHeight;
    private int mVWidth, mVHeight;
}
