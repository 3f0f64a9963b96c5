/*
 * Shows a yes/no dialog that asks whether to download missing map resources, and returns the
 * answer to the calling activity as its result. Yes gives RESULT_OK, while no or the back key
 * gives RESULT_CANCELED. Both the back key and a button click end in finish(), so the screen
 * closes as soon as it is answered.
 */
package com.quaratec.nav.distrib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaratec.license.R;

public final class RequestResourcesDownload extends Activity implements View.OnClickListener {
	private TextView message;
    private Button download;
    private Button exit;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.yes_no_dialog);
        download = (Button) findViewById(R.id.yes);
        exit = (Button) findViewById(R.id.no);
        message = (TextView) findViewById(R.id.message);
        download.setOnClickListener(this);
        exit.setOnClickListener(this);
        message.setText(getString(R.string.resources_request_download));
    }

    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	RequestResourcesDownload.this.finish();
    }

	/**
	 * Only the two buttons are registered with this listener. Each click sets the result before
	 * finish() so that the caller receives it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes:
				setResult(RESULT_OK);
				break;
			case R.id.no:
				setResult(RESULT_CANCELED);
				break;
		}
		RequestResourcesDownload.this.finish();
	}
}
