/*
 * Shows the licence agreement with accept and reject buttons and reports the choice to the calling
 * activity: RESULT_OK for accept, RESULT_CANCELED for reject or the back key.
 */
package com.quaratec.nav.license;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quaratec.license.R;

public final class QuaratecLicense extends Activity implements View.OnClickListener {
    private Button accept;
    private Button reject;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.acceptlic);
        accept = (Button) findViewById(R.id.accept);
        reject = (Button) findViewById(R.id.reject);
        accept.setOnClickListener(this);
        reject.setOnClickListener(this);
    }

    /**
     * Leaving with back counts as a rejection, and the result is set explicitly before finishing.
     */
    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	QuaratecLicense.this.finish();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.accept:
				setResult(RESULT_OK);
				break;
			case R.id.reject:
				setResult(RESULT_CANCELED);
				break;
		}
		// Finishes after either button so the result reaches the caller at once.
		QuaratecLicense.this.finish();
	}
}
