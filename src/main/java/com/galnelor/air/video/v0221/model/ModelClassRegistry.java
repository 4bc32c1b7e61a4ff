/*
 * Registers the model classes with the serialization registry: file-system folders and their
 * detail, video items, MediaInfo and its three concrete stream subclasses, SubtitleInfo,
 * FolderContent, and the iTunes root folder and video item. The abstract MediaInfo.Stream base
 * itself is not listed.
 */
package com.galnelor.air.video.v0221.model;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.video.v0221.conversion.SubtitleInfo;
import com.galnelor.air.video.v0221.info.MediaInfo;
import com.galnelor.air.video.v0221.model.fs.FileSystemFolder;
import com.galnelor.air.video.v0221.model.fs.FileSystemRootFolder;
import com.galnelor.air.video.v0221.model.fs.FileSystemVideoItem;
import com.galnelor.air.video.v0221.model.itunes.ITunesRootFolder;
import com.galnelor.air.video.v0221.model.itunes.ITunesVideoItem;

public class ModelClassRegistry {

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
	}

}
