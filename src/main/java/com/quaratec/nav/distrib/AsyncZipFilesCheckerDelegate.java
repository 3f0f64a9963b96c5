/*
 * Receives per-archive progress and the final result with the total entry count.
 */
package com.quaratec.nav.distrib;

public interface AsyncZipFilesCheckerDelegate {
    void filesCheckFinished(boolean result, int totalEntriesCount);

    void filesCheckProgress(int percents);
}
