import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Races one after another on one server process. */
class RoundsTest {

    @Test
    void racesRunInALoopWithTheAIsConnectingFirst() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            for (int round = 1; round <= 3; round++) {
                Future<Integer> ai = RaceTest.racer(server, "Team" + round);
                server.await("[SERVER]: New AI module connected");
                List<String> records = RaceTest.race(server.viewer(1, 1, 1, round + ":Team" + round));

                assertEquals("client " + round + " car 0 config ACC 12% BRK 12% SPD 12% STR 62%", records.get(0));
                assertEquals("end of race", records.get(records.size() - 1));
                ai.get(RaceTest.SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void aViewerThatDropsBeforeOrDuringTheRaceLeavesTheServerWaitingForTheNext() throws Exception {
        try (ServerProcess server = new ServerProcess("true")) {
            // before the start: one of two teams has come
            ViewerStub viewer = server.viewer(1, 30, 1, "1:Alpha", "2:Beta");
            Future<Integer> waiting = RaceTest.racer(server, "Alpha");
            server.await("[SERVER]: AI Alpha has clientID 1");
            Thread.sleep(500); // the associator waits for the next AI again, where a reset wakes it
            viewer.socket.close();
            server.await("[SERVER]: Viewer has been disconnected");
            assertThrows(ExecutionException.class, () -> waiting.get(RaceTest.SECONDS, TimeUnit.SECONDS));
            // the AIs are closed first; then this round's listeners, which nothing prints
            Thread.sleep(1000);

            // during the race
            viewer = server.viewer(1, 30, 1, "1:Alpha");
            Future<Integer> racing = RaceTest.racer(server, "Alpha");
            viewer.startRace();
            assertEquals("client 1 car 0 config ACC 12% BRK 12% SPD 12% STR 62%", ViewerStub.describe(viewer.readRecord()));
            viewer.readRecord();
            viewer.socket.close();
            assertThrows(ExecutionException.class, () -> racing.get(RaceTest.SECONDS, TimeUnit.SECONDS));

            // and a whole race after them
            // the viewer first: an AI that comes before the next round has begun is dropped
            viewer = server.viewer(1, 30, 1, "3:Alpha");
            Future<Integer> alpha = RaceTest.racer(server, "Alpha");
            List<String> records = RaceTest.race(viewer);
            assertEquals("client 3 car 0 config ACC 12% BRK 12% SPD 12% STR 62%", records.get(0));
            assertTrue(RaceTest.reached(records, "client 3 car 0", 2), records.toString());
            assertEquals("end of race", records.get(records.size() - 1));
            assertTrue(alpha.get(RaceTest.SECONDS, TimeUnit.SECONDS) > 0);
        }
    }
}
