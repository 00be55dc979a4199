/*
 * Holds the state the server's threads share: track data (map, size, start position, direction,
 * laps, reference time, start angle), connection expectations, the car manager with the team-ID
 * and car-config queues, the list of AI threads, and the monitors the threads synchronize on. The
 * manager, queues and monitors are built in the constructor, while the AI thread list comes from
 * outside through setAiThreads. reset clears the per-race state between races but keeps the track
 * dimensions, lap settings and monitor objects.
 */
package com.telvivia.newserver;

import com.telvivia.datamodel.CarConfigQueue;
import com.telvivia.datamodel.CarManager;
import com.telvivia.datamodel.TeamIDQueue;

import java.util.List;

/**
 * Contains server data shared across several modules. Also contains the
 * Car Manager which controls all the cars in a particular race.
 */
public class ServerModel {

    private int width, height;
    /**
     * getMap and setMap pass this array itself rather than a copy, so callers share it and can
     * modify it.
     */
    private int[] map;
    // flag start
    private int X0;
    private int Y0;
    private int widthInMeters;
    private int heightInMeters;
    private int dir;
    private int lapNo;
    private int refTime;
    private double initialAngle;
    private int expectedClients; // the number of clients we should have at the
    // beginning of the race
    private int carsPerPlayer;
    private CarManager carManager;
    private TeamIDQueue idQueue;
    private CarConfigQueue carConfigQueue;
    /**
     * Not created here; Server passes its own list, so this field and Server's refer to the same
     * object.
     */
    private List<AIThread> AITs;
    
    /**
     * Volatile, so a change is seen by other threads without locking.
     */
    private volatile boolean allConnected;

	// synchronization objects:
	private SyncObject dataAvailableMonitor;
	private SyncObject holdViewer;
	private SyncObject raceOverMonitor;
    private CommandSyncObject generalMonitor;

    public ServerModel() {
        // Only the monitors have setters, so the manager and both queues stay the same objects for
        // the model's whole life.
        carManager = new CarManager();
        idQueue = new TeamIDQueue();
        carConfigQueue = new CarConfigQueue();
        dataAvailableMonitor = new SyncObject();
        holdViewer = new SyncObject();
        generalMonitor = new CommandSyncObject();
        raceOverMonitor = new SyncObject();
        allConnected = false;
    }

    public SyncObject getDataAvailableMonitor() {
        return dataAvailableMonitor;
    }

    public void setDataAvailableMonitor(SyncObject dataAvailableMonitor) {
        // Replacing a monitor does not affect a thread that already fetched the old one; that
        // thread keeps using the old object.
        this.dataAvailableMonitor = dataAvailableMonitor;
    }

    public SyncObject getHoldViewer() {
        return holdViewer;
    }

    public void setHoldViewer(SyncObject holdViewer) {
        this.holdViewer = holdViewer;
    }

    public CommandSyncObject getGeneralMonitor() {
        return generalMonitor;
    }

    public void setGeneralMonitor(CommandSyncObject generalMonitor) {
        this.generalMonitor = generalMonitor;
    }

    public SyncObject getRaceOverMonitor() {
        return raceOverMonitor;
    }

    public void setRaceOverMonitor(SyncObject raceOverMonitor) {
        this.raceOverMonitor = raceOverMonitor;
    }

    public boolean isAllConnected() {
        return allConnected;
    }

    public void setAllConnected(boolean connected) {
        this.allConnected = connected;
    }

    public TeamIDQueue getIDQueue() {
        return idQueue;
    }

    public CarConfigQueue getCarConfigQueue() {
        return carConfigQueue;
    }

    public int getExpectedClients() {
        return expectedClients;
    }

    public void setExpectedClients(int expectedClients) {
        this.expectedClients = expectedClients;
    }

    public CarManager getCarManager() {
        return carManager;
    }

    public int[] getMap() {
        return map;
    }

    public void setMap(int[] map) {
        this.map = map;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getX0() {
        return X0;
    }

    public void setX0(int x0) {
        X0 = x0;
    }

    public int getY0() {
        return Y0;
    }

    public void setY0(int y0) {
        Y0 = y0;
    }
    

    public int getWidthInMeters() {
        return widthInMeters;
    }

    public void setWidthInMeters(int widthInMeters) {
        this.widthInMeters = widthInMeters;
    }

    public int getHeightInMeters() {
        return heightInMeters;
    }

    public void setHeightInMeters(int heightInMeters) {
        this.heightInMeters = heightInMeters;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getLapNo() {
        return lapNo;
    }

    public void setLapNo(int lapNo) {
        this.lapNo = lapNo;
    }

    public int getRefTime() {
        return refTime;
    }

    public void setRefTime(int refTime) {
        this.refTime = refTime;
    }

    public double getInitialAngle() {
        return initialAngle;
    }

    public void setInitialAngle(double initialAngle) {
        this.initialAngle = initialAngle;
    }

    public int getCarsPerPlayer() {
        return carsPerPlayer;
    }

    public void setCarsPerPlayer(int carsPerPlayer) {
        this.carsPerPlayer = carsPerPlayer;
    }

    /**
     * Requires setAiThreads to have been called, since the list is only cleared here, never
     * created. Clearing it also empties Server's list, because both refer to the same object.
     * Width, height, start position, lap count and the monitors keep their values; only the map,
     * cars, queues, AI list, connection flag and data-ready flag are reset.
     */
    public void reset() {
        map = null;
        carManager.resetCarManager();
        idQueue.resetQueue();
        carConfigQueue.resetQueue();
        AITs.clear();
        allConnected = false;
        // Only the data-available monitor's flag is cleared; holdViewer and raceOverMonitor keep
        // theirs.
        dataAvailableMonitor.setReady(false);
    }
    
    public void setAiThreads(List<AIThread> AITs) {
        this.AITs = AITs;
    }
    
    public List<AIThread> getAiThreads() {
        return AITs;
    }
    
    /**
     * Empties the shared list the same way reset does, without touching any other state.
     */
    public void clearAiThreads() {
        AITs.clear();
    }
}
