package com.telvivia.newserver;

import com.telvivia.datamodel.TeamIDQueue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientIdsAssociator extends Thread {

    private ServerModel serverModel;
    
    private Map<String, Integer> clientIDs;

    private Map<String, Integer> localCarIDs = new HashMap<String, Integer>();
    private TeamIDQueue idQueue;
    
    public Map<String, Integer> getClientIDs() {
        return clientIDs;
    }

    public void setClientIDs(Map<String, Integer> clientIDs) {
        this.clientIDs = clientIDs;
    }

    public ServerModel getServerModel() {
        return serverModel;
    }

    public void setServerModel(ServerModel serverModel) {
        this.serverModel = serverModel;
    }

    public ClientIdsAssociator() {
        super("ClientIdsAssociator");
    }
    
    private ViewerThread VT;

    public ClientIdsAssociator(ViewerThread VT) {
        this.VT = VT;
    }

    public void setVT(ViewerThread VT) {
        this.VT = VT;
    }
    
    public void run() {
        int totalCars = 0;
        idQueue = serverModel.getIDQueue();
        //the AI threads to be associated with clients
        List<AIThread> aiThreads = serverModel.getAiThreads();
        
        
        //while not all the AIs are connected
        while (!serverModel.isAllConnected()) {
            //if an ID is available, it is processed

            if (idQueue.extractTeamID()) {
                String teamName = idQueue.getLatestTeamName();
                int carID = idQueue.getLatestCarID();

                //get the clientID
                int clientID = 0;
                Integer value = clientIDs.get(teamName);
                if(value==null){
                    //client ID = 0 and local carID = -1
                    localCarIDs.put(teamName, -1);
                } else{
                    clientID = value;
                    //get the local carID
                    if (localCarIDs.get(teamName) == null) {
                        //the iterator has number of cars-1 to get a correct mapping between local and global car IDs, that is,
                        //to get a (0,1,2,...) mapping
                        localCarIDs.put(teamName, serverModel.getCarsPerPlayer()-1);
                    }
                }
                
                //for each received ID (i.e. for each car that has registered) we have to seek the 
                //AIThread that corresponds to the carID
                for(Iterator<AIThread> threadsIter = aiThreads.iterator(); threadsIter.hasNext();){
                    AIThread currentAI = threadsIter.next();
                    if (carID == currentAI.getGlobalCarID()) {
                        int localCarID = localCarIDs.get(teamName);
                        //this is the case in which the CI has not sent the name of a team playing
                        if(localCarID==-1){
                            currentAI.setDisconnected(true);
                        } else{
                            //the thread associated to the carID now has the info about the corresponding clientID (i.e. CIS instance)
                            //as well as the local carID
                            currentAI.setLocalCarID(localCarID);
                            currentAI.setClientID(clientID);

                            //we subtract 1, to have a correct mapping for the local carIDs
                            localCarIDs.put(teamName, localCarID - 1);

                            if(Server.DEBUG)
                                System.out.println("[SERVER]: AI "+teamName+" has clientID "+clientID+", localCarID "+localCarID+" and globalCarID "+carID);

                            ++totalCars;
                        }
                        break;
                    }
                }
            } else {
                //woken by a reset (it clears the map first): this race's viewer is gone
                if (serverModel.getMap() == null)
                    return;
                //there are not any more AIs that will connect to the server
                serverModel.setAllConnected(true);
            }
                      
             
            if (totalCars == (serverModel.getExpectedClients() * serverModel.getCarsPerPlayer())) {
                //this is the case in which the CI has not sent the name of a team playing
                //so, we have to turn off the corresponding thread
                for(Iterator<AIThread> threadsIter = aiThreads.iterator(); threadsIter.hasNext();){
                    AIThread currentAI = threadsIter.next();
                    if (-1 == currentAI.getLocalCarID()) {
                        currentAI.setDisconnected(true);
                    }
                }
                
                serverModel.setAllConnected(true);
                break;
            }
               
        }
        System.out.println("[SERVER]: ALL CLIENTS ARE CONNECTED");

        //unlocking Race thread
        SyncObject dataAvailableMonitor = serverModel.getDataAvailableMonitor();
        synchronized (dataAvailableMonitor) {
            //setting the boolean flag in the monitor, so that the race thread waits when calling getConnectionStatus() 
            //until the boolean flag is set to true
            dataAvailableMonitor.setReady(true);
            dataAvailableMonitor.notifyAll();
        }
        
        VT.setTotalCars(totalCars);
        VT.getGeneralMonitor().addCommand("raceStarted");
        try {
            VT.sendReady();
        } catch (IOException e) {
        }
    }
    
}
