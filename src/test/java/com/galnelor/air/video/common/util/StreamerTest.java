/*
 * Starts an embedded Jetty server on a system-chosen loopback port. Its handler streams the
 * ten-byte DATA through Streamer for every request. The test checks the HTTP answers for a whole
 * GET and for Range requests. The closed flag records whether Streamer closed its input stream.
 * @Before builds a fresh server for each test and @After stops it.
 */
package com.galnelor.air.video.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

public class StreamerTest {

	private static final byte[] DATA = "0123456789".getBytes();

	/**
	 * Set by the handler's stream on close; each test instance starts with it false.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	private Server server;
	private int port;

	@Before
	public void startServer() throws Exception {
		server = new Server();
		SocketConnector connector = new SocketConnector();
		connector.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back after start.
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			public void handle(String target, HttpServletRequest rq, HttpServletResponse rs, int dispatch) {
				// Each request gets a new stream over the same bytes, so every range is served
				// from a stream that starts at offset 0.
				InputStream in = new ByteArrayInputStream(DATA) {
					@Override
					public void close() {
						closed.set(true);
					}
				};
				new Streamer(in, DATA.length, "a.mp4", "video/MP4V-ES", rq, rs).stream();
				((Request) rq).setHandled(true);
			}
		});
		server.start();
		port = connector.getLocalPort();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private HttpURLConnection get(String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/a.mp4").openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	/**
	 * Reads one byte at a time until -1, collecting the whole body.
	 */
	private static byte[] body(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void sendsWholeFileAndByteRanges() throws Exception {
		HttpURLConnection whole = get(null);
		assertEquals(200, whole.getResponseCode());
		assertEquals("video/MP4V-ES", whole.getContentType());
		assertEquals("10", whole.getHeaderField("Content-Length"));
		assertEquals("bytes", whole.getHeaderField("Accept-Ranges"));
		assertArrayEquals(DATA, body(whole));
		// After a full response, Streamer has closed the input stream.
		assertTrue(closed.get());

		// Ranges are inclusive: bytes 2 through 5 are four bytes, "2345".
		HttpURLConnection part = get("bytes=2-5");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
		assertEquals("4", part.getHeaderField("Content-Length"));
		assertArrayEquals("2345".getBytes(), body(part));

		// An open-ended range runs to the last byte, index 9 of 10.
		HttpURLConnection tail = get("bytes=7-");
		assertEquals(206, tail.getResponseCode());
		assertEquals("bytes 7-9/10", tail.getHeaderField("Content-Range"));
		assertArrayEquals("789".getBytes(), body(tail));
	}
}
