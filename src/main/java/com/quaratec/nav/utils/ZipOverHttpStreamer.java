/*
 * Downloads a zip with an HTTP GET and extracts it while it arrives. The response body is wrapped
 * in a CountingInputStream and passed to ZipContentsWriter. The notifier first receives the
 * content length through onZipOppened and may decline. After that it receives the per-entry and
 * progress callbacks. progress and size read the counters that stream() sets.
 */
package com.quaratec.nav.utils;

import com.quaratec.license.utils.CountingInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZipOverHttpStreamer {
	public interface ProcessingNotifier extends ZipContentsWriter.ProcessingNotifier {
		boolean onZipOppened(long size);
	}
	String m_url;
	File m_dest;
	long m_bytes_position;
	long m_total_bytes;
	ProcessingNotifier m_notify;
	CountingInputStream m_input;
	
	public ZipOverHttpStreamer(String url, File dest, ProcessingNotifier notify) {
		m_url = url;
		m_dest = dest;
		m_bytes_position = 0;
		m_total_bytes = 0;
		m_notify = notify;
		m_input = null;
	}

	public boolean stream() throws IOException {
		InputStream iStream;
		HttpGet request = new HttpGet(m_url);
		request.addHeader("Accept", "*/*");
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setBooleanParameter(
				ClientPNames.HANDLE_REDIRECTS, true);
		HttpResponse response;
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			throw new IOException(e.getMessage());
		}
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 is accepted; redirects were already followed by the client because of the
			// parameter above.
			if (statusCode != 200) {
				throw new IOException("HTTP status: " + statusCode);
			}

			// HttpEntity reports -1 here when the server sends no Content-Length, and that value
			// is passed to onZipOppened and returned by size().
			m_total_bytes = response.getEntity().getContentLength();

			if(m_notify.onZipOppened(m_total_bytes)) {
				iStream = response.getEntity().getContent();
				m_input = new CountingInputStream(iStream);
			}
			else {
				// Declining returns before any body is read; the finally block still shuts the
				// connection down.
				return false;
			}
			ZipContentsWriter writer = new ZipContentsWriter(m_input, m_notify);
			return writer.writeTo(m_dest);
		} finally {
			// Runs on success, error and decline, releasing the connection after extraction has
			// finished reading the body.
			client.getConnectionManager().shutdown();
		}
	}
	public long progress() {
		return m_input == null ? 0 : m_input.getBytesRead();
	}
	public long size() {
		return m_total_bytes;
	}
}
