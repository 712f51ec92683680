/*
 * Opens screens 4 to 29 in language 1, paints each one and checks that it has a layout. It then
 * loads the string table of each of the six language files and compares string 520.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every screen's layout and art in one language, and the string tables of all six. */
public class ResourceTest {
    @Test
    public void everyScreenOpensWithItsLayoutAndPaints() {
        Emulator game = Emulator.startInLanguage(1);
        for (int screen = 4; screen < 30; screen++) {
            if (screen == 11) {
                continue; // the wait screen sends a request; the profile tests cover it
            }
            game.command(screen);
            game.waitForScreen(screen);
            // Draws the current screen into a 240 by 320 offscreen image through
            // EventSink.paintScreens.
            game.call("EventSink", "paintScreens", Image.createImage(240, 320).getGraphics());
            // Screens 4 and 27 are only painted; every other screen must have a child in
            // currentScreen's layout.
            if (screen != 4 && screen != 27) {
                assertFalse("layout of screen " + screen, ((Vector<?>) Emulator.field(game.get("Rocky", "currentScreen"), "children")).isEmpty());
            }
        }
    }

    @Test
    public void eachLanguageFileHasItsOwnStrings() throws Exception {
        Emulator game = Emulator.start();
        String[] soundOn = {"Ton: an", "Sound: on", "Sonido: s\u00ed", "Son : oui", "Audio: s\u00ec", "Som: ligado"};
        for (int language = 0; language < 6; language++) {
            // Each table is built straight from /Rocky<n>.rsg, not through the language menu.
            Object table = game.type("EventSink").getConstructor(String.class, String.class)
                    .newInstance("/Rocky" + language + ".rsg", "RockyStrings");
            assertEquals(soundOn[language], game.call(table, "getString", 520));
        }
    }
}
