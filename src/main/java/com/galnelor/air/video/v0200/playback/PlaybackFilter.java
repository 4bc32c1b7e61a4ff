package com.galnelor.air.video.v0200.playback;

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

/**
 * Filter that streams a playback.
 */
public class PlaybackFilter implements Filter {

    /**
     * {@link PlaybackService} singleton instance that this filter uses.
     */
    private static PlaybackService playbackService;

    /**
     * Playback service URL prefix.
     */
    public static final String PREFIX = "/playback-2.0/";

    public void init(FilterConfig c) throws ServletException {
    }

    public void destroy() {
    }

    /**
     * Set the {@link PlaybackService} singleton instance for this filter to use.
     * @param s service instance.
     */
    public static void setPlaybackService(PlaybackService s) {
        // Static so the container-created filter can reach the service; the PlaybackService
        // constructor sets it.
        playbackService = s;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest rq = (HttpServletRequest) request;
        HttpServletResponse rs = (HttpServletResponse) response;
        String uri = rq.getRequestURI();
        // Everything after the prefix is the playback id, e.g. "/playback-2.0/abc.m4v" gives
        // "abc.m4v"; the request URI must start with the prefix.
        String id = uri.substring(PREFIX.length());
        // Decoded so escaped characters in the URI match the ids stored by PlaybackService.
        id = URLDecoder.decode(id, "utf-8");

        File f = playbackService.getFileForPlayback(id);
        // Unknown or closed ids, and files deleted since init, end the request here as not found.
        if (f == null || !f.exists()) {
            System.out.println("No item found for id " + id);
            rs.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        InputStream fin = new FileInputStream(f);

        Streamer str = new Streamer(fin, f.length(), f.getName(),
                "video/MP4V-ES", rq, rs);
        str.stream();
    }
}
