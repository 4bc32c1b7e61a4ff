/*
 * Registers ITunesPlaylist with the given serialization ClassRegistry.
 */
package com.galnelor.air.video.v0200.itunes;

import com.galnelor.air.connect.serialization.ClassRegistry;

public class ModelClassRegistry {

    public void register(ClassRegistry cr) {
        cr.registerClass(ITunesPlaylist.class);
    }

}
