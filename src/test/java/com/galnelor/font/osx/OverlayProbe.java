package com.galnelor.font.osx;

import com.galnelor.air.video.CliServer;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.server.SubtitleServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the server through Cli with the subtitle font given as the argument, asks its overlay
 * server for the cue of a subtitle beside a clip and prints "overlay <drawn pixels> <hash>".
 * The JVM's font manager is made first: on Linux, loading libawt sets sun.font.fontmanager to the
 * X11 one, so a manager named on the command line is only taken when asked for before that.
 */
public class OverlayProbe {
    public static void main(String[] args) throws Exception {
        Class.forName("sun.font.FontManagerFactory").getMethod("getInstance").invoke(null);
        CliServer server = CliServer.start("subtitles.font=" + args[0], "subtitles.fontsize=30");
        File video = new File(server.videos, "a.mp4");
        Files.write(new File(server.videos, "a.srt").toPath(), "1\n00:00:01,000 --> 00:00:04,000\nHello Wg\n".getBytes("UTF-8"));
        Registry.get().getSubtitleStateManager().conversionBegin("font", video.getPath(), null);
        SubtitleServer subtitles = Registry.get().getSubtitleServer();
        for (int i = 0; i < 100 && subtitles.getPort() == -1; i++) {
            Thread.sleep(50);
        }
        try (Socket socket = new Socket("127.0.0.1", subtitles.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.writeInt(4);
            out.write("font".getBytes("UTF-8"));
            out.writeInt(640);
            out.writeInt(360);
            out.writeInt(2000);
            out.flush();
            in.readInt();
            if (in.readInt() != 1) {
                // the server's threads would keep this JVM alive after an exception
                System.out.println("no overlay");
                System.exit(1);
            }
            in.readInt();
            in.readInt();
            byte[] abgr = new byte[in.readInt() * in.readInt() * 4];
            in.readFully(abgr);
            int drawn = 0;
            for (int i = 0; i < abgr.length; i += 4) {
                drawn += abgr[i] != 0 ? 1 : 0;
            }
            System.out.println("overlay " + drawn + " " + Arrays.hashCode(abgr));
        }
        System.exit(0);
    }
}
