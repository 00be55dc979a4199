/*
 * STAND-IN for the viewer, the program that sets up each race and shows it (a Flash renderer),
 * which is not part of this project. It speaks the viewer's side of the protocol as
 * PolicyThread and ViewerThread read and write it, and prints what it gets instead of drawing it.
 *
 * Run without a build: java stubs/ViewerStub.java host viewerPort track laps refTime carsPerPlayer id:Team...
 * e.g. java stubs/ViewerStub.java localhost 4444 stubs/track.png 1 30 1 1:Alpha 2:Beta
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class ViewerStub {

    // The geometry of the shipped track (stubs/track.png): 200 x 200 pixels for 200 x 200 metres,
    // starting at pixel (100, 160) on the ring, heading along it (angle 0, dir 1).
    static final int WIDTH_IN_METERS = 200, HEIGHT_IN_METERS = 200, X0 = 100, Y0 = 160;
    static final int DIR = 1, INITIAL_ANGLE = 0;

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    /** The policy exchange of a first connection: returns the server's whole reply. */
    static String policy(Socket connection) throws IOException {
        try (connection) {
            connection.getOutputStream().write("<policy-file-request/>".getBytes());
            return new String(connection.getInputStream().readAllBytes());
        }
    }

    /** The viewer's connection: its id, then the map, the initial info and the client list. */
    ViewerStub(Socket socket, Path track, int laps, int refTime, int carsPerPlayer, String... clients)
            throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.write('v');
        out.flush();
        expectLine("ACK");
        byte[] image = Files.readAllBytes(track);
        out.writeInt(image.length);
        out.write(image);
        for (int value : new int[] { WIDTH_IN_METERS, HEIGHT_IN_METERS, X0, Y0, DIR, INITIAL_ANGLE,
                laps, refTime })
            out.writeInt(value);
        out.writeInt(carsPerPlayer);
        out.writeInt(clients.length);
        for (String client : clients) {
            String[] idAndTeam = client.split(":", 2);
            byte[] team = idAndTeam[1].getBytes();
            out.writeInt(Integer.parseInt(idAndTeam[0]));
            out.writeShort(team.length);
            out.write(team);
            out.writeInt(0);
            out.writeInt(0);
        }
        out.flush();
    }

    void expectLine(String expected) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.readByte(); b != '\n'; b = in.readByte())
            line.write(b);
        if (!line.toString().equals(expected))
            throw new IOException("expected " + expected + ", got " + line);
    }

    /** Waits for ready (the AIs are matched), then starts the race. */
    void startRace() throws IOException {
        expectLine("ready");
        out.writeInt(1);
        out.flush();
    }

    /** One record of eight ints: a car config, a position, a car out or the end of the race. */
    int[] readRecord() throws IOException {
        int[] record = new int[8];
        for (int i = 0; i < record.length; i++)
            record[i] = in.readInt();
        return record;
    }

    static boolean isEnd(int[] r) {
        return Arrays.stream(r).allMatch(v -> v == -1);
    }

    static boolean isCarOut(int[] r) {
        return !isEnd(r) && Arrays.stream(r, 2, 8).allMatch(v -> v == -1);
    }

    static boolean isConfig(int[] r) {
        return !isEnd(r) && !isCarOut(r) && r[6] == -1 && r[7] == -1;
    }

    static String describe(int[] r) {
        if (isEnd(r))
            return "end of race";
        String car = "client " + r[0] + " car " + r[1];
        if (isCarOut(r))
            return car + " is out";
        if (isConfig(r))
            return car + " config ACC " + r[2] + "% BRK " + r[3] + "% SPD " + r[4] + "% STR " + r[5] + "%";
        return car + " at (" + r[2] + ", " + r[3] + ") angle " + r[4] + " behind by " + r[5]
                + " position " + r[6] + " lap " + r[7];
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 7) {
            System.out.println("Usage: host viewerPort track laps refTime carsPerPlayer id:Team...");
            return;
        }
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        System.out.println("[VIEWER] policy reply: " + policy(new Socket(host, port)));
        ViewerStub viewer = new ViewerStub(new Socket(host, port), Path.of(args[2]), Integer.parseInt(args[3]),
                Integer.parseInt(args[4]), Integer.parseInt(args[5]),
                Arrays.copyOfRange(args, 6, args.length));
        System.out.println("[VIEWER] race set up, waiting for the AIs");
        viewer.startRace();
        System.out.println("[VIEWER] race started");
        int[] record;
        do {
            record = viewer.readRecord();
            System.out.println("[VIEWER] " + describe(record));
        } while (!isEnd(record));
        viewer.socket.close();
    }
}
