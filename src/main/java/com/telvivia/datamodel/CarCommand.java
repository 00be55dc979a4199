/*
 * Holds one driving request for a car: acceleration and brake as percentages and a target
 * orientation in radians. CommandQueue builds these from values that AIThread has already clamped
 * and normalised.
 */
package com.telvivia.datamodel;

/**
 * Each command that is received from the AIThreads will be stored in
 * an object assigned to this class
 */
public class CarCommand {

	private int carID;
	private double accelerationPercentage;
	private double brakePercentage;
	private double finalOrientation;
	/**
	 * Marks a placeholder command. CommandQueue.extractCarCommand drops it once a newer command is
	 * queued behind it, but returns it while it is the only entry.
	 */
	private boolean isNullCommand;

	public void setCarID(int carID) {
		this.carID = carID;
	}

	public int getCarID() {
		return carID;
	}

	public void setAccelerationPercentage(double accelerationPercentage) {
		this.accelerationPercentage = accelerationPercentage;
	}

	public double getAccelerationPercentage() {
		return accelerationPercentage;
	}

	public void setBrakePercentage(double brakePercentage) {
		this.brakePercentage = brakePercentage;
	}

	public double getBrakePercentage() {
		return brakePercentage;
	}

	public void setFinalOrientation(double finalOrientation) {
		this.finalOrientation = finalOrientation;
	}

	public double getFinalOrientation() {
		return finalOrientation;
	}
	
	public void setNullCommand(boolean isNullCommand) {
		this.isNullCommand = isNullCommand;
	}
	
	public boolean isNullCommand() {
		return isNullCommand;
	}

}
