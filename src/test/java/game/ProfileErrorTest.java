/*
 * Puts a plain file named .microemulator in a fresh user.home before the emulator starts with file
 * record storage, then expects screen 5 and that BACK from it ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Runs alone in its JVM: it breaks the emulator's record store folder. */
public class ProfileErrorTest {
    @Test
    public void aProfileThatCannotBeWrittenShowsTheErrorScreen() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        assertTrue(new File(home, ".microemulator").createNewFile());
        System.setProperty("user.home", home.getPath());
        Emulator game = Emulator.start("--rms", "file");
        game.waitForScreen(5);
        game.press(Emulator.BACK);
        game.waitFor(game::destroyed, "the MIDlet to end");
    }
}
