package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
