package com.galnelor.air.video.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a file or a segment to the client. A request with "Range: bytes=first-last" gets only
 * that part with status 206, which is how the players on the phone read and seek.
 */
public class Streamer {

	/**
	 * Only the first range of the header is answered.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private static final int BUFFER_SIZE = 64 * 1024;

	private final InputStream in;
	private final long length;
	private final String fileName;
	private final String contentType;
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public Streamer(InputStream in, long length, String fileName, String contentType, HttpServletRequest request,
			HttpServletResponse response) {
		this.in = in;
		this.length = length;
		this.fileName = fileName;
		this.contentType = contentType;
		this.request = request;
		this.response = response;
	}

	/**
	 * The input is closed afterwards. An IOException, such as the client closing the connection,
	 * is thrown wrapped in a RuntimeException whose message names it.
	 */
	public void stream() {
		try {
			try {
				send();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void send() throws IOException {
		long first = 0;
		long last = length - 1;
		response.setHeader("Accept-Ranges", "bytes");

		String range = request.getHeader("Range");
		Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
		if (m != null && m.lookingAt() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
			if (m.group(1).length() == 0) {
				// "bytes=-n" asks for the last n bytes
				first = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				first = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0) {
					last = Math.min(last, Long.parseLong(m.group(2)));
				}
			}
			if (first > last) {
				response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				response.setHeader("Content-Range", "bytes */" + length);
				return;
			}
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}

		response.setContentType(contentType);
		// set as a header, since setContentLength takes an int and files may be larger
		response.setHeader("Content-Length", String.valueOf(last - first + 1));
		response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");

		skip(first);
		copy(last - first + 1);
	}

	private void skip(long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				if (in.read() < 0) {
					return;
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	private void copy(long count) throws IOException {
		OutputStream out = response.getOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		while (count > 0) {
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
			if (read < 0) {
				break;
			}
			out.write(buffer, 0, read);
			count -= read;
		}
	}
}
