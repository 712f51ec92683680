/*
 * Starts the emulator in several ways and follows it through screens 0, 1 and 3 to the six-entry
 * language menu. It checks what choosing language 4 installs, that operator mode 3 passes screen
 * 27 before screen 4, and the exit question on screen 21.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Start-up chain, language menu, operator mode 3 and exit. */
public class StartTest {
    @Test
    public void splashesRunThenTheLanguageMenuShows() {
        Emulator game = Emulator.start();
        game.waitForScreen(0);
        game.waitForScreen(1);
        game.waitForScreen(3);
        game.waitForLanguageMenu();
        assertEquals(6, ((String[]) game.get("LanguageMenu", "languageNames")).length);
    }

    @Test
    public void choosingALanguageInstallsItsTablesAndStrings() {
        Emulator game = Emulator.startInLanguage(4);
        Object menu = game.call("AppConfig", "languageMenu");
        // The asserts pin the tables installed for language 4, including the frame table
        // rectsLang2; string 520 matches what ResourceTest reads from /Rocky4.rsg.
        assertEquals(4, game.call(menu, "index"));
        assertSame(Emulator.field(menu, "rectsLang2"), game.get("FrontEndScreen", "frameTable"));
        assertSame(game.get("LanguageMenu", "glyphsLang4"), game.get("GlyphTable", "glyphRects"));
        assertEquals("Audio: s\u00ec", game.call(game.get("Rocky", "stringStore"), "getString", 520));
        assertSame(game.displayed(), game.get("Rocky", "mainScreen"));
    }

    @Test
    public void operatorModeThreeOpensTheLogoFirst() throws Exception {
        Emulator game = Emulator.startInOperatorMode(3);
        game.waitForLanguageMenu();
        game.press(Emulator.FIRE);
        game.waitForScreen(27);
        game.press(Emulator.FIRE);
        game.waitForScreen(4);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        Emulator game = Emulator.startInLanguage(1);
        game.press(Emulator.BACK);
        game.waitForScreen(21);
        // DOWN then FIRE returns to screen 4 without ending; the second time, FIRE alone ends the
        // MIDlet.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForScreen(4);
        game.press(Emulator.BACK);
        game.waitForScreen(21);
        game.press(Emulator.FIRE);
        game.waitFor(game::destroyed, "the MIDlet to end");
    }
}
