package com.quaratec.nav.services.DownloadService;

/**
 * Implemented by anything that must react when a job's status changes.
 */
public interface JobListener {
    /**
     * Job notifies listeners about changing status.
     *
     * @param job Job which status has been changed.
     */
    void jobStatusUpdated(Job job);
}
