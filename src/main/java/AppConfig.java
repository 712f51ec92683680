/**
 * Settings shared by every screen: the canvas geometry and the values read from the JAD (language
 * prompt, operator mode and the per-language operator links and notices, indexed by the Rocky.LANG_
 * constants). languageMenu() is the one language menu, whose index() is the chosen language.
 */
public final class AppConfig
{
    /**
     * Screens and the fight lay out against this fixed 240 by 320 canvas, so progressBarY is 320 -
     * 20 = 300.
     */
    public static final int width = 240;
    public static final int height = 320;
    /**
     * Both insets are zero, so nothing is reserved at the top or bottom of the canvas.
     */
    public static final int insetTop = 0;
    public static final int insetBottom = 0;
    /**
     * Bottom edge of the loading bar that GameCanvas draws.
     */
    public static final int progressBarY = height - 20;
    public static int gameMode = 2;
    public static String languageSelect;
    public static String[] operatorUrls;
    public static String[] operatorMenus;
    public static String operatorLogo;
    public static String[] quitBrowseTexts;
    public static String[] browserUnderJvm;
    private static LanguageMenu languageMenu;

    public static LanguageMenu languageMenu()
    {
        // Built on first use, after Rocky.startApp has read the title from the JAD.
        if (languageMenu == null)
        {
            languageMenu = new LanguageMenu();
        }
        return languageMenu;
    }
}
