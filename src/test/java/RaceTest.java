/*
 * Runs whole races against the server as a child process: each test starts a ServerProcess, opens
 * a viewer with the race set-up, connects AIs on threads of their own through async, then reads
 * the viewer's records up to the end of race and checks them as described text. The racer, race,
 * described and reached helpers are shared with RoundsTest. The AI futures are only read after the
 * viewer's records, with a timeout, so an AI that hangs or throws fails the test instead of
 * blocking it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Races run through the stand-ins, with the server as its own process. */
class RaceTest {

    /**
     * Timeout in seconds for each Future.get here and in RoundsTest.
     */
    static final long SECONDS = 60;

    /** An AI that sends its config and drives to its end of race; returns its steps. */
    static Future<Integer> racer(ServerProcess server, String team) {
        // The whole AI exchange runs on its own daemon thread, so the test thread stays free to
        // read the viewer; a failure inside it reaches the test only as an ExecutionException from
        // get.
        return ServerProcess.async(() -> {
            AIStub ai = server.ai(team);
            // Configure with 5, 5, 50, 1.25: the viewer later describes these as ACC 12% BRK 12%
            // SPD 12% STR 62%, and the console prints them as "ACC:  5 BRK:  5 SPD: 50 STR:1.250".
            ai.configure(5, 5, 50, 1.25);
            return ai.race();
        });
    }

    /** The viewer's records, described, from the race's start to its end. */
    static List<String> race(ViewerStub viewer) throws IOException {
        viewer.startRace();
        // records reads until isEnd, so the last element is always the end-of-race record.
        return described(ServerProcess.records(viewer));
    }

    static List<String> described(List<int[]> records) {
        return records.stream().map(ViewerStub::describe).collect(Collectors.toList());
    }

    /**
     * A car has reached a lap when any record starts with its name plus " at" and ends with "lap "
     * and the number, e.g. "client 1 car 0" and 2.
     */
    static boolean reached(List<String> records, String car, int lap) {
        return records.stream().anyMatch(r -> r.startsWith(car + " at") && r.endsWith("lap " + lap));
    }

    @Test
    void aRaceRunsToItsEnd() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // Arguments are laps 1, refTime 30, one car per player, and clients written as
            // "id:team".
            ViewerStub viewer = server.viewer(1, 30, 1, "1:Alpha", "2:Beta");
            Future<Integer> alpha = racer(server, "Alpha");
            // Beta's thread also checks the map and start data the server sent before configuring;
            // assertions failing there surface only through beta.get.
            Future<double[]> beta = ServerProcess.async(() -> {
                AIStub ai = server.ai("Beta");
                // the bitmap: the start pixel is track, the ring's centre is not
                assertTrue(ai.isTrack(100, 160));
                assertFalse(ai.isTrack(100, 100));
                // The start pixel (100, 160), a 200 x 200 map, direction 1, lap 1 and refTime 30,
                // the last matching the refTime given to viewer.
                assertArrayEquals(new int[] { 100, 160, 200, 200, 1, 1, 30 },
                        new int[] { ai.X0, ai.Y0, ai.xDim, ai.yDim, ai.dir, ai.lapNo, ai.refTime });
                double[] config = ai.configure(5, 5, 50, 1.25);
                ai.race();
                return config;
            });
            viewer.startRace();
            // The first two records after the start are the two cars' configs; their order between
            // clients is not fixed, hence containsAll below.
            List<String> configs = described(List.of(viewer.readRecord(), viewer.readRecord()));
            server.type("show car configs");
            // await is awaited twice because each car prints its own line and await moves past a
            // matched line, so the second call needs a second one.
            server.await("ACC:  5 BRK:  5 SPD: 50 STR:1.250");
            server.await("ACC:  5 BRK:  5 SPD: 50 STR:1.250");
            List<String> records = described(ServerProcess.records(viewer));

            assertTrue(configs.containsAll(List.of("client 1 car 0 config ACC 12% BRK 12% SPD 12% STR 62%",
                    "client 2 car 0 config ACC 12% BRK 12% SPD 12% STR 62%")), configs.toString());
            assertTrue(server.output().contains("Alpha\tACC:") && server.output().contains("Beta\tACC:"));
            // With one lap, each car must be seen at lap 2, i.e. past the start line once.
            assertTrue(reached(records, "client 1 car 0", 2), records.toString());
            assertTrue(reached(records, "client 2 car 0", 2), records.toString());
            assertFalse(records.stream().anyMatch(r -> r.endsWith("is out")), records.toString());
            assertEquals("end of race", records.get(records.size() - 1));
            assertTrue(alpha.get(SECONDS, TimeUnit.SECONDS) > 0);
            // The values configure returned equal the ones it sent.
            assertArrayEquals(new double[] { 5, 5, 50, 1.25 }, beta.get(SECONDS, TimeUnit.SECONDS));
        }
    }

    @Test
    void listedTeamsAreMatchedAndTheRestDropped() throws Exception {
        // Debug mode, so the server prints the clientID and localCarID lines awaited below.
        try (ServerProcess server = new ServerProcess("true")) {
            // Two cars per player, so each listed team may bring up to two AIs.
            ViewerStub viewer = server.viewer(1, 1, 2, "1:Alpha", "2:Beta", "3:Gamma");
            Future<double[]> alpha1 = ServerProcess.async(() -> server.ai("Alpha").configure(5, 5, 50, 1.25));
            // Awaiting each match before starting the next AI fixes which one gets localCarID 1
            // and which 0.
            server.await("[SERVER]: AI Alpha has clientID 1, localCarID 1");
            Future<double[]> alpha2 = ServerProcess.async(() -> server.ai("Alpha").configure(5, 5, 50, 1.25));
            server.await("[SERVER]: AI Alpha has clientID 1, localCarID 0");
            // A third Alpha is beyond its two cars and Delta is not in the client list; both
            // futures must fail further down.
            Future<AIStub> surplus = ServerProcess.async(() -> server.ai("Alpha"));
            Future<AIStub> unlisted = ServerProcess.async(() -> server.ai("Delta"));
            // Gives the server time to handle the two dropped AIs before Beta connects.
            Thread.sleep(500);
            // Beta sends 20, 20, 100, 1 and gets back 10, 10, 100, 0.5, which the viewer shows as
            // 25% each.
            Future<double[]> beta = ServerProcess.async(() -> server.ai("Beta").configure(20, 20, 100, 1));
            server.await("[SERVER]: AI Beta has clientID 2, localCarID 1");
            Thread.sleep(500);
            // Gamma never connects, so the console command starts the race with the cars present.
            server.type("set all connected");
            viewer.startRace();
            List<String> configs = described(List.of(viewer.readRecord(), viewer.readRecord(), viewer.readRecord()));

            assertTrue(configs.containsAll(List.of("client 1 car 1 config ACC 12% BRK 12% SPD 12% STR 62%",
                    "client 1 car 0 config ACC 12% BRK 12% SPD 12% STR 62%",
                    "client 2 car 1 config ACC 25% BRK 25% SPD 25% STR 25%")), configs.toString());
            assertArrayEquals(new double[] { 5, 5, 50, 1.25 }, alpha1.get(SECONDS, TimeUnit.SECONDS));
            assertArrayEquals(new double[] { 5, 5, 50, 1.25 }, alpha2.get(SECONDS, TimeUnit.SECONDS));
            assertArrayEquals(new double[] { 10, 10, 100, 0.5 }, beta.get(SECONDS, TimeUnit.SECONDS));
            for (Future<AIStub> dropped : List.of(surplus, unlisted)) {
                // The server ends the dropped connections, so creating each AIStub fails with an
                // IOException.
                ExecutionException e = assertThrows(ExecutionException.class, () -> dropped.get(SECONDS, TimeUnit.SECONDS));
                assertInstanceOf(IOException.class, e.getCause());
            }
        }
    }

    @Test
    void anAIThatDropsDuringARaceIsOutAndTheRaceGoesOn() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            ViewerStub viewer = server.viewer(1, 30, 1, "1:Alpha", "2:Beta");
            Future<Integer> alpha = racer(server, "Alpha");
            Future<Void> beta = ServerProcess.async(() -> {
                AIStub ai = server.ai("Beta");
                ai.configure(5, 5, 50, 1.25);
                // Beta drives at most 10 steps and stops early if next returns false, then closes
                // its socket mid-race.
                for (int step = 0; step < 10 && ai.next(); step++)
                    ai.drive(100, 0, ai.steer(), 0);
                ai.socket.close();
                return null;
            });
            List<String> records = race(viewer);

            beta.get(SECONDS, TimeUnit.SECONDS);
            assertTrue(records.contains("client 2 car 0 is out"), records.toString());
            assertTrue(reached(records, "client 1 car 0", 2), records.toString());
            // Beta never completes a lap, while the race still runs to its end for Alpha.
            assertFalse(reached(records, "client 2 car 0", 2));
            assertEquals("end of race", records.get(records.size() - 1));
            assertTrue(alpha.get(SECONDS, TimeUnit.SECONDS) > 0);
        }
    }

    @Test
    void aLapSlowerThanRefTimePutsTheCarOut() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            ViewerStub viewer = server.viewer(1, 2, 1, "1:Alpha");
            Future<Integer> alpha = racer(server, "Alpha");
            List<String> records = race(viewer);

            // With refTime 2, the single lap takes longer, so the last two records are the car put
            // out and the end of race.
            assertEquals(List.of("client 1 car 0 is out", "end of race"), records.subList(records.size() - 2, records.size()));
            assertFalse(reached(records, "client 1 car 0", 2));
            // the AI got its end of race after about refTime seconds of 100 ms steps
            int steps = alpha.get(SECONDS, TimeUnit.SECONDS);
            assertTrue(steps >= 19 && steps <= 22, "steps " + steps);
        }
    }

    @Test
    void drivingCommandsAreClampedAndAnUnknownMessagePutsTheCarOut() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            ViewerStub viewer = server.viewer(1, 30, 1, "1:Alpha");
            AIStub ai = server.ai("Alpha");
            viewer.startRace();
            ai.configure(5, 5, 50, 1.25);
            // acceleration above 100 %, brake below 0 and an angle of a turn and more
            ai.drive(500, -50, 2 * Math.PI + 0.3, 0);
            do
                ai.next();
            while (ai.speed == 0);
            // 100 % of acceleration 5 over a 0.1 s step gives speed 0.5; steering 1.25 over the
            // same step turns 0.125 rad toward 0.3.
            assertEquals(0.5, ai.speed, 1e-9);
            assertEquals(0.125, ai.orientation, 1e-9);
            // a negative angle, the queued commands dropped
            ai.drive(100, 0, -0.3, 1);
            // The car turns toward 2π − 0.3, the shorter way, down through 0, at 0.125 per step;
            // 10 steps is ample.
            for (int step = 0; step < 10 && Math.abs(ai.orientation - (2 * Math.PI - 0.3)) > 1e-9; step++)
                ai.next();
            assertEquals(2 * Math.PI - 0.3, ai.orientation, 1e-9);
            // a huge angle is read too, and the command after it
            ai.drive(100, 0, 1e300, 0);
            // The last argument 1 drops the commands still queued, so the car ends at 0.3 within
            // 40 steps.
            ai.drive(100, 0, 0.3, 1);
            for (int step = 0; step < 40 && Math.abs(ai.orientation - 0.3) > 1e-9; step++)
                ai.next();
            assertEquals(0.3, ai.orientation, 1e-9);

            // An int the server does not know as a message; flush sends it at once, and the car is
            // put out.
            ai.out.writeInt(9);
            ai.out.flush();
            List<String> records = described(ServerProcess.records(viewer));
            assertEquals(List.of("client 1 car 0 is out", "end of race"), records.subList(records.size() - 2, records.size()));
        }
    }

    @Test
    void quitDuringARaceEndsTheProcess() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            ViewerStub viewer = server.viewer(1, 30, 1, "1:Alpha");
            racer(server, "Alpha");
            viewer.startRace();
            for (int record = 0; record < 5; record++)
                viewer.readRecord();
            server.type("quit");
            // The process must exit within 5 s of quit while a race runs; the output is shown on
            // failure.
            assertTrue(server.process.waitFor(5, TimeUnit.SECONDS), server.output());
        }
    }
}
