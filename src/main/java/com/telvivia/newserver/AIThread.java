/*
 * Serves one AI client connection on its own thread. run() follows a fixed handshake: it reads the
 * team name and registers a PlayableCar, announces it on the TeamIDQueue, and waits until the
 * server marks data ready. It then sends the track bitmap and start info, reads one car config
 * under a 30-second timeout, queues that config on CarConfigQueue and echoes the accepted setup
 * back. After that it keeps reading driving messages into its own CommandQueue until another
 * thread sets raceOver. ServerModel supplies the shared monitors, car manager and queues, so
 * setServerModel must be called before start, and the car is keyed by globalCarID.
 */
package com.telvivia.newserver;

import com.telvivia.common.NetworkCommunication;
import com.telvivia.datamodel.CarConfigQueue;
import com.telvivia.datamodel.CarManager;
import com.telvivia.datamodel.CommandQueue;
import com.telvivia.datamodel.PlayableCar;
import com.telvivia.datamodel.TeamIDQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AIThread extends Thread {

	private ServerModel SM;
	private int globalCarID;
	private int localCarID;
	private int clientID;
	private String teamName;

	private SyncObject dataAvailableMonitor;
	private CommandSyncObject generalMonitor;

	/**
	 * Bits per packed map word (4 bytes × 8). This is also the padding unit used by padding().
	 */
	private final int INT_SIZE = 4 * 8;
	/**
	 * Becomes true after the first car config is read. Later CAR_CONFIG messages are still read
	 * off the stream but no longer change the car.
	 */
	private boolean configReceived = false;
	
	//car setup in case the real one is invalid
	private final int DEFAULT_ACC = 10;
	private final int DEFAULT_BRK = 10;
	private final int DEFAULT_SPD = 100;
	private final double DEFAULT_STR = 0.5;

	private NetworkCommunication comm;

	private CommandQueue commandQueue;

	/**
	 * volatile because other threads set these while run() reads them; for example, raceOver ends
	 * the driving loop.
	 */
	private volatile boolean isDisqualified;
	private volatile boolean isDisconnected;
	private volatile boolean raceOver;

	public AIThread(Socket socket) {
		super("AIThread");
		// -1 means no local ID has been assigned yet; hasLocalCarID tests for it.
		localCarID = -1;

		comm = new NetworkCommunication(socket);		
		commandQueue = new CommandQueue();
	}
	
	public SyncObject getDataAvailableMonitor() {
		return dataAvailableMonitor;
	}
	
	public void setDataAvailableMonitor(SyncObject dataAvailableMonitor) {
		this.dataAvailableMonitor = dataAvailableMonitor;
	}
	
	public CommandQueue getCommandQueue() {
		return commandQueue;
	}

	public void setClientID(int clientID) {
		this.clientID = clientID;
	}

	public int getClientID() {
		return clientID;
	}

	public int getGlobalCarID() {
		return globalCarID;
	}

	public void setGlobalCarID(int carID) {
		this.globalCarID = carID;
	}

	public int getLocalCarID() {
		return localCarID;
	}

	public void setLocalCarID(int carID) {
		this.localCarID = carID;
	}

	public void setServerModel(ServerModel SM) {
		this.SM = SM;
	}
	
	public boolean isRaceOver() {
		return raceOver;
	}
	
	public void setRaceOver(boolean raceOver) {
		this.raceOver = raceOver;
	}

	public void init() {
		try {
			comm.initStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		try {	
			dataAvailableMonitor = SM.getDataAvailableMonitor();
			generalMonitor = SM.getGeneralMonitor();

			CarManager carManager = SM.getCarManager();

			// Any other first message aborts the session through the SocketException handler
			// below.
			if (comm.readInt() != MessageTypes.TEAM_NAME) //the team name comes first
				throw new SocketException();
			receiveTeamName(SM);
			// Fetches the car that receiveTeamName just stored under globalCarID.
			PlayableCar car = carManager.getCar(globalCarID);

			TeamIDQueue idQueue = SM.getIDQueue();
			idQueue.addTeamID(globalCarID, car.getTeamName());

			// Blocks until another thread notifies the monitor. The isReady check skips the wait
			// if that signal came before this thread got here.
			synchronized (dataAvailableMonitor) {
				if (!dataAvailableMonitor.isReady()) { 
					try {
						dataAvailableMonitor.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}	
			
			// Another thread can set isDisconnected during the wait above; if it does, no race
			// setup is sent.
			if (!isDisconnected){
				//set current orientation to initial one
				car.setCurrentOrientation(SM.getInitialAngle());
				//init commandQueue
				commandQueue.addCarCommand(0, 0, SM.getInitialAngle(), 0, true);
	
				//common configurations
				double scaleX = (double)SM.getWidthInMeters() / SM.getWidth();
				// Metres per pixel; for example, 100 m over 500 px gives 0.2.
				double scaleY = (double)SM.getHeightInMeters() / SM.getHeight();
				
				synchronized (car) {
				    //translate the initial position from pixels to metres
					car.setX(SM.getX0() * scaleX);
					// Pixel rows grow downward and metres grow upward: with height 100 m, scale
					// 0.2 and Y0 = 100 px, y = 100 − 20 = 80 m.
					car.setY(SM.getHeightInMeters() - SM.getY0() * scaleY);
				}
				
				// Order on the wire: map dimensions and bitmap first, then start info, and later
				// the config confirmation.
				sendMapAndDimensions(SM.getWidth(), SM.getHeight(), SM.getMap());
				sendInitialInfo(SM.getX0(), SM.getY0(), SM.getWidthInMeters(), SM.getHeightInMeters(),
						SM.getDir(), SM.getLapNo(), SM.getRefTime(), SM.getInitialAngle());
	
				//allow timeout for the car config message
				comm.allowTimeout(30000);
				try {
					receiveMessage(SM); //car config info
				} catch (SocketTimeoutException e) {
					System.out.println("[SERVER]: Timeout expired for AI "
								+ globalCarID);
					// After a timeout, one more message is read and the car is then given the
					// default setup, overwriting whatever that message set.
					receiveMessage(SM); //car config info
					//set the default car setup
					setDefaultParam();
				}
				// From here on, receiveCarConfig ignores incoming values, so the setup checked
				// below is final.
				configReceived = true;
				//disable timeout
				comm.allowTimeout(0);
				
				//check the car configuration and reset to default if invalid
				if (invalidCarConfig(car)) {
					setDefaultParam();
				}
				
				//queue the new car config
				CarConfigQueue carConfigQueue = SM.getCarConfigQueue();
				// Queued after validation, so the consumer sees either the client's valid setup or
				// the defaults.
				carConfigQueue.addCarConfig(clientID, localCarID, car.getAcceleration(), car.getBrake(),  
						car.getTopSpeed(), car.getSteering());
						// Echoes the final setup so the client learns whether defaults replaced
						// its own.
						sendCarConfigConfirmation();
	
	
				// Each pass reads one message. An unknown type or a broken stream throws, which
				// leaves the loop through the catch blocks.
				while (!raceOver) {
					receiveMessage(SM); //driving info
				}
			}
			else
				handleDisconnect();
		} catch (SocketException e) {
			// Flags the failure for other threads that poll isDisconnected.
			isDisconnected = true;
			System.out.println("[SERVER]: Communication error with car " + localCarID + " team " + teamName);
		} catch (IOException e) {
			isDisconnected = true;
			System.out.println("[SERVER]: Communication error with car " + localCarID + " team " + teamName);
		} finally {
			//a module gone before its team name has no car, so it leaves the race's list
			if (teamName == null)
				generalMonitor.addCommand("closeAI " + globalCarID);
		}
	}
	
	/**
	 * Used when the server flagged disconnection during the ready wait. It asks the server,
	 * through the command monitor, to close this AI.
	 */
	private void handleDisconnect() {
		//tell the server to close this AI
		generalMonitor.addCommand("closeAI " + globalCarID);
		System.out.println("[SERVER]: Communication error with car " + localCarID + " team " + teamName);
	}
	
	/**
	 * Budget rule: 10·acc + 10·brk + topSpeed + 200·steering may not exceed 400. The defaults give
	 * 100 + 100 + 100 + 100 = 400, which is accepted; acc 20 with the rest at defaults gives 500
	 * and is rejected.
	 */
	private boolean invalidCarConfig(PlayableCar car) {
		if (DEFAULT_ACC * car.getAcceleration() + DEFAULT_BRK * car.getBrake() + 
							car.getTopSpeed() + 200 * car.getSteering() > PlayableCar.getMaxSpd())
			return true;
		return false;
	}

	private void setDefaultParam() {
		// Locks on the shared server model so these four setters are not interleaved with other
		// code holding the same lock.
		synchronized(SM) {
			CarManager carManager = SM.getCarManager();
			PlayableCar myCar = carManager.getCar(globalCarID);
			myCar.setAcceleration(DEFAULT_ACC);
			myCar.setBrake(DEFAULT_BRK);
			myCar.setTopSpeed(DEFAULT_SPD);
			myCar.setSteering(DEFAULT_STR);
		}
	}
	
	//pad the array with zeros up to a multiple of 32
	//this is necessary because 'sendMapAndDimensions' sends the map as integers whose size is 32 bits
	private int[] padding(int v[]) {
		int padd[];
		
		// Example: 100 cells gives 100 % 32 = 4, so the result has 100 − 4 + 32 = 128 slots and
		// the extra 28 stay 0. An exact multiple of 32 keeps its length.
		if (v.length % INT_SIZE == 0)
			padd = new int[v.length];
		else
			padd = new int[v.length - v.length % INT_SIZE + INT_SIZE];
		
		for (int i = 0; i < v.length; i++)
			padd[i] = v[i];

		return padd;
	}

	public void sendMapAndDimensions(int width, int height, int map[])
			throws IOException {
		comm.writeInt(MessageTypes.MAP_DIMENSIONS);
		comm.writeInt(width);
		comm.writeInt(height);

		int padd[] = padding(map);
		// Number of 32-cell words sent after the width and height.
		int chunks = padd.length / INT_SIZE;

		for (int i = 0; i < chunks; i++) {
			int toSend = 0;

			for (int j = 0; j < INT_SIZE; j++) {
				// Only cells equal to exactly 1 set a bit; any other value counts as 0.
				if (padd[i * INT_SIZE + j] == 1) {
					// Cell j goes to bit 31 − j, so the first cell of each word is the most
					// significant bit. A word whose first cell alone is 1 is sent as 1 << 31,
					// which is Integer.MIN_VALUE.
					int val = 1 << (INT_SIZE - (j + 1));
					toSend |= val;
				}
			}
			comm.writeInt(toSend);
		}
	}

	public void sendInitialInfo(int X0, int Y0, int xDim,
			int yDim, int dir, int lapNo, int refTime, double initialAngle) throws IOException {

		comm.writeInt(MessageTypes.INITIAL_INFO);
		comm.writeInt(X0);
		comm.writeInt(Y0);
		comm.writeInt(xDim);
		comm.writeInt(yDim);
		comm.writeInt(dir);
		comm.writeInt(lapNo);
		comm.writeInt(refTime);
		// The angle is the only double in this message; every other field is an int.
		comm.writeDouble(initialAngle);
	}

	public void sendCarConfigConfirmation() throws IOException {
		comm.writeInt(MessageTypes.CAR_CONFIG);
		CarManager carManager = SM.getCarManager();
		PlayableCar myCar = carManager.getCar(globalCarID);

		int ACC = myCar.getAcceleration();
		int BRK = myCar.getBrake();
		int SPD = myCar.getTopSpeed();
		double STR = myCar.getSteering();

		comm.writeInt(ACC);
		comm.writeInt(BRK);
		comm.writeInt(SPD);
		comm.writeDouble(STR);
	}

	/**
	 * Reports the server's computed state back to the client: the message code, four doubles, then
	 * the race direction as an int.
	 */
	public void sendPositionConfirmation(double crtX, double crtY, double crtSpeed, double crtAngle, int raceDir)
			throws IOException {
		comm.writeInt(MessageTypes.CONFIRM_POSITION);
		comm.writeDouble(crtX);
		comm.writeDouble(crtY);
		comm.writeDouble(crtSpeed);
		comm.writeDouble(crtAngle);
		comm.writeInt(raceDir);
	}
	
	//This will be used to tell the AI that the race is over.
	public void sendEndRace() throws IOException {
		comm.writeInt(MessageTypes.END_RACE);
	}


	/**
	 * Reads a type code and dispatches to the matching reader, which consumes the rest of that
	 * message. An unknown code is logged and turned into a SocketException, so run() treats it as
	 * a lost connection.
	 */
	public int receiveMessage(ServerModel serverModel) throws IOException {
		int msgType = comm.readInt();

		switch (msgType) {
		case MessageTypes.TEAM_NAME:
			receiveTeamName(serverModel);
			break;
		case MessageTypes.CAR_CONFIG:
			receiveCarConfig(serverModel);
			break;
		case MessageTypes.DRIVING_INFO:
			receiveDrivingInfo(serverModel);
			break;
		default:
			System.out.println("[SERVER]: Unexpected message type from team " + teamName + ":" +
						msgType);
			throw new SocketException();
		}
		return msgType;
	}

	public void receiveTeamName(ServerModel serverModel) throws IOException {
		int nameLength = comm.readInt();

		// Rejects a negative length; a length of zero gives an empty team name.
		if (nameLength < 0) {
			System.out.println("[SERVER]: Invalid team name length: " + nameLength);
			throw new SocketException();
		}

		//the buffer grows only as bytes actually arrive
		ByteArrayOutputStream teamNameBytes = new ByteArrayOutputStream();

		for (int i = 0; i < nameLength; i++) {
			teamNameBytes.write(comm.readByte());
		}

		// Decoded with the platform default charset.
		String name = new String(teamNameBytes.toByteArray());
		teamName = name;

		//create the new PlayableCar and add it to the carManager
		PlayableCar car = new PlayableCar(globalCarID, name);
		CarManager carManager = serverModel.getCarManager();
		// Stored under the car's ID, so a second TEAM_NAME message replaces this car with a fresh
		// one that has no setup.
		carManager.addCar(car);
	}
	
	public String getTeamName() {
		return teamName;
	}

	public void receiveCarConfig(ServerModel serverModel) throws IOException {
		int ACC = comm.readInt();
		int BRK = comm.readInt();
		int SPD = comm.readInt();
		double STR = comm.readDouble();
		
		// The four values are always read first, so the stream stays aligned on the next message
		// even when they are ignored.
		if (!configReceived) {
			CarManager carManager = serverModel.getCarManager();
			PlayableCar myCar = carManager.getCar(globalCarID);

			myCar.setAcceleration(ACC);
			myCar.setBrake(BRK);
			myCar.setTopSpeed(SPD);
			myCar.setSteering(STR);
		}
	}

	public void receiveDrivingInfo(ServerModel serverModel) throws IOException {
		double raceACC = comm.readDouble();
		double raceBRK = comm.readDouble();
		double raceAngle = comm.readDouble();
		int dropQueue = comm.readInt();

		// Percentages are clamped to 0–100; for example, 150 becomes 100 and −5 becomes 0.
		if (raceACC < 0)
			raceACC = 0;
		else if (raceACC > 100)
			raceACC = 100;

		if (raceBRK < 0)
			raceBRK = 0;
		else if (raceBRK > 100)
			raceBRK = 100;
		
		// Any value other than 1 keeps the queued commands. A value of 1 makes CommandQueue clear
		// its pending commands before adding this one.
		if (dropQueue != 1) {
			dropQueue = 0;
		}

		//within one turn first, so that the loops end for any angle
		raceAngle %= 2 * Math.PI;
		// Java's % keeps the sign of the dividend: −π/2 stays −π/2 and the second loop adds 2π to
		// give 3π/2, while 5π becomes π.
		while (raceAngle >= 2 * Math.PI)
			raceAngle -= 2 * Math.PI;
		while (raceAngle < 0)
			raceAngle += 2 * Math.PI;

		// Queued as a real command, so on the next extract it pushes past the placeholder that
		// run() added first.
		commandQueue.addCarCommand(raceACC, raceBRK, raceAngle, dropQueue, false);
	}

	/**
	 * An IOException while closing is only printed.
	 */
	public void closeAI() {
		try {
			comm.closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isDisconnected() {
		return isDisconnected;
	}
	
	/**
	 * True once a server-side local ID has replaced the -1 set in the constructor.
	 */
	public boolean hasLocalCarID() {
		if (localCarID != -1)
			return true;
		return false;
	}
	
	public void setDisconnected(boolean b) {
		isDisconnected = b;
	}
	
	public boolean isDisqualified() {
		return isDisqualified;
	}
	
	public void setDisqualified(boolean b) {
		isDisqualified = b;
	}
	
}
