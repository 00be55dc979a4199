/*
 * Runs a command loop that takes string commands from the shared command monitor and acts on the
 * AI threads and the server model. A refresh moves disqualified, disconnected or finished AI
 * threads from the active list to the invalid list, and the closing commands call closeAI on them;
 * both refresh and closeInvalidAIs wake a thread waiting on the viewer hold monitor. A viewer
 * crash, race over and quit each reset the model and wake the race-over monitor, while the static
 * raceStarted and serverReset flags carry race state between threads. setSM and the active AI list
 * must be set before start, since run reads them without checks; only quit ends the loop.
 */
package com.telvivia.newserver;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

public class MonitoringThread extends Thread{
	
	private SyncObject dataAvailableMonitor;
    
    private SyncObject holdViewer;
    
    private SyncObject raceOverMonitor;
    
    private CommandSyncObject generalMonitor;
	
    //AI reading threads currently running
    private List<AIThread> aiThreads;
    
    /**
     * AI threads taken out of the active list by refresh; they stay open until closeInvalidAIs,
     * viewerCrash or quit closes them.
     */
    private List<AIThread> invalidAiThreads;
    
    private ServerModel SM;
    
    /**
     * Static, so shared by all instances; set by raceStarted and cleared on every reset path, it
     * decides whether a reset must also unblock the server.
     */
    public static boolean raceStarted;
    
    /**
     * Set by viewerCrash and quit, and cleared only by newRace.
     */
    public static boolean serverReset;
    
    
    
	
    public List<AIThread> getAiThreads() {
        return aiThreads;
    }

    public void setAiThreads(List<AIThread> aiThreads) {
        this.aiThreads = aiThreads;
    }

    public List<AIThread> getInvalidAiThreads() {
        return invalidAiThreads;
    }

    public void setInvalidAiThreads(List<AIThread> invalidAiThreads) {
        this.invalidAiThreads = invalidAiThreads;
    }

    public void setSM(ServerModel SM){
		this.SM=SM;
	}

	public SyncObject getDataAvailableMonitor() {
		return dataAvailableMonitor;
	}
	
	public void setDataAvailableMonitor(SyncObject dataAvailableMonitor){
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
    
	public void run(){

        // The four monitor fields are taken from the model below, overwriting any values given
        // through the setters.
        boolean done = false;
        
        //the instances of ServerModel and MonitoringThread are created together
        //so, the references should already be set
        dataAvailableMonitor = SM.getDataAvailableMonitor();
        holdViewer = SM.getHoldViewer();
        generalMonitor = SM.getGeneralMonitor();
        raceOverMonitor = SM.getRaceOverMonitor();
        
        while(!done){
            
            //monitor shared by AI reading threads, MT and CI
            //CI put additional commands that will modify the program behavior for example
            
            String command = generalMonitor.extractCommand();
            
            // The iterator's remove lets the active list shrink during the sweep without a
            // ConcurrentModificationException.
            if(command.equals("refresh")){
                Iterator<AIThread> iter = aiThreads.iterator();
                while(iter.hasNext()){
                    AIThread ait = iter.next();
                    if(ait.isDisqualified() || ait.isDisconnected() || ait.isRaceOver()){
                        invalidAiThreads.add(ait);
                        iter.remove();
                    }
                }
                
                synchronized(holdViewer){
                    holdViewer.notify();
                }
                
            } else if(command.startsWith("closeAI ")){
                // The command has the form closeAI followed by a global car ID, for example
                // closeAI 3; every active thread with ID 3 is closed and removed, and a
                // non-numeric ID makes parseInt throw, ending run.
                String[] parts = command.split(" ");
                int globalCarID = Integer.parseInt(parts[1]);
                Iterator<AIThread> iter = aiThreads.iterator();
                while(iter.hasNext()){
                    AIThread ait = iter.next();
                    if(ait.getGlobalCarID()==globalCarID){
                        ait.closeAI();
                        iter.remove();
                    }
                }
            } else if(command.equals("closeInvalidAIs")){
                //no locks are required because concurrent access to this list is only done in a sequential way
                for(AIThread ait:invalidAiThreads){
                    ait.closeAI();
                }
                // Cleared after closing so a later closeInvalidAIs does not close the same threads
                // again.
                invalidAiThreads.clear();
                
                synchronized(holdViewer){
                    holdViewer.notify();
                }
            } else if(command.equals("set all connected")){
            	
            	SM.setAllConnected(true);
            	SM.getIDQueue().stopQueue();
                
            } else if(command.equals("viewerCrash")){

                for(AIThread ait: aiThreads){
                    ait.closeAI();
                }
                
                for(AIThread ait:invalidAiThreads){
                    ait.closeAI();
                }

                // Wakes every thread waiting on the data monitor; unlike the normal start path,
                // the ready flag is not set here.
                synchronized (dataAvailableMonitor) {
                    dataAvailableMonitor.notifyAll();
                }
                
                // Set before the server is unblocked, so the flag is already true when the
                // unblocking connection arrives.
                serverReset = true;
                //unblock Server only if the race has not started yet, that is, if Server is still waiting for AI connections
                if(!raceStarted){
                    unblockServer();
                }
                
                
                // The model is reset before raceStarted is cleared and the race-over monitor is
                // notified, so the woken thread sees the reset model.
                SM.reset();
                
                raceStarted = false;
                
                synchronized(raceOverMonitor){
                    raceOverMonitor.notify();
                }
                
            } else if(command.equals("raceOver")){
               
            	SM.reset();
                
                raceStarted = false;

                synchronized(raceOverMonitor){
                    raceOverMonitor.notify();
                }

            }else if(command.equals("raceStarted")){
                // The same dummy connection releases the server once the race starts.
                raceStarted = true;
                unblockServer();
            } else if(command.equals("quit")){
                
              
                for(AIThread ait: aiThreads){
                    ait.closeAI();
                }
                
                // Only the quit path guards against a null invalid list.
                if(invalidAiThreads!=null){
                    for(AIThread ait:invalidAiThreads){
                        ait.closeAI();
                    }
                }
                
                synchronized (dataAvailableMonitor) {
                    dataAvailableMonitor.notifyAll();
                }

                // The server's static run flag is cleared before unblocking, so the released
                // server already sees it off.
                Server.shouldRun = false;
                serverReset = true;
                //allow server to connect so that it is not kept blocked waiting for connections
                if(!raceStarted){
                    unblockServer();
                }
                
                SM.reset();
                
                raceStarted = false;
                
                synchronized(raceOverMonitor){
                    raceOverMonitor.notify();
                }
                
                // The only exit from the loop.
                done = true;
                
            } else if(command.equals("newRace")){
                // The only place serverReset returns to false, ready for the next race.
                serverReset = false;
            }
        }
	}

    /**
     * Opens a connection to the server's own AI port and closes it at once, which releases a
     * thread blocked accepting on that port; any failure to connect ends the whole JVM with status
     * 1.
     */
    private void unblockServer() {
        Socket clientSocket;
        
        try {
            clientSocket = new Socket(Server.hostname, Server.aiPort);
            clientSocket.close();
        } catch (UnknownHostException e) {
            System.err.println("Don't know about host.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection.");
            System.exit(1);
        }
    }
}
