/*
 * Steps CleanupAfterUpdate runs in order, plus its completion callback.
 */
package com.quaratec.nav.distrib;

public interface CleanupAfterUpdateDelegate {
    boolean updateWithNew();

    boolean cleanupConfig();

    void onFinish(boolean result);
}
