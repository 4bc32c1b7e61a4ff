/*
 * Finds, for Windows, the iTunes library XML and runs iTunes scripts through CScript.
 * addTrackCommand escapes the path and converts the playlist id before handing both to the
 * superclass. executeCommand writes the script to a temporary .js file, runs it, and returns its
 * UTF-16 output as one string. getLibraryFile first reads the library location from the iTunes
 * preferences plist through the nested parsers and the shared Result holder. If that gives
 * nothing, it falls back to a fixed path under the Music folder.
 */
package com.galnelor.air.video.common.itunes;

import com.galnelor.air.video.common.itunes.plist.DataParser;
import com.galnelor.air.video.common.itunes.plist.DictionaryParser;
import com.galnelor.air.video.common.itunes.plist.Parser;
import com.galnelor.air.video.common.itunes.plist.PropertyListParser;
import com.galnelor.air.video.common.itunes.plist.SimpleDictionaryParser;
import com.galnelor.air.video.common.util.win.SpecialFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.xerces.impl.io.UCSReader;

public class WindowsITunesInterface extends ITunesInterface {
    /**
     * Splits a hex id after its first 8 characters and parses each half as base-16, joined by a
     * colon; e.g. "0000000A00000010" becomes "10:16". Null passes through as null. A shorter id,
     * an empty tail, or non-hex text throws.
     */
    private String convertPlaylistId(String playlistId) {
        if (playlistId != null) {
            String head = playlistId.substring(0, 8);
            String tail = playlistId.substring(8);

            Long _head = Long.valueOf(head, 16);
            Long _tail = Long.valueOf(tail, 16);
            return _head + ":" + _tail;
        }
        return null;
    }

    @Override
    public String addTrackCommand(String path, String playlistId) {
        // Backslashes must be doubled before quotes are escaped; reversing the order would double
        // the backslash just added before each quote. For example, C:\a"b becomes C:\\a\"b.
        path = path.replace("\\", "\\\\");
        path = path.replace("\"", "\\\"");
        return super.addTrackCommand(path, convertPlaylistId(playlistId));
    }

    /**
     * Writes the script to a temporary file and runs it with CScript,
     * returning its trimmed output, or null on failure.
     */
    @Override
    public String executeCommand(String command) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File tmp = null;
        try {
            // The .js suffix lets CScript pick its script engine by file extension.
            tmp = File.createTempFile("itunes", "-script.js");
            OutputStream stream = new FileOutputStream(tmp);
            OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8");
            // write the text in Unicode format to the temporary file
            writer.write(command);
            // Closing flushes the script to disk before CScript reads it.
            writer.close();

            Runtime rt = Runtime.getRuntime();
            // //NoLogo keeps the CScript banner out of the text this method returns.
            Process process = rt.exec(new String[] {"CScript", "//NoLogo", "//U", tmp.getAbsolutePath()});

            // get the output stream of the process and wrap it in a buffered
            // Reader. CScript //U writes Unicode output, so we need to use a
            // special reader
            inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new UCSReader(inputStream, UCSReader.UCS2LE));

            StringBuilder res = new StringBuilder();

            String s;
            // readLine returns null only once CScript closes its output. Each line is
            // re-terminated with "\n", and the final trim drops the last one, so no output gives
            // "".
            while ((s = reader.readLine()) != null) {
                res.append(s);
                res.append("\n");
            }

            return res.toString().trim();
        }
        catch (Exception e) {
            // Any failure, from creating the file, starting the process or reading its output, is
            // printed and reported as null.
            e.printStackTrace();
            return null;
        }
        finally {
            // The temporary script is removed on every path, and a failed delete is ignored.
            if (tmp != null) {
                try {
                    tmp.delete();
                }
                catch (Exception e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Filled in by UserPreferencesParser; libraryLocation stays null when the preferences hold no
     * matching key.
     */
    static class Result {
        String libraryLocation;
    }

    /**
     * Parses the "User Preferences" dictionary. Only keys beginning with "iTunes Library XML
     * Location" get a parser, and every other key returns null, so PropertyListParser skips its
     * value.
     */
    static class UserPreferencesParser extends DictionaryParser {
        Result result;

        public UserPreferencesParser(Result result) {
            this.result = result;
        }

        @Override
        public Parser parserForKey(String key, ValueType valueType) {
            if (key.startsWith("iTunes Library XML Location")) {
                return new DataParser() {
                    @Override
                    public void handleData(byte[] data) {
                        // the location is stored as UTF-16 little-endian
                        StringBuilder b = new StringBuilder();
                        // Expects an even byte count. Each pair is low byte then high byte, so
                        // 0x43 0x00 gives 'C'.
                        for (int i = 0; i < data.length; i += 2) {
                            b.append((char) ((data[i] & 0xFF) + (data[i + 1] << 8)));
                        }
                        result.libraryLocation = b.toString();
                    }
                };
            }
            return null;
        }
    }

    /**
     * Root dictionary parser that reads only the "User Preferences" entry and writes into the
     * shared Result.
     */
    static class ITunesPrefParser extends SimpleDictionaryParser {
        public ITunesPrefParser(Result result) {
            super();
            setParserForKey("User Preferences", new UserPreferencesParser(result));
        }
    }

    /**
     * Returns the library file named in iTunesPrefs.xml only if it exists, otherwise null. A
     * missing location makes new File(null) throw, which the catch turns into null, as it does
     * parse failures.
     */
    private static File getLibraryFileFromPrefs() {
        Result prefs = new Result();
        // 26 = CSIDL_APPDATA
        File prefsFile = new File(SpecialFolder.getSpecialFolder(SpecialFolder.APP_DATA_FOLDER)
                + "\\Apple Computer\\iTunes\\iTunesPrefs.xml");
        if (prefsFile.exists()) {
            try {
                PropertyListParser.parse(prefsFile, new ITunesPrefParser(prefs));

                File library;
                library = new File(prefs.libraryLocation);
                return library.exists() ? library : null;
            }
            catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Preferences win; the fallback path is returned without checking that it exists.
     */
    @Override
    protected File getLibraryFile() {
        File res;
        res = getLibraryFileFromPrefs();
        if (res == null) {
            // 13 = CSIDL_MYMUSIC
            String music = SpecialFolder.getSpecialFolder(SpecialFolder.MUSIC_FOLDER);
            res = new File(music + "\\iTunes\\iTunes Music Library.xml");
        }
        return res;
    }
}
