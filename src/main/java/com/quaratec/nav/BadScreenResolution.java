/*
 * Shows a full-screen portrait dialog about the display size reported by SystemConfig, letting the
 * user either accept it or open the store listing instead. ResolutionSupport decides the case:
 * when it is fatal, the accept button is disabled and an error text is shown; otherwise a warning
 * is shown with a preview image for the nearest supported size. Accepting returns RESULT_OK; the
 * refund button and the back key both return RESULT_CANCELED, open the listing and finish.
 */
package com.quaratec.nav;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.license.R;
import com.quaratec.nav.utils.ResolutionSupport;
import com.quaratec.nav.utils.SystemConfig;

public class BadScreenResolution extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
		// Window features and flags are set before setContentView, because requestWindowFeature
		// throws once the content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.badscreendlg);
		
		Button uses = (Button) findViewById(R.id.yes);
		Button refunds = (Button) findViewById(R.id.no);
		// The button labels come from the same strings that the warning text formats in below, so
		// the message names the buttons exactly as they appear.
		uses.setText(R.string.accept_it);
		refunds.setText(R.string.refund);
		
		uses.setOnClickListener(this);
		refunds.setOnClickListener(this);
		
		final ResolutionSupport res = new ResolutionSupport(SystemConfig.getWidth(),SystemConfig.getHeight());
		// In the fatal case only the refund button stays usable.
		if (res.fatal())
		{	
			findViewById(R.id.yes).setEnabled(false);
			((TextView) findViewById(R.id.message)).setText(R.string.screen_error);
		}
		else
		{
			((TextView) findViewById(R.id.message)).setText(
					String.format(getResources().getString(R.string.screen_warning),
							getResources().getString(R.string.accept_it),
							getResources().getString(R.string.refund)
							)
				);
			// Preview image for the closest supported resolution
			int image = 0;
			// Width 800 is checked first, then heights 320 and 272; for example, an optimal size
			// of 480x320 misses the first test and picks scr480x320.
			if (res.optimalWidth() == 800)
			{
				image = R.drawable.scr800x480;
			}
			else if (res.optimalHeight() == 320)
			{
				image = R.drawable.scr480x320;
			}
			else if (res.optimalHeight() == 272)
			{
				image = R.drawable.scr480x272;
			}
			final ImageView img = (ImageView) findViewById(R.id.image);
			img.setImageResource(image);
		}		
    }
    
    /**
     * Back behaves like the refund button.
     */
    @Override public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        gotoMarket();
        finish();
    }    
    
    private void gotoMarket()
    {
		// The package id is "com.quaratec.nav." followed by the map type from SystemConfig.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.quaratec.nav." + SystemConfig.getMapType()));
		startActivity(goToMarket);    	
    }
    
	@Override
	public void onClick(View v) {
		final int id = v.getId();

		switch (id) {
		case R.id.yes:
			setResult(Activity.RESULT_OK);
	        finish();
			break;
		case R.id.no:
			setResult(Activity.RESULT_CANCELED);			
	    	gotoMarket();
	        finish();
			break;
		}
	}
}
