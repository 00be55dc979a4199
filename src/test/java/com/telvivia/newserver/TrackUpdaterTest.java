/*
 * Drives cars round a ring track by feeding TrackUpdater positions, and checks laps, race
 * direction, distance on track and the order of cars. Positions are in metres with y up, while the
 * start is given as a pixel with rows from the top.
 */
package com.telvivia.newserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackUpdaterTest {

    /** A ring between radii 45 and 75 about the centre of 200 x 200 m in 200 x 200 pixels. */
    static int[] ring() {
        int[] map = new int[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) {
                // Distance from the pixel's centre to the map's centre decides whether the pixel
                // is track.
                double r = Math.hypot(x + 0.5 - 100, y + 0.5 - 100);
                map[y * 200 + x] = r >= 45 && r <= 75 ? 1 : 0;
            }
        return map;
    }

    /** Moves a car to step * 10 degrees round the ring from the start, at radius 60 (y up). */
    static void move(TrackUpdater track, int carID, int step) {
        // At step 0, y = 100 − 60 = 40 m with y up, which is pixel row 200 − 40 = 160 from the
        // top, the start pixel.
        double angle = Math.toRadians(-90 + 10 * step);
        track.addPosition(carID, 100 + 60 * Math.cos(angle), 100 + 60 * Math.sin(angle));
    }

    @Test
    void lapsDirectionAndOrderFollowTheCarsRoundTheRing() {
        // the start at pixel (100, 160), rows from the top
        TrackUpdater track = new TrackUpdater(new int[] { 8, 7 }, ring(), 200, 200, 200, 200, 100, 160);

        move(track, 7, 1);
        assertEquals(1, track.getCurrentLap(7));
        for (int step = 2; step <= 36; step++)
            move(track, 7, step);
        // Step 36 is 360°, exactly back on the start, and still lap 1.
        assertEquals(1, track.getCurrentLap(7));
        move(track, 7, 37);
        // Step 37, at 370°, is past the start, so lap 2.
        assertEquals(2, track.getCurrentLap(7));
        assertEquals(1, track.getRaceDir(7));
        // More than one circumference, 2π × 60 ≈ 377 m.
        assertTrue(track.getDistanceOnTrack(7) > 2 * Math.PI * 60);

        for (int step = 1; step <= 5; step++)
            move(track, 8, step);
        double forward = track.getDistanceOnTrack(8);
        // Moving back from step 5 to 4 turns the direction to −1 and lowers the distance.
        move(track, 8, 4);
        assertEquals(-1, track.getRaceDir(8));
        assertTrue(track.getDistanceOnTrack(8) < forward);

        // Car 7 is furthest, so it is first with distance 0, and car 8's distance from first is
        // the difference of the two distances.
        assertArrayEquals(new int[] { 7, 8 }, track.getPlayersOrder());
        assertEquals(0, track.getDistanceFromFirst(7));
        assertEquals(track.getDistanceOnTrack(7) - track.getDistanceOnTrack(8), track.getDistanceFromFirst(8));
        // An ID not given to the constructor is refused.
        assertThrows(IllegalArgumentException.class, () -> track.getCurrentLap(9));
    }
}
