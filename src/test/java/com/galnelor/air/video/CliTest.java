/*
 * Starts the server through CliServer with a password and a configured port that an open socket
 * keeps busy. It then checks that the server moved to a nearby port, that requests without the
 * password digest are refused and requests with it list the single root folder, and what the /pin
 * endpoint returns.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.client.ClientException;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.v0240.model.BrowseRequest;
import com.galnelor.air.video.v0240.model.FolderContent;
import com.galnelor.air.video.v0240.model.Item;
import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.*;

public class CliTest {
    @Test
    public void startsOnNextFreePortWithPasswordAndFolders() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            CliServer server = CliServer.start("server.port=" + taken.getLocalPort(), "password=secret");
            // With the taken port at 50000, any port from 50001 to 50040 passes.
            assertTrue(server.port > taken.getLocalPort() && server.port <= taken.getLocalPort() + 40);

            try {
                // The cast makes null a single argument instead of a null varargs array.
                server.client(240).invoke("browseService", "getItems", (Object) null);
                fail("no digest");
            } catch (ClientException.InvalidPasswordException expected) {
            }
            // The client sends the SHA-1 digest of the configured password, not the password
            // itself.
            FolderContent roots = (FolderContent) server.client(240).setPasswordDigest(PasswordDigest.getSHA1("secret"))
                    .invoke("browseService", "getItems", new BrowseRequest());
            assertEquals(1, roots.getItems().size());
            assertEquals("Videos", ((Item) roots.getItems().get(0)).getName());

            try (InputStream in = new URL(server.url("/pin")).openStream()) {
                // The whole body, read as UTF-8, must be exactly "Unknown".
                assertEquals("Unknown", new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }
}
