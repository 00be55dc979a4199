package com.telvivia.datamodel;

import java.util.ArrayList;
import java.util.List;

public class CommandQueue {

    //all the commands will be stored in this queue until
    //they will be adequately processed by the server
	private List<CarCommand> queue = new ArrayList<CarCommand>();

	public CarCommand extractCarCommand() {
		CarCommand cc = null;
		synchronized (queue) {
			if (queue.size() > 0) {
				cc = queue.get(0);
				if (queue.size() > 1) {
					queue.remove(0);
					if (cc.isNullCommand()) {
						//this command was automatically added to the queue
						//when it was initialised and an actual command from the AIThread
						//is awaiting to be processed, so skip it
						return extractCarCommand();
					}
				}			
			}

			return cc;
		}
	}

	public void addCarCommand(double accelerationPercentage,
			double brakePercentage, double finalOrientation, int dropQueue, boolean isNullCommand) {
		CarCommand command = new CarCommand();
		command.setAccelerationPercentage(accelerationPercentage);
		command.setBrakePercentage(brakePercentage);
		command.setFinalOrientation(finalOrientation);
		command.setNullCommand(isNullCommand);
		
		synchronized (queue) {
			if (dropQueue == 1) {
				queue.clear();
			}
			queue.add(command);
		}
	}

}
