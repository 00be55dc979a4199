/*
 * STAND-IN for an AI module, a player's program that drives one car, which is not part of this
 * project. It speaks the AI's side of the protocol as AIThread reads and writes it and drives at
 * full acceleration along the circle through its start point about the map's centre.
 *
 * Run without a build: java stubs/AIStub.java host aiPort team [ACC BRK SPD STR]
 * e.g. java stubs/AIStub.java localhost 4445 Alpha 5 5 50 1.25
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class AIStub {

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    int width, height;
    int[] bitmap;
    int X0, Y0, xDim, yDim, dir, lapNo, refTime;
    double initialAngle;

    // the circle it follows (metres, y up) and the way round: 1 counter-clockwise, -1 clockwise
    double centreX, centreY, radius;
    int way;

    // the last position confirmation
    double x, y, speed, orientation;
    int raceDir;

    /** Registers the team, then reads the map and the initial info, sent once the AI is matched. */
    AIStub(Socket socket, String team) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        byte[] name = team.getBytes();
        out.writeInt(1);
        out.writeInt(name.length);
        out.write(name);
        out.flush();

        expect(2);
        width = in.readInt();
        height = in.readInt();
        bitmap = new int[(width * height + 31) / 32];
        for (int i = 0; i < bitmap.length; i++)
            bitmap[i] = in.readInt();

        expect(3);
        X0 = in.readInt();
        Y0 = in.readInt();
        xDim = in.readInt();
        yDim = in.readInt();
        dir = in.readInt();
        lapNo = in.readInt();
        refTime = in.readInt();
        initialAngle = in.readDouble();

        x = X0 * (double) xDim / width;
        y = yDim - Y0 * (double) yDim / height;
        centreX = xDim / 2.0;
        centreY = yDim / 2.0;
        radius = Math.hypot(x - centreX, y - centreY);
        way = (x - centreX) * Math.sin(initialAngle) - (y - centreY) * Math.cos(initialAngle) >= 0 ? 1 : -1;
    }

    void expect(int type) throws IOException {
        int got = in.readInt();
        if (got != type)
            throw new IOException("expected message " + type + ", got " + got);
    }

    /** Whether pixel (px, py), rows from the top, is track in the map the server sent. */
    boolean isTrack(int px, int py) {
        int bit = py * width + px;
        return (bitmap[bit / 32] >>> (31 - bit % 32) & 1) == 1;
    }

    /** Sends the car config; returns the one the server confirms: ACC, BRK, SPD, STR. */
    double[] configure(int acc, int brk, int spd, double str) throws IOException {
        out.writeInt(4);
        out.writeInt(acc);
        out.writeInt(brk);
        out.writeInt(spd);
        out.writeDouble(str);
        out.flush();
        expect(4);
        return new double[] { in.readInt(), in.readInt(), in.readInt(), in.readDouble() };
    }

    void drive(double acceleration, double brake, double orientation, int dropQueue) throws IOException {
        out.writeInt(5);
        out.writeDouble(acceleration);
        out.writeDouble(brake);
        out.writeDouble(orientation);
        out.writeInt(dropQueue);
        out.flush();
    }

    /** Reads a position confirmation (true) or the end of the race for this car (false). */
    boolean next() throws IOException {
        int type = in.readInt();
        if (type == 7)
            return false;
        if (type != 6)
            throw new IOException("unexpected message " + type);
        x = in.readDouble();
        y = in.readDouble();
        speed = in.readDouble();
        orientation = in.readDouble();
        raceDir = in.readInt();
        return true;
    }

    /** The heading along the circle's tangent, nudged back toward the circle. */
    double steer() {
        double around = Math.atan2(y - centreY, x - centreX);
        double off = Math.hypot(x - centreX, y - centreY) - radius;
        double nudge = Math.max(-0.5, Math.min(0.5, off * 0.05));
        return around + way * (Math.PI / 2 + nudge);
    }

    /** Drives at full acceleration, one command per position confirmation, to the end of the race. */
    int race() throws IOException {
        int steps = 0;
        while (next()) {
            steps++;
            drive(100, 0, steer(), 0);
        }
        return steps;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3 && args.length != 7) {
            System.out.println("Usage: host aiPort team [ACC BRK SPD STR]");
            return;
        }
        String team = args[2];
        AIStub ai;
        try {
            ai = new AIStub(new Socket(args[0], Integer.parseInt(args[1])), team);
        } catch (EOFException e) {
            System.out.println("[AI " + team + "] dropped by the server");
            return;
        }
        double[] config = args.length == 7
                ? ai.configure(Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                        Integer.parseInt(args[5]), Double.parseDouble(args[6]))
                : ai.configure(5, 5, 50, 1.25);
        System.out.printf("[AI %s] config ACC %.0f BRK %.0f SPD %.0f STR %.2f%n", team, config[0],
                config[1], config[2], config[3]);
        int steps = ai.race();
        System.out.printf("[AI %s] race over after %d steps at (%.1f, %.1f)%n", team, steps, ai.x, ai.y);
        ai.socket.close();
    }
}
