/*
 * Serves HTTP Live Streaming playlists and transport-stream segments for playbacks held by the
 * statically set LivePlaybackService. An index_<id>.m3u8 request without a q parameter gets a
 * master playlist with one entry per allowed quality. With q it gets the media playlist for that
 * quality. A segment_<id>_<q>_part<n>.ts request streams that segment as video/MP2T. Unknown ids
 * get 404, and URIs under neither prefix get no response from this filter and are not passed down
 * the chain.
 */
package com.galnelor.air.video.v0240.playback.live;

import com.galnelor.air.video.common.ff.live2.QualitySettings;
import com.galnelor.air.video.common.live3.LivePlaybackState;
import com.galnelor.air.video.common.live3.Segment;
import com.galnelor.air.video.common.util.Streamer;
import com.galnelor.air.video.v0240.conversion.ConversionRequest;
import com.galnelor.common.util.NetworkUtil;

import java.io.ByteArrayInputStream;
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

	public static final String PREFIX = "/live-playback-2.4.0/";
	public static final String INDEX_PREFIX_RELATIVE = "index_";
	public static final String INDEX_PREFIX = PREFIX + INDEX_PREFIX_RELATIVE;
	/**
	 * Matched against the whole URI, which excludes the query string; the id may not contain a
	 * dot, so "/live-playback-2.4.0/index_abc.m3u8" gives the id "abc".
	 */
	public static final String INDEX_REGEXP = "/live-playback-2.4.0/index_([^\\.]+)\\.m3u8";
	public static final String SEGMENT_PREFIX_RELATIVE = "segment_";
	public static final String SEGMENT_PREFIX = PREFIX + SEGMENT_PREFIX_RELATIVE;
	/**
	 * The first group is greedy, so "segment_x_y_64a_part2.ts" gives id "x_y", quality "64a" and
	 * part 2.
	 */
	public static final String SEGMENT_REGEXP = "/live-playback-2.4.0/segment_([^\\.]+)_([^\\.]+)_part(\\d+)\\.ts";


	public LivePlaybackFilter() {
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	static void setLivePlaybackService(LivePlaybackService playbackService) {
		LivePlaybackFilter.livePlaybackService = playbackService;
	}

	private boolean isLocal(ServletRequest request) {
		String address = request.getRemoteAddr();
		// Decides between the local and remote quality lists and the allowed bitrate set.
		return NetworkUtil.isLocalNetworkAddress(address);
	}

	/**
	 * Writes one EXT-X-STREAM-INF line with the quality's bandwidth and one relative index URL for
	 * each quality the request allows. A null state writes nothing, and the init request must be a
	 * ConversionRequest for the cast to work.
	 */
	private void writeAlternateStreamsIndex(LivePlaybackState state, ServletRequest request, ServletResponse response) throws IOException {
		if (state == null) {
			return;
		}
		ConversionRequest conversionRequest = (ConversionRequest) state.getInitRequest();
		response.getWriter().println("#EXTM3U");
		List<QualitySettings> settings;
		boolean local = isLocal(request);
		if (local) {
			settings = QualitySettings.getSettings();
		} else {
			settings = QualitySettings.getRemoteSettings();
		}
		Set<String> bitrates = conversionRequest.getAllowedBitrates(!local);
		for (QualitySettings s : settings) {
			String fix = state.getInitRequest().getMetaData() != null ? state.getInitRequest().getMetaData().get("suppressBitrateFix") : null;
			// Quality "64a" is left out when more than one bitrate is allowed, unless the metadata
			// sets suppressBitrateFix to "true"; if 64a is the only bitrate allowed, it is listed.
			if (("true".equals(fix) || !s.getName().equals("64a") || bitrates.size() <= 1)
					&& bitrates.contains(s.getName())) {
				// For example, "index_abc.m3u8?q=64a" for conversion id abc, which the client
				// resolves against this playlist's own URL.
				String url = INDEX_PREFIX_RELATIVE + state.getConversionId()+".m3u8"+"?q="+s.getName();
				response.getWriter().println("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+s.getBandwidth());
				response.getWriter().println(url);
				if (local && isAppleTV(request)) {
					break; // a local Apple TV gets only the first stream
				}
			}
		}

	}
	private static boolean writeIndexToStdOut() {
		return false;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String uri = httpRequest.getRequestURI();
		// Dispatch is by plain prefix; a URI under a prefix that fails the full regex gets nothing
		// written.
		if (uri.startsWith(INDEX_PREFIX)) {
			Pattern pattern = Pattern.compile(INDEX_REGEXP);
			Matcher matcher = pattern.matcher(uri);
			if (matcher.matches()) {
				String playbackId = matcher.group(1);
				// Whether q is present decides between the media playlist and the master playlist.
				String q = request.getParameter("q");

				LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
				response.setContentType("application/vnd.apple.mpegurl");
				if (q != null) {
					if (state != null) {
						httpResponse.addHeader("Content-Disposition", "inline; filename="+INDEX_PREFIX_RELATIVE+playbackId+".m3u8;");

						// The playlist's segment names are built from this prefix and the ".ts"
						// suffix so that a later segment request can be parsed back by
						// SEGMENT_REGEXP.
						String prefix = SEGMENT_PREFIX_RELATIVE+playbackId+"_"+q+"_part";
						state.writeIndex(response.getWriter(), prefix, ".ts");

						if (writeIndexToStdOut()) {
							PrintWriter writer = new PrintWriter(System.out);
							state.writeIndex(writer, prefix, ".ts");
							writer.flush();
						}
					} else {
						httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
					}
				} else if (state != null) {
					// Without q the master list is written.
					writeAlternateStreamsIndex(state, request, response);
				} else {
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
		} else if (uri.startsWith(SEGMENT_PREFIX)) {
			Pattern pattern = Pattern.compile(SEGMENT_REGEXP);
			Matcher matcher = pattern.matcher(uri);
			if (matcher.matches()) {
				String playbackId = matcher.group(1);
				String q = matcher.group(2);
				// The regex allows only digits here.
				Integer index = Integer.valueOf(matcher.group(3));

				LivePlaybackState state = livePlaybackService.getPlayback(playbackId);
				if (state == null) {
					httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				try {
					boolean isAppleTV = isAppleTV(httpRequest);
					// The Apple TV flag is passed to both the segment lookup and the blocking
					// read; a null segment sends no body and no error status.
					Segment segment = state.getSegment(q, index, isAppleTV);
					if (segment != null) {
						byte[] data = segment.getDataBlocking(isAppleTV);
						// An empty segment is reported to the state but is still streamed as zero
						// bytes.
						if (data.length == 0) {
							state.hadZeroLengthSegment();
						}
						ByteArrayInputStream is = new ByteArrayInputStream(data);
						// The length comes from getData once the blocking read has returned.
						Streamer streamer = new Streamer(is, segment.getData().length, SEGMENT_PREFIX_RELATIVE+playbackId+"_part"+index+".ts", "video/MP2T", httpRequest, httpResponse);
						streamer.stream();
						response.flushBuffer();
					}
				} catch (Exception e) {
					// Exceptions whose message or class name contains "eof", in any case, are
					// dropped silently. All others are printed and, unless the reply has begun,
					// answered with a server error.
					final String eofNeedle = "eof";
					String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
					if (!msg.contains(eofNeedle) && !e.getClass().getName().toLowerCase().contains(eofNeedle)) {
						// suppress eofs
						e.printStackTrace();
						if (!response.isCommitted()) {
							httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
					}
				}
			}
		}

	}

	/**
	 * @param request
	 * @return true if the user agent is Apple TV.
	 */
	private boolean isAppleTV(ServletRequest request) {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		String userAgent = httpRequest.getHeader("User-Agent");
		// Matched case-insensitively on the substring "apple tv", so a header of "AppleTV" without
		// the space does not count.
		return userAgent != null && userAgent.toLowerCase().contains("apple tv");
	}

	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

}
