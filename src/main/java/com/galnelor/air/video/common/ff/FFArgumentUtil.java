/*
 * Builds ffmpeg command lines as lists of strings, with the configured ffmpeg path first and the
 * options after it. buildArguments flattens single values, lists and nulls into one list, so each
 * helper can return an optional group or null. buildLiveConversionArguments picks an MPEG-TS
 * command with or without video based on the quality settings, and buildConversionArguments builds
 * an MP4 command with libx264 and libfaac. Facts about the source come from the thumbnail cache
 * snapshot.
 */
package com.galnelor.air.video.common.ff;

import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.common.util.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FFArgumentUtil {

        /**
         * Flattens each argument one level: collection elements are each added by toString, other
         * non-null values likewise, and null arguments add nothing. Example: buildArguments("-ar",
         * 44100, null, List.of("-vn")) gives ["-ar","44100","-vn"].
         */
        public static List<String> buildArguments(Object... objects) {
                List<String> res = new ArrayList<String>();
                for (Object arg : objects) {
                        if (arg instanceof Collection<?>) {
                                for (Object a: (Collection<?>) arg) {
                                        res.add(a.toString());
                                }
                        }
                        else if (arg != null) {
                                res.add(arg.toString());
                        }
                }

                return res;
        }

        private static List<String> getVideoQualityArguments(FFConversionRequest request) {
                return request.getQualitySettings().getVideoQualityArguments(request);
        }

        /**
         * True only when the thumbnail cache has a snapshot for the path and its video codec
         * starts with "mpeg2video", ignoring case; a file that is not cached counts as not MPEG-2.
         */
        private static boolean isMPEG2Stream(String inputPath) {
                FFVideoSnapshot snapshot = Registry.get().getThumbnailCache().get(inputPath);
                if (snapshot != null) {
                        FFVideoSnapshot.VideoStream stream = snapshot.getVideoStream();
                        if (stream != null && stream.getCodec() != null && stream.getCodec().toLowerCase().startsWith("mpeg2video")) return true;
                }
                return false;
        }

        /**
         * Same test as isMPEG2Stream, with the prefix "h264".
         */
        private static boolean isH264(String inputPath) {
            FFVideoSnapshot snapshot = Registry.get().getThumbnailCache().get(inputPath);
            if (snapshot != null) {
                FFVideoSnapshot.VideoStream stream = snapshot.getVideoStream();
                if (stream != null && stream.getCodec() != null && stream.getCodec().toLowerCase().startsWith("h264")) return true;
            }
            return false;
        }

        private static FFVideoSnapshot getSnapshot(String inputPath) {
        return Registry.get().getThumbnailCache().get(inputPath);
    }

                /**
                 * Fixed libx264 tuning options. For MPEG-2 sources the "-flags2 +fast" and "-bf 0"
                 * groups are null, so buildArguments drops them.
                 */
                private static List<String> getX264Arguments(String inputPath) {
        boolean mpeg2 = isMPEG2Stream(inputPath);


        List<String> fast = mpeg2 ? null : FFArgumentUtil.buildArguments("-flags2", "+fast");
        List<String> bf = mpeg2 ? null : FFArgumentUtil.buildArguments("-bf", "0");

        return buildArguments(
                fast,
                FFArgumentUtil.buildArguments("-flags", "+loop", "-g", "30", "-keyint_min", "1"),
                bf,
                "-b_strategy", "0", "-cmp", "+chroma",
                "-refs", "1", "-coder", "0",
                "-me_range", "16", "-subq", "4", "-partitions", "+parti4x4+parti8x8+partp8x8",
                "-trellis", "0", "-sc_threshold", "40", "-i_qfactor", "0.71", "-qcomp", "0.6");
    }

    /**
     * Sets the audio sample rate and volume. Offline, "-ar" appears only when the request gives a
     * rate. Live, the rate is never below 44100: null or 22050 gives 44100, while 48000 stays
     * 48000. A nonzero boost adds "-vol" at 255 + 510 × boost, truncated to int, so 0.5 gives 510
     * and 1.0 gives 765.
     */
    private static List<String> getAudioRateAndVolumeArguments(FFConversionRequest request, boolean live) {
        List<String> res = new ArrayList<String>();

        if (!live) {
            if (request.getAudioRate() != null)
                res.addAll(buildArguments("-ar", request.getAudioRate()));
        } else {
            int rate = 44100;

            if (request.getAudioRate() != null && request.getAudioRate() > 44100)
                rate = request.getAudioRate();
            res.addAll(buildArguments("-ar", rate));
        }

        if (request.getAudioBoost() != 0) {
            int vol = (int) (255.0 + 510 * request.getAudioBoost());
            res.addAll(buildArguments("-vol", vol));
        }
        return res;
    }

    /**
     * Returns null without a playback id, so the subtitle options drop out of the command;
     * otherwise passes the id and the port of the registry's subtitle server.
     */
    private static List<String> buildSubtitleArguments(String playbackId) {
        if (playbackId != null) {
            return buildArguments("--conversion-id", playbackId, "--port-number",
                    Registry.get().getSubtitleServer().getPort());
        } else
            return null;
    }

    /**
     * Returns "-threads 4" for any path.
     */
    private static List<String> getThreadCount(String path) {
            int threads = 4;
        return buildArguments("-threads", threads);
    }

    /**
     * The quality settings decide the command: audio-only requests take the no-video route and all
     * others the video route. Both write MPEG-TS to outputPath.
     */
    public static List<String> buildLiveConversionArguments(String inputPath, String outputPath,
            FFConversionRequest request, String playbackId, int segmentLength, int segmentOffset) {

        if (!request.getQualitySettings().isAudioOnly(request)) {
            return buildLiveConversionWithVideoArguments(inputPath, outputPath, request, playbackId,
                    segmentLength, segmentOffset);
        } else {
            return buildLiveConversionWithoutVideoArguments(inputPath, outputPath, request, playbackId,
                    segmentLength, segmentOffset);
        }
    }

    /**
     * "-vn" drops video, and the audio is encoded with libmp3lame at the quality bitrate in kbit/s
     * under the live sample rate rule. "-analyzeduration 100000000" is added only for inputs that
     * FileUtil treats as transport streams. "-ss" comes before "-i", so the offset applies to the
     * input.
     */
    public static List<String> buildLiveConversionWithoutVideoArguments(String inputPath, String outputPath,
            FFConversionRequest request, String playbackId, int segmentLength, int segmentOffset) {

        List<String> analyzeDuration = null;
        if (FileUtil.isTransportStream(inputPath)) {
            analyzeDuration = buildArguments("-analyzeduration", "100000000");
        }

        return buildArguments(Registry.get().getConverterSettings().getFFMpegPath(),

                analyzeDuration,
                getThreadCount(inputPath),
                "--segment-length", segmentLength,
                "--segment-offset", segmentOffset,
                "-ss", request.getOffset(),
                "-i", escape(inputPath),
                "-y",
                "-f", "mpegts",
                "-async", -1,
                "-vn",
                "-acodec", "libmp3lame",
                "-ab", request.getQualitySettings().getAudioRate(request) + "k",
                getAudioRateAndVolumeArguments(request, true),
                "-ac", request.getQualitySettings().getAudioChannels(request),
                outputPath);
    }

    enum H264PassthroughMode {
        None, Simple, ConvertToAnnexB
    }

    /**
     * Passthrough needs metadata "h264Passthrough" equal to "1" or "true" and an H.264 stream in
     * the cached snapshot. The lower-cased path then picks the mode: ".mp4", ".m4v" or a name
     * ending in "mkv" gives ConvertToAnnexB, ".ts" gives Simple, and anything else gives None.
     * Example: "Movie.MP4" with "true" gives ConvertToAnnexB.
     */
    private static H264PassthroughMode canDoH264Passthrough(String inputPath,
            FFConversionRequest request) {
        if (("1".equals(request.getMetaData().get("h264Passthrough")) || "true".equals(request
                .getMetaData().get("h264Passthrough")))
                && isH264(inputPath)) {
            inputPath = inputPath.toLowerCase();
            if (inputPath.endsWith(".mp4") || inputPath.endsWith(".m4v") || inputPath.endsWith("mkv")) {
                return H264PassthroughMode.ConvertToAnnexB;
            } else if (inputPath.endsWith(".ts")) {
                return H264PassthroughMode.Simple;
            }
        }
        return H264PassthroughMode.None;
    }

    public static List<String> buildLiveConversionWithVideoArguments(String inputPath, String outputPath,
            FFConversionRequest request, String playbackId, int segmentLength, int segmentOffset) {
        List<String> qualityArguments = getVideoQualityArguments(request);
        List<String> x264Arguments = getX264Arguments(inputPath);

        List<String> videoArguments = null;

        // None re-encodes with libx264 plus the tuning and quality options. ConvertToAnnexB copies
        // the stream through the h264_mp4toannexb bitstream filter into the Annex B form that
        // MPEG-TS carries. Simple copies the stream as it is.
        H264PassthroughMode passthrough = canDoH264Passthrough(inputPath, request);
        if (passthrough == H264PassthroughMode.None) {
            videoArguments = buildArguments("-vcodec", "libx264", x264Arguments, qualityArguments);
        } else if (passthrough == H264PassthroughMode.ConvertToAnnexB) {
            videoArguments = buildArguments("-vcodec", "copy", "-bsf:v", "h264_mp4toannexb");
        } else if (passthrough == H264PassthroughMode.Simple) {
            videoArguments = buildArguments("-vcodec", "copy");
        }

        List<String> async = FFArgumentUtil.buildArguments("-async", -1);

        List<String> analyzeDuration = null;
        if (FileUtil.isTransportStream(inputPath)) {
            analyzeDuration = buildArguments("-analyzeduration", "100000000");
        }
        FFVideoSnapshot snapshot = getSnapshot(inputPath);

        // Options before "-i" apply to the input and those after it to the output; the frame
        // property options and all codec settings follow the input.
        return buildArguments(Registry.get().getConverterSettings().getFFMpegPath(),
                "--segment-length", segmentLength, "--segment-offset", segmentOffset,

                buildSubtitleArguments(playbackId),

                analyzeDuration,
                getThreadCount(inputPath),

                "-ss", request.getOffset(),
                "-i", escape(inputPath),

                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPre(request, true),
                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPost(request, request, snapshot),

                "-y",
                "-f", "mpegts",
                async,
                "-vcodec", "libx264", videoArguments,
                "-acodec", "libmp3lame",
                "-ab", request.getQualitySettings().getAudioRate(request) + "k",
                getAudioRateAndVolumeArguments(request, true),
                "-ac", request.getQualitySettings().getAudioChannels(request),
                outputPath);
    }

    /**
     * Passes the path through the registry's file name escape before it goes on the command line.
     */
    private static String escape(final String path) {
        return Registry.get().getFileNameEscape().escapeFileName(path);
    }

        /**
         * MP4 output: libx264 with the tuning and quality options, libfaac audio, "-ar" only when
         * the request sets a rate, and both the input and output paths escaped. Unlike the live
         * routes, it has no "-analyzeduration" and no passthrough.
         */
        public static List<String> buildConversionArguments(String inputPath, String outputPath, FFConversionRequest request, String conversionId) {
                List<String> qualityArguments = getVideoQualityArguments(request);
                List<String> x264Arguments = getX264Arguments(inputPath);
        FFVideoSnapshot snapshot = getSnapshot(inputPath);

        return buildArguments(
                Registry.get().getConverterSettings().getFFMpegPath(),

                buildSubtitleArguments(conversionId),

                getThreadCount(inputPath),

                "-ss", request.getOffset(),
                "-i", escape(inputPath),

                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPre(request, true),
                FFVideoFrameProperties.ArgumentBuilder.buildArgumentsPost(request, request, snapshot),

                "-y",
                "-async", -1,
                "-f", "mp4",

                "-vcodec", "libx264", x264Arguments, qualityArguments,
                                "-acodec", "libfaac",
                "-ab", request.getQualitySettings().getAudioRate(request) + "k",
                getAudioRateAndVolumeArguments(request, false),
                "-ac", request.getQualitySettings().getAudioChannels(request),
                escape(outputPath));
        }

}
