/*
 * Receives AsyncZipExtractor's per-entry progress and its final success flag.
 */
package com.quaratec.nav.distrib;

public interface AsyncZipExtractorDelegate {
    void filesExtractFinished(boolean result);

    void filesExtractProgress(int percents, String name, String internalName);
}
