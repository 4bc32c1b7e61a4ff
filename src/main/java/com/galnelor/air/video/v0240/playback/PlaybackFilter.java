/*
 * Streams whole media files for playback ids issued by PlaybackService, using the service stored
 * in a static field that PlaybackService's constructor sets. The part of the request URI after
 * "/playback-2.4/" is URL-decoded into an id and resolved through the service's map. The file is
 * then streamed with content type video/MP4V-ES.
 */
package com.galnelor.air.video.v0240.playback;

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

	private static PlaybackService playbackService;
	
	public static void setPlaybackService(PlaybackService playbackService) {
		PlaybackFilter.playbackService = playbackService;
	}

	public static final String PREFIX = "/playback-2.4/";


	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String uri = httpRequest.getRequestURI();
		// The URI must begin with PREFIX; for example, "/playback-2.4/abc%20x.mp4" becomes "abc
		// x.mp4" after decoding.
		String id = uri.substring(PREFIX.length());
		id = URLDecoder.decode(id, "utf-8");
		
		File file = playbackService.getFileForPlayback(id);
		// An unknown id or a vanished file is logged and answered as not found. The chain is not
		// continued.
		if (file == null || !file.exists()) {
			System.out.println("No item found for id "+id);
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			InputStream is = new FileInputStream(file);
			// Streamer receives the file length and name along with the request and response; on
			// this branch the filter chain is not continued either.
			Streamer streamer = new Streamer(is, file.length(), file.getName(), "video/MP4V-ES", httpRequest, httpResponse);
			streamer.stream();
		}
		
	}

	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

}
