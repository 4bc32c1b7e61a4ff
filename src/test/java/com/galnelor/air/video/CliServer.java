package com.galnelor.air.video;

import com.galnelor.air.connect.client.Client;
import com.galnelor.air.video.common.registry.Registry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The server as a user starts it: Cli.main with a properties file, over a folder of short clips
 * made by Debian's ffmpeg. One per test JVM (surefire forks a JVM per test class).
 */
public class CliServer {
    /** Clips made once per build: a.mp4 (10 s), b.mkv (6 s, with an SRT track), broken.avi (text). */
    public static final File MEDIA = new File("target/test-media");

    public final File dir;
    public final File videos;
    public final int port;

    private CliServer(File dir, String... properties) throws Exception {
        this.dir = dir;
        videos = new File(dir, "videos");
        videos.mkdirs();
        for (String name : new String[]{"a.mp4", "b.mkv", "broken.avi"}) {
            Files.copy(media(name).toPath(), new File(videos, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File home = new File(dir, "home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        File props = new File(dir, "server.properties");
        try (Writer w = new FileWriter(props)) {
            w.write("server.port=45631\n");
            w.write("path.ffmpeg=" + new File("stubs/ffmpeg").getAbsolutePath() + "\n");
            w.write("subtitles.encoding=UTF-8\n");
            w.write("folders=Videos:" + videos.getAbsolutePath() + "\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        Cli.main(new String[]{props.getAbsolutePath()});
        port = Registry.get().getServerManager().getPort();
    }

    /** Starts the server in a new temporary folder; extra lines are added to its properties. */
    public static CliServer start(String... properties) throws Exception {
        return new CliServer(Files.createTempDirectory("server").toFile(), properties);
    }

    public Client client(int version) {
        return new Client().setRequestURL(url("/service")).setClientVersion(version);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** Runs ffmpeg, failing on a non-zero exit. */
    public static void ffmpeg(String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 4];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + String.join(" ", cmd));
        }
    }

    /** One of the clips, made on first use. */
    public static synchronized File media(String name) throws IOException, InterruptedException {
        File f = new File(MEDIA, name);
        if (f.exists()) {
            return f;
        }
        MEDIA.mkdirs();
        File tmp = new File(MEDIA, "tmp-" + name);
        if (name.equals("a.mp4")) {
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=10:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=10",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "mp4", tmp.getPath());
        } else if (name.equals("b.mkv")) {
            File srt = new File(MEDIA, "b.srt");
            Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:04,000 --> 00:00:05,000\nWorld\n".getBytes("UTF-8"));
            ffmpeg("-f", "lavfi", "-i", "testsrc=duration=6:size=320x180:rate=25", "-f", "lavfi", "-i", "sine=duration=6",
                    "-i", srt.getPath(), "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-c:a", "aac", "-c:s", "srt", "-metadata:s:s:0", "language=eng", "-f", "matroska", tmp.getPath());
        } else {
            Files.write(tmp.toPath(), "not a video\n".getBytes("UTF-8"));
        }
        Files.move(tmp.toPath(), f.toPath());
        return f;
    }
}
