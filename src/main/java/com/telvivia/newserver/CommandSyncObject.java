package com.telvivia.newserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's general monitor: commands are added from any thread and handed out
 * one at a time, in the order they came, to the MonitoringThread.
 */
public class CommandSyncObject {

	private List<String> commands = new ArrayList<String>();

	public synchronized void addCommand(String command) {
		commands.add(command);
		notify();
	}

	//waits until a command is there
	public synchronized String extractCommand() {
		while (commands.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return commands.remove(0);
	}
}
