/*
 * Service endpoints, published as conversionService version 200, that drive the shared conversion
 * queue obtained from Registry. Each queue command performs its action and then returns a fresh
 * ConversionSnapshot, so the client sees the state after the change. convertItem resolves the
 * request's item through the BrowseService given at construction and validates it. It then rejects
 * DRM-protected files using the cached or freshly parsed snapshot, lets the request fix its rates,
 * and enqueues an FFVideoConversion.
 */
package com.galnelor.air.video.v0200.conversion;

import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.conversion.Conversion;
import com.galnelor.air.video.common.conversion.ConversionQueue;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.conversion.FFVideoConversion;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.model.NestedItem;
import com.galnelor.air.video.v0200.model.itunes.ITunesRootFolder;
import com.galnelor.air.video.v0200.model.itunes.ITunesVideoItem;

import java.io.File;

@Service(name = "conversionService", version = 200)
public class ConversionService {

  private final BrowseService browseService;

  public ConversionService (BrowseService browseService) {
    this.browseService = browseService;
  }
  

  @ServiceMethod
  public ConversionSnapshot getConversionSnapshot() {
    ConversionQueue queue = Registry.get().getConversionQueue();
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot pause() {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.pause();
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot resume() {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.resume();
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot clearQueue() {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.clearQueue();
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot stop(boolean keepPartialVideo) {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.stop(keepPartialVideo);
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot remove(String itemId) {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.removeQueueItem(itemId);
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionSnapshot move(String itemId, String afterItemId) {
    ConversionQueue queue = Registry.get().getConversionQueue();
    queue.moveQueueItem(itemId, afterItemId);
    return new ConversionSnapshot(queue);
  }

  @ServiceMethod
  public ConversionResponse convertItem(ConversionRequest request, boolean overwrite) {
    NestedItem item = browseService.getNestedItem(request.getItemId());
    if (item == null || !item.getFile().exists()) {
      throw new ServiceError("File does not exist.");
    } else {
      // A non-null original item id is rejected as an already converted file.
      if (item.getOriginalItemId() != null) {
        throw new ServiceError("File has already been converted");
      }
      if (!item.isParentWriteable()) {
        throw new ServiceError("Parent folder is read only");
      }
      ConversionQueue conversionQueue = Registry.get().getConversionQueue();
      File file = item.getFile();
      File convertedFile = item.getConvertedFile();
      // The duplicate check is keyed on the output path, so two requests for the same item collide
      // even when their settings differ.
      if (conversionQueue.containsFile(convertedFile.getAbsolutePath())) {
        // file is already in conversion queue, can't be converted a second time at once
        throw new ServiceError("File is already being converted."); 
      }
      if (convertedFile.exists() && !overwrite) {
        return ConversionResponse.TARGET_FILE_EXISTS;
      }
      if (convertedFile.exists() && overwrite) {
        if (!convertedFile.delete()) {
          throw new ServiceError("Could not delete existing file");
        }
      }
      String path = file.getAbsolutePath();
      // The cache is tried first, with parsing as the fallback. If both yield null, the DRM check
      // is skipped and fixRates leaves the rates unset.
      FFVideoSnapshot s = Registry.get().getThumbnailCache().get(path);
      if (s == null) {
        s = Registry.get().getThumbnailParser().parseThumbnail(path, true);
      }
      if (s != null && s.isProtected()) {
        throw new ServiceError("Can not convert DRM protected file.");
      }
      request.fixRates(path);
      Conversion conversion = new FFVideoConversion(file.getAbsolutePath(), convertedFile.getAbsolutePath(), request);
      String playlistId = null;
      // Only iTunes items carry a playlist id. A non-null id both turns on adding to iTunes and
      // names the playlist, so other items are queued with false and null.
      if (item instanceof ITunesVideoItem) {
        // The cast relies on an iTunes video item's root folder being an ITunesRootFolder;
        // otherwise it throws ClassCastException.
        ITunesRootFolder rf = (ITunesRootFolder)item.getRootFolder();
        playlistId = rf.getPlaylistId();
      }
      conversionQueue.addItem(conversion, playlistId != null, playlistId);
      return ConversionResponse.OK;
    }
  }

}
