package com.syterix.android.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class BndNavActivity extends Activity {
	private BndNavImp bndNav;
	/**
	 * Read separately in onStart and onStop, so changing it between the two leaves one call
	 * without its partner.
	 */
	private boolean gpsStartStop = true;
	
    /**
     * Builds the native-backed GPS bridge once per activity instance, passing this activity as its
     * context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bndNav = new BndNavImp(this);
    }
    
    @Override
    protected void onStart() {
    	// Starting GPS here may show the disabled-GPS dialog, which needs this activity as
    	// context.
    	if (gpsStartStop)
    		bndNav.gpsStart();
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	if (gpsStartStop)
    		bndNav.gpsStop();
    	super.onStop();
    }
    
    public void setAutoGpsStartStop(boolean b) {
    	gpsStartStop = b;
    }
    
    /**
     * Static, so it reaches the activity only through the context field inherited from BndNav.
     */
    private static class BndNavImp extends BndNav {
	 	public BndNavImp(Context ctx) {
	 		super(ctx);
	 	}
	 	
	 	private void showGpsOptions() {
			Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			context.startActivity(gpsOptionsIntent);
	 	}
	 	
	 	protected void createGpsDisabledAlert() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so the back key cannot dismiss it; the user must press one of the
			// two buttons.
			builder.setMessage(R.string.alert_gps)
			.setCancelable(false).setPositiveButton(R.string.enable_gps,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
				int id) {
			// Opens the system location settings screen through the stored context.
			showGpsOptions();
			}
			});
			builder.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
				int id) {
			dialog.cancel();
			}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
}
