/*
 * Copies a whole input stream to an output stream by repeating 16384-byte StreamWriter steps until
 * a step copies nothing.
 */
package com.quaratec.nav.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streamer {
	public static void copy(InputStream in, OutputStream out) throws IOException {
		StreamWriter writer = new StreamWriter(16384);
		while (writer.write(in, out) != -1) {
		}
	}
}
