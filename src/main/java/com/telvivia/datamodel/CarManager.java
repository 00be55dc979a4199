package com.telvivia.datamodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CarManager will store information about car configuration.
 */
public class CarManager {

	//the connected cars will be stored in this map
	//the key is the car ID; AI threads add their cars at the same time
	private Map<Integer, PlayableCar> cars = new ConcurrentHashMap<Integer, PlayableCar>();
	
	private int configuredCars;
	
	public void resetCarManager() {
		cars.clear();
		configuredCars = 0;
	}
	
	public void addCar(PlayableCar car) {
		int carID = car.getCarID();
		cars.put(carID, car);
	}

	//return a list of all the teams
	public List<String> getTeams() {
		Set<String> teams = new HashSet<String>();
		
		for (Integer key: cars.keySet()) {
			PlayableCar car = cars.get(key);
			teams.add(car.getTeamName());
		}
		
		return new ArrayList<String>(teams);
	}
	
	public int getSize(String teamName) {
		int numberOfCars = 0;
		
		for (Integer key: cars.keySet()) {
			PlayableCar car = cars.get(key);
			if (car.getTeamName().equals(teamName))
				numberOfCars++;
		}
		
		return numberOfCars;
	}
	
	//return all the cars from a team
	public List<PlayableCar> getCarsForTeam(String teamName) {
		List<PlayableCar> carList = new ArrayList<PlayableCar>();
		
		for (Integer key: cars.keySet()) {
			PlayableCar car = cars.get(key);
			if (car.getTeamName().equals(teamName)) {
				carList.add(car);
			}
		}
		
		return carList;
	}
	
	//return a list of all the IDs of the cars
	public List<Integer> getCarIDs() {
		List<Integer> carIDs = new ArrayList<Integer>();
		
		for (Integer key: cars.keySet()) {
			carIDs.add(key);
		}
		
		return carIDs;
	}
	
	public PlayableCar getCar(Integer carID) {
		return cars.get(carID);
	}
	
	public int getSize() {
		return cars.size();
	}
	
	public void incrementConfiguredCars() {
		configuredCars++;
	}
	
	public int getConfiguredCars() {
		return configuredCars;
	}
}
