package com.galnelor.air.video.common.server;

import javax.servlet.http.HttpServlet;

/**
 * Mapped on /* only so that Jetty builds a filter chain for every path; the filters answer every
 * request, so it is never reached.
 */
public class DummyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
}
