/*
 * Builds and holds one instance of each shared server service and exposes them through getters, a
 * few of which can also be replaced through setters. The constructor creates the services in a
 * fixed order. It picks the iTunes interface by platform and resolves the config folder. It then
 * places the conversion status and thumbnail cache files inside that folder, and initialises
 * Bonjour before fetching its instance. A process-wide instance is published with set and read
 * with get. initialized is a separate call that only forwards to the conversion queue.
 */
package com.galnelor.air.video.common.registry;

import com.galnelor.air.video.common.bonjour.Bonjour;
import com.galnelor.air.video.common.conversion.ConversionFolderManager;
import com.galnelor.air.video.common.conversion.ConversionQueue;
import com.galnelor.air.video.common.conversion.ConversionQueueImpl;
import com.galnelor.air.video.common.conversion.ConversionSettings;
import com.galnelor.air.video.common.ff.FileNameEscape;
import com.galnelor.air.video.common.folder.FolderManager;
import com.galnelor.air.video.common.itunes.ITunes;
import com.galnelor.air.video.common.itunes.ITunesInterface;
import com.galnelor.air.video.common.itunes.LinuxITunesInterface;
import com.galnelor.air.video.common.itunes.OSXITunesInterface;
import com.galnelor.air.video.common.itunes.WindowsITunesInterface;
import com.galnelor.air.video.common.password.PasswordManager;
import com.galnelor.air.video.common.remote.TrackerService;
import com.galnelor.air.video.common.remote.action.ActionManager;
import com.galnelor.air.video.common.server.ServerManager;
import com.galnelor.air.video.common.subtitle.SubtitleStateManager;
import com.galnelor.air.video.common.subtitle.renderer.SubtitleRenderer;
import com.galnelor.air.video.common.subtitle.server.SubtitleServer;
import com.galnelor.air.video.common.thumbnail.ThumbnailCache;
import com.galnelor.air.video.common.thumbnail.ThumbnailParser;
import com.galnelor.air.video.common.version.VersionManager;

import java.io.File;

public class Registry {

  /**
   * Platform the registry is built for. Its name hides java.lang.System inside this class, which
   * is why the constructor spells that class out in full.
   */
  public static enum System {
    WINDOWS, OSX, LINUX
  }

  // converter
  private ConversionSettings converterSettings;

  private ConversionQueue conversionQueue;

  private ITunes iTunes;

  private ServerManager serverManager;

  private FolderManager folderManager;

  private ConversionFolderManager conversionFolderManager;

  private Bonjour bonjour;
  
  private VersionManager versionManager;
  
  private TrackerService trackerService;
  
  private ActionManager actionManager;

  private FileNameEscape fileNameEscape;

  private ThumbnailCache thumbnailCache;
  private ThumbnailParser thumbnailParser;
  
  private SubtitleServer subtitleServer;
  
  private SubtitleRenderer subtitleRenderer;
  
  private SubtitleStateManager subtitleManager;

  public ConversionSettings getConverterSettings() {
    return converterSettings;
  }

  public void setConverterSettings(ConversionSettings converterSettings) {
    this.converterSettings = converterSettings;
  }

  public ConversionQueue getConversionQueue() {
    return conversionQueue;
  }

  public void setConversionQueue(ConversionQueue converterQueue) {
    conversionQueue = converterQueue;
  }

  public ITunes getITunes() {
    return iTunes;
  }

  public void setITunes(ITunes tunes) {
    this.iTunes = tunes;
  }

  public ServerManager getServerManager() {
    return serverManager;
  }

  public void setServerManager(ServerManager serverManager) {
    this.serverManager = serverManager;
  }

  public FolderManager getFolderManager() {
    return folderManager;
  }

  public ConversionFolderManager getConversionFolderManager() {
    return conversionFolderManager;
  }

  public void setFolderManager(FolderManager folderManager) {
    this.folderManager = folderManager;
  }

  public void setBonjour(Bonjour bonjour) {
    this.bonjour = bonjour;
  }

  public Bonjour getBonjour() {
    return bonjour;
  }
  
  public TrackerService getTrackerService() {
	  return trackerService;
  }
  
  public VersionManager getVersionManager() {
	  return versionManager;
  }

  /**
   * Fixed at construction. It selects the iTunes interface and is handed to Bonjour.init.
   */
  private final System system;

  public System getSystem() {
    return system;
  }

  /**
   * configFolderPath may be null, which puts the folder under the user's home and passes null
   * list-file paths to FolderManager and ConversionFolderManager. With a path, both list files
   * live in that folder: for example "/data/avs" gives "/data/avs/folders.txt" and
   * "/data/avs/conversion-folders.txt".
   */
  public Registry(System system, String configFolderPath) {
    this.system = system;

    // itunes
    ITunesInterface iTunesInterface;

    // WINDOWS and OSX each get their own interface; any other value, LINUX or null, gets the Linux
    // one.
    if (system == System.WINDOWS) {
      iTunesInterface = new WindowsITunesInterface();
    } else if (system == System.OSX) {
      iTunesInterface = new OSXITunesInterface();
    } else {
      iTunesInterface = new LinuxITunesInterface();
    }

    iTunes = new ITunes(iTunesInterface);

    // converter settings
    converterSettings = new ConversionSettings();
    
    String foldersFilePath = null;
    String conversionFoldersFilePath = null;
    
    File configFolder = null;
    
    // storage settings
    if (configFolderPath == null) {
      // by default use user dir
      String home = java.lang.System.getProperty("user.home");
      // The home path above is read through java.lang.System because System in this class names
      // the nested enum. The default folder is .air-video-server inside that home.
      configFolder = new File(home, ".air-video-server");
      configFolder.mkdirs();
    } else {
      configFolder = new File(configFolderPath);
    	configFolder.mkdirs();

      File foldersFile = new File(configFolder, "folders.txt");
      File conversionFoldersFile = new File(configFolder, "conversion-folders.txt");

      foldersFilePath = foldersFile.getAbsolutePath();
      conversionFoldersFilePath = conversionFoldersFile.getAbsolutePath();
    }

    // The status file and the thumbnail cache always go in configFolder, whichever branch set it,
    // so with a given path they share one folder with the list files.
    File statusFile = new File(configFolder, "conversionStatus2");
    conversionQueue = new //
        ConversionQueueImpl(statusFile.getAbsolutePath());

    serverManager = new ServerManager();
    
    folderManager = new FolderManager(foldersFilePath);
    conversionFolderManager = new ConversionFolderManager(conversionFoldersFilePath);

    // Bonjour receives the platform through init before its shared instance is fetched.
    Bonjour.init(system);
    bonjour = Bonjour.getInstance();
    
    passwordManager = new PasswordManager();
    versionManager = new VersionManager();

    trackerService = new TrackerService();
    
    actionManager = new ActionManager();
    
    fileNameEscape = new FileNameEscape();
    
	  File thumbnailCacheFile = new File(configFolder, "thumbnailCache");
    thumbnailCache = new ThumbnailCache(thumbnailCacheFile.getAbsolutePath());
    thumbnailParser = new ThumbnailParser();
    
    subtitleServer = new SubtitleServer();
    
    subtitleRenderer = new SubtitleRenderer();
    
    subtitleManager = new SubtitleStateManager();
  }
  
  private PasswordManager passwordManager;

  public PasswordManager getPasswordManager() {
	  return passwordManager;
  }
  
  public ActionManager getActionManager() {
	  return actionManager;
  }
  
  /**
   * Not called by the constructor. Callers invoke it on a built registry, and it only forwards to
   * the conversion queue created there.
   */
  public void initialized() {
	  conversionQueue.initialized();
  }
  
  public void setFileNameEscape(FileNameEscape fileNameEscape) {
	  this.fileNameEscape = fileNameEscape;
  }

  public FileNameEscape getFileNameEscape() {
	  return fileNameEscape;
  }
  
  public ThumbnailCache getThumbnailCache() {
	  return thumbnailCache;
  }
  
  public ThumbnailParser getThumbnailParser() {
	  return thumbnailParser;
  }
  
  public SubtitleServer getSubtitleServer() {
	  return subtitleServer;
  }
  
  public SubtitleRenderer getSubtitleRenderer() {
	  return subtitleRenderer;
  }

  public SubtitleStateManager getSubtitleStateManager() {
	return subtitleManager;
}
  
  /**
   * Process-wide registry. get returns whatever was last passed to set, or null before the first
   * call.
   */
  private static Registry instance;

  public static void set(Registry r) {
    instance = r;
  }

  public static Registry get() {
    return instance;
  }
}
