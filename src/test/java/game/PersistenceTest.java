/*
 * Writes settings, name, story and challenge values to file-backed record stores, quits the game,
 * then starts a second session and checks that each value came back. user.home points to a new
 * temporary directory before the first start.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

/** Settings, name, story and challenge records survive a restart (record stores in files). */
public class PersistenceTest {
    @Test
    public void savedStateSurvivesARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emulator game = Emulator.startInLanguage(1, "--rms", "file");
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForScreen(7);
        // FIRE on the options screen turns sound off, which the second session must read back as
        // soundOn false.
        game.press(Emulator.FIRE);
        game.set("Rocky", "playerName", "ZED");
        game.set("Rocky", "lives", (byte) 5);
        game.set("Rocky", "progress", (byte) 8);
        game.set("Rocky", "storyPower", (byte) 30);
        game.set("Rocky", "bestKnockouts", (byte) 2);
        game.set("Rocky", "bestSeconds", 90);
        // Both saves are called directly, so values set by reflection reach the record stores.
        game.call("Rocky", "saveGame");
        game.call("Rocky", "saveProfile");
        game.press(Emulator.BACK);
        game.waitForScreen(4);
        // BACK twice leaves the menus, and FIRE quits; waiting until the MIDlet is destroyed lets
        // the next start load its own instance.
        game.press(Emulator.BACK);
        game.press(Emulator.FIRE);
        game.waitFor(game::destroyed, "the MIDlet to end");

        Emulator again = Emulator.startInLanguage(1, "--rms", "file");
        assertFalse((Boolean) again.get("Rocky", "soundOn"));
        assertEquals("ZED", again.get("Rocky", "playerName"));
        assertEquals((byte) 5, again.get("Rocky", "lives"));
        assertEquals((byte) 8, again.get("Rocky", "progress"));
        assertEquals((byte) 30, again.get("Rocky", "storyPower"));
        assertEquals((byte) 2, again.get("Rocky", "bestKnockouts"));
        assertEquals(90, again.get("Rocky", "bestSeconds"));
    }
}
