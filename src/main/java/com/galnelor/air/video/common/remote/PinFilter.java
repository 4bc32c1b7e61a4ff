/*
 * Servlet filter that answers each request with the latest server pin, which arrives through the
 * static PIN_CALLBACK. Until a pin arrives, the text "Unknown" is written.
 */
package com.galnelor.air.video.common.remote;

import com.galnelor.air.video.common.remote.action.ServerPinAction;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PinFilter implements Filter {

  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy() {
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
   * javax.servlet.FilterChain)
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // Writes the pin and returns without calling chain.doFilter, so the request goes no further
    // down the chain.
    response.getWriter().write(pin);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
   */
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  private static String pin = "Unknown";

  private static void setPin(String serverPin) {
    pin = serverPin;
  }

  /**
   * Implements ServerPinAction's callback interface. Each pin it receives replaces the static
   * value shared by every filter instance.
   */
  public static ServerPinAction.ServerPinCallback PIN_CALLBACK = new ServerPinAction.ServerPinCallback() {
    public void serverPinAvailable(String serverPin) {
      setPin(serverPin);
    }
  };
}
