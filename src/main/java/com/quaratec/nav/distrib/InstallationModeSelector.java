/*
 * Asks the user how to install content whose byte size arrives in the CONTENT_SIZE extra, and
 * reports the choice as the activity result. The yes button returns RESULT_OK when the wifi box is
 * checked and RESULT_FIRST_USER when it is not, while the no button and back both return
 * RESULT_CANCELED.
 */
package com.quaratec.nav.distrib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quaratec.license.R;

public final class InstallationModeSelector extends Activity implements View.OnClickListener {  
	public static String CONTENT_SIZE = "content-size";
	
	private TextView message;
    private Button auto;
    private Button manual;
    private CheckBox wifi;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.download_mode);
        auto = (Button) findViewById(R.id.yes);
        manual = (Button) findViewById(R.id.no);
        message = (TextView) findViewById(R.id.message);
        wifi = (CheckBox) findViewById(R.id.wifiCheck);
        auto.setOnClickListener(this);
        manual.setOnClickListener(this);
        
        Intent intent = getIntent();
        // A missing extra gives 0, which is shown in the bytes form.
        long size = intent.getLongExtra(CONTENT_SIZE, 0L);
        String sz;        
        // Integer division truncates, so 5,500,000 bytes shows as 5 in megabytes and 1,536 bytes
        // as 1 in kilobytes.
        if (size >= (1024*1024))
        	sz = String.format("%s %d%s.", getString(R.string.aprox), size/(1024*1024), getString(R.string.mb));
        else if (size >= 1024)
        	sz = String.format("%s %d%s.", getString(R.string.aprox), size/1024, getString(R.string.kb));
        else
        	sz = String.format("%s %d%s.", getString(R.string.aprox), size, getString(R.string.bt));
        // The size text sits between the head and tail strings, with a space added only before it.
        String msg = getString(R.string.installation_mode_info_head) + " " + sz + getString(R.string.installation_mode_info_tail);
     
        message.setText(msg);
    }
    
    @Override
    public void onBackPressed() {
    	setResult(RESULT_CANCELED);
    	InstallationModeSelector.this.finish();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.yes:
				setResult(wifi.isChecked() ? RESULT_OK : RESULT_FIRST_USER);
				break;
			case R.id.no:
				setResult(RESULT_CANCELED);				
				break;
		}
		InstallationModeSelector.this.finish();	
	}
}
