/*
 * Tests Track.buildSortName: an episode with show, season and episode numbers sorts by those
 * numbers before its title, and any other track sorts by its sort name, else by its name.
 */
package com.galnelor.air.video.common.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest {

    private static Track episode(int season, int episode, String name) {
        Track track = new Track();
        track.setShow("Show");
        track.setSeasonNumber(season);
        track.setEpisodeNumber(episode);
        track.setName(name);
        return track;
    }

    @Test
    public void episodesSortBySeasonAndEpisodeBeforeTitle() {
        // s1e9 must sort before s1e10 even though "Zulu" follows "Alpha", so the numbers come
        // first and 9 must order before 10 when the strings are compared as text.
        String s1e9 = episode(1, 9, "Zulu").buildSortName();
        String s1e10 = episode(1, 10, "Alpha").buildSortName();
        String s2e1 = episode(2, 1, "Alpha").buildSortName();
        assertTrue(s1e9.compareTo(s1e10) < 0);
        assertTrue(s1e10.compareTo(s2e1) < 0);
    }

    @Test
    public void otherTracksSortBySortNameElseName() {
        Track track = new Track();
        track.setName("The Film");
        assertEquals("The Film", track.buildSortName());
        track.setSortName("Film");
        assertEquals("Film", track.buildSortName());
    }
}
