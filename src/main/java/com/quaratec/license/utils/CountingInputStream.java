/*
 * Wraps a stream, counts the bytes that actually pass through it, and reports end of stream once a
 * non-negative length has been read. The one-argument constructor passes -1, which turns the limit
 * off.
 */
package com.quaratec.license.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read, and reads no more than the length it is given
 */
public class CountingInputStream extends FilterInputStream {
	private long bytesRead = 0;
	private final long length;

	public CountingInputStream(InputStream in) {
		this(in, -1);
	}

	public CountingInputStream(InputStream in, int length) {
		super(in);
		this.length = length;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		if (length >= 0 && bytesRead >= length)
			return -1;
		int b = super.read();
		if (b >= 0)
			bytesRead++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (length >= 0) {
			if (bytesRead >= length)
				return -1;
			// Clamps the request to what the limit still allows. With length 10 and 7 already
			// read, a request for 8 reads at most 3.
			len = (int) Math.min(len, length - bytesRead);
		}
		int n = super.read(b, off, len);
		if (n > 0)
			bytesRead += n;
		return n;
	}
}
