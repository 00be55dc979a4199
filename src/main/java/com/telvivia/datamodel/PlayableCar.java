/*
 * Holds one car's fixed setup (acceleration, brake, top speed, steering), its live driving state
 * (position in metres, orientation, speed, applied acceleration and brake) and its race status,
 * such as lap time and disqualification. AIThread creates the car when a team name arrives and
 * CarManager stores it under the global car ID. The setup is then filled from the client's config
 * or from defaults. The live setters check their values against the setup, so the setup has to be
 * set first. Static helpers turn setup values into percentages of fixed maxima.
 */
package com.telvivia.datamodel;

public class PlayableCar {

	private int carID;
	//max acceleration/brake = 40
	//max speed = 400
	//max steering = 2
	private int acceleration;
	private int brake;
	private int topSpeed;
	private double steering;
	private String teamName;

	/**
	 * In metres. AIThread sets these from the start pixel times metres per pixel, with y flipped
	 * so it grows upward.
	 */
	private double x;
	private double y;
	private double currentOrientation;
	private double currentSpeed;
	private double currentAcceleration;
	private double currentBrake;

	private String color;
	private boolean isDisqualified;
	private boolean raceOver;
	private int lapTime;

	public PlayableCar() {
		this(0, "");
	}

	public PlayableCar(int carID, String teamName) {
		this.carID = carID;
		setTeamName(teamName);
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getX() {
		return x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getY() {
		return y;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setDisqualified(boolean isDisqualified) {
		this.isDisqualified = isDisqualified;
	}

	public boolean isDisqualified() {
		return isDisqualified;
	}

	public boolean isRaceOver() {
		return raceOver;
	}

	public void setRaceOver(boolean raceOver) {
		this.raceOver = raceOver;
	}

	public int getLapTime() {
		return lapTime;
	}

	public void setLapTime(int lapTime) {
		this.lapTime = lapTime;
	}
	
	/**
	 * Accumulates t onto lapTime, so callers pass elapsed increments rather than absolute times.
	 */
	public void increaseTime(int t) {
		lapTime += t;
	}

	public void setCurrentOrientation(double orientation) {
		this.currentOrientation = orientation;

	}

	public double getCurrentOrientation() {
		return currentOrientation;
	}

	/**
	 * Only the upper bound is checked, so negative speeds pass. While topSpeed is still 0, any
	 * positive speed throws.
	 */
	public void setCurrentSpeed(double currentSpeed) {
		if (currentSpeed > getTopSpeed()) {
			throw new IllegalArgumentException(
					"currentSpeed parameter cannot be bigger than the car's maximum speed ["   
							+ currentSpeed + " , " + getTopSpeed() + " ]");
		} else {
			this.currentSpeed = currentSpeed;
		}
	}

	public double getCurrentSpeed() {
		return currentSpeed;
	}

	/**
	 * Same rule as setCurrentSpeed, bounded by the setup acceleration instead.
	 */
	public void setCurrentAcceleration(double currentAcceleration) {
		if (currentAcceleration > getAcceleration()) {
			throw new IllegalArgumentException(
					"currentAcceleration parameter cannot be bigger than the car's maximum acceleration ["  
							+ currentAcceleration
							+ " , " + getAcceleration() + " ]");
		} else {
			this.currentAcceleration = currentAcceleration;
		}
	}

	public double getCurrentAcceleration() {
		return currentAcceleration;
	}

	public void setCurrentBrake(double currentBrake) {
		if (currentBrake > getBrake()) {
			throw new IllegalArgumentException(
					"currentBrake parameter cannot be bigger than the car's maximum brake ["  
							+ currentBrake
							+ " , " + getBrake() + " ]");
		} else {
			this.currentBrake = currentBrake;
		}
	}

	public double getCurrentBrake() {
		return currentBrake;
	}

	public void setCarID(int carID) {
		this.carID = carID;
	}

	public int getCarID() {
		return carID;
	}

	public void setAcceleration(int acceleration) {
		this.acceleration = acceleration;
	}

	public int getAcceleration() {
		return acceleration;
	}

	public void setBrake(int brake) {
		this.brake = brake;
	}

	public int getBrake() {
		return brake;
	}

	public void setSteering(double steering) {
		this.steering = steering;
	}

	public double getSteering() {
		return steering;
	}

	public void setTopSpeed(int topSpeed) {
		this.topSpeed = topSpeed;
	}

	public int getTopSpeed() {
		return topSpeed;
	}

	private final static int MAX_ACC = 40;
	private final static int MAX_BRK = 40;
	private final static int MAX_SPD = 400;
	private final static double MAX_STR = 2.0;

	/**
	 * Integer division truncates: getAccPercentage(15) is 1500 / 40 = 37, not 37.5.
	 */
	public static int getAccPercentage(int acc) {
		return acc * 100 / MAX_ACC;
	}

	public static int getBrkPercentage(int brk) {
		return brk * 100 / MAX_BRK;
	}

	public static int getSpdPercentage(int spd) {
		return spd * 100 / MAX_SPD;
	}

	/**
	 * The cast truncates toward zero: 0.5 gives 25, and 1.99 gives 199 / 2 = 99.5, which becomes
	 * 99.
	 */
	public static int getStrPercentage(double str) {
		return (int)(str * 100 / MAX_STR);
	}

	/**
	 * AIThread.invalidCarConfig compares a client's weighted setup against this value.
	 */
	public static int getMaxSpd() {
		return MAX_SPD;
	}
}
