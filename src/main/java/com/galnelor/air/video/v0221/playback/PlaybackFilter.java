/*
 * Serves the file behind a playback id over HTTP. The id is the part of the request URI after
 * PREFIX. PlaybackService holds the map from id to file and puts itself into the static field here
 * when it is built. The filter therefore depends on that constructor having run before the first
 * request arrives.
 */
package com.galnelor.air.video.v0221.playback;

import com.galnelor.air.video.common.util.Streamer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlaybackFilter implements Filter {

	/**
	 * Static, so every filter instance shares the one service that was registered most recently;
	 * it stays null until a PlaybackService is constructed.
	 */
	private static PlaybackService playbackService;

	public static final String PREFIX = "/playback-2.2/";

	public void destroy() {
	}

	public static void setPlaybackService(PlaybackService playbackService) {
		PlaybackFilter.playbackService = playbackService;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest servletRequest = (HttpServletRequest)request;
		HttpServletResponse servletResponse = (HttpServletResponse)response;
		String uri = servletRequest.getRequestURI();
		// Assumes the URI begins with PREFIX; for example "/playback-2.2/abc.m4v" yields
		// "abc.m4v". Any context path in front would be left inside the id.
		String id = uri.substring(PREFIX.length());
		id = URLDecoder.decode(id, "utf-8");
		File file = playbackService.getFileForPlayback(id);
		// The file is null for ids that were never issued or were already closed, and both that
		// case and a missing file end in a 404.
		if (file != null && file.exists()) {
			InputStream stream = new FileInputStream(file);
			// The file length and name go to the streamer together with the request, and the
			// content type is fixed for every file.
			Streamer streamer = new Streamer(stream, file.length(), file.getName(), "video/MP4V-ES", servletRequest, servletResponse);
			streamer.stream();
		}
		else {
			System.out.println("No item found for id " + id);
			// The chain is never invoked, so this filter is the final handler for its URIs.
			servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}
}
