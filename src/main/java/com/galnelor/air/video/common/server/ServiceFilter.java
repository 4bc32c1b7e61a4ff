/*
 * Extends the shared service filter with this app's password rule and a header on reports. Every
 * service except accessibilityTestService must present the stored password digest whenever one is
 * set. Each report is prefixed with the version label and computer name.
 */
package com.galnelor.air.video.common.server;

import com.galnelor.air.connect.filter.PasswordException;
import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.video.common.registry.Registry;

public class ServiceFilter extends com.galnelor.air.connect.filter.ServiceFilter {

    public void checkPassword(Request request) throws PasswordException {
        // This one service is checked without a password.
        if(!"accessibilityTestService".equals(request.getServiceName())) {
            String pw = Registry.get().getPasswordManager().getPasswordDigest();
            // A null or empty stored digest means no password is set, so the request passes.
            if (pw != null && pw.length() > 0 && !pw.equals(request.getPasswordDigest())) {
                throw new PasswordException();
            }
        }
    }

    protected String postProcessReport(String report) {
        String version = Registry.get().getVersionManager().getCurrentVersionLabel();
        String host = "Unknown";
        try {
            // Any failure, including an Error, leaves "Unknown" as the host.
            host = Registry.get().getBonjour().getComputerName();
        } catch (Throwable e) {
            // just ignore
        }
        // add the header to the report
        return version + " " + host + "\n" + report;
    }
}
