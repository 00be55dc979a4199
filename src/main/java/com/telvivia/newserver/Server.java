/*
 * Runs the race server: main reads an optional hostname, two ports and a debug flag, starts the
 * console and monitoring threads, then loops once per race while shouldRun stays true. In each
 * round a helper thread accepts a first viewer connection for the policy exchange, then a second
 * for the real ViewerThread. Meanwhile the main thread accepts AI modules on their own listener
 * until the race starts or a reset is flagged. Both listeners are then closed and main waits on
 * the model's race-over monitor. The AIThread list is one object shared with ServerModel and
 * MonitoringThread, and the socket field holds whichever viewer connection was accepted last.
 */
package com.telvivia.newserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class Server {

    private ServerSocket viewerSocket;
    private ServerSocket AISocket;
    /**
     * Created once in the constructor and passed by reference to the model and the monitoring
     * thread, so all three see the same entries.
     */
    private ArrayList<AIThread> AITs;
    /**
     * Source of each AI's global car ID; it is only incremented and is never reset here, so IDs
     * keep rising across races in one process.
     */
    private int totalAIConnections = 0;
    /**
     * Holds the policy connection first, then the real viewer connection once the policy one is
     * closed.
     */
    private Socket socket;
    private PolicyThread PT;
    private ViewerThread VT;
    private MonitoringThread MT;
    private ServerModel SM;
    public static boolean DEBUG;
    private boolean listening;

    // Default hostname and ports
    public static String hostname = "localhost";
    public static int viewerPort = 4444;
    public static int aiPort = 4445;
    
    /**
     * The per-race loop in main runs while this is true; volatile so a write from another thread
     * is seen.
     */
    public volatile static boolean shouldRun = true;

    public Server() {
        AITs = new ArrayList<AIThread>();
        SM = new ServerModel();
        SM.setAiThreads(AITs);
        listening = true;
        PhysicsConf.setServerModel(SM);
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public void closeSocket() throws IOException {
        socket.close();
    }

    public void createViewerServerSocket() {
        try {
            // Binds the viewer port on all local addresses, without the configured hostname the AI
            // listener uses; failure ends the process with status -1.
            viewerSocket = new ServerSocket(viewerPort);
        } catch (IOException e) {
            System.err.println("Could not listen on port.");
            System.exit(-1);
        }
    }

    /**
     * the first connection - for the viewer
     *
     * @throws IOException
     */
    public void acceptViewerConnection() throws IOException {
        // Blocks until a viewer connects and overwrites the socket field, so a second call
        // replaces the first connection.
        setSocket(viewerSocket.accept());
        System.out.println("[SERVER]: Viewer connection established");
    }

    /**
     * start the policy
     */
    public void startPolicyThread() {
        PT = new PolicyThread();
        PT.setSocket(getSocket());
        PT.start();
    }

    public void startViewer() {
        // VT must be non-null, which main ensures by calling initializeViewerThread before
        // starting the accept thread; streams are set up before start so the thread begins with
        // them ready.
        synchronized(VT) {
            VT.setSocket(getSocket());
            VT.setServerModel(SM);
            VT.setMT(MT);
            VT.initStreams();
            VT.start();
        }
    }

    public void createAIServerSocket() {
        try {
            AISocket = new ServerSocket();
            // Bound to the configured hostname, so AI modules must connect to that address.
            AISocket.bind(new InetSocketAddress(hostname, aiPort));

        } catch (IOException e) {
            System.err.println("Could not listen on port.");
            System.exit(-1);
        }
    }

    private void acceptAIConnections() throws IOException {
        AIThread AIT;

        // Each pass blocks inside acceptAI, so a race start or reset is only noticed after one
        // more connection arrives.
        while (listening) {
            AIT = acceptAI();
            // A module accepted after the race starts or during a reset comes back null, its
            // connection closed, and is never started; the loop just stops.
            if (!MonitoringThread.raceStarted && !MonitoringThread.serverReset) {
                startAI(AIT);
            } else {
                listening = false;
            }
        }
    }

    /**
     * Accepts connections from other AI modules
     *
     * @return the new AI thread, or null (the connection closed) if the race has started or the
     *         server is resetting
     * @throws IOException
     */
    public AIThread acceptAI() throws IOException {

        // Kept apart from the socket field, which the viewer's accept thread uses meanwhile.
        Socket clientSocket = AISocket.accept();
        // A late module is refused by closing its socket at once; no AIThread is built and the ID
        // counter is left unchanged.
        if (MonitoringThread.raceStarted || MonitoringThread.serverReset) {
            clientSocket.close();
            return null;
        }
        System.out.println("[SERVER]: New AI module connected");

        AIThread AIT = new AIThread(clientSocket);
        // IDs follow accept order: after two earlier connections this AI gets ID 2 and the counter
        // becomes 3.
        AIT.setGlobalCarID(totalAIConnections);
        totalAIConnections++;
        AIT.setServerModel(SM);
        AIT.init();

        // Locked because the same list object is also held by the model and the monitoring thread.
        synchronized (AITs) {
            AITs.add(AIT);
        }
        return AIT;
    }

    public void startAI(AIThread AIT) {
        AIT.start();
    }

    public void waitForPolicy() {
        try {
            // Blocks until the policy thread ends; an interrupt only prints a trace and returns
            // early.
            PT.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startConsoleThread() {
        // The model must be set before start, because the console's run fetches its monitor from
        // it.
        ServerConsole.setServerModel(SM);
        ServerConsole.getServerConsole().start();
    }

    private void closeAiListener() {
        // Skips a listener that was never created; close errors are only printed.
        if (AISocket != null) {
            try {
                AISocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeViewerListener() {
        if (viewerSocket != null) {
            try {
                viewerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startMonitoringThread() {
        MT = new MonitoringThread();
        MT.setSM(SM);
        MT.setAiThreads(AITs);
        MT.start();
    }

    public static void main(String[] args) throws IOException {

        // With fewer than three arguments the defaults stay; for example "host 5000 5001 true"
        // sets the hostname, both ports and debug mode, and any fourth value other than true (case
        // ignored) leaves DEBUG false.
        if (args.length >= 3) {
            try {
                hostname = args[0];
                
                viewerPort = Integer.parseInt(args[1]);
                
                aiPort = Integer.parseInt(args[2]);
                
                if (args.length >= 4) {
                    DEBUG = Boolean.parseBoolean(args[3]);
                }
                
                if (DEBUG) {
                    System.out.println("DEBUG MODE ON");
                }
            } catch (NumberFormatException exp) {
                System.out.println("Usage: hostname viewerPort aiPort [debug]");
                System.exit(0);
            }
        }

        System.out.println("[SERVER]: Running. Type help for commands");

        Server server = new Server();
        server.startConsoleThread();
        server.startMonitoringThread();

        while (Server.shouldRun) {
            // Queues a newRace command on the shared monitor at the start of every round.
            server.SM.getGeneralMonitor().addCommand("newRace");
            // acceptAIConnections clears listening when it stops, so it is switched back on for
            // the next race.
            server.listening = true;

            // A fresh ViewerThread each round, created before the accept thread that uses it.
            server.initializeViewerThread();

            //create thread which waits for viewer to connect
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The viewer listener is created anew each round, because the finally
                        // block below closes it.
                        server.createViewerServerSocket();

                        //listens for viewer
                        server.acceptViewerConnection();

                        //used for policy server communication
                        server.startPolicyThread();

                        //end policy thread
                        server.waitForPolicy();
                        // Closes the policy connection before the second accept replaces the
                        // socket field.
                        server.closeSocket();

                        //accepts new connection, which is the real viewer connection
                        server.acceptViewerConnection();

                        //starts real viewer for communication
                        server.startViewer();
                    } catch (IOException e) {
                        //we don't care about this exception
                    }
                }
            }, "Accept Viewer Thread");
            // Runs in parallel with the AI accept loop below, so the viewer and the AIs can
            // connect in any order.
            th.start();
            
            //create socket for AI connections
            server.createAIServerSocket();

            //start listening for connections
            try {
                // Blocks here until the race starts, a reset stops the loop, or the AI listener
                // fails.
                server.acceptAIConnections();
            } catch (SocketException exc) {
                System.out.println("[SERVER]: Connections closed");
            } finally {
                // Closes both listeners whether the loop ended normally or by exception, freeing
                // the ports for the next round.
                server.closeViewerListener();
                server.closeAiListener();
            }
            
            SyncObject raceOverMonitor = server.SM.getRaceOverMonitor();
            synchronized(raceOverMonitor) {
                // With a reset already flagged it does not wait, so the next round starts at once;
                // otherwise it waits to be notified on the race-over monitor.
                if(!MonitoringThread.serverReset) {
                    try {
                        raceOverMonitor.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached only once shouldRun is false; VT is the viewer thread from the last round.
        server.VT.closeViewer();
        server.closeViewerListener();
        server.closeAiListener();
        // Ends the process, since a ViewerThread quit mid-race still waits for a refresh.
        System.exit(0);
    }

    private void initializeViewerThread() {
         VT = new ViewerThread();
    }

    public List<AIThread> getAIThreads() {
        return AITs;
    }
}
