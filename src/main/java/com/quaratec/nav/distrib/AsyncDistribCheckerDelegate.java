/*
 * Callbacks of AsyncDistribChecker; onFail receives NO_STORAGE_CARD or CONNECTION_ERROR, and
 * onSuccess may receive an empty list.
 */
package com.quaratec.nav.distrib;

import com.quaratec.nav.services.DownloadService.Job;

import java.util.List;

public interface AsyncDistribCheckerDelegate {

    public static final int NO_STORAGE_CARD = 2;
    public static final int CONNECTION_ERROR = 3;

    void onSuccess(List<Job> list);

    void onFail(int errorCode);

    void removeComponents(List<String> names);

}
