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
}
