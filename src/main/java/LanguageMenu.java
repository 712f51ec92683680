/*
 * Shows a full-screen chooser of six languages and, once one is picked, installs that language's
 * coordinate tables into static fields of other classes. The constructor splits the configured
 * title on '[' into lines; paint draws those lines, then the six names beneath them with the
 * selected one wrapped in dashes. Up and down move selectedIndex with wrap-around, and FIRE hands
 * control to Rocky.currentScreen.confirm. selectedIndex is the only state the key handler changes,
 * and both index and applyLanguage return it; applyLanguage assigns one frame table to
 * FrontEndScreen.frameTable and one glyph table and one bar table to GlyphTable, by reference.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu extends FullCanvas
{
    /**
     * Position i here is selection i as returned by index and acted on by applyLanguage's switch;
     * the length of six drives the up/down wrap.
     */
    public static String[] languageNames = new String[]
    {
        "Deutsch",
        "English",
        "Espa\u00f1ol",
        "Fran\u00e7ais",
        "Italiano",
        "Portugu\u00eas"
    };
    /**
     * Split on '[' by the constructor into the lines drawn at the top.
     */
    private String title = AppConfig.languageSelect;
    /**
     * Room for ten title lines; a title with more lines makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    private String[] lines;
    /**
     * Starts at 1 because the constructor writes into lines[lineCount - 1]; after construction it
     * equals the number of filled entries.
     */
    private int lineCount = 1;
    /**
     * Top of the first title line; further title lines sit 19 px apart regardless of lineSpacing.
     */
    private int firstLineY = 45;
    /**
     * Gap between the last title line and the first name, and between consecutive names.
     */
    private int lineSpacing = 30;
    /**
     * Stays within 0 to 5, since only keyPressed changes it and it wraps in both directions.
     */
    private int selectedIndex = 0;
    /**
     * Each frame table has 37 rows of four ints; the first fourteen rows are the same in all six
     * tables, and applyLanguage alone decides which table FrontEndScreen receives.
     */
    private int[][] rectsLang1 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {28, 48, 28, 36},
        {29, 84, 28, 36},
        {84, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {0, 48, 28, 36},
        {0, 120, 28, 36},
        {56, 48, 28, 36},
        {112, 60, 120, 12},
        {112, 48, 120, 12},
        {110, 0, 42, 12},
        {68, 0, 42, 12},
        {34, 0, 34, 12},
        {0, 0, 34, 12},
        {0, 24, 72, 12},
        {0, 12, 72, 12},
        {128, 12, 56, 12},
        {72, 12, 56, 12},
        {0, 36, 97, 12},
        {72, 24, 97, 12},
        {97, 36, 103, 12},
        {112, 72, 103, 12}
    };
    /**
     * Installed by applyLanguage for selection 4, not selection 2.
     */
    private int[][] rectsLang2 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {28, 48, 28, 36},
        {29, 84, 28, 36},
        {84, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {0, 48, 28, 36},
        {0, 120, 28, 36},
        {56, 48, 28, 36},
        {112, 60, 88, 12},
        {112, 48, 88, 12},
        {145, 3, 50, 12},
        {145, 18, 50, 12},
        {173, 72, 60, 12},
        {112, 72, 60, 12},
        {195, 18, 66, 12},
        {195, 3, 66, 12},
        {201, 48, 22, 12},
        {201, 60, 22, 12},
        {0, 30, 133, 15},
        {133, 30, 133, 15},
        {0, 15, 145, 15},
        {0, 0, 145, 15}
    };
    /**
     * Installed for selection 3.
     */
    private int[][] rectsLang3 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {28, 48, 28, 36},
        {29, 84, 28, 36},
        {84, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {0, 48, 28, 36},
        {0, 120, 28, 36},
        {56, 48, 28, 36},
        {72, 12, 68, 12},
        {116, 0, 68, 12},
        {72, 24, 38, 12},
        {0, 36, 38, 12},
        {58, 0, 58, 12},
        {0, 0, 58, 12},
        {0, 24, 72, 12},
        {0, 12, 72, 12},
        {163, 42, 108, 15},
        {185, 6, 108, 15},
        {112, 57, 86, 15},
        {141, 21, 86, 15},
        {38, 36, 125, 12},
        {112, 72, 125, 12}
    };
    /**
     * Installed for selection 2; it differs from every other frame table at rows 14, 16, 20 and
     * 22, where the other five all agree.
     */
    private int[][] rectsLang4 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {139, 48, 28, 36},
        {29, 84, 28, 36},
        {194, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {110, 48, 28, 36},
        {0, 120, 28, 36},
        {166, 48, 28, 36},
        {112, 57, 88, 15},
        {128, 36, 88, 15},
        {200, 51, 55, 12},
        {92, 0, 55, 12},
        {46, 0, 46, 12},
        {0, 0, 46, 12},
        {0, 24, 83, 12},
        {0, 12, 83, 12},
        {0, 200, 91, 12},
        {91, 200, 91, 12},
        {147, 6, 121, 15},
        {138, 21, 121, 15},
        {0, 36, 128, 12},
        {112, 72, 128, 12}
    };
    /**
     * Installed for selection 0.
     */
    private int[][] rectsLang0 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {28, 48, 28, 36},
        {29, 84, 28, 36},
        {84, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {0, 48, 28, 36},
        {0, 120, 28, 36},
        {56, 48, 28, 36},
        {112, 60, 91, 12},
        {112, 48, 91, 12},
        {166, 12, 46, 12},
        {204, 48, 46, 12},
        {96, 0, 76, 12},
        {1, 0, 76, 12},
        {83, 12, 83, 12},
        {0, 12, 83, 12},
        {212, 18, 38, 12},
        {212, 3, 38, 12},
        {0, 36, 165, 12},
        {0, 24, 165, 12},
        {165, 36, 103, 12},
        {112, 72, 103, 12}
    };
    /**
     * Installed for selection 5.
     */
    private int[][] rectsLang5 = new int[][]
    {
        {30, 160, 36, 40},
        {28, 120, 36, 40},
        {65, 160, 36, 40},
        {64, 120, 36, 40},
        {102, 160, 36, 40},
        {100, 120, 36, 40},
        {172, 120, 36, 40},
        {174, 160, 36, 40},
        {138, 160, 36, 40},
        {136, 120, 36, 40},
        {0, 160, 30, 40},
        {85, 84, 28, 36},
        {168, 84, 28, 36},
        {57, 84, 28, 36},
        {28, 48, 28, 36},
        {29, 84, 28, 36},
        {84, 48, 28, 36},
        {0, 84, 28, 36},
        {140, 84, 28, 36},
        {112, 84, 28, 36},
        {0, 48, 28, 36},
        {0, 120, 28, 36},
        {56, 48, 28, 36},
        {195, 48, 83, 12},
        {112, 48, 83, 12},
        {128, 0, 54, 12},
        {74, 0, 54, 12},
        {37, 0, 37, 12},
        {0, 0, 37, 12},
        {0, 30, 66, 18},
        {0, 12, 66, 18},
        {195, 30, 55, 12},
        {182, 0, 55, 12},
        {112, 60, 121, 12},
        {112, 72, 121, 12},
        {66, 27, 130, 15},
        {66, 12, 130, 15}
    };

    /**
     * Each glyph table has 19 rows of four ints; rows 1, 3 and 7 to 18 are identical in all six
     * tables, so only rows 0, 2, 4, 5 and 6 change with the language.
     */
    private static final int[][] glyphsLang1 = new int[][]
    {
        {66, 16, 54, 16},
        {0, 0, 0, 0},
        {106, 0, 21, 16},
        {0, 0, 6, 16},
        {0, 48, 76, 16},
        {54, 32, 65, 16},
        {12, 16, 54, 16},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };
    private static final int[][] glyphsLang3 = new int[][]
    {
        {63, 16, 59, 16},
        {0, 0, 0, 0},
        {69, 36, 22, 16},
        {0, 0, 6, 16},
        {0, 52, 78, 16},
        {0, 32, 69, 20},
        {0, 16, 63, 16},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };
    private static final int[][] glyphsLang4 = new int[][]
    {
        {78, 48, 59, 16},
        {0, 0, 0, 0},
        {93, 32, 22, 16},
        {0, 0, 6, 16},
        {0, 48, 78, 16},
        {1, 32, 92, 16},
        {0, 16, 89, 16},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };
    private static final int[][] glyphsLang2 = new int[][]
    {
        {67, 16, 59, 16},
        {0, 0, 0, 0},
        {78, 32, 22, 16},
        {0, 0, 6, 16},
        {0, 48, 79, 16},
        {1, 32, 77, 16},
        {0, 16, 67, 16},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };
    private static final int[][] glyphsLang0 = new int[][]
    {
        {65, 16, 57, 16},
        {0, 0, 0, 0},
        {70, 36, 22, 16},
        {0, 0, 6, 16},
        {0, 52, 37, 16},
        {0, 36, 70, 16},
        {0, 16, 65, 20},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };
    private static final int[][] glyphsLang5 = new int[][]
    {
        {54, 16, 59, 16},
        {0, 0, 0, 0},
        {77, 32, 22, 16},
        {0, 0, 6, 16},
        {0, 48, 68, 20},
        {0, 32, 77, 16},
        {0, 16, 54, 16},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {6, 0, 10, 16},
        {16, 0, 10, 16},
        {26, 0, 10, 16},
        {96, 0, 10, 16},
        {86, 0, 10, 16},
        {76, 0, 10, 16},
        {66, 0, 10, 16},
        {56, 0, 10, 16},
        {46, 0, 10, 16},
        {36, 0, 10, 16}
    };

    /**
     * Each bar table has six rows of four ints; rows 0, 1 and 3 are the same in every language.
     */
    private static final int[][] barsLang1 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {219, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 46, 11},
        {168, 0, 51, 11}
    };
    private static final int[][] barsLang3 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {167, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 47, 11},
        {223, 0, 79, 11}
    };
    /**
     * Holds the same numbers as barsLang1 but is a separate array, so writing through
     * GlyphTable.barRects into one leaves the other unchanged.
     */
    private static final int[][] barsLang0 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {219, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 46, 11},
        {168, 0, 51, 11}
    };
    private static final int[][] barsLang4 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {169, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 47, 11},
        {223, 0, 70, 11}
    };
    private static final int[][] barsLang2 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {169, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 47, 11},
        {223, 0, 72, 11}
    };
    private static final int[][] barsLang5 = new int[][]
    {
        {35, 0, 42, 11},
        {77, 0, 44, 11},
        {218, 0, 54, 11},
        {0, 0, 34, 11},
        {121, 0, 47, 11},
        {168, 0, 50, 11}
    };

    /**
     * Scans the title once, cutting a line at each '['; start holds the index just past the
     * previous separator, or -1 before the first one.
     */
    public LanguageMenu()
    {
        this.lines = new String[10];
        int start = -1;
        char[] chars = this.title.toCharArray();
        // '[' separates the lines of the title
        for (int i = 0; i < chars.length; ++i)
        {
            if (chars[i] != '[')
            {
                continue;
            }
            // For the title "AB[CD", the '[' at index 2 stores "AB" in lines[0], sets start to 3
            // and lineCount to 2; after the loop "CD" goes into lines[1]. Two separators in a row
            // produce an empty line.
            int end = start == -1 ? 0 : start;
            this.lines[this.lineCount - 1] = this.title.substring(end, i);
            start = i + 1;
            ++this.lineCount;
        }
        // The text after the last '[' becomes the final line. If the title has no '[', the whole
        // title becomes that line, and a title ending in '[' has no final line.
        if (start != chars.length)
        {
            int begin = start == -1 ? 0 : start;
            this.lines[this.lineCount - 1] = this.title.substring(begin, this.title.length());
            return;
        }
        // Reached only when the title ends in '['; the count was raised for a line that never got
        // text, so it is taken back here.
        --this.lineCount;
    }

    private void drawLines(Graphics g)
    {
        // The white set here is still current when paint draws the language names afterwards, so
        // those names rely on this call.
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.lineCount; ++i)
        {
            // Each line is centred on the screen width, 19 px below the one before, starting at
            // firstLineY.
            g.drawString(this.lines[i], this.getWidth() / 2, this.firstLineY + i * 19, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void paint(Graphics g)
    {
        String name = null;
        g.setColor(0);
        // Clears the AppConfig dimensions, while the text is centred on getWidth.
        g.fillRect(0, 0, AppConfig.width, AppConfig.height);
        this.drawLines(g);
        // Names start one lineSpacing below the last title line: with two title lines, 45 + 30 +
        // 19 = 94, so the six names sit at 94, 124, 154, 184, 214 and 244.
        int menuStart = this.firstLineY + this.lineSpacing + (this.lineCount - 1) * 19;
        for (int i = 0; i < languageNames.length; ++i)
        {
            name = languageNames[i];
            if (i == this.selectedIndex)
            {
                // Only the selected name is marked, for example "- English -" for index 1.
                name = new StringBuffer().append("- ").append(name).append(" -").toString();
            }
            g.drawString(name, this.getWidth() / 2, menuStart + i * this.lineSpacing, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode)
    {
        // -10 returns before the repaint, so it changes nothing on screen.
        if (keyCode == -10)
        {
            return;
        }
        // Navigation goes through getGameAction, so a digit moves the selection only if the device
        // maps it to UP or DOWN.
        int action = this.getGameAction(keyCode);
        // FIRE calls confirm on Rocky.currentScreen, which need not be this menu. Any other key
        // still triggers a repaint.
        if (action == Canvas.FIRE)
        {
            Rocky.currentScreen.confirm();
        }
        else if (action == Canvas.UP)
        {
            // UP from 0 wraps to 5, the last name; DOWN below uses the modulo, so 5 goes back to
            // 0.
            this.selectedIndex = this.selectedIndex == 0 ? languageNames.length - 1 : this.selectedIndex - 1;
        }
        else if (action == Canvas.DOWN)
        {
            this.selectedIndex = (this.selectedIndex + 1) % languageNames.length;
        }
        // Every key other than -10 leads to a repaint, even when it changed nothing.
        this.repaint();
    }

    /**
     * The chosen language, 0 to 5 in languageNames order. It picks Rocky<N>.rsg, icons<N>.png and
     * the per-language notices.
     */
    public final int index()
    {
        return this.selectedIndex;
    }

    /**
     * Points the three shared table fields at this language's arrays, so later writes through
     * those fields change these arrays, then returns the same value as index.
     */
    public final int applyLanguage()
    {
        int[][] bars;
        // Cases 0 to 5 cover every value keyPressed can leave in selectedIndex, so the default
        // branch, which installs nothing, is not reached from this class.
        switch (this.selectedIndex)
        {
            case 0:
                FrontEndScreen.frameTable = this.rectsLang0;
                GlyphTable.glyphRects = glyphsLang0;
                bars = barsLang0;
                GlyphTable.barRects = bars;
                break;
            case 1:
                FrontEndScreen.frameTable = this.rectsLang1;
                GlyphTable.glyphRects = glyphsLang1;
                bars = barsLang1;
                GlyphTable.barRects = bars;
                break;
            case 2:
                // Selection 2 takes its frame table from rectsLang4 while its glyph and bar tables
                // are glyphsLang2 and barsLang2.
                FrontEndScreen.frameTable = this.rectsLang4;
                GlyphTable.glyphRects = glyphsLang2;
                bars = barsLang2;
                GlyphTable.barRects = bars;
                break;
            case 3:
                FrontEndScreen.frameTable = this.rectsLang3;
                GlyphTable.glyphRects = glyphsLang3;
                bars = barsLang3;
                GlyphTable.barRects = bars;
                break;
            case 4:
                // Selection 4 takes its frame table from rectsLang2 while its glyph and bar tables
                // are glyphsLang4 and barsLang4.
                FrontEndScreen.frameTable = this.rectsLang2;
                GlyphTable.glyphRects = glyphsLang4;
                bars = barsLang4;
                GlyphTable.barRects = bars;
                break;
            case 5:
                FrontEndScreen.frameTable = this.rectsLang5;
                GlyphTable.glyphRects = glyphsLang5;
                bars = barsLang5;
                GlyphTable.barRects = bars;
                break;
            default:
                break;
        }
        return this.selectedIndex;
    }
}
