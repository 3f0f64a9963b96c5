/*
 * Lets the user dump the device log to external storage. A button click disables the button,
 * checks that external storage is mounted and starts DumpLogTask with the logdump directory. The
 * task runs logcat -d and copies its output into a new numbered file; when it ends it re-enables
 * the button and closes the activity. Without mounted storage the button is re-enabled at once and
 * a toast is shown.
 */
package com.quaratec.nav;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quaratec.license.R;
import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.StreamWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.PatternSyntaxException;

public class LogActivity extends Activity {
	private Button dump;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logactivity);

		dump = (Button) findViewById(R.id.dumplog);
		dump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap can't start another dump while one runs; it is turned
				// back on in the else branch below or in onPostExecute.
				dump.setClickable(false);
				dump.setEnabled(false);
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// media writable
					File sdcard = Environment.getExternalStorageDirectory();
					String sdcardpath = sdcard.getAbsolutePath();
					new DumpLogTask().execute(sdcardpath + "/logdump");
				} else {
					dump.setClickable(true);
					dump.setEnabled(true);
					Toast.makeText(LogActivity.this, getResources().getString(R.string.no_sdcard_found), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private class DumpLogTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			if (params.length > 0) {
				String path = params[0];

				File dir = new File(path);
				dir.mkdirs();

				// next dump number is one past the highest existing logdump_NN number
				int filenum = 0;
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						String filename = file.getName();
						try {
							// The name is split on '_' and '.', and part 1 is taken:
							// logdump_07.log gives 07, so filenum becomes at least 7; a name like
							// notes.txt gives txt, which fails to parse and is skipped.
							filenum = Math.max(filenum, Integer.valueOf(filename.split("[_.]")[1]));
						}catch (NumberFormatException ex) {
						} catch (PatternSyntaxException ex) {}
					}
					// Raised only when the directory has entries: an empty directory gives
					// logdump_00.log, one holding only logdump_07.log gives logdump_08.log, and
					// one holding only unrelated files gives logdump_01.log.
					++filenum;
				}

				// %02d pads to two digits, but wider numbers such as 100 are written in full.
				String logpath = String.format("%s/logdump_%02d.log", path, filenum);
				BufferedOutputStream out = null;
				Process logcat = null;
				try {
					File log = new File(logpath);
					out = new BufferedOutputStream(new FileOutputStream(log, false));
					StreamWriter dl = new StreamWriter(1048576);
					boolean writed = false;
					// logcat -d prints the current log and exits, and stderr is merged in so both
					// reach the file.
					logcat = new ProcessBuilder().command("/system/bin/logcat", "-d").redirectErrorStream(true).start();
					InputStream in = logcat.getInputStream();
					// Copies in chunks until StreamWriter.write returns -1, which is taken as the
					// end of logcat's output.
					while (!writed) {
						int bytes = dl.write(in, out);
						writed = (bytes == -1);
					}
					out.flush();
					return true;
				} catch (IOException e) {
					LogWrap.e("LOG", "", e);
				} finally {
					try {
						if (out != null)
							out.close();
					} catch (IOException e) {
						LogWrap.e("LOG", "", e);
					}
					if (logcat != null)
						logcat.destroy();
				}

			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dump.setClickable(true);
			dump.setEnabled(true);
			LogActivity.this.finish();
		}
	}

}
