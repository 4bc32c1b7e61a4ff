/*
 * Serves rendered subtitle images over TCP. The constructor starts a daemon listener that binds
 * the first free port from INITIAL_PORT and starts a daemon SocketThread for each connection. Each
 * thread loops: parseRequest reads one request, and handleOverlayRequest finds the subtitle for
 * that time through the Registry and renders it with the shared renderer. writeResponse then sends
 * the expiry and overlays back, and the loop ends when the client closes the stream.
 */
package com.galnelor.air.video.common.subtitle.server;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.SubtitleState;
import com.galnelor.air.video.common.subtitle.Subtitles;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class SubtitleServer {
	/**
	 * Reads exactly len bytes in chunks of at most 8192, looping because read may return fewer; an
	 * early end of stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream inputStream, int len) throws IOException {
		byte[] buffer = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = len;
		while (remaining > 0) {
			int n = inputStream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private static OverlayRequest parseRequest(DataInputStream inputStream) throws IOException {
		// Wire format, ints big-endian: id byte length, id bytes as UTF-8, then width, height and
		// timestamp; a length of zero or less reads no bytes and leaves the id null.
		int len = inputStream.readInt();
		String conversionId = null;
		if (len > 0) {
			byte[] data = readBytes(inputStream, len);
			conversionId = new String(data, "utf-8");
		}
		int width = inputStream.readInt();
		int height = inputStream.readInt();
		int timestamp = inputStream.readInt();
		return new OverlayRequest(conversionId, width, height, timestamp);
	}

	/**
	 * Sends the valid-until time, the overlay count, then each overlay's left, top, width, height
	 * and raw pixel bytes; a null list goes out as count 0.
	 */
	private static void writeResponse(DataOutputStream output, OverlayResponse response) throws IOException {
		// send data
		output.writeInt(response.getValidUntilTimestamp());
		if (response.getOverlays() != null) {
			output.writeInt(response.getOverlays().size());
			for (Overlay overlay : response.getOverlays()) {
				output.writeInt(overlay.getLeft());
				output.writeInt(overlay.getTop());
				output.writeInt(overlay.getWidth());
				output.writeInt(overlay.getHeight());
				overlay.checkDataSize();
				output.write(overlay.getData());
			}
		}
		else {
			output.writeInt(0);
		}
		output.flush();	
	}

	private Subtitles.Subtitle getSubtitleForTimestamp(String conversionId, int timestamp) {
		Subtitles.Subtitle result = null;
		SubtitleState state = Registry.get().getSubtitleStateManager().getSubtitleState(conversionId);
		if (state != null) {
			// Client times are milliseconds while Subtitles works in seconds, so 2500 looks up
			// 2.5; an unknown id yields null.
			result = state.getSubtitles().getSubtitleForTime(timestamp / 1000.0);
		}
		return result;	
	}

	public OverlayResponse handleOverlayRequest(OverlayRequest request) {
		OverlayResponse response = new OverlayResponse();
		Subtitles.Subtitle subtitle = getSubtitleForTimestamp(request.getConversionId(), request.getTimestamp());
		if (subtitle == null) {
			response.setValidUntilTimestamp(Integer.MAX_VALUE);
		}
		else {
			// Seconds back to milliseconds: valid until 12.345 is sent as 12345.
			response.setValidUntilTimestamp((int) (subtitle.getValidUntilTime() * 1000.0));
			try {
				if (subtitle.getLines() != null) {
					BufferedImage rendered = Registry.get().getSubtitleRenderer().renderSubtitle(subtitle.getLines(), request.getWidth());
					if (rendered != null) {
						DataBuffer dataBuffer = rendered.getData().getDataBuffer();
						// The cast holds for the renderer's TYPE_4BYTE_ABGR images, whose raster
						// stores four bytes per pixel in A, B, G, R order.
						DataBufferByte byteBuffer = (DataBufferByte) dataBuffer;
						Overlay overlay = new Overlay();
						overlay.setWidth(rendered.getWidth());
						overlay.setHeight(rendered.getHeight());
						// Centres the image 4 pixels above the frame bottom: a 1280x720 frame and
						// a 210x50 image give top 666 and left 535.
						overlay.setTop(request.getHeight() - overlay.getHeight() - 4);
						overlay.setLeft((request.getWidth() / 2) - (overlay.getWidth() / 2));
						overlay.setData(byteBuffer.getData());
						response.setOverlays(Arrays.asList(overlay));
					}
				}
			}
			catch(Throwable t) {
				// A render failure is only logged; the response still carries the expiry, with no
				// overlays.
				t.printStackTrace();
			}
		}				
		return response;
	}

	/** 
	 * Handles a socket client. Sends response for each request
	 */
	private class SocketThread extends Thread {
		private final Socket socket;

		public SocketThread(Socket socket) {
			super("Overlay Socket Thread");
			setDaemon(true);
			this.socket = socket;
		}

		@Override
		public void run() {
			DataInputStream inputStream = null;
			DataOutputStream outputStream = null;
			try {
				socket.setKeepAlive(true);
				inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				// Serves one request and one response at a time until the stream ends or an I/O
				// error occurs.
				while (true) {
					OverlayRequest request = parseRequest(inputStream);
					OverlayResponse response = handleOverlayRequest(request);
					writeResponse(outputStream, response);
				}
			}
			catch (EOFException eofException) {
				// expected
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignore) {}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ignore) {}
				}
			}
		}
	}

	private int port = -1;

	public int getPort() {
		return port;
	}

	private ServerSocket startServer(int initialPort) {
		// Tries up to 100 consecutive ports, 46631 to 46730 by default, recording the first that
		// binds in port; returns null if all fail.
		for (int p = initialPort; p < initialPort + 100; p++) {
			try {
				ServerSocket server = new ServerSocket(p);
				port = p;
				return server;
			}
			catch (IOException ioe) {
				// try the next port
			}
		}
		// no free port found
		return null;
	}

	private static final int INITIAL_PORT = 46631;
	
	private void startListener(int initialPort) {
		ServerSocket server = startServer(initialPort);
		while (true) {
			try {
				Socket socket = server.accept();
				new SocketThread(socket).start();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}		
	}
	
	public SubtitleServer() {
		// The listener gets its own daemon thread so the constructor returns at once and the
		// listener does not keep the JVM alive.
		Thread listener = new Thread("Subtitle Server Listener") {
			@Override
			public synchronized void run() {
				startListener(INITIAL_PORT);
			}
		};
		listener.setDaemon(true);
		listener.start();
	}
}
