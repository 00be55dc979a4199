package com.telvivia.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TeamIDQueue {

    //this queue will store information about each car that has enough configuration
    //to join the circuit
	private List<TeamID> queue = new ArrayList<TeamID>();
	private static int tempCarID;
	private static String tempTeamName;

	private class TeamID {
		private int carID;
		private String teamName;

		public TeamID(int carID, String teamName) {
			this.carID = carID;
			this.teamName = teamName;
		}
	}

	public void addTeamID(int carID, String teamName) {
		TeamID tmp = new TeamID(carID, teamName);

		synchronized (queue) {
			queue.add(tmp);
			queue.notify();
		}
	}

	public boolean extractTeamID() {
		TeamID tmp = null;

		synchronized (queue) {
		    
			if (queue.isEmpty()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (queue.isEmpty()) {
			    //this will happen if the queue is stopped or reset while waiting
				return false;
			}
			tmp = queue.remove(0);
		}

		tempCarID = tmp.carID;

		tempTeamName = tmp.teamName;

		return true;
	}

	public void stopQueue() {
		synchronized (queue) {
			queue.notify();
		}
	}

	public void resetQueue() {
		synchronized (queue) {
			queue.notify();
			queue.clear();
		}

		tempCarID = 0;
		tempTeamName = null;
	}

	public int getLatestCarID() {
		return tempCarID;
	}

	public String getLatestTeamName() {
		return tempTeamName;
	}
}
