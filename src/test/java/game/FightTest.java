/*
 * Plays whole fights through the emulator's keypad, then checks the game's static state by
 * reflection. Each test starts its own emulator session, most through startFight, which picks a
 * main-menu entry, confirms the next menu and waits until Rocky.updater is set and listed in
 * EventSink.activeScreens. keepPressing then repeats a key, or none, until a condition holds,
 * failing past a time limit. A fight counts as over once updater is null again, and assertions
 * read fields such as lives, progress and the story stats, or fields of the fight object itself.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The fight, played through the keypad: story win and loss, a challenge run, the pause. */
public class FightTest {
    /**
     * Set by each test, directly or through startFight, and read by fight() and number(), so the
     * helpers work on that test's session.
     */
    private Emulator game;

    /** Main menu entry (0 story, 1 challenge), then FIRE there starts a fight. */
    private Object startFight(int entry, int menuScreen) {
        // Record stores are kept in memory for this session, unlike the file stores
        // PersistenceTest uses.
        game = Emulator.startInLanguage(1, "--rms", "memory");
        for (int i = 0; i < entry; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.waitForScreen(menuScreen);
        game.press(Emulator.FIRE);
        // Both conditions are needed, so a fight object that exists but is not yet on the screen
        // stack does not count as started.
        game.waitFor(() -> fight() != null && ((Vector<?>) game.get("EventSink", "activeScreens")).contains(fight()), "the fight");
        return fight();
    }

    private Object fight() {
        // The tests treat this field turning null after a fight as the end of that fight.
        return game.get("Rocky", "updater");
    }

    private int number(String field) {
        // Going through Number lets byte fields such as lives and int fields compare alike as int.
        return ((Number) game.get("Rocky", field)).intValue();
    }

    /** Presses key (0: none) about every 150 ms until done, for at most the given seconds. */
    private void keepPressing(int key, BooleanSupplier done, int seconds) throws InterruptedException {
        // Example: seconds 30 gives a deadline 30000 ms ahead, so at most 200 rounds of the 150 ms
        // sleep fit.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            // Checked before each press, so the loop fails as soon as the deadline passes.
            assertTrue("still fighting after " + seconds + " s", System.currentTimeMillis() < end);
            if (key != 0) {
                game.press(key);
            }
            Thread.sleep(150);
        }
    }

    @Test
    public void jabbingWinsTheFirstStoryFightAndSavesIt() throws Exception {
        startFight(0, 6);
        keepPressing(Emulator.UP, () -> fight() == null, 30);
        game.waitForScreen(6);
        assertEquals(3, number("lives"));
        assertEquals(2, number("progress"));
        for (String stat : new String[] {"storyDefence", "storyStamina", "storyPower"}) {
            assertEquals(stat, 15, number(stat));
        }
        // Zeroing lives before loadGame shows that the 3 read next comes from the saved record.
        game.set("Rocky", "lives", (byte) 0);
        assertTrue((Boolean) game.call("Rocky", "loadGame"));
        assertEquals(3, number("lives"));
    }

    @Test
    public void theWinThatUnlocksAChallengerShowsTheUnlockScreen() throws Exception {
        // The story state is written straight into the static fields: progress 2 and each stat 25.
        game = Emulator.startInLanguage(1);
        game.set("Rocky", "lives", (byte) 3);
        game.set("Rocky", "progress", (byte) 2);
        for (String stat : new String[] {"storyDefence", "storyStamina", "storyPower"}) {
            game.set("Rocky", stat, (byte) 25);
        }
        // FIRE opens the story menu, where RIGHT then FIRE takes its second choice with the state
        // set above.
        game.press(Emulator.FIRE);
        game.waitForScreen(6);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        game.waitFor(() -> fight() != null, "the fight");
        keepPressing(Emulator.UP, () -> fight() == null, 40);
        // This win leads to screen 26, not the story menu, moving progress from 2 to 4 and lives
        // from 3 to 5; FIRE there returns to screen 6.
        game.waitForScreen(26);
        assertEquals(4, number("progress"));
        assertEquals(5, number("lives"));
        game.press(Emulator.FIRE);
        game.waitForScreen(6);
    }

    @Test
    public void standingStillLosesAndContinueRetriesTheStage() throws Exception {
        startFight(0, 6);
        // Key 0 presses nothing, so the player only stands, and the fight must end in a loss
        // within 40 s.
        keepPressing(0, () -> fight() == null, 40);
        game.waitForScreen(6);
        assertEquals(1, number("lives"));
        assertEquals(0, number("progress"));
        // The second story-menu choice starts a new fight, whose mode field must read 0.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        game.waitFor(() -> fight() != null, "the continued fight");
        assertEquals(0, Emulator.field(fight(), "mode"));
    }

    @Test
    public void challengeRunKeepsItsKnockoutsAndTime() throws Exception {
        // Main-menu entry 1 leads to screen 10, where FIRE starts a challenge fight.
        startFight(1, 10);
        // Jab until one knockout counts, then stand still for up to 90 s so the run ends and
        // screen 18 follows.
        keepPressing(Emulator.UP, () -> number("runKnockouts") >= 1, 30);
        keepPressing(0, () -> fight() == null, 90);
        game.waitForScreen(18);
        assertTrue(number("bestKnockouts") >= 1);
        assertTrue(number("bestSeconds") > 0);
        assertEquals(number("runKnockouts"), number("bestKnockouts"));
    }

    @Test
    public void theOpeningBellPlaysOnceTheMenuMusicHasClosed() throws Exception {
        game = Emulator.startInLanguage(1, "--rms", "memory");
        // Held while the menu music plays; the same Player is passed to playerUpdate below.
        Player music = (Player) game.get("Rocky", "m_player");
        assertNotNull("the menu music plays", music);
        game.press(Emulator.FIRE);
        game.waitForScreen(6);
        // This FIRE starts the fight from the story menu.
        game.press(Emulator.FIRE);
        // The phone reports the stopped music's player closed, which MicroEmulator never does.
        ((PlayerListener) game.midlet).playerUpdate(music, PlayerListener.CLOSED, null);
        game.settle();
        assertNotNull("the bell's clip was fetched to play", ((Object[]) game.get("Rocky", "m_audio"))[1]);
    }

    @Test
    public void backOrHidingPausesTheFightAndBackResumesIt() throws Exception {
        // The opponent images must exist as soon as the fight is started.
        Object fight = startFight(0, 6);
        assertNotNull("the recoloured opponent", ((Object[]) Emulator.field(fight, "opponentImages"))[0]);
        // Pausing is tried only after phase reaches 1.
        game.waitFor(() -> (Integer) Emulator.field(fight, "phase") == 1, "the opening bell");
        game.press(Emulator.BACK);
        // BACK opens pause screen 19; clockMs is sampled there and must not change over 600 ms.
        game.waitForScreen(19);
        Object clock = Emulator.field(fight, "clockMs");
        Thread.sleep(600);
        assertEquals("the clock stands still while paused", clock, Emulator.field(fight, "clockMs"));
        // BACK on the pause screen clears currentScreen but keeps the fight in activeScreens, so
        // its clock runs again.
        game.press(Emulator.BACK);
        assertNull(game.get("Rocky", "currentScreen"));
        assertTrue(((Vector<?>) game.get("EventSink", "activeScreens")).contains(fight));
        game.waitFor(() -> !clock.equals(Emulator.field(fight, "clockMs")), "the clock to run again");
        assertNotNull(fight());
        assertFalse((Boolean) Emulator.field(fight, "paused"));

        // Hiding the canvas pauses the fight under a different screen, 25, which a single BACK
        // also closes.
        game.hideAndShow();
        game.waitForScreen(25);
        assertTrue((Boolean) Emulator.field(fight, "paused"));
        game.press(Emulator.BACK);
        assertNull(game.get("Rocky", "currentScreen"));
        assertFalse((Boolean) Emulator.field(fight, "paused"));
    }
}
