/*
 * Starts the server's main class from target/classes as a child JVM with loopback host, two free
 * ports and a debug flag, stderr merged into stdout. A daemon thread copies each output line into
 * lines and wakes await, which scans from the cursor next, so each line is matched at most once
 * and successive awaits consume output in order. The viewer and ai helpers connect with retries
 * and set 30 s read timeouts; close kills the process.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** The server started as its own process on free loopback ports, its output read line by line. */
class ServerProcess implements AutoCloseable {

    static final String HOST = "127.0.0.1";

    /**
     * Each port comes from a socket bound to port 0 and then closed, so the server can bind it
     * afterwards.
     */
    final int viewerPort = freePort(), aiPort = freePort();
    final Process process;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line await has not looked at yet; guarded by this object's monitor.
     */
    private int next;

    ServerProcess(String... debug) throws IOException, InterruptedException {
        // The first vararg, if any, is the debug flag, otherwise "false".
        process = start(HOST, "" + viewerPort, "" + aiPort, debug.length > 0 ? debug[0] : "false");
        // Inside the lambda this is the ServerProcess, so the reader shares the monitor that await
        // waits on.
        async(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;)
                    synchronized (this) {
                        lines.add(line);
                        notifyAll();
                    }
            }
            return null;
        });
        // The constructor returns only after the server's banner, so console commands typed later
        // are read.
        await("[SERVER]: Running. Type help for commands");
    }

    static Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", "com.telvivia.newserver.Server"));
        command.addAll(Arrays.asList(args));
        // Merging stderr means stack traces land in lines too, where ServerTest looks for
        // "Exception".
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Connects to a port of the server, waiting while it has not opened the port yet. */
    static Socket connect(int port) throws IOException, InterruptedException {
        // Up to 50 tries 200 ms apart, about 10 s, before the last ConnectException is rethrown.
        for (int tries = 1;; tries++) {
            try {
                return new Socket(HOST, port);
            } catch (ConnectException e) {
                if (tries == 50)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs a job on a thread of its own. */
    static <T> Future<T> async(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        Thread thread = new Thread(task);
        // Daemon, so a job still blocked does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /** Waits for the next output line that contains the text, and returns it. */
    synchronized String await(String text) throws InterruptedException {
        // A 30 s deadline; wait gets at least 1 ms because wait(0) would wait without limit.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            while (next < lines.size())
                if (lines.get(next++).contains(text))
                    return lines.get(next - 1);
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        // fail throws; the return only satisfies the compiler.
        return fail("no line with " + text + " in the server's output:\n" + output());
    }

    synchronized String output() {
        return String.join("\n", lines);
    }

    /** Types a console command. */
    void type(String command) throws IOException {
        OutputStream in = process.getOutputStream();
        // The newline ends the console command.
        in.write((command + "\n").getBytes());
        in.flush();
    }

    /** The viewer's two connections, the policy exchange and the race's set-up, reads timed out. */
    ViewerStub viewer(int laps, int refTime, int carsPerPlayer, String... clients)
            throws IOException, InterruptedException {
        // The first connection is only the policy exchange; the second carries the race set-up.
        ViewerStub.policy(connect(viewerPort));
        ViewerStub viewer = new ViewerStub(connect(viewerPort), Path.of("stubs/track.png"), laps, refTime,
                carsPerPlayer, clients);
        viewer.socket.setSoTimeout(30000);
        return viewer;
    }

    AIStub ai(String team) throws IOException, InterruptedException {
        AIStub ai = new AIStub(connect(aiPort), team);
        ai.socket.setSoTimeout(30000);
        return ai;
    }

    /** The viewer's records up to the end of the race. */
    static List<int[]> records(ViewerStub viewer) throws IOException {
        List<int[]> records = new ArrayList<>();
        // do-while so the end record itself is the last element.
        do
            records.add(viewer.readRecord());
        while (!ViewerStub.isEnd(records.get(records.size() - 1)));
        return records;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
