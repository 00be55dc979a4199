/*
 * Unit checks of the data model: the car command queue's order, repeat and drop rules, a car's
 * limits on current values, the percentage scale of configs, and grouping of cars by team in
 * CarManager.
 */
package com.telvivia.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class DataModelTest {

    @Test
    void theCommandQueueRepeatsTheLastCommandAndDropsOnRequest() {
        CommandQueue queue = new CommandQueue();
        // With the last argument true, every extraction gives a null command.
        queue.addCarCommand(0, 0, 1.5, 0, true);
        assertTrue(queue.extractCarCommand().isNullCommand());
        assertTrue(queue.extractCarCommand().isNullCommand());

        queue.addCarCommand(50, 0, 2, 0, false);
        queue.addCarCommand(60, 0, 2, 0, false);
        assertEquals(50, queue.extractCarCommand().getAccelerationPercentage());
        assertEquals(60, queue.extractCarCommand().getAccelerationPercentage());
        // When the queue runs empty, the last command extracted is handed out again.
        assertEquals(60, queue.extractCarCommand().getAccelerationPercentage());

        queue.addCarCommand(70, 0, 2, 0, false);
        queue.addCarCommand(80, 0, 2, 0, false);
        // The fourth argument 1 drops the queued 70 and 80, so 90 comes next and then repeats.
        queue.addCarCommand(90, 10, 3, 1, false);
        CarCommand command = queue.extractCarCommand();
        assertFalse(command.isNullCommand());
        assertEquals(90, command.getAccelerationPercentage());
        assertEquals(90, queue.extractCarCommand().getAccelerationPercentage());
    }

    @Test
    void aCarRefusesValuesAboveItsOwnMaximums() {
        PlayableCar car = new PlayableCar(3, "Alpha");
        car.setAcceleration(10);
        car.setBrake(5);
        car.setTopSpeed(100);
        car.setCurrentSpeed(100);
        car.setCurrentAcceleration(10);
        car.setCurrentBrake(5);
        // Each current value above the car's own maximum is refused; a failed set leaves the value
        // unchanged, as the last assertion checks for speed.
        assertThrows(IllegalArgumentException.class, () -> car.setCurrentSpeed(100.5));
        assertThrows(IllegalArgumentException.class, () -> car.setCurrentAcceleration(10.5));
        assertThrows(IllegalArgumentException.class, () -> car.setCurrentBrake(5.5));
        assertEquals(100, car.getCurrentSpeed());
    }

    @Test
    void percentagesAreOfTheLargestConfigs() {
        // Percentages are truncated: acceleration 5 gives 12, brake 10 gives 25, speed 400 gives
        // 100, steering 1.25 gives 62 and 0.5 gives 25.
        assertArrayEquals(new int[] { 12, 25, 100, 62, 25 }, new int[] { PlayableCar.getAccPercentage(5),
                PlayableCar.getBrkPercentage(10), PlayableCar.getSpdPercentage(400), PlayableCar.getStrPercentage(1.25),
                PlayableCar.getStrPercentage(0.5) });
    }

    @Test
    void theCarManagerGroupsCarsByTeam() {
        CarManager manager = new CarManager();
        manager.addCar(new PlayableCar(0, "Alpha"));
        manager.addCar(new PlayableCar(1, "Beta"));
        manager.addCar(new PlayableCar(2, "Alpha"));
        // Neither team nor car order is asserted, so both are compared as sets.
        assertEquals(Set.of("Alpha", "Beta"), new HashSet<>(manager.getTeams()));
        assertEquals(2, manager.getSize("Alpha"));
        List<PlayableCar> alpha = manager.getCarsForTeam("Alpha");
        assertEquals(Set.of(0, 2), Set.of(alpha.get(0).getCarID(), alpha.get(1).getCarID()));
    }
}
