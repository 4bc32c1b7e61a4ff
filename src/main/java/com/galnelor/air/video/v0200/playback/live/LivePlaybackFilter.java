package com.galnelor.air.video.v0200.playback.live;

import com.galnelor.air.video.common.ff.live1.FFLivePlayback;
import com.galnelor.air.video.common.live1.LivePlaybackState;
import com.galnelor.air.video.common.live1.SegmentManager;
import com.galnelor.air.video.common.util.Streamer;
import com.galnelor.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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

/**
 * Serves {@link SegmentManager} files for a particular playback.
 *
 */
public class LivePlaybackFilter implements Filter {

	/**
	 * Service that points to live playbacks.
	 */
	private static LivePlaybackService livePlaybackService;

	/**
	 * URL prefix.
	 */
	public static final String PREFIX = "/live-playback-2.0/";

	/**
	 * Index file URL prefix.
	 */
	public static final String INDEX_PREFIX = "/live-playback-2.0/index_";

	/**
	 * Index file URL regexp.
	 */
	public static final String INDEX_REGEXP = "/live-playback-2.0/index_([^\\.]+)\\.m3u8";

	/**
	 * Segment URL prefix.
	 */
	public static final String SEGMENT_PREFIX = "/live-playback-2.0/segment_";

	/**
	 * Segment URL regexp.
	 */
	public static final String SEGMENT_REGEXP = "/live-playback-2.0/segment_([^\\.]+)_part(\\d+)\\.ts";

	public void init(FilterConfig c) throws ServletException {
	}

	public void destroy() {
	}

	/**
	 * Set the {@link LivePlaybackService} singleton instance for this filter to use.
	 *
	 * @param s
	 *            service instance.
	 */
	static void setLivePlaybackService(LivePlaybackService s) {
		// Package-private; the LivePlaybackService constructor sets it.
		livePlaybackService = s;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest rq = (HttpServletRequest) request;
		HttpServletResponse rs = (HttpServletResponse) response;

		String uri = rq.getRequestURI();
		// string starts with live-playback-2.0/index_
		if(uri.startsWith(INDEX_PREFIX)) {
			// we should be servicing index file
			Pattern p = Pattern.compile(INDEX_REGEXP);
			// The id is everything between "index_" and the first dot, e.g.
			// "/live-playback-2.0/index_abc.m3u8" gives "abc"; URIs that don't match write
			// nothing.
			Matcher m = p.matcher(uri);
			if(m.matches()) {
				// index file
				String playbackId = m.group(1);
				LivePlaybackState pb = livePlaybackService.getPlayback(playbackId);
				if(pb == null) {
					// Unknown or closed playbacks are not found.
					rs.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// we need to block here until the index can be written or the playback has stopped.
				while (!pb.getSegmentManager().canWriteIndex() && !pb.getSegmentManager().isStopped()) {
					try {
						// Polls every 10 ms with no time limit; the wait ends only when the index
						// becomes writable or the segment manager reports stopped.
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						getLogger().logNewLine("LivePlaybackFilter thread interrupted!");
						// An interrupt ends the request without writing the index.
						return;
					}
				}

				rs.setContentType("text/plain");
				rs.addHeader("Content-Disposition", "inline; filename=index_" + playbackId + ".m3u8;");
				String segmentUrlPrefix = pb.getUrlPrefix();
				// writeIndex is given the part before the segment number and the ".ts" suffix;
				// together they give URLs like ".../segment_abc_part3.ts" that SEGMENT_REGEXP
				// matches.
				segmentUrlPrefix += SEGMENT_PREFIX + playbackId + "_part";
				pb.getSegmentManager().writeIndex(rs.getWriter(), segmentUrlPrefix, ".ts");
			}
		} else if(uri.startsWith(SEGMENT_PREFIX)) {
			Pattern p = Pattern.compile(SEGMENT_REGEXP);
			Matcher m = p.matcher(uri);
			if(m.matches()) {
				// segment file
				String playbackId = m.group(1);
				// The regexp guarantees digits only; a number beyond int range makes valueOf throw
				// NumberFormatException.
				Integer index = Integer.valueOf(m.group(2));

				LivePlaybackState pb = livePlaybackService.getPlayback(playbackId);
				if(pb == null) {
					rs.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				SegmentManager.Segment segment = pb.getSegmentManager().getSegmentAtIndex(index);
				// A null segment for this index ends the request with no body.
				if(segment != null) {
				    ByteArrayInputStream fin = new ByteArrayInputStream(segment.getData());
				    Streamer str = new Streamer(fin, segment.getData().length,
				            "segment_" + playbackId + "_part" + index + ".ts",
				            "video/MP2T", rq, rs);
				    str.stream();
				}
			}
		}


	}

	private static Logger getLogger() {
        return FFLivePlayback.getLogger();
    }
}
