/*
 * Registers the browse-model and media-info types with a serialization ClassRegistry. These are
 * the file-system and iTunes root folders and items, the file-system folder and its Detail,
 * FolderContent, and MediaInfo with its three concrete stream subclasses. The abstract Stream base
 * and the StreamType enum are not registered here.
 */
package com.galnelor.air.video.v0200.model;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.video.v0200.info.MediaInfo;
import com.galnelor.air.video.v0200.model.fs.FileSystemFolder;
import com.galnelor.air.video.v0200.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0200.model.fs.FileSystemVideoItem;
import com.galnelor.air.video.v0200.model.itunes.ITunesRootFolder;
import com.galnelor.air.video.v0200.model.itunes.ITunesVideoItem;

public class ModelClassRegistry {

    public void register(ClassRegistry cr) {
        cr.registerClass(FileSystemRootFolder.class);
        cr.registerClass(FileSystemFolder.class);
        cr.registerClass(FileSystemFolder.Detail.class);
        cr.registerClass(FileSystemVideoItem.class);
        cr.registerClass(MediaInfo.class);
        cr.registerClass(MediaInfo.AudioStream.class);
        cr.registerClass(MediaInfo.SubtitleStream.class);
        cr.registerClass(MediaInfo.VideoStream.class);
        cr.registerClass(FolderContent.class);
        cr.registerClass(ITunesRootFolder.class);
        cr.registerClass(ITunesVideoItem.class);
    }

}
