/*
 * Downloads a job's URL into a ".part" file next to the final path, resumes from bytes already on
 * disk, and renames the file once the stream ends. run checks connectivity and skips the transfer
 * when the final file already exists. Otherwise it sends a GET, checks free space, maps the status
 * code through isPartial, and copies the body in 64 KiB steps until end of stream or thread
 * interruption. Each kind of failure gets its own handler that sets a reason and status (DELAYED,
 * CANCELED or RESTART) on the job, and finally releases the request and streams.
 */
package com.quaratec.nav.services.DownloadService;

import android.os.StatFs;

import com.quaratec.nav.utils.ConnectionManager;
import com.quaratec.nav.utils.LogWrap;
import com.quaratec.nav.utils.StreamWriter;
import com.quaratec.nav.utils.url.UrlToFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateUtils;

public final class JobWorker implements Runnable {

	private static final String TAG = "DownloadJobWorker";
	private static final String PART = ".part";
	/**
	 * 64 * 1024 = 65536 bytes, the step size handed to StreamWriter.
	 */
	private static final int DEFAULT_WRITE_STEP = 64 * 1024;

	private WeakReference<Job> job;

	public JobWorker(Job job) {
	    this.job = new WeakReference<Job>(job);
	}

	@SuppressWarnings("deprecation")
	private boolean haveFreeSpace(long estimated_size, String directory_name) {
		StatFs stat = new StatFs(directory_name);

		long availibleBlocks = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		// The int counts are widened to long before multiplying, so the product cannot overflow
		// int; for example, 1000 blocks × 4096 bytes gives 4,096,000 free bytes.
		long freespace = availibleBlocks * blockSize;

		return freespace >= estimated_size;
	}

	/**
	 * 200 means a full body that overwrites the part file, and 206 means a ranged body that is
	 * appended to it. 412 means the If-Unmodified-Since precondition failed. Any code not listed,
	 * including other 2xx and 3xx codes, raises UnexpectedResponceCode.
	 */
	private boolean isPartial(int status_code) throws BadRequest, ServerError,
			UnexpectedResponceCode, FileModified {
		boolean result;
		switch (status_code) {
		case 200:
			result = false;
			break;
		case 206:
			result = true;
			break;
		case 412:
			throw new FileModified();
		case 400:
		case 403:
		case 404:
			throw new BadRequest();
		case 500:
		case 503:
		case 504:
			throw new ServerError();
		default:
			throw new UnexpectedResponceCode();
		}

		return result;
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		File downloadedFile = null;
		HttpGet request = null;

		Job currentJob = job.get();
		try {
			// Connection check.
			if (!ConnectionManager.getInstance().ready()) {
				throw new NoConnection();
			}

			currentJob.setStatus(Job.RUNNING);
			final URI url = new URI(currentJob.getUrl());
			final UrlToFs urlToFs = new UrlToFs(url, currentJob.getLocalPath());
			final String filename = urlToFs.getLocalFilePath();
			final String filepart = urlToFs.getLocalFilePathWithPart(PART);
			final File tmpFile = new File(filename);
			// The final name exists only after a completed rename, so no request is sent and the
			// file length becomes the downloaded count.
			if (tmpFile.exists()) {
				// File have been downloaded completely
				currentJob.setDownloadedBytes(tmpFile.length());
				currentJob.setStatus(Job.DONE);
			} else {
				urlToFs.createLocalPath();

				long contentsize = currentJob.getContentSize();

				downloadedFile = new File(filepart);
				long downloaded = downloadedFile.length();
				// These are the bytes still needed; for example, a size of 10000 with 4000 already
				// in the part file gives 6000. With an unknown size of 0 the value is zero or
				// negative, so the space check passes.
				long estimated_size = contentsize - downloaded;

				// Create http request with headers including conditional
				HttpClient httpClient = ConnectionManager.getInstance()
						.getHttpClient();
				request = new HttpGet(url);
				// Resume headers are sent only when the part file holds data. The part file's
				// modification time lets the server answer 412 if the resource changed, and a part
				// file of 4000 bytes with a size of 10000 sends "bytes=4000-10000".
				if (downloaded > 0) {
					Date modifiedDate = new Date(downloadedFile.lastModified());
					request.addHeader("If-Unmodified-Since", DateUtils
							.formatDate(modifiedDate));
					request.addHeader("Range", String.format("bytes=%d-%d",
							downloaded, contentsize));
				}
				HttpResponse response = httpClient.execute(request);

				// Check free disk space
				if (!haveFreeSpace(estimated_size, urlToFs.getLocalDir())) {
					throw new ThereIsNoSpaceException();
				}

				// Determine responce status code
				boolean append = isPartial(response.getStatusLine()
						.getStatusCode());
				// The job's count is seeded with the bytes already on disk, so resumed progress
				// includes them.
				if (append && currentJob.getDownloadedBytes() == 0) {
					currentJob.setDownloadedBytes(downloaded);
				}
				// Start downloading file
				out = new FileOutputStream(downloadedFile, append);

				StreamWriter writer = new StreamWriter(DEFAULT_WRITE_STEP);
				in = new BufferedInputStream(response.getEntity().getContent());
				boolean done = false;
				// Thread.interrupted clears the flag. On interruption done stays false, so the
				// part file is kept and the status remains RUNNING.
				while (!Thread.interrupted() && !done) {
					int write_result = writer.write(in, out);
					// -1 marks end of stream, and positive results are passed to
					// setDownloadedBytes.
					done = write_result == -1;
					if (write_result > 0) {
						currentJob.setDownloadedBytes(write_result);
					}
				}
				// The stream must be closed before renaming; a rename failure is raised as an
				// IOException, which reaches the Throwable handler and cancels the job as UNKNOWN.
				out.close();

				if (done) {
					if (!downloadedFile.renameTo(new File(filename)))
						throw new IOException("Can not rename " + filepart);
					currentJob.setStatus(Job.DONE);
				}
			}
		} catch (NoConnection exp) {
			LogWrap.w(TAG, "No connection", exp);
			currentJob.setReason(Job.NO_CONNECTION);
			currentJob.setStatus(Job.DELAYED);
			return;
		} catch (ThereIsNoSpaceException exp) {
			LogWrap.e(TAG, "No space");
			currentJob.setReason(Job.NO_SPACE);
			currentJob.setStatus(Job.DELAYED);
			return;
		} catch (FileModified exp) {
			// Deleting the stale part file lets a RESTART begin from byte zero; if deletion fails,
			// the job is canceled instead.
			if (downloadedFile.delete()) {
				LogWrap.i(TAG, "filed deleted, restart " + downloadedFile.getAbsolutePath());
				currentJob.setStatus(Job.RESTART);
			} else {
				LogWrap.w(TAG,
						"Can not delte modified file " + downloadedFile.getAbsolutePath());
				currentJob.setStatus(Job.CANCELED);
			}
			return;
		} catch (RequestError exp) {
			LogWrap.w(TAG, String.format("Incorrect request %s ",
					currentJob.getUrl()), exp);
			// BadRequest cancels the job as INVALID_URL, ServerError delays it, and
			// UnexpectedResponceCode cancels it with SERVER_ERROR.
			if (exp instanceof BadRequest) {
				currentJob.setReason(Job.INVALID_URL);
				currentJob.setStatus(Job.CANCELED);
			} else if (exp instanceof ServerError) {
				currentJob.setReason(Job.SERVER_ERROR);
				currentJob.setStatus(Job.DELAYED);
			} else {
				currentJob.setReason(Job.SERVER_ERROR);
				currentJob.setStatus(Job.CANCELED);
			}
			return;
		} catch (URISyntaxException exp) {
			LogWrap.w(TAG, String.format("Incorrect URI %s ",
					currentJob.getUrl()), exp);
			currentJob.setReason(Job.INVALID_URL);
			currentJob.setStatus(Job.CANCELED);
			return;
		} catch (NullPointerException exp) {
			LogWrap.w(TAG, "Looks like there is no job ", exp);
			return;
		} catch (SocketException exp) {
			LogWrap.w(TAG, "No connection", exp);
			currentJob.setReason(Job.NO_CONNECTION);
			currentJob.setStatus(Job.DELAYED);
			return;
		} catch (Throwable exp) {
			LogWrap.w(TAG, "Thread exit abnormaly ", exp);
			currentJob.setReason(Job.UNKNOWN);
			currentJob.setStatus(Job.CANCELED);
		} finally {
			// When the response body was never opened, aborting the request releases its
			// connection.
			if (in == null && request != null)
				request.abort();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
				LogWrap.w(TAG, "Can not close streams " + e.toString());
			}
		}
	}

	private class ServerError extends RequestError {
		private static final long serialVersionUID = 3655025172191394563L;
	}

	/**
	 * A common base lets a single handler cover the three status-code failures thrown by
	 * isPartial.
	 */
	private class RequestError extends Exception {
		private static final long serialVersionUID = 7229316797212203227L;
	}

	private class UnexpectedResponceCode extends RequestError {
		private static final long serialVersionUID = 6297633995260077101L;
	}

	private class BadRequest extends RequestError {
		private static final long serialVersionUID = 4974782622637319687L;
	}

	private class NoConnection extends Exception {
		private static final long serialVersionUID = 8545099182472652893L;
	}

	/**
	 * Although it is an IOException, it has its own handler, which is listed before the
	 * SocketException and Throwable handlers.
	 */
	private class ThereIsNoSpaceException extends IOException {
		private static final long serialVersionUID = 8860967716632324599L;
	}

	private class FileModified extends Exception {
		private static final long serialVersionUID = 6306785862643143728L;
	}

}
