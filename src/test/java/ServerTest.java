/*
 * Checks the server's start, console commands and policy reply, through ServerProcess or a bare
 * ServerProcess.start for the start failure.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Start, console and policy exchange, with the server as its own process. */
class ServerTest {

    @Test
    void startsInDebugModeAndAnswersTheConsoleUntilQuit() throws Exception {
        try (ServerProcess server = new ServerProcess("true")) {
            // In debug mode the flag line is printed before the Running banner.
            assertTrue(server.output().startsWith("DEBUG MODE ON\n[SERVER]: Running"));
            server.type("help");
            server.await("[SERVER]: set all connected - type when all AIs are connected to start the race");
            server.await("[SERVER]: show car configs - display the car configurations for connected AIs");
            server.await("[SERVER]: quit - stop the server");
            // Commands are matched case-sensitively, so "Help" is invalid.
            server.type("Help");
            server.await("[SERVER]: Invalid command. For a list of available commands type help");
            server.type("quit");
            // quit must end the process, with exit code 0, within 10 s.
            assertTrue(server.process.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, server.process.exitValue());
        }
    }

    @Test
    void aNonNumericPortPrintsTheUsage() throws Exception {
        // "ai" as the AI port is not a number, so only the usage is printed and the process exits
        // with 0.
        Process process = ServerProcess.start("localhost", "4444", "ai");
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals("Usage: hostname viewerPort aiPort [debug]\n", new String(process.getInputStream().readAllBytes()));
        assertEquals(0, process.exitValue());
    }

    @Test
    void theConsoleEndsQuietlyAtTheEndOfItsInputAndTheServerRunsOn() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // Closing stdin gives the console end of input; the server must still answer a policy
            // request and print no exception.
            server.process.getOutputStream().close();
            Thread.sleep(500);
            assertTrue(ViewerStub.policy(ServerProcess.connect(server.viewerPort)).contains("cross-domain-policy"));
            server.await("[SERVER]: Policy reply sent");
            assertFalse(server.output().contains("Exception"), server.output());
        }
    }

    @Test
    void thePolicyExchangeNamesTheViewerPortAndCloses() throws Exception {
        try (ServerProcess server = new ServerProcess()) {
            // The policy reply names the viewer port in to-ports and the server closes the
            // connection after it.
            assertEquals("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain='*' to-ports='"
                    + server.viewerPort + "' /></cross-domain-policy>", ViewerStub.policy(ServerProcess.connect(server.viewerPort)));
            server.await("[SERVER]: Policy request received");
        }
    }
}
