/*
 * Drives profile creation, score submission and the leaderboard through the emulator against
 * ScoreServer. ScoreServer runs once per class as a child JVM on a free port, and the proxy
 * properties send every game request to it. Its names and scores last for the whole class, so a
 * name taken in one test stays taken in later ones. Tests that retarget http.proxyPort restore it
 * in finally, since the property is global to this JVM.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Profile, score submit and leaderboard against the score server stand-in. */
public class ProfileTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startScoreServer() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed again so the child
        // process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/score/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Polls until a connection is accepted, so no test sends a request before the server
        // listens.
        Emulator.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, "the score server");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopScoreServer() {
        server.destroy();
    }

    private static void type(Emulator game, int... keys) {
        for (int key : keys) {
            game.press(key);
        }
    }

    /** Opens the name entry, types keys, sends the name and waits for the screen that answers. */
    private static void enterName(Emulator game, int answer, int... keys) {
        // Command 17 opens the name entry; answer is the screen expected after FIRE sends the
        // name, which is 18 where these tests expect the name to be accepted.
        game.command(17);
        game.waitForScreen(17);
        type(game, keys);
        game.press(Emulator.FIRE);
        game.waitForScreen(answer);
    }

    @Test
    public void createSubmitAndListScores() {
        Emulator game = Emulator.startInLanguage(1);
        game.command(18);
        game.waitForScreen(18);
        game.press(Emulator.FIRE);
        game.waitForScreen(17);
        game.press(Emulator.FIRE);
        assertEquals("an empty name is not sent", 17, game.screen());
        type(game, '2', '3', '9', '4');
        // BACK drops the last of the four typed letters, leaving ADW.
        game.press(Emulator.BACK);
        assertEquals("ADW", game.text(400));
        game.press(Emulator.FIRE);
        game.waitForScreen(18);
        assertEquals("ADW", game.text(535));

        // Writes a best fight straight into Rocky's fields: 3 knockouts in 75 seconds, which the
        // submit sends as 3 << 24 | 75 = 50331723 and the leaderboard shows as 3 / 1:15.
        game.set("Rocky", "bestKnockouts", (byte) 3);
        game.set("Rocky", "bestSeconds", 75);
        game.press(Emulator.FIRE);
        game.waitForScreen(14);
        game.press(Emulator.FIRE);
        game.waitForScreen(18);

        game.command(13);
        game.waitForScreen(13);
        game.press(Emulator.FIRE);
        game.waitForScreen(15);
        assertTrue(game.text(530), game.text(530).startsWith("ADW\n3 / 1:15\n"));
    }

    @Test
    public void aTakenNameIsRefusedAndChangingProfileClearsIt() {
        Emulator game = Emulator.startInLanguage(1);
        // The first entry of PT is accepted; RIGHT then FIRE goes through screen 23 to screen 10,
        // and that clears the stored name.
        enterName(game, 18, '7', '8');
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        game.waitForScreen(23);
        game.press(Emulator.FIRE);
        game.waitForScreen(10);
        assertNull(game.get("Rocky", "playerName"));

        // ScoreServer still holds PT from the first entry and answers 0, so screen 16 appears
        // instead of 18.
        enterName(game, 16, '7', '8');
        assertEquals("the refused name is offered again", "PT", game.text(400));
    }

    @Test
    public void repliesWithCarriageReturnsOrABrokenLeaderboardLineAreRead() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // Answers profile creation with 4 and a CRLF ending; the leaderboard has CRLF endings,
            // ADW's score 50331723 (3 << 24 | 75) and a BOB line missing its closing bar.
            byte[] body = (exchange.getRequestURI().getQuery().contains("cmd=cu") ? "4\r\n"
                    : "ADW|50331723|\r\nBOB|60\r\nCID|60|\r\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        Emulator game = Emulator.startInLanguage(1);
        // Set after start-up, so only the requests below go to this server.
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            enterName(game, 18, '5', '8');
            assertEquals("the name is accepted", "JT", game.text(535));

            game.command(13);
            game.waitForScreen(13);
            game.press(Emulator.FIRE);
            game.waitForScreen(15);
            assertTrue(game.text(530), game.text(530).startsWith("ADW\n3 / 1:15\n"));
            assertFalse("the list ends at the broken line", game.text(530).contains("CID"));
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(port));
            other.stop(0);
        }
    }

    @Test
    public void withoutTheServerARequestEndsOnTheErrorScreen() {
        Emulator game = Emulator.startInLanguage(1);
        // Port 1 leaves the request with no score server to reach.
        System.setProperty("http.proxyPort", "1");
        try {
            game.command(13);
            game.waitForScreen(13);
            game.press(Emulator.FIRE);
            game.waitForScreen(12);
            game.press(Emulator.FIRE);
            game.waitForScreen(13);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }
}
