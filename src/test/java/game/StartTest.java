package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Start-up chain, language menu, operator mode 3 and exit. */
public class StartTest {
    @Test
    public void splashesRunThenTheLanguageMenuShows() {
        Emulator game = Emulator.start();
        game.waitForScreen(0);
        game.waitForScreen(1);
        game.waitForScreen(3);
        game.waitFor(() -> game.displayed().getClass().getName().equals("LanguageMenu"), "the language menu");
        assertEquals(6, ((String[]) game.get("LanguageMenu", "languageNames")).length);
    }

    @Test
    public void choosingALanguageInstallsItsTablesAndStrings() {
        Emulator game = Emulator.startInLanguage(4);
        Object menu = game.call("AppConfig", "operator");
        assertEquals(4, game.call(menu, "index"));
        assertSame(Emulator.field(menu, "rectsLang2"), game.get("FrontEndScreen", "frameTable"));
        assertSame(game.get("LanguageMenu", "glyphsLang4"), game.get("GlyphTable", "glyphRects"));
        assertEquals("Audio: s\u00ec", game.call(game.get("Rocky", "stringStore"), "getString", 520));
        assertSame(game.displayed(), game.get("Rocky", "mainScreen"));
    }

    @Test
    public void operatorModeThreeOpensTheLogoFirst() throws Exception {
        File jad = File.createTempFile("mode3", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("target/rocky.jad").toPath()), "UTF-8");
        text = text.replace("Operator-Mode: 2", "Operator-Mode: 3")
                .replace("MIDlet-Jar-URL: rocky.jar", "MIDlet-Jar-URL: " + new File("target/rocky.jar").toURI());
        Files.write(jad.toPath(), text.getBytes("UTF-8"));
        Emulator game = Emulator.start(jad.getPath());
        game.waitFor(() -> game.displayed().getClass().getName().equals("LanguageMenu"), "the language menu");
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
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForScreen(4);
        game.press(Emulator.BACK);
        game.waitForScreen(21);
        game.press(Emulator.FIRE);
        game.waitFor(game::destroyed, "the MIDlet to end");
    }
}
