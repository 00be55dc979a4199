/*
 * Reads operator commands from standard input on a single console thread and turns them into
 * string commands on the model's general monitor. setServerModel must be called before start,
 * because run fetches the monitor from the model, and setAllConnected and quit rely on that field
 * being set by run. The loop ends on quit or when input runs out.
 */
package com.telvivia.newserver;

import com.telvivia.datamodel.CarManager;
import com.telvivia.datamodel.PlayableCar;

import java.util.List;
import java.util.Scanner;

public class ServerConsole extends Thread {

    
    private static ServerConsole INSTANCE;
    private static ServerModel SM;
    
    private static CommandSyncObject generalMonitor;
    
    private ServerConsole() {
        super("Console Thread");
    }

    public static void setServerModel(ServerModel SM) {
        ServerConsole.SM = SM;
    }
    
    public static ServerConsole getServerConsole() {
        // Created lazily on the first call; later calls return the same thread.
        if (INSTANCE == null) {
            INSTANCE = new ServerConsole();
        }
        return INSTANCE;
    }

    public void setAllConnected() {
        generalMonitor.addCommand("set all connected");
    }

    public void showCarConfigs() {
        CarManager carManager = SM.getCarManager();
        List<Integer> carIDs = carManager.getCarIDs();

        for (int i : carIDs) {
            PlayableCar car = carManager.getCar(i);
            // Example: acceleration 5, brake 12, top speed 200 and steering 0.5 print as "ACC:  5
            // BRK: 12 SPD:200 STR:0.500".
            System.out.printf("%s\tACC:%3d BRK:%3d SPD:%3d STR:%1.3f\n", car.getTeamName(),
                    car.getAcceleration(), car.getBrake(), car.getTopSpeed(), car.getSteering());
        }
    }

    public void quit() {
        generalMonitor.addCommand("quit");
    }

    @Override
    public void run() {
        generalMonitor = SM.getGeneralMonitor();
        Scanner s = new Scanner(System.in);
        String command;
        // Local flag, separate from Server.shouldRun; quit sets it to end this loop.
        boolean shouldRun = true;
        
        // At end of input hasNextLine is false, which yields null and ends the loop.
        while(shouldRun && (command=s.hasNextLine() ? s.nextLine() : null) != null) {
            if (command.equals("set all connected")) {
                setAllConnected();
            } else if (command.equals("show car configs")) {
                showCarConfigs();
            } else if (command.equals("help")) {
                System.out.println("[SERVER]: set all connected - type when all AIs are connected to start the race");
                System.out.println("[SERVER]: show car configs - display the car configurations for connected AIs");
                System.out.println("[SERVER]: quit - stop the server");
            } else if (command.equals("quit")) {
                quit();
                shouldRun = false;
            } else {
                System.out.println("[SERVER]: Invalid command. For a list of available commands type help");
            }
        }
    }
}
