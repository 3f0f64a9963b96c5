/*
 * Runs the delegate's updateWithNew and then cleanupConfig on a worker thread, and reports to
 * onFinish whether both returned true.
 */
package com.quaratec.nav.distrib;

import android.os.AsyncTask;

public final class CleanupAfterUpdate extends AsyncTask<String, Integer, Boolean> {

    private CleanupAfterUpdateDelegate delegate;

    public CleanupAfterUpdate(CleanupAfterUpdateDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result = true;
        // The non-short-circuit & makes cleanupConfig run even when updateWithNew fails.
        result = result & delegate.updateWithNew();
        result = result & delegate.cleanupConfig();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.onFinish(result);
    }
}
