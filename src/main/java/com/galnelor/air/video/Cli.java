/*
 * Command-line entry point that runs the server on Linux, configured from a properties file. It
 * loads the file, registers the serializable model classes, and builds a Linux Registry that it
 * makes the shared instance. It then starts the server and Bonjour, sets the converter tool paths
 * and the optional password, installs a shutdown hook, and marks the registry initialized. Only
 * after that does it set up actions, subtitles, shared folders, the optional demo and the
 * thumbnail timeout.
 */
package com.galnelor.air.video;

import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.common.folder.FolderManager;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.log.LoggerManager;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class Cli {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: java -jar AirVideoServerLinux.jar <property-file>");
            return;
        }
        Properties props = new Properties();
        // Turns the path into a file URL and opens it. Any failure, such as a missing file or bad
        // syntax, prints the error and returns before anything starts.
        try (InputStream s = new File(args[0]).toURI().toURL().openStream()) {
            props.load(s);
        } catch (Exception e) {
            System.out.println("Error loading properties: " + e.getLocalizedMessage());
            e.printStackTrace();
            return;
        }
        // Registers the model classes before any server component is created.
        Initializer.init();
        LoggerManager.getInstance().setDebug(true);
        Registry registry = new Registry(Registry.System.LINUX, null);
        Registry.set(registry);
        // Defaults to port 45631 when the property is absent. A non-numeric value makes
        // Integer.valueOf throw and ends main.
        String port = props.getProperty("server.port", "45631");
        registry.getServerManager().setDefaultPort(Integer.valueOf(port));
        registry.getServerManager().start();
        registry.getBonjour().register();
        registry.getConverterSettings().setFFMpegPath(props.getProperty("path.ffmpeg"));
        registry.getConverterSettings().setMuxerPath(props.getProperty("path.mp4creator"));
        registry.getConverterSettings().setFaacPath(props.getProperty("path.faac"));
        String password = props.getProperty("password");
        // An absent or empty password leaves the password manager as it is.
        if (password != null && password.length() > 0) {
            registry.getPasswordManager().setPasswordDigest(PasswordDigest.getSHA1(password));
        }
        // As the desktop app's ServerControl.quit does: the queue saved so far stays on disk when
        // the server is stopped, and a running item starts again at the next start.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> registry.getConversionQueue().quit()));
        registry.initialized();
        registry.getActionManager().init(false, false);
        registry.getSubtitleStateManager().setDefaultEncoding(props.getProperty("subtitles.encoding"));
        String font = props.getProperty("subtitles.font");
        if (font != null && font.length() > 0) {
            registry.getSubtitleRenderer().setFontFamilyName(font);
        }
        String fontSize = props.getProperty("subtitles.fontsize");
        if (fontSize != null && fontSize.length() > 0) {
            registry.getSubtitleRenderer().setFontSize(Integer.valueOf(fontSize));
        }
        registry.getSubtitleStateManager().setDisableEmbeddedSubtitlesIfNoLanguageMatches(false);
        // Each entry has the form "name:path", entries separated by commas
        String folders = props.getProperty("folders");
        // The folders property must be present, because split is called on it directly.
        String parts[] = folders.split(",");
        for (String part : parts) {
            String[] s = part.split(":");
            // Only entries with exactly one colon are used. For example, "Movies: /srv/movies"
            // gives the name "Movies" and the path "/srv/movies". The id is the unsalted SHA-1 of
            // the trimmed path, so the same path always gets the same id. An entry with a second
            // colon, or with none, is skipped.
            if (s.length == 2) {
                String id = PasswordDigest.getSHA1noSalt(s[1].trim());
                String name = s[0].trim();
                String folder = s[1].trim();
                registry.getFolderManager().getFolders().add(new FolderManager.Folder(FolderManager.Folder.Type.FILE_SYSTEM, id, name, folder));
            }
        }
        String demoPath = props.getProperty("demo.path");
        String urlPrefix = props.getProperty("demo.url-prefix");
        // The demo starts only when both the path and the URL prefix are set.
        if (demoPath != null && urlPrefix != null) {
            initLiveConversionDemo(demoPath, urlPrefix);
        }
        String timeout = props.getProperty("thumbnailGenerationTimeout");
        if (timeout != null) {
            FFVideoSnapshotParser.setThumbnailGenerationTimeout(Integer.valueOf(timeout));
        }
    }

    private static void initLiveConversionDemo(String filePath, String urlPrefix) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        // Looks up livePlaybackService by name through the service registry, calls
        // initLivePlaybackDemo with the file path and URL prefix, and prints the returned string
        // as the URL.
        String res = (String) registry.invokeMethod(221, "livePlaybackService", "initLivePlaybackDemo", new Object[]{filePath, urlPrefix});
        System.out.println("\n\nDemo URL: " + res);
    }
}
