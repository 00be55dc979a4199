/*
 * Checks PhysicsConf.applyCommand on a straight band of track, one metre per pixel, with columns
 * 10 to 89 as track. The server model is static state in PhysicsConf, so it is set again before
 * each test. applyCommand returns true when the move left the track. The expected numbers fit 0.1
 * s steps: net acceleration is the acceleration percentage of the car's acceleration minus the
 * brake percentage of its brake, speed grows by a tenth of it, and x by speed times 0.1 plus half
 * the acceleration times 0.01.
 */
package com.telvivia.newserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvivia.datamodel.CarCommand;
import com.telvivia.datamodel.PlayableCar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhysicsConfTest {

    /** 100 x 100 m in 100 x 100 pixels: track from column 10 to column 89. */
    @BeforeEach
    void setTrack() {
        ServerModel model = new ServerModel();
        int[] map = new int[100 * 100];
        for (int i = 0; i < map.length; i++)
            map[i] = i % 100 >= 10 && i % 100 < 90 ? 1 : 0;
        model.setMap(map);
        model.setWidth(100);
        model.setHeight(100);
        model.setWidthInMeters(100);
        model.setHeightInMeters(100);
        PhysicsConf.setServerModel(model);
    }

    static PlayableCar car(int acc, int brk, int spd, double str, double x, double orientation) {
        PlayableCar car = new PlayableCar(1, "Alpha");
        car.setAcceleration(acc);
        car.setBrake(brk);
        car.setTopSpeed(spd);
        car.setSteering(str);
        car.setX(x);
        // y 50.5 is the centre of row 50, well inside the band.
        car.setY(50.5);
        car.setCurrentOrientation(orientation);
        return car;
    }

    static boolean apply(PlayableCar car, double acc, double brk, double orientation) {
        CarCommand command = new CarCommand();
        command.setAccelerationPercentage(acc);
        command.setBrakePercentage(brk);
        command.setFinalOrientation(orientation);
        return PhysicsConf.applyCommand(car, command);
    }

    @Test
    void accelerationAndBrakeArePercentagesOfTheCarsAndSpeedStopsAtItsTop() {
        PlayableCar car = car(10, 4, 3, 1, 20.5, 0);
        // 50 % of 10 minus 25 % of 4 gives 4; speed 0 + 4 × 0.1 = 0.4; x 20.5 + 0.5 × 4 × 0.01 =
        // 20.52.
        assertFalse(apply(car, 50, 25, 0));
        assertEquals(4, car.getCurrentAcceleration(), 1e-9);
        assertEquals(1, car.getCurrentBrake(), 1e-9);
        assertEquals(0.4, car.getCurrentSpeed(), 1e-9);
        assertEquals(20.52, car.getX(), 1e-9);
        // One call adds 100 to the lap time.
        assertEquals(100, car.getLapTime());

        for (int tick = 0; tick < 10; tick++)
            apply(car, 100, 0, 0);
        // Ten full-acceleration steps would pass 3, so speed stops at the top speed 3.
        assertEquals(3, car.getCurrentSpeed(), 1e-9);
        apply(car, 0, 100, 0);
        // Full brake of 4 takes 0.4 off in one step: 3 − 0.4 = 2.6.
        assertEquals(2.6, car.getCurrentSpeed(), 1e-9);
    }

    @Test
    void theOrientationTurnsAtMostTheSteeringRateTheShorterWayAndStopsOnTheWantedOne() {
        PlayableCar car = car(10, 10, 10, 1, 50.5, 1.0);
        // Steering 1 turns 0.1 per step: 1.0, 1.1, 1.2, then the last 0.05 to 1.25, where it
        // stays.
        for (double expected : new double[] { 1.1, 1.2, 1.25, 1.25 }) {
            apply(car, 0, 0, 1.25);
            assertEquals(expected, car.getCurrentOrientation(), 1e-9);
        }
        car.setCurrentOrientation(0.05);
        // From 0.05 the shorter way to 2π − 0.1 is down through 0, so the orientation wraps below
        // zero.
        for (double expected : new double[] { 2 * Math.PI - 0.05, 2 * Math.PI - 0.1, 2 * Math.PI - 0.1 }) {
            apply(car, 0, 0, 2 * Math.PI - 0.1);
            assertEquals(expected, car.getCurrentOrientation(), 1e-9);
        }
        car.setCurrentOrientation(2 * Math.PI - 0.05);
        // And the reverse wrap upward through 2π.
        for (double expected : new double[] { 0.05, 0.1, 0.1 }) {
            apply(car, 0, 0, 0.1);
            assertEquals(expected, car.getCurrentOrientation(), 1e-9);
        }
    }

    @Test
    void aMoveOffTheTrackStopsTheCarAtTheCentreOfTheLastTrackPixel() {
        // east, into column 91
        PlayableCar car = car(40, 10, 100, 1, 85.5, 0);
        // 85.5 + 60 × 0.1 + 0.5 × 40 × 0.01 = 91.7, in column 91, off the track, so the car is put
        // back at 89.5, the centre of column 89, with speed 0.
        car.setCurrentSpeed(60);
        assertTrue(apply(car, 100, 0, 0));
        assertEquals(0, car.getCurrentSpeed());
        assertEquals(89.5, car.getX(), 1e-9);
        assertEquals(50.5, car.getY(), 1e-9);

        // west, into column 9
        car = car(40, 10, 100, 1, 15.5, Math.PI);
        car.setCurrentSpeed(60);
        // 15.5 − 6.2 = 9.3, in column 9, so the car stops at 10.5, the centre of column 10.
        assertTrue(apply(car, 100, 0, Math.PI));
        assertEquals(0, car.getCurrentSpeed());
        assertEquals(10.5, car.getX(), 1e-9);
        assertEquals(50.5, car.getY(), 1e-9);
    }
}
