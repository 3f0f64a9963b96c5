package com.quaratec.nav.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream step by step
 */
public class StreamWriter {
	private final byte[] buffer;

	public StreamWriter(int step) {
		buffer = new byte[step];
	}

	/**
	 * Copies at most one step
	 * @return bytes copied, -1 at the end of the input
	 */
	public int write(InputStream in, OutputStream out) throws IOException {
		int total = 0;
		// Reads until the buffer is full or the input ends, so every step except the last writes a
		// whole buffer.
		while (total < buffer.length) {
			int len = in.read(buffer, total, buffer.length - total);
			if (len < 0)
				break;
			total += len;
		}
		// Nothing read means end of input, and nothing is written.
		if (total == 0)
			return -1;
		out.write(buffer, 0, total);
		return total;
	}
}
