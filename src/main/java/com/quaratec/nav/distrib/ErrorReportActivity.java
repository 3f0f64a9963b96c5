/*
 * Shows an error report passed in the intent under REPORT and hands a result back to the starting
 * activity. Without the "debuggable" extra it only shows the report text, and leaving gives
 * RESULT_CANCELED. With that extra it shows a yes/no dialog whose "ignore" button returns
 * RESULT_OK and whose "exit" button returns RESULT_CANCELED.
 */
package com.quaratec.nav.distrib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaratec.license.R;

public final class ErrorReportActivity extends Activity implements View.OnClickListener {
	public static final String REPORT = "report";
	private TextView report;
    private Button ignore;
    private Button exit;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	String report_string = intent.getStringExtra(REPORT);
    	boolean debuggable = intent.getBooleanExtra("debuggable", false);
    	if (!debuggable) {
    		setContentView(R.layout.error_report);
    		report = (TextView) findViewById(R.id.errorReport);
    		// Either the text or the view may be null, and in either case the text is left unset.
    		if ((report_string != null) && (report != null)) 
    			report.setText(report_string);    		
    	}
    	else {
    		setContentView(R.layout.yes_no_dialog);
    		ignore = (Button) findViewById(R.id.yes);
    		exit = (Button) findViewById(R.id.no);
    		report = (TextView) findViewById(R.id.message);
    		report.setText(report_string);
    		ignore.setText("ignore");
    		exit.setText("exit");
    		ignore.setOnClickListener(this);
    		exit.setOnClickListener(this);    		    		
    	}
    }
    
    @Override
    public void onStop() {
    	// Stopping, for example by moving to the background, ends the activity with
    	// RESULT_CANCELED instead of letting it resume.
    	setResult(RESULT_CANCELED);
    	ErrorReportActivity.this.finish();
    	super.onStop();  
    }
    
    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	ErrorReportActivity.this.finish();
    }

	@Override
	public void onClick(View v) {
		// Any other view id sets no result but still finishes.
		switch (v.getId()) {
			case R.id.yes:
				setResult(RESULT_OK);
				break;
			case R.id.no:
				setResult(RESULT_CANCELED);
				break;
		}
		ErrorReportActivity.this.finish();	
	}
}
