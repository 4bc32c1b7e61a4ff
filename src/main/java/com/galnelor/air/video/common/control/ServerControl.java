/*
 * Static facade over the process-wide Registry for a native host application. init must run first:
 * it sets the AWT exception-handler property, runs Initializer, and installs a Registry for
 * Registry.System.OSX with the given config path. Every other method reaches its component through
 * Registry.get(). startServer starts the server and then registers the Bonjour advertisement;
 * stopServer does the reverse. The remaining methods pass converter, password, log and subtitle
 * settings through, and getConverterQueueAsJSON serializes a ConversionSnapshot.
 */
package com.galnelor.air.video.common.control;

import com.galnelor.air.video.Initializer;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.subtitle.Encoding;
import com.galnelor.air.video.common.subtitle.Language;
import com.galnelor.common.log.Log;
import com.galnelor.common.log.LoggerManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServerControl
{

    private ServerControl()
    {
    }

    public static void init(String configPath)
    {
        try
        {
            // Names SilentExceptionHandler by class as the AWT event-thread exception hook; this
            // is set before Initializer.init runs.
            System.setProperty("sun.awt.exception.handler", SilentExceptionHandler.class.getName());

            Initializer.init();
            // Always built for OSX, whatever machine runs it, with configPath handed to the
            // registry.
            Registry registry = new Registry(Registry.System.OSX, configPath);
            Registry.set(registry);
        }
        catch (Exception e)
        {
            // Failures are printed and passed on, since no other call works without the registry.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static void setDefaultPort(int port)
    {
        Registry.get().getServerManager().setDefaultPort(port);
    }

    public static int startServer()
    {
        Registry.get().getServerManager().start();
        // Registration comes after start because BonjourImpl reads the server manager's port when
        // its registering thread runs.
        Registry.get().getBonjour().register();
        return Registry.get().getServerManager().getPort();
    }

    public static void setPasswordDigest(String password)
    {
        // An empty password counts as none: both "" and null reach the password manager as null.
        if (password != null && password.length() == 0)
        {
            password = null;
        }
        Registry.get().getPasswordManager().setPasswordDigest(password);
    }

    public static void initialized()
    {
        Registry.get().initialized();
    }

    public static String getLog(String id)
    {
        Log log = LoggerManager.getInstance().getLog(id);
        // An unknown log id gives null rather than an error; clearLog likewise ignores it.
        return log != null ? log.getAsString() : null;
    }

    public static void clearLog(String id)
    {
        Log log = LoggerManager.getInstance().getLog(id);
        if (log != null)
        {
            log.clear();
        }
    }

    public static void stopServer()
    {
        // Reverse of startServer: advertising stops before the server goes down.
        Registry.get().getBonjour().unregister();
        Registry.get().getServerManager().stop();
    }

    public static boolean serverRunning()
    {
        return Registry.get().getServerManager().isRunning();
    }

    public static void setConverterFFMpegPath(String path)
    {
        Registry.get().getConverterSettings().setFFMpegPath(path);
    }

    public static void setConverterFaacPath(String path)
    {
        Registry.get().getConverterSettings().setFaacPath(path);
    }

    public static void setConverterMuxerPath(String path)
    {
        Registry.get().getConverterSettings().setMuxerPath(path);
    }

    public static void setConverterMaxWidth(int maxWidth)
    {
        Registry.get().getConverterSettings().setMaxWidth(maxWidth);
    }

    public static void setConverterMaxHeight(int maxHeight)
    {
        Registry.get().getConverterSettings().setMaxHeight(maxHeight);
    }

    public static String getConverterQueueAsJSON()
    {
        ConversionSnapshot snapshot = new ConversionSnapshot(Registry.get().getConversionQueue());
        Object exported = snapshot.export();
        JSONObject res = new JSONObject();
        // Produces {"conversion":{"queue":[...],"convertedItem":{...}}}; convertedItem is missing
        // when nothing is being converted.
        res.put("conversion", exported);
        return res.toString();
    }

    public static void setComputerName(String computerName)
    {
        Registry.get().getBonjour().setComputerName(computerName);
    }

    public static void converterResetQueue()
    {
        // The waiting items are cleared before the running conversion is stopped.
        Registry.get().getConversionQueue().clearQueue();
        Registry.get().getConversionQueue().stop(false);
    }

    public static List<Encoding> getAvailableEncodings()
    {
        return Encoding.getEncodings();
    }

    public static void setDefaultCharset(String encoding)
    {
        Registry.get().getSubtitleStateManager().setDefaultEncoding(encoding);
    }

    public static String getDefaultCharset()
    {
        return Registry.get().getSubtitleStateManager().getDefaultEncoding();
    }

    public static List<String> getAvailableFontFamilyNames()
    {
        return Registry.get().getSubtitleRenderer().getAvailableFontFamilyNames();
    }

    public static String getFontFamilyName()
    {
        return Registry.get().getSubtitleRenderer().getFontFamilyName();
    }

    public static void setFontFamilyName(String name)
    {
        Registry.get().getSubtitleRenderer().setFontFamilyName(name);
    }

    public static void setFontSize(int zoom)
    {
        Registry.get().getSubtitleRenderer().setFontSize(zoom);
    }

    public static void setPreferredLanguages(String[] languages)
    {
        // Unknown identifiers are dropped without notice and the rest keep their order; an array
        // holding only unknown ids sets an empty list.
        List<Language> translated = new ArrayList<Language>(languages.length);
        for (String language : languages)
        {
            Language l = Language.forIdentifier(language);
            if (l != null)
            {
                translated.add(l);
            }
        }
        Registry.get().getSubtitleStateManager().setPreferredLanguages(translated);
    }

    public static List<String> getAvailableLanguages()
    {
        List<Language> languages = Language.getLanguages();
        List<String> res = new ArrayList<String>(languages.size());
        for (Language language : languages)
        {
            // Gives each language's getName value, in the order Language.getLanguages returns
            // them.
            res.add(language.getName());
        }
        return res;
    }

    public static void setDisableEmbeddedSubtitlesIfNoLanguageMatches(
            boolean disableEmbeddedSubtitlesIfNoLanguageMatches)
    {
        Registry.get().getSubtitleStateManager().
                setDisableEmbeddedSubtitlesIfNoLanguageMatches(disableEmbeddedSubtitlesIfNoLanguageMatches);
    }

    public static void quit()
    {
        // Only the conversion queue is told to quit; the server and the Bonjour advertisement are
        // not touched here.
        Registry.get().getConversionQueue().quit();
    }
}
