/*
 * Stand-in for the app's two servers, on 127.0.0.1:15123 (their names resolve there through
 * stubs/hosts):
 * - the licence server (POST /license/android) always refuses;
 * - the update server (POST /android) lists each component archive of the folder it is given, one
 *   line "name=version;size;url" each, from the archive's name "<name>-<version>.zip", and serves the
 *   archives (GET and HEAD /files/<file>) with Range, If-Unmodified-Since and 404.
 */
package com.quaratec.nav.start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
	public static final int PORT = 15123;
	private static final Pattern ARCHIVE = Pattern.compile("(.+?)-(-?\\d+)\\.zip");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static StandInServer running;

	/** The component archives served; none when null */
	public volatile File archives;
	/** What the licence server was last sent */
	public volatile String licenseRequest;
	/** The Range asked for last */
	public volatile String range;

	private final HttpServer server;

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
		server.createContext("/license/android", exchange -> {
			licenseRequest = new String(read(exchange.getRequestBody()), "UTF-8");
			reply(exchange, 403, "licence refused".getBytes());
		});
		server.createContext("/android", exchange -> {
			read(exchange.getRequestBody());
			reply(exchange, 200, catalog("http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/").getBytes());
		});
		server.createContext("/files/", this::serveFile);
		server.start();
	}

	/** Starts the server once; later calls give the running one */
	public static synchronized StandInServer start(File archives) throws IOException {
		if (running == null)
			running = new StandInServer();
		running.archives = archives;
		running.licenseRequest = null;
		running.range = null;
		return running;
	}

	/** Stops the server, as when it is down */
	public static synchronized void stop() {
		if (running != null)
			running.server.stop(0);
		running = null;
	}

	private String catalog(String base) {
		StringBuilder lines = new StringBuilder();
		File[] files = archives == null ? null : archives.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				Matcher m = ARCHIVE.matcher(file.getName());
				if (m.matches())
					lines.append(m.group(1)).append('=').append(m.group(2)).append(';').append(file.length())
							.append(';').append(base).append(file.getName()).append('\n');
			}
		}
		return lines.toString();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = archives == null ? null : new File(archives, name);
		if (file == null || name.contains("/") || !file.isFile()) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		String since = exchange.getRequestHeaders().getFirst("If-Unmodified-Since");
		if (since != null && file.lastModified() / 1000 > parseDate(since) / 1000) {
			reply(exchange, 412, new byte[0]);
			return;
		}
		long start = 0, end = file.length() - 1;
		int status = 200;
		range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty())
				end = Math.min(end, Long.parseLong(m.group(2)));
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
		}
		// A start past the file's end yields an empty 206 here; HTTP servers answer 416 instead.
		byte[] part = new byte[(int) Math.max(0, end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(part);
		}
		reply(exchange, status, part);
	}

	private static long parseDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(date).getTime();
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
