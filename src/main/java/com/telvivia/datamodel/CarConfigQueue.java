package com.telvivia.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * It will be used to store the configuration of the cars.
 */
public class CarConfigQueue {

	private List<CarConfig> queue = new ArrayList<CarConfig>();
	private static int tempClientID;
	private static int tempCarID;
	private static int tempAcceleration;
	private static int tempBrake;
	private static int tempTopSpeed;
	private static double tempSteering;

	//just a container for the config data
	private class CarConfig {
		private int clientID;
		private int localCarID;
		private int acceleration;
		private int brake;
		private int topSpeed;
		private double steering;

		public CarConfig(int clientID, int carID, int acceleration, int brake,
				int topSpeed, double steering) {
			this.clientID = clientID;
			this.localCarID = carID;
			this.acceleration = acceleration;
			this.brake = brake;
			this.topSpeed = topSpeed;
			this.steering = steering;
		}
	}

	//add a car configuration in the queue.
	//the data will be read later and removed from the queue
	public void addCarConfig(int clientID, int localCarID, int acceleration,
			int brake, int topSpeed, double steering) {
		CarConfig tmp = new CarConfig(clientID, localCarID, acceleration, brake,
				topSpeed, steering);
		synchronized (queue) {
			queue.add(tmp);
			queue.notify();
		}
	}
	
	//read the data from the queue
	public void extractCarConfig() {
		CarConfig tmp = null;

		synchronized(queue) {
			while (queue.isEmpty())
				try {
					queue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			tmp = queue.remove(0);          
		}
		
		tempClientID = tmp.clientID;
		tempCarID = tmp.localCarID;
		tempAcceleration = tmp.acceleration;
		tempBrake = tmp.brake;
		tempTopSpeed = tmp.topSpeed;
		tempSteering = tmp.steering;
	}
	
	public int getLatestClientID() {
		return tempClientID;
	}

	public int getLatestCarID() {
		return tempCarID;
	}

	public int getLatestAcceleration() {
		return tempAcceleration;
	}

	public int getLatestBrake() {
		return tempBrake;
	}

	public int getLatestTopSpeed() {
		return tempTopSpeed;
	}

	public double getLatestSteering() {
		return tempSteering;
	}
	
	//set default configuration
	public void resetQueue() {
		synchronized(queue) {
			queue.notify();
			queue.clear();
		}

		tempAcceleration = -1;
		tempBrake = -1;
		tempCarID = -1;
		tempClientID = -1;
		tempSteering = -1;
		tempTopSpeed = -1;
	}
}
