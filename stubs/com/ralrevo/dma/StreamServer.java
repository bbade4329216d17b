/*
 * Serves looped audio and listener statistics over HTTP on the loopback address only. Each stream
 * connection registers its client address on entry and drops it when writing fails or stop() ends
 * the loop. The stats page reads that same list under the same lock.
 */
package com.ralrevo.dma;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live stream's server, which is not rebuilt here: a small HTTP server on this
 * machine that the app's live-stream track points at. {@code /stream} serves an endless audio
 * stream (the bytes of one audio file, looped at the bitrate) and {@code /7.html} the server's
 * statistics as SHOUTcast servers give them: current listeners (its open stream connections),
 * status, peak (the most seen at once), max, unique listeners (client addresses among the open
 * connections), bitrate and song title; max, bitrate and song title are set when it starts.
 * <p>
 * Run: {@code java -cp target/classes com.ralrevo.dma.StreamServer PORT AUDIO_FILE [BITRATE] [TITLE]}
 */
public final class StreamServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final byte[] audio;
	private final int maxListeners;
	private final int bitrate;
	private final String songTitle;
	/** The client address of each open stream connection. */
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;
	private volatile boolean stopped;

	private StreamServer(int port, byte[] audio, int maxListeners, int bitrate, String songTitle) throws IOException {
		this.audio = audio;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::stats);
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the port of this machine that streams the audio bytes, looped.
	 *
	 * @param bitrate the stream's bitrate in kbit/s, which also paces the stream
	 */
	public static StreamServer start(int port, byte[] audio, int maxListeners, int bitrate, String songTitle)
			throws IOException {
		StreamServer streamServer = new StreamServer(port, audio, maxListeners, bitrate, songTitle);
		streamServer.server.start();
		return streamServer;
	}

	/**
	 * Closes the port and every open connection.
	 */
	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Length 0: chunked, with no end.
			exchange.sendResponseHeaders(200, 0);
			// A tenth of a second of audio at a time.
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int position = 0;
			while (!stopped) {
				int count = Math.min(chunk, audio.length - position);
				out.write(audio, position, count);
				out.flush();
				position = (position + count) % audio.length;
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left, or the server stops.
		} finally {
			synchronized (this) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	private void stats(HttpExchange exchange) throws IOException {
		String values;
		synchronized (this) {
			// The stream status is always 1 here, while a SHOUTcast server reports 0 when no
			// source feeds it.
			values = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
					+ new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
		}
		byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + values
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: StreamServer PORT AUDIO_FILE [BITRATE] [TITLE]");
			System.exit(2);
		}
		int bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 64;
		String title = args.length > 3 ? args[3] : Paths.get(args[1]).getFileName().toString();
		start(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), 32, bitrate, title);
		System.out.println("Streaming " + args[1] + " at http://localhost:" + args[0] + "/stream");
	}
}
