package com.galnelor.air.video.v0200.snapshot;

import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.video.common.ff.FFVideoSnapshot;
import com.galnelor.air.video.common.ff.FFVideoSnapshotParser;
import com.galnelor.air.video.v0200.model.BrowseService;
import com.galnelor.air.video.v0200.model.NestedItem;

import java.io.File;

/**
 * Takes single frames of a video, e.g. to preview a size before converting.
 */
@Service(name = "snapshotService", version = 200)
public class SnapshotService {

    private final BrowseService browseService;

    public SnapshotService(BrowseService browseService) {
        this.browseService = browseService;
    }

    /**
     * JPEG of the frame at offset seconds, scaled to the width and height of frameProperties; a
     * null frameProperties keeps the source size. Each call runs the encoder once, and nothing is
     * cached.
     */
    @ServiceMethod
    public byte[] getSnapshot(String itemId, float offset, VideoFrameProperties frameProperties) {
        NestedItem item = browseService.getNestedItem(itemId);
        if (item == null) {
            throw new ServiceError("Item not found.");
        }
        File file = item.getFile();
        FFVideoSnapshot snapshot = FFVideoSnapshotParser.getSnapshot(file.getAbsolutePath(), offset, frameProperties);
        // null when the file is gone; no image when the encoder could not read a frame
        if (snapshot == null || snapshot.getSnapshotImage() == null || snapshot.getSnapshotImage().length == 0) {
            throw new ServiceError("File can not be read or does not exist.");
        }
        return snapshot.getSnapshotImage();
    }

}
