/*
 * HTTP endpoint for HLS live playback. Index URIs return either a master playlist that lists one
 * variant per allowed quality, or, when a "q" parameter is present, that variant's segment
 * playlist. Segment URIs return one transport-stream segment. The segment is buffered fully before
 * it is sent. Playback state is looked up in the LivePlaybackService that registers itself in the
 * static field, so that service must be constructed before requests arrive.
 */
package com.galnelor.air.video.v0221.playback.live;

import com.galnelor.air.video.common.ff.live2.QualitySettings;
import com.galnelor.air.video.common.live2.LivePlaybackState;
import com.galnelor.air.video.common.live2.Segment;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0221.conversion.ConversionRequest;
import com.galnelor.common.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LivePlaybackFilter implements Filter {

	private static LivePlaybackService livePlaybackService;

	public static final String PREFIX = "/live-playback-2.2.1/";

	/**
	 * The relative prefixes are used inside playlists, so clients resolve entries against the
	 * playlist's own URL.
	 */
	public static final String INDEX_PREFIX_RELATIVE = "index_";
	public static final String INDEX_PREFIX = PREFIX + INDEX_PREFIX_RELATIVE;
	/**
	 * Matches "/live-playback-2.2.1/index_abc.m3u8" with "abc" as group 1; any query string is
	 * outside getRequestURI.
	 */
	public static final String INDEX_REGEXP = INDEX_PREFIX + "([^\\.]+)\\.m3u8";
	public static final String SEGMENT_PREFIX_RELATIVE = "segment_";
	public static final String SEGMENT_PREFIX = PREFIX + SEGMENT_PREFIX_RELATIVE;
	/**
	 * "/live-playback-2.2.1/segment_abc_512_part7.ts" gives id "abc", quality "512" and index 7;
	 * the groups exclude dots but allow underscores.
	 */
	public static final String SEGMENT_REGEXP = SEGMENT_PREFIX + "([^\\.]+)_([^\\.]+)_part(\\d+)\\.ts";

	public void destroy() {
	}

	static void setLivePlaybackService(LivePlaybackService playbackService) {
		LivePlaybackFilter.livePlaybackService = playbackService;
	}

	private boolean isLocal(ServletRequest request) {
		String address = request.getRemoteAddr();
		return NetworkUtil.isLocalNetworkAddress(address);
	}

	/**
	 * Builds the master playlist. The quality table differs for local and remote clients, and the
	 * init request's allowed bitrates filter it.
	 */
	private void writeAlternateStreamsIndex(LivePlaybackState state,
		ServletRequest request, ServletResponse response) throws IOException {
		ConversionRequest conversionRequest = (ConversionRequest)state.getInitRequest();
		response.getWriter().println("#EXTM3U");
		boolean local = isLocal(request);
		List<QualitySettings> settings = local ? QualitySettings.getSettings() : QualitySettings
			.getRemoteSettings();
		Set<String> bitrates = conversionRequest.getAllowedBitrates(!local);
		for (QualitySettings s : settings) {
			// Outside demo mode this is reset to false, so it only adds the "64a" entry for remote
			// clients on Linux while a demo is running.
			boolean forceLinux64a = Registry.get().getSystem() == Registry.System.LINUX
				&& !isLocal(request) && s.getName().equals("64a");

			// only forced in demo mode
			if (!LivePlaybackService.isDemo()) {
				forceLinux64a = false;
			}

			if (!bitrates.contains(s.getName()) && !forceLinux64a) {
				continue;
			}
			// Each variant points back at the index URI, with its quality name in "q", which
			// doFilter then routes to the segment playlist.
			String url = INDEX_PREFIX_RELATIVE + state.getConversionId() + ".m3u8" + "?q=" + s.getName();
			response.getWriter().println("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + s.getBandwidth());
			response.getWriter().println(url);
		}
	}

	/**
	 * Returns a constant false, so the stdout copy of the index is never written.
	 */
	private static boolean writeIndexToStdOut() {
		return false;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
		FilterChain chain) throws IOException, ServletException {
		HttpServletRequest servletRequest = (HttpServletRequest)request;
		HttpServletResponse servletResponse = (HttpServletResponse)response;
		String uri = servletRequest.getRequestURI();
		boolean local = isLocal(servletRequest);
		if (uri.startsWith(INDEX_PREFIX)) {
			// The pattern is compiled on every request.
			Pattern pattern = Pattern.compile(INDEX_REGEXP);
			Matcher matcher = pattern.matcher(uri);
			if (matcher.matches()) {
				String playbackId = matcher.group(1);
				String q = request.getParameter("q");
				LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
				response.setContentType("application/vnd.apple.mpegurl");
				// A "q" parameter selects a single variant playlist, whose segment names encode
				// the id, the quality and a part number.
				if (q != null) {
					if (state != null) {
						servletResponse.addHeader("Content-Disposition",
							"inline; filename=index_" + playbackId + ".m3u8;");
						// For example, "segment_abc_512_part", so the index writer produces names
						// that the segment regexp accepts.
						String prefix = SEGMENT_PREFIX_RELATIVE + playbackId + "_" + q + "_part";
						state.getSegmentManager(q, local).writeIndex(response.getWriter(), prefix, ".ts");
						if (LivePlaybackFilter.writeIndexToStdOut()) {
							PrintWriter pw = new PrintWriter(System.out);
							state.getSegmentManager(q, local).writeIndex(pw, prefix, ".ts");
							pw.flush();
						}
					}
					else {
						servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
				}
				else if (state != null) {
					writeAlternateStreamsIndex(state, request, response);
				}
				else {
					servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
				// A matched index URI returns here; a URI that does not match falls to the end
				// without writing anything.
				return;
			}

		}
		else if (uri.startsWith(SEGMENT_PREFIX)) {
			Pattern pattern = Pattern.compile(SEGMENT_REGEXP);
			Matcher matcher = pattern.matcher(uri);
			if (matcher.matches()) {
				String playbackId = matcher.group(1);
				String q = matcher.group(2);
				// Part numbers are digits only, but a value beyond int range would throw here,
				// outside the try.
				Integer index = Integer.valueOf(matcher.group(3));
				LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
				if (state != null) {
					try {
						Segment segment = state.getSegmentManager(q, local).getSegment(index);
						if (segment != null) {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							// Polls every 20 ms, appending what getData returns, and reads once
							// more after the segment is finished to collect the last data.
							while (!segment.isFinished()) {
								os.write(segment.getData());
								Thread.sleep(20);
							}
							os.write(segment.getData());
							byte[] data = os.toByteArray();
							// Buffering first makes the exact length known before any byte is
							// sent.
							response.setContentLength(data.length);
							response.getOutputStream().write(data);
							response.flushBuffer();
						}
						// A segment that does not exist leaves the response empty instead of
						// sending an error.
						return;
					}
					catch (Exception e) {
						String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
						// Errors whose message or class name contains "eof" are dropped silently;
						// all others are printed and become a 500.
						if (!(message.contains("eof") || e.getClass().getName().toLowerCase().contains("eof")))
						{
							e.printStackTrace();
							// The status cannot be changed once output is committed, so the error
							// is sent only while that is still possible.
							if (!response.isCommitted()) {
								servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							}
						}
					}
				}
				else {
					servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}
}
