package com.galnelor.air.video.common.itunes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class OSXITunesInterface extends ITunesInterface {

    @Override
    public String addTrackCommand(String path, String playlistId) {
        // AppleScript string literals escape backslashes and quotes the same way; backslashes
        // first, so the ones put before quotes are not doubled.
        path = path.replace("\\", "\\\\");
        path = path.replace("\"", "\\\"");
        return super.addTrackCommand(path, playlistId);
    }

    /**
     * Writes the AppleScript to a temporary file and runs it with the osascript found on the
     * PATH, returning its trimmed output, or null on failure.
     */
    @Override
    public String executeCommand(String command) {
        File tmp = null;
        try {
            tmp = File.createTempFile("itunes", "-script.applescript");
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmp), "utf-8");
            writer.write(command);
            writer.close();

            ProcessBuilder builder = new ProcessBuilder("osascript", tmp.getAbsolutePath());
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process process = builder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            StringBuilder res = new StringBuilder();
            String s;
            while ((s = reader.readLine()) != null) {
                res.append(s);
                res.append("\n");
            }
            reader.close();
            process.waitFor();
            return res.toString().trim();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * ~/Music/iTunes/iTunes Library.xml, or the older "iTunes Music Library.xml" when only that
     * one exists.
     */
    @Override
    protected File getLibraryFile() {
        File folder = new File(new File(System.getProperty("user.home"), "Music"), "iTunes");
        File library = new File(folder, "iTunes Library.xml");
        File old = new File(folder, "iTunes Music Library.xml");
        if (!library.exists() && old.exists()) {
            return old;
        }
        return library;
    }
}
