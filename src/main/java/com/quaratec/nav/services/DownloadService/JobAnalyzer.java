/*
 * Sends an HTTP HEAD request for a job's URL to learn its size before the download starts, and
 * records the outcome on the job. run reads the job through a weak reference and first checks
 * ConnectionManager readiness. On a 200 reply it stores the summed Content-Length and marks the
 * job ANALYZED. A 4xx reply cancels the job as an invalid URL, while 5xx replies and I/O failures
 * delay it with SERVER_ERROR.
 */
package com.quaratec.nav.services.DownloadService;

import com.quaratec.nav.utils.ConnectionManager;
import com.quaratec.nav.utils.LogWrap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

public final class JobAnalyzer implements Runnable {

  /**
   * Held weakly, so this runnable does not keep the job reachable; if the job is collected first,
   * get() returns null.
   */
  private WeakReference<Job> job;

  public JobAnalyzer(Job job) {
    this.job = new WeakReference<Job>(job);
  }

  private long getContentSize(URI uri) throws ClientProtocolException, IOException,
      BadRequest, ServerError {
    long result = 0;

    HttpClient client = ConnectionManager.getInstance().getHttpClient();

    HttpHead request = new HttpHead(uri);

    HttpResponse response = client.execute(request);

    final int status = response.getStatusLine().getStatusCode();

    // Other codes below 400, such as 204 or a 3xx redirect, fall through and return a size of 0.
    if (status == 200) {
      Header[] headers = response.getHeaders("Content-Length");
      for (Header header : headers) {
        try {
          // Every Content-Length header is added, so two headers of 100 each give 200; an
          // unparsable value is skipped.
          result += Long.valueOf(header.getValue());
        } catch (Exception exp) {
          // Failed to read one of the headers.
        }
      }
    } else if (status >= 400 && status < 500) {
      throw new BadRequest();
    } else if (status >= 500) {
      throw new ServerError();
    }

    return result;
  }

  public void run() {
    Job current = job.get();
    try {
      // Checked only when assertions are enabled; otherwise a null job fails on first use and the
      // NullPointerException handler only logs it.
      assert current != null;

      if (ConnectionManager.getInstance().ready()) {
        URI url = new URI(current.getUrl());
        long contentsize = getContentSize(url);

        current.setContentSize(contentsize);
        current.setStatus(Job.ANALYZED);
      } else {
        current.setReason(Job.NO_CONNECTION);
        current.setStatus(Job.DELAYED);
      }
    } catch (BadRequest br) {
      job.get().setReason(Job.INVALID_URL);
      job.get().setStatus(Job.CANCELED);
    } catch (ServerError se) {
      job.get().setReason(Job.SERVER_ERROR);
      job.get().setStatus(Job.DELAYED);
    } catch (IOException io) {
      LogWrap.w("JobAnalyzer", "", io);
      job.get().setReason(Job.SERVER_ERROR);
      job.get().setStatus(Job.DELAYED);
    } catch (NullPointerException exp) {
      LogWrap.w("JobAnalyzer","null",exp);
    } catch (Throwable th) {
      LogWrap.w("JobAnalyzer", "",th );
    }
  }

  private class BadRequest extends Exception {

    private static final long serialVersionUID = 3655025172191394563L;

  }

  private class ServerError extends Exception {

    private static final long serialVersionUID = 3655025172191394564L;

  }

}
