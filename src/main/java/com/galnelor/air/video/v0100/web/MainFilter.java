/*
 * Answers every request itself as a servlet filter, never passing it down the chain. The "action"
 * parameter selects a handler, "argument1" and "argument2" carry its inputs, and most replies are
 * JSON objects with a "result" key. doFilter checks the client version and password before
 * dispatching. Handlers resolve item ids through FolderManager, with hits cached in
 * itemToFileCache, and drive the conversion queue and iTunes library held by the Registry. The
 * "stream" action is handled first and separately, and sends file bytes rather than JSON.
 */
package com.galnelor.air.video.v0100.web;

import com.galnelor.air.video.common.conversion.ConversionQueue;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.common.ff.conversion.FFVideoConversion;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.password.PasswordDigest;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.util.Streamer;
import com.galnelor.air.video.v0100.model.ConversionRequest;
import com.galnelor.air.video.v0100.model.ConversionSnapshot;
import com.galnelor.air.video.v0100.model.File;
import com.galnelor.air.video.v0100.model.Folder;
import com.galnelor.air.video.v0100.model.FolderManager;
import com.galnelor.air.video.v0100.model.ITunesExport;
import com.galnelor.air.video.v0100.model.ITunesFile;
import com.galnelor.air.video.v0100.model.ITunesFolder;
import com.galnelor.air.video.v0100.model.Item;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFilter implements Filter {
    @Override
    public void destroy() {
    }

    private FolderManager getFolderManager() {
        // A fresh manager is created on every call, so it holds nothing between requests.
        return new FolderManager();
    }

    private ITunes getITunes() {
        return Registry.get().getITunes();
    }

    private void respond(HttpServletResponse response, Object o) {
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            String s = o.toString();
            response.getWriter().write(s);
        } catch (IOException e) {
            // A write failure surfaces as an IllegalArgumentException, which doFilter's catch
            // turns into an "exception" reply.
            throw new IllegalArgumentException();
        }
    }

    private void processFolderList(HttpServletResponse response, String folderId) {
        List<? extends Item> children = getFolderManager().getFolderChildren(folderId);
        // When the manager returns null for the folder id, nothing is written and the response
        // body stays empty.
        if (children != null) {
            JSONArray a = new JSONArray();
            for (Item i : children) {

                a.put(i.export());
            }
            JSONObject o = new JSONObject();
            o.put("result", a);
            respond(response, o);
        }
    }

    private void processWriteablePlaylist(HttpServletResponse response) {
        JSONObject o = new JSONObject();
        o.put("result", ITunesExport.export(getITunes().getWriteablePlaylists()));
        respond(response, o);
    }

    /**
     * Output size for a conversion: scaled down to fit the configured maximum width and height
     * while keeping the aspect ratio, then each side rounded to a multiple of 8.
     */
    private static class Dimensions {
        int width;
        int height;

        private void divide(float ratio) {
            width = (int) (width / ratio);
            height = (int) (height / ratio);
        }

        public void ajdust() {
            int maxWidth = Registry.get().getConverterSettings().getMaxWidth();
            int maxHeight = Registry.get().getConverterSettings().getMaxHeight();

            // Each step divides both sides by the same ratio, truncating to int. With limits of
            // 640 by 480, a 1920 by 1080 source is divided by 3 to give 640 by 360, and the height
            // check then does nothing.
            if (width > maxWidth) {
                divide(((float) width) / ((float) maxWidth));
            }
            if (height > maxHeight) {
                divide(((float) height) / ((float) maxHeight));
            }

            // Rounds each side to the nearest multiple of 8, with a remainder of 4 going up: a
            // height of 363 has remainder 3 and becomes 360, while 364 has remainder 4 and becomes
            // 368.
            int round = 8;
            int mod = width % round;
            if (mod < round / 2) {
                width -= mod;
            } else {
                width += round - mod;
            }
            mod = height % round;
            if (mod < round / 2) {
                height -= mod;
            } else {
                height += round - mod;
            }
        }
    }

    private String convertItem(String in, String out, boolean addToITunes, String playlist) {
        // Probes the source at time 0; conversion proceeds only when a video stream with non-zero
        // width and height is found.
        FFVideoSnapshot snapshot = FFVideoSnapshotParser.getSnapshot(in, 0.0f, null);
        if (snapshot != null && snapshot.hasVideoStream()
                && snapshot.getVideoStream().getWidth() * snapshot.getVideoStream().getHeight() != 0) {

            ConversionRequest request = new ConversionRequest();

            // -1 stands for no audio. The first audio stream found replaces it, the break ignores
            // any later ones, and a sample rate below 22050 is raised to 22050.
            request.setAudioStream(-1);
            for (FFVideoSnapshot.Stream s : snapshot.getStreams()) {
                if (s.getStreamType() == FFVideoSnapshot.StreamType.AUDIO) {
                    FFVideoSnapshot.AudioStream stream = (FFVideoSnapshot.AudioStream) s;
                    request.setAudioStream(stream.getIndex());
                    if (stream.getRate() < 22050) {
                        request.setAudioRate(22050);
                    }
                    break;
                }
            }
            request.setVideoStream(snapshot.getVideoStream().getIndex());

            request.setFrameRate(snapshot.getVideoStream().getFrameRate());
            request.setQuality(0.7f);

            Dimensions d = new Dimensions();
            d.width = snapshot.getVideoStream().getWidth();
            d.height = snapshot.getVideoStream().getHeight();
            d.ajdust();

            request.setResolutionWidth(d.width);
            request.setResolutionHeight(d.height);

            FFVideoConversion conversion = new FFVideoConversion(in, out, request);
            Registry.get().getConversionQueue().addItem(conversion, addToITunes, playlist);

            // The conversion is only queued here, not run. A null return tells processConvert it
            // succeeded, and any string returned becomes the client's "error".
            return null;
        }
        // handle error
        return "Error reading video file";
    }

    private void processConvert(HttpServletResponse response, File file, boolean overwrite) {

        Map<String, Object> result = new HashMap<String, Object>();

        // The checks run in order and the first failure becomes the "error" entry. If all pass, an
        // existing target either triggers an "overwriteConfirmation" reply or, when overwrite is
        // true, is deleted; only then is the conversion queued.
        if (file.isConverted()) {
            result.put("error", "File has already been converted");
        } else if (!file.isParentWriteable()) {
            result.put("error", "Parent folder is read only");
        } else {
            String location = file.getLocation();
            String converted = Folder.getConvertedLocation(location);

            ConversionQueue queue = Registry.get().getConversionQueue();
            // A location starting with two backslashes is a Windows UNC path, which is refused.
            if (file.getLocation().startsWith("\\\\")) {
                // smb volume
                result.put("error", "Can not convert files on SMB volume. Mount the volume first.");
            } else if (queue.containsFile(converted)) {
                // The converted target path, not the source, is what gets compared against the
                // queue.
                result.put("error", "File is already being converted.");
            } else {

                java.io.File ioFile = new java.io.File(converted);

                if (ioFile.exists() && !overwrite) {
                    // target file exists
                    result.put("overwriteConfirmation", true);
                } else if (ioFile.exists() && overwrite && !ioFile.delete()) {
                    result.put("error", "Could not delete existing file");
                } else {

                    String playlist = null;
                    // Files from an iTunes playlist pass that playlist's id, so addToITunes is
                    // true exactly when the source came from iTunes.
                    if (file instanceof ITunesFile) {
                        ITunesFolder rootFolder = (ITunesFolder) file.getRootFolder();
                        playlist = rootFolder.getPlaylistId();
                    }
                    String res = convertItem(location, converted, playlist != null, playlist);
                    if (res != null) {
                        result.put("error", res);
                    }
                }
            }
        }

        JSONObject o = new JSONObject();
        o.put("result", result);
        respond(response, o);

    }

    private void processDelete(HttpServletResponse response, File file) {
        Map<String, Object> result = new HashMap<String, Object>();

        // Acts only on a converted file whose original is still present, removing the file at
        // getLocation. The reply is an empty result whatever delete returned.
        if (file.isConverted() && file.getHasOriginal()) {
            java.io.File original = new java.io.File(file.getLocation());
            original.delete();
        }

        JSONObject o = new JSONObject();
        o.put("result", result);
        respond(response, o);

    }

    /**
     * Shared by every request on this filter instance, hence the concurrent map; only successful
     * lookups are stored and entries are never removed.
     */
    private Map<String, File> itemToFileCache = new ConcurrentHashMap<String, File>();

    private File getFile(String id) {
        File f = itemToFileCache.get(id);
        if (f == null) {
            f = getFolderManager().getFile(id);
            if (f != null) {
                itemToFileCache.put(id, f);
            }
        }
        return f;
    }

    private void processStream(HttpServletRequest request, HttpServletResponse response, String itemId) {
        File f = getFile(itemId);
        // Unknown ids throw. Since the stream action runs outside doFilter's try, this reaches the
        // servlet container instead of becoming a JSON reply.
        if (f == null) {
            throw new IllegalArgumentException("Unknown File "+itemId);
        }
        java.io.File ioFile = new java.io.File(f.getLocation());
        // A file missing on disk produces an empty response with no error.
        if (ioFile.exists()) {
            InputStream stream;
            try {
                stream = new FileInputStream(ioFile);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }

            // Streamer receives the request, the response, the file length, name and MIME type,
            // and does the writing.
            Streamer s = new Streamer(stream, ioFile.length(), ioFile.getName(), "video/MP4V-ES", request, response);

            s.stream();
        }
    }

    private void processAddTrack(HttpServletResponse response, String itemId, String playlistId) {
        File f = getFile(itemId);

        // An empty playlist id is treated the same as none.
        if (playlistId != null && playlistId.length() == 0) {
            playlistId = null;
        }

        getITunes().addTrack(f.getLocation(), playlistId);
    }

    private boolean checkLocalNetwork(HttpServletRequest request) {
        return true;
    }

    private boolean checkVersion(float version, HttpServletResponse response) throws IOException {

        JSONObject res = new JSONObject();

        // Accepted client versions are 2.0 through 2.1: 2.2 gets "serverTooOld" and 1.9 gets
        // "clientTooOld", and either way false stops the request.
        if (version > 2.1) {
            res.put("serverVersion", "serverTooOld");
            response.getWriter().write(res.toString());
            return false;
        }
        if (version < 2.0) {
            res.put("serverVersion", "clientTooOld");
            response.getWriter().write(res.toString());
            return false;
        }
        return true;
    }

    private boolean checkPassword(ServletResponse response, String digest) throws IOException {
        String pw = Registry.get().getPasswordManager().getPasswordDigest();
        // With no stored password every request passes; otherwise the digest must match exactly,
        // so a missing digest fails.
        if (pw != null && !pw.equals(digest)) {
            JSONObject o = new JSONObject();
            o.put("wrongPassword", true);
            response.getWriter().write(o.toString());
            return false;
        }
        return true;
    }

    private void processConversionQueue(HttpServletResponse response) throws IOException {
        ConversionSnapshot snapshot = new ConversionSnapshot(Registry.get().getConversionQueue());

        JSONObject res = new JSONObject();
        res.put("result", snapshot.export());
        respond(response, res);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        String action = request.getParameter("action");
        String argument1 = request.getParameter("argument1");
        String argument2 = request.getParameter("argument2");
        String version = request.getParameter("version");
        String password = request.getParameter("password");
        String passwordDigest = request.getParameter("passwordDigest");

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // A plain password is turned into its SHA-1 digest so both parameters are compared the
        // same way; an explicit digest takes precedence.
        if (passwordDigest == null && password != null) {
            passwordDigest = PasswordDigest.getSHA1(password);
        }

        // Streaming checks the password but skips the version check and the try block, so its
        // failures are not turned into JSON.
        if (action != null && action.equals("stream")) {
            if (checkPassword(resp, passwordDigest) && checkLocalNetwork(req)) {
                processStream(req, resp, argument1);
            }
            return;
        }

        try {

            // Requests without a version skip the check; a non-numeric version throws
            // NumberFormatException, which the catch below reports.
            if (version != null) {
                if (!checkVersion(Float.parseFloat(version), (HttpServletResponse) response)) {
                    return;
                }
            }


            if (action != null) {

                if (!checkPassword((HttpServletResponse) response, passwordDigest)) {
                    return;
                }
                if (!checkLocalNetwork((HttpServletRequest) request)) {
                    return;
                }

                if (action.equals("folderList")) {

                    processFolderList((HttpServletResponse) response, argument1);

                } else if (action.equals("writeablePlaylists")) {

                    processWriteablePlaylist((HttpServletResponse) response);

                } else if (action.equals("getVersion")) {

                    respond((HttpServletResponse) response, "1");

                } else if (action.equals("addTrack")) {

                    processAddTrack((HttpServletResponse) response, argument1, argument2);

                } else if (action.equals("convert")) {

                    File file = getFile(argument1);

                    // parseBoolean yields false for a missing argument or anything other than
                    // "true" in any letter case.
                    boolean overwrite = Boolean.parseBoolean(argument2);

                    processConvert((HttpServletResponse) response, file, overwrite);

                } else if (action.equals("conversionQueue")) {

                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionPause")) {

                    Registry.get().getConversionQueue().pause();
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionResume")) {

                    Registry.get().getConversionQueue().resume();
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionQueueClear")) {

                    Registry.get().getConversionQueue().clearQueue();
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionStop")) {

                    // As with overwrite, anything but "true" means false here.
                    boolean keep = Boolean.parseBoolean(argument1);

                    Registry.get().getConversionQueue().stop(keep);
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionRemove")) {

                    Registry.get().getConversionQueue().removeQueueItem(argument1);
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("conversionMove")) {

                    Registry.get().getConversionQueue().moveQueueItem(argument1, argument2);
                    processConversionQueue((HttpServletResponse) response);

                } else if (action.equals("deleteFile")) {

                    File file = getFile(argument1);

                    processDelete((HttpServletResponse) response, file);

                } else {
                    throw new IllegalArgumentException("Illegal action " + action);
                }
            } else {
                // Requests with no action get a plain-text banner, with no password check.
                response.getWriter().write("Air Video");
            }

        } catch (Exception e) {
            // Any failure is logged and sent to the client as an "exception" field holding the
            // full stack trace.
            e.printStackTrace();
            JSONObject object = new JSONObject();
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            object.put("exception", w.getBuffer().toString());
            response.getWriter().write(object.toString());
        }

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

}
