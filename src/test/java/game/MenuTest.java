/*
 * Checks front-end screens through key presses in the emulator, reading control texts, flags and
 * screen ids by reflection. openFromMainMenu starts a session in language 1 and presses DOWN as
 * many times as the entry number, then FIRE, leaving the caller to wait for the screen it expects.
 * Several tests call paint() before reading a text, so the value read is the one drawn.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Front-end screens: buttons and focus, dispatch order, the story menu and get-more-games. */
public class MenuTest {
    /**
     * Bit of a control's flags field that marks it focused; focused() masks it.
     */
    private static final int FOCUSED = 0x2000;

    private static Emulator openFromMainMenu(int entry) {
        Emulator game = Emulator.startInLanguage(1);
        for (int i = 0; i < entry; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        return game;
    }

    private static boolean focused(Emulator game, int control) {
        // findChild looks the control up by id on Rocky.currentScreen, so this works only while
        // that screen is shown.
        Object child = game.call(game.get("Rocky", "currentScreen"), "findChild", control);
        return ((Integer) Emulator.field(child, "flags") & FOCUSED) != 0;
    }

    @Test
    public void optionButtonsTakeTheFocusAndSendTheirCommands() {
        Emulator game = openFromMainMenu(2);
        game.waitForScreen(7);
        game.paint();
        // Options screen 7 opens with control 104 focused, so the first FIRE toggles sound off.
        assertEquals("Sound: on", game.text(104));
        game.press(Emulator.FIRE);
        assertFalse((Boolean) game.get("Rocky", "soundOn"));
        game.paint();
        assertEquals("Sound: off", game.text(104));

        game.press(Emulator.UP);
        // From the first button, UP wraps to the last, 13; a second UP reaches 22, whose FIRE
        // opens screen 22, and two more FIREs go through 20 back to 7.
        assertTrue("UP wraps to the last button", focused(game, 13));
        assertFalse(focused(game, 104));
        game.press(Emulator.UP);
        assertTrue(focused(game, 22));
        game.press(Emulator.FIRE);
        game.waitForScreen(22);
        game.press(Emulator.FIRE);
        game.waitForScreen(20);
        game.press(Emulator.FIRE);
        game.waitForScreen(7);
    }

    @Test
    public void keysReachTheFocusedControlBeforeItsScreen() {
        Emulator game = Emulator.startInLanguage(1);
        // Dispatching command 17 directly reaches screen 17 without menu navigation.
        game.command(17);
        game.waitForScreen(17);
        // The char '2' equals Canvas.KEY_NUM2 (50), so the NameEntry key "ABC2" is hit; two quick
        // presses cycle A to B.
        game.press('2');
        game.press('2');
        assertEquals("a key pressed again cycles its letters", "B", game.text(400));
        // The first BACK deletes B inside the field, so screen 17 stays; the second finds the
        // field empty, falls to the screen and returns to 10.
        game.press(Emulator.BACK);
        assertEquals(17, game.screen());
        assertEquals("", game.text(400));
        game.press(Emulator.BACK);
        game.waitForScreen(10);
    }

    @Test
    public void helpAndAboutGoBackToTheMainMenu() {
        // Entry 3 opens screen 8 and entry 4 opens screen 9; BACK from either returns to main menu
        // 4.
        Emulator game = openFromMainMenu(3);
        game.waitForScreen(8);
        game.press(Emulator.BACK);
        game.waitForScreen(4);
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.waitForScreen(9);
        game.press(Emulator.BACK);
        game.waitForScreen(4);
    }

    @Test
    public void storyMenuOffersContinueOnlyForAStoryUnderWay() throws InterruptedException {
        Emulator game = openFromMainMenu(0);
        game.waitForScreen(6);
        game.paint();
        // Control 105 describes the highlighted choice; FIRE on continue with no story keeps
        // screen 6, and after about 2.3 s 105 is cleared and 106 holds the hint.
        assertEquals("New story: start from the first fight.", game.text(105));
        game.press(Emulator.RIGHT);
        game.paint();
        assertEquals("No story to continue.", game.text(105));
        game.press(Emulator.FIRE);
        assertEquals(6, game.screen());
        Thread.sleep(2300);
        game.paint();
        assertEquals("", game.text(105));
        assertEquals("Start a new story first.", game.text(106));
    }

    @Test
    public void getMoreGamesShowsTheNoticeThenOpensTheLinkAndQuitsInModeOne() throws Exception {
        // The JAD copy sets Operator-Mode 1; entry 5 opens screen 29, and the left soft key goes
        // to notice 28, then ends the MIDlet.
        Emulator game = Emulator.startInOperatorMode(1);
        game.chooseLanguage(1);
        for (int i = 0; i < 5; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        game.waitForScreen(29);
        game.press(Emulator.LEFT_SOFT);
        game.waitForScreen(28);
        game.paint();
        assertTrue(game.text(100), game.text(100).startsWith("The game will now close"));
        game.press(Emulator.LEFT_SOFT);
        game.waitFor(game::destroyed, "the MIDlet to end");
    }
}
