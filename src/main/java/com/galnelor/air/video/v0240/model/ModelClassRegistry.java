/*
 * Registers the model, media-info, subtitle, folder-content, iTunes and request classes of
 * protocol version 240 with a shared ClassRegistry. Callers hand in the registry, and register
 * adds every class through one registerClass call per type. Nested types get their own entries
 * next to their outer class.
 */
package com.galnelor.air.video.v0240.model;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.video.v0240.conversion.SubtitleInfo;
import com.galnelor.air.video.v0240.info.MediaInfo;
import com.galnelor.air.video.v0240.model.fs.FileSystemFolder;
import com.galnelor.air.video.v0240.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0240.model.fs.FileSystemVideoItem;
import com.galnelor.air.video.v0240.model.itunes.ITunesRootFolder;
import com.galnelor.air.video.v0240.model.itunes.ITunesVideoItem;

public class ModelClassRegistry {

    /**
     * FileSystemFolder.Detail and the MediaInfo audio, subtitle and video stream classes each get
     * their own registerClass call, separate from their outer class.
     */
    public void register(ClassRegistry registry) {
        registry.registerClass(FileSystemRootFolder.class);
        registry.registerClass(FileSystemFolder.class);
        registry.registerClass(FileSystemFolder.Detail.class);
        registry.registerClass(FileSystemVideoItem.class);
        registry.registerClass(MediaInfo.class);
        registry.registerClass(MediaInfo.AudioStream.class);
        registry.registerClass(MediaInfo.SubtitleStream.class);
        registry.registerClass(MediaInfo.VideoStream.class);
        registry.registerClass(SubtitleInfo.class);

        registry.registerClass(FolderContent.class);

        registry.registerClass(ITunesRootFolder.class);
        registry.registerClass(ITunesVideoItem.class);

        registry.registerClass(BrowseRequest.class);
        registry.registerClass(PathItem.class);
    }
}
