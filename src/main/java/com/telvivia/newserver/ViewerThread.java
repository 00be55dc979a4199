/*
 * Runs the server's side of one viewer connection. The handshake reads the viewer's id byte and
 * sends an ACK. It then receives the map, the race parameters and the client list, stores them in
 * the shared ServerModel, and starts a ClientIdsAssociator on the team-name map. After the race
 * start, it forwards every car configuration and runs a 100 ms loop: apply AI commands, send
 * positions, check laps, request a "refresh" and wait on holdViewer, then settle invalid AI
 * threads. setSocket, setServerModel, setMT and initStreams must be called before start(), since
 * run uses comm, SM and MT directly.
 */
package com.telvivia.newserver;

import com.telvivia.common.NetworkCommunication;
import com.telvivia.datamodel.CarCommand;
import com.telvivia.datamodel.CarConfigQueue;
import com.telvivia.datamodel.CarManager;
import com.telvivia.datamodel.PlayableCar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewerThread extends Thread {
	private ServerModel SM;
	/**
	 * Ends the main loop; it is set only once finishedCars equals totalCars.
	 */
	private volatile boolean raceOver;
	/**
	 * Set from outside through setTotalCars and read only after the race start is received. It
	 * sizes carIDs and sets how many configurations the loop takes from the queue.
	 */
	private volatile int totalCars = 0;
	/**
	 * Maps team name to client id and is shared with the ClientIdsAssociator thread, so writes
	 * lock on it; a repeated team name overwrites the earlier id.
	 */
	private Map<String, Integer> clientIDs = new HashMap<String, Integer>();
	/**
	 * Grows by one per entry of invalidAiThreads on every handleInvalidAIs call, and the race ends
	 * when it equals totalCars.
	 */
	private int finishedCars;
	private NetworkCommunication comm;
	private CarConfigQueue configQueue;
	private MonitoringThread MT;
	private SyncObject holdViewer;
	private CommandSyncObject generalMonitor;
	/**
	 * The same list object is handed to MonitoringThread, and this thread reads it in
	 * handleInvalidAIs.
	 */
	private volatile List<AIThread> invalidAiThreads = new ArrayList<AIThread>();
	
	public ViewerThread() {
		super("ViewerThread");
	}
	
	/**
	 * Must precede initStreams and run, since both use comm.
	 */
	public void setSocket(Socket socket) {
		comm = new NetworkCommunication(socket);
	}
	
	public void setServerModel(ServerModel SM) {
		this.SM = SM;
		// Caches the queue that run drains for car configurations.
		configQueue = SM.getCarConfigQueue();
	}

	public int getTotalCars() {
		return totalCars;
	}

	public void setTotalCars(int totalCars) {
		this.totalCars = totalCars;
	}
	
	public MonitoringThread getMT() {
		return MT;
	}

	public void setMT(MonitoringThread mT) {
		MT = mT;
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
	
	public void initStreams() {
		try {
			comm.initStreams();
		} catch (IOException e) {
			// A failure is only printed, so it shows up later as an IOException inside run.
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		try {
			// Replaces any monitors given through the setters with the ServerModel's.
			holdViewer = SM.getHoldViewer();
			generalMonitor = SM.getGeneralMonitor();
			
			MT.setInvalidAiThreads(invalidAiThreads);
			
			// These reads follow the viewer's protocol order; swapping any two would misread the
			// stream.
			receiveViewerID();
			sendACK();
			receiveMap();
			receiveInitialInfo();
			receiveClientsInfo();
			
			List<AIThread> aiThreads = SM.getAiThreads();
			// The associator runs in parallel while this thread blocks waiting for the race start.
			ClientIdsAssociator associator = new ClientIdsAssociator(this);
			associator.setServerModel(SM);
			associator.setClientIDs(clientIDs);
			associator.start();
			
			receiveRaceStarted();
			
			int[] carIDs = new int[totalCars];
			
			for(int i = 0; i < totalCars; i++) {
				// extractCarConfig must come first each time, because the getLatest* accessors
				// read the entry it just took.
				configQueue.extractCarConfig();				
				int clientID = configQueue.getLatestClientID();
				int carID = configQueue.getLatestCarID();
				int ACC = configQueue.getLatestAcceleration();
				int BRK = configQueue.getLatestBrake();
				int SPD = configQueue.getLatestTopSpeed();
				double STR = configQueue.getLatestSteering();
				
				// Raw car parameters are turned into percentages, which is the form the viewer
				// receives.
				int accPercentage = PlayableCar.getAccPercentage(ACC);
				int brkPercentage = PlayableCar.getBrkPercentage(BRK);
				int spdPercentage = PlayableCar.getSpdPercentage(SPD);
				int strPercentage = PlayableCar.getStrPercentage(STR);
				
				sendCarConfig(clientID, carID, 
						accPercentage, 
						brkPercentage, 
						spdPercentage, 
						strPercentage);
				
			}
			
			
			// Only active AI threads fill carIDs, so if fewer than totalCars remain, the trailing
			// slots stay 0.
			int carIDCount = 0;
			for(AIThread aiThread : aiThreads) {
				if(!aiThread.isDisconnected() && 
						!aiThread.isDisqualified() &&
						!aiThread.isRaceOver())
					carIDs[carIDCount++] = aiThread.getGlobalCarID();
			}
	
			System.out.println("[SERVER]: ALL CARS HAVE CONFIGURATIONS");
			
			// Meters per pixel: for example, 200 m over 800 px gives 0.25, so a start X0 of 400 px
			// becomes 100 m.
			double scaleX = (double)SM.getWidthInMeters() / SM.getWidth();
			double scaleY = (double)SM.getHeightInMeters() / SM.getHeight();
			
			double xStart = SM.getX0() * scaleX;
			double yStart = SM.getY0() * scaleY;
			
			TrackUpdater trackUpdater = new TrackUpdater(carIDs,
					SM.getMap(),
					SM.getWidth(),
					SM.getHeight(),
					SM.getWidthInMeters(),
					SM.getHeightInMeters(),
					xStart,
					yStart);

			raceOver = false;
			// Commands are applied before updates, so the viewer sees positions from this tick and
			// testFinish judges the new laps.
			while(!raceOver) {
				
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				applyCommands(aiThreads, trackUpdater);
				updateViewer(aiThreads, trackUpdater);
				testFinish(aiThreads, trackUpdater);
				
				// wait releases the lock until another thread notifies holdViewer. An interrupt is
				// only printed, and the loop goes on.
				synchronized(holdViewer) {
					generalMonitor.addCommand("refresh");
					try {
						holdViewer.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handleInvalidAIs();
				generalMonitor.addCommand("closeInvalidAIs");
				if(finishedCars == totalCars) {
					
					sendEndRace();
					raceOver = true;
				}
			}
			
			for(AIThread ait : aiThreads) {
				if(!ait.isDisconnected())
					ait.sendEndRace();
			}
			
			handleRaceOver();
			
			

		} catch(SocketException se) {
			handleViewerDisconnect();
			
		} catch(EOFException eof) {
			handleViewerDisconnect();
			
		} catch (IOException e) {
			e.printStackTrace();
			handleViewerDisconnect();
		} finally {	
			closeViewer();
			System.out.println("[SERVER]: Viewer has been disconnected");
		}
	}
	
	private void handleViewerDisconnect() {
		generalMonitor.addCommand("viewerCrash");
	}
	private void handleRaceOver() {
		generalMonitor.addCommand("raceOver");
	}
	public void closeViewer() {		
		if(comm != null) {
			try {
				comm.closeStreams();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		} 
	}
	/**
	 * Checks each connected car. A lap time above refTime*1000 disqualifies it: with refTime 60,
	 * anything over 60000 counts. This check takes precedence over finishing. A car finishes when
	 * the tracker reaches lap lapNo+1, for example lap 4 in a 3-lap race.
	 */
	private void testFinish(List<AIThread> aiThreads, TrackUpdater trackUpdater) {
		Iterator<AIThread> iter = aiThreads.iterator();
		while(iter.hasNext()) {
			AIThread ait = iter.next();
			if(!ait.isDisconnected()) {
				int globalCarID = ait.getGlobalCarID();
				int newLapNo = trackUpdater.getCurrentLap(globalCarID);
				
				CarManager carManager = SM.getCarManager();
				PlayableCar myCar = carManager.getCar(globalCarID);
				
				if(myCar.getLapTime() > (SM.getRefTime() * 1000)) {
					myCar.setDisqualified(true);
					ait.setDisqualified(true);
					ait.setRaceOver(true);
				} else if(newLapNo == (SM.getLapNo() + 1)) {
					myCar.setRaceOver(true);
					ait.setRaceOver(true);	
				}
			}
		}
	}
	
	/**
	 * Each listed thread is counted as finished. A disconnected car is reported only to the
	 * viewer, a disqualified one to both the viewer and its AI, and a car that completed the race
	 * only to its AI.
	 */
	private void handleInvalidAIs() throws IOException {
		for(AIThread ait: invalidAiThreads) {
			int clientID = ait.getClientID();
			int localCarID = ait.getLocalCarID();
			if(ait.isDisconnected()) {
				sendDisqualifiedCar(clientID, localCarID);
			} else if(ait.isDisqualified()) {
				ait.sendEndRace();
				sendDisqualifiedCar(clientID, localCarID);
			} else if(ait.isRaceOver()) {
				ait.sendEndRace();
			}
			finishedCars++;
		}
	}
	
	/**
	 * Sends an update only for cars still racing, converting meters back to pixels.
	 */
	private void updateViewer(List<AIThread> aiThreads, TrackUpdater trackUpdater) throws IOException {
		double scaleX = (double)SM.getWidthInMeters() / SM.getWidth();
		double scaleY = (double)SM.getHeightInMeters() / SM.getHeight();
		
		int[] order = trackUpdater.getPlayersOrder();
		
		Iterator<AIThread> iter = aiThreads.iterator();
		while(iter.hasNext()) {
			AIThread ait = iter.next();
			int globalCarID = ait.getGlobalCarID();

			CarManager carManager = SM.getCarManager();
			PlayableCar myCar = carManager.getCar(globalCarID);
			
			boolean shouldUpdateViewer = 
					!ait.isDisqualified() && 
					!ait.isRaceOver() &&
					!ait.isDisconnected();
			
			
			if(shouldUpdateViewer){
				
				int clientID = ait.getClientID();
				int localCarID = ait.getLocalCarID();
				
				int currentLap = trackUpdater.getCurrentLap(globalCarID);
				int distanceFromFirst = (int)trackUpdater.getDistanceFromFirst(globalCarID);
				int degrees = (int) Math.toDegrees(myCar.getCurrentOrientation());
				
				int posX = (int) (myCar.getX() / scaleX);	
				// Y is flipped because pixel rows grow downward: with a height of 100 m, y 30 m
				// and scaleY 0.25, the result is (100-30)/0.25 = 280.
				int posY = (int)((SM.getHeightInMeters() - myCar.getY()) / scaleY);
				
				int position = getCarIndex(order, globalCarID);
				
				sendPositionUpdate(
						clientID, 
						localCarID, 
						posX, 
						posY, 
						degrees, 
						distanceFromFirst, 
						position,
						currentLap);		
			}
		}


	}
	
	/**
	 * Returns the 1-based rank of carID in the order array. For {7,3,5} and carID 3 it returns 2;
	 * an absent id gives cars.length+1.
	 */
	private int getCarIndex(int[] cars, int carID) {
		int i = 0;
		while(i < cars.length && cars[i] != carID) {
			i++;
		}
		return i + 1;
	}
	
	/**
	 * Takes at most one queued command per AI thread each tick. After a crash the position is not
	 * added to the tracker, but a confirmation is still sent. A failed send marks the thread
	 * disconnected. The lap time is reset when the lap counter advances.
	 */
	private void applyCommands(List<AIThread> aiThreads, TrackUpdater trackUpdater) {
		Iterator<AIThread> iter = aiThreads.iterator();
		while(iter.hasNext()) {
			AIThread ait = iter.next();
			int globalCarID = ait.getGlobalCarID();
			CarCommand carCommand = ait.getCommandQueue().extractCarCommand();
			
			if(carCommand != null) {
				CarManager carManager = SM.getCarManager();
				PlayableCar myCar = carManager.getCar(globalCarID);
				
				boolean shouldApply = 
					!myCar.isDisqualified() && 
	   				!myCar.isRaceOver() &&
	   				!ait.isDisconnected();
				
				if(shouldApply){
			
					int oldLapNo = trackUpdater.getCurrentLap(globalCarID);
					
					boolean crash = 
							PhysicsConf.applyCommand(myCar, carCommand);
					
					if (!crash)
						trackUpdater.addPosition(
								globalCarID, 
								myCar.getX(), 
								myCar.getY());

					try {
						ait.sendPositionConfirmation(
								myCar.getX(), 
								myCar.getY(),
								myCar.getCurrentSpeed(),
								myCar.getCurrentOrientation(),
								trackUpdater.getRaceDir(globalCarID));
					} catch (IOException e) {
						ait.setDisconnected(true);
					}
					
					int newLapNo = trackUpdater.getCurrentLap(globalCarID);
					if(newLapNo > oldLapNo)
						myCar.setLapTime(0);
				}
			}
		}
	}
	
	public void sendACK() throws IOException {
		comm.writeString("ACK\n");
	}
	
	public void sendReady() throws IOException {
		comm.writeString("ready\n");
	}
	
	/**
	 * Writes a record of eight ints; the two trailing -1 values give it the same length as a
	 * position update.
	 */
	public void sendCarConfig(int clientID, 
			int carID, 
			int ACC, 
			int BRK, 
			int SPD, 
			int STR) throws IOException {
		
		comm.writeInt(clientID);
		comm.writeInt(carID);
		comm.writeInt(ACC);
		comm.writeInt(BRK);
		comm.writeInt(SPD);
		comm.writeInt(STR);
		comm.writeInt(-1);
		comm.writeInt(-1);
	}

	public void sendPositionUpdate(int clientID, 
			int carID, 
			int X, 
			int Y, 
			int angle,
			int distance,
			int position, 
			int lapNo) throws IOException {
		
		comm.writeInt(clientID);
		comm.writeInt(carID);
		comm.writeInt(X);
		comm.writeInt(Y);
		comm.writeInt(angle);
		comm.writeInt(distance);
		comm.writeInt(position);
		comm.writeInt(lapNo);
	}
	
	/**
	 * Keeps the real ids and fills the other six fields with -1.
	 */
	public void sendDisqualifiedCar(int clientID, 
			int carID) throws IOException {
	
		System.out.println("[SERVER]: DISQULIFIED: Client " + clientID + " car " + carID);
		comm.writeInt(clientID);
		comm.writeInt(carID);
		for(int i = 0; i < 6; i++)
			comm.writeInt(-1);
	}
	
	/**
	 * A record of eight -1 values, which differs from a disqualification record because its ids
	 * are -1 too.
	 */
	public void sendEndRace() throws IOException {
		System.out.println("[SERVER]: END RACE");
		comm.writeInt(-1);
		comm.writeInt(-1);
		
		comm.writeInt(-1);
		comm.writeInt(-1);
		comm.writeInt(-1);
		comm.writeInt(-1);
		comm.writeInt(-1);
		comm.writeInt(-1);
	}
	
	public void receiveMap() throws IOException {
		System.out.println("[SERVER]: Receiving map from Viewer");
		// Length-prefixed map: a negative size is rejected, while zero passes an empty stream to
		// MapLoader.
		int size = comm.readInt();
		if(size < 0) {
			throw new IOException("Invalid map size: " + size);
		}
		ByteArrayOutputStream mapBytes = new ByteArrayOutputStream();
		for(int i = 0; i < size; i++) {
			mapBytes.write(comm.readByte());
		}
		byte[] b = mapBytes.toByteArray();
	
		ByteArrayInputStream byteStream = 
			new ByteArrayInputStream(b);
		MapLoader mapLoader = new MapLoader();
		mapLoader.readMap(byteStream);
		byteStream.close();
		
		SM.setWidth(mapLoader.getWidth());
		SM.setHeight(mapLoader.getHeight());
		SM.setMap(mapLoader.getMap());
	}
	
	public void receiveViewerID() throws IOException {
		byte id = comm.readByte();
		
		// Any other byte only skips the message; the handshake continues either way.
		if(id == 'v') {
			System.out.println("[SERVER]: Viewer authentication successfull");
		}
	}
	
	public void receiveInitialInfo() throws IOException {
		System.out.println("[SERVER]: Receiving initial info from Viewer");
		int widthInMeters = comm.readInt();
		int heightInMeters = comm.readInt();
		int X0 = comm.readInt();
		int Y0 = comm.readInt();
		int dir = comm.readInt();
		int initialAngle = comm.readInt();
		// A single wrap: -90 becomes 270, while values below -360 stay negative. The angle is
		// stored in radians.
		if(initialAngle < 0)
			initialAngle = initialAngle + 360;
		
		int lapNo = comm.readInt();
		int refTime = comm.readInt();
		
		SM.setWidthInMeters(widthInMeters);
		SM.setHeightInMeters(heightInMeters);
		SM.setX0(X0);
		SM.setY0(Y0);
		SM.setDir(dir);
		SM.setInitialAngle(Math.toRadians(initialAngle));
		SM.setLapNo(lapNo);
		SM.setRefTime(refTime);
		
		if(Server.DEBUG) {
			System.out.println("[SERVER]: Initial info - " +
					"X0:" + X0 + " Y0:" + Y0 + 
					" widthInMeters:" + widthInMeters +
					" heightInMeters:" + heightInMeters + 
					" dir:" + dir + " lapNo:" + lapNo +
					" refTime:" + refTime);
		}
	}
	
	public void receiveClientsInfo() throws IOException {
		System.out.println("[SERVER]: Receiving clients information from Viewer");
		int carsPerPlayer = comm.readInt();
		SM.setCarsPerPlayer(carsPerPlayer);
		int numberOfClients = comm.readInt();
		SM.setExpectedClients(numberOfClients);

		if(Server.DEBUG) {
			System.out.println("[SERVER]: Number of expected clients:" + numberOfClients);
		}

		for(int i = 0; i < numberOfClients; i++) {
			int clientID = comm.readInt();
			
			// Each client entry is an int id, a short name length, the name bytes and two ints;
			// the name is decoded with the platform default charset.
			int nameLength = comm.readShort();
			if(nameLength < 0) {
				throw new IOException("Invalid team name length: " + nameLength);
			}
			byte[] teamNameBytes = new byte[nameLength];
			for(int j = 0; j < nameLength; j++) {
				teamNameBytes[j] = comm.readByte();
			}
			String name = new String(teamNameBytes);
			
			if(Server.DEBUG) {
			System.out.println("[SERVER]: ClientID " + clientID + 
					" is associated with team: " + name);
			}
			
			// These two ints are read and discarded so the stream stays aligned with the next
			// entry.
			comm.readInt();
			comm.readInt();
			//guard clientIDs hashmap
			synchronized(clientIDs) {
				clientIDs.put(name, clientID);
			}
		}
	}

	public void receiveRaceStarted() throws IOException {
		// value is read and ignored
		comm.readInt();
		System.out.println("[SERVER]: Race start received");
	}

}
