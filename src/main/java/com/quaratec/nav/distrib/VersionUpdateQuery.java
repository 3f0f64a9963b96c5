/*
 * Tells the user an update is needed and, before finishing, returns RESULT_OK for the yes button
 * or RESULT_CANCELED for no. Back is not overridden, so it keeps the platform's default result.
 */
package com.quaratec.nav.distrib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaratec.license.R;

public final class VersionUpdateQuery extends Activity implements View.OnClickListener {  
	private TextView message;
    private Button update;
    private Button exit;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);    	
        setContentView(R.layout.yes_no_dialog);
        update = (Button) findViewById(R.id.yes);
        exit = (Button) findViewById(R.id.no);
        message = (TextView) findViewById(R.id.message);
        update.setOnClickListener(this);
        exit.setOnClickListener(this);
        String msg = getString(R.string.update_needed);     
        message.setText(msg);
    }

	@Override
	public void onClick(View v) {
		// Other ids leave the result unset but still finish.
		switch (v.getId()) {
			case R.id.yes:
				setResult(RESULT_OK);
				break;
			case R.id.no:
				setResult(RESULT_CANCELED);
				break;
		}
		VersionUpdateQuery.this.finish();	
	}
}
