import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of every screen, control and string table. A screen is built from its layout in a .rsg
 * file, a string table from a section of the same file. Screens in activeScreens are painted bottom
 * first; events go to the top one, its focused control first.
 *
 * A .rsg file is UTF-8 text. A line ":Name" starts a section; '#' starts a comment. A string table
 * line is "id text"; a layout line is "id x y width height flags textColor backColor text", the
 * colours in hex. In texts "\n" breaks the line.
 */
public class EventSink
{
    /**
     * Control flags: a button takes the focus and is drawn by Rocky.drawButton, the large font, text
     * centred in the box, text wrapped to the width, background filled with backColor, hidden, and
     * the border that marks the focused button.
     */
    public static final int BUTTON = 1;
    public static final int LARGE = 2;
    public static final int CENTRE = 4;
    public static final int WRAP = 8;
    public static final int OPAQUE = 16;
    public static final int HIDDEN = 4096;
    public static final int FOCUSED = 0x2000;

    public static Vector activeScreens = new Vector();
    public static int bgColor;
    private static Image[] fontImages = new Image[2];
    private static int[] fontCells = new int[2];
    private static int[] fontHeights = new int[2];
    private static int[] fontSpacings = new int[2];
    private static byte[][] fontWidths = new byte[2][];

    public int x;
    public int y;
    public int width;
    public int height;
    public int flags;
    public Vector children = new Vector();
    public int elapsed;
    public boolean wrapText;
    protected EventSink parent;
    protected int id;
    protected int textColor;
    protected int backColor;
    protected String text;
    private EventSink focus;
    private Hashtable strings;

    /**
     * One control. It joins its parent, in place of a child with the same id, and takes the focus
     * if it is the parent's first button.
     */
    public EventSink(EventSink parent, int id, int x, int y, int width, int height, int flags, int textColor, int backColor, String text)
    {
        this.parent = parent;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.textColor = textColor;
        this.backColor = backColor;
        this.text = text;
        // Taken from the WRAP flag only here. Changing flags later leaves wrapText as it was, and
        // wrapText can be set on its own.
        this.wrapText = (flags & WRAP) != 0;
        if (parent != null)
        {
            // A later line with the same id replaces the earlier control. With no such child,
            // findChild gives null, and removing it changes nothing as long as children holds no
            // null.
            parent.children.removeElement(parent.findChild(id));
            parent.children.addElement(this);
            if ((flags & BUTTON) != 0 && parent.focus == null)
            {
                // Only the first button gets the focus here; later buttons are reached with UP and
                // DOWN.
                parent.setFocus(this);
            }
        }
    }

    /**
     * A full-screen screen whose controls are the lines of section screenName in file.
     */
    public EventSink(EventSink parent, String file, String screenName, boolean hidden)
    {
        this(parent, 0, 0, 0, AppConfig.width, AppConfig.height, hidden ? HIDDEN : 0, 0xFFFFFF, 0, null);
        Vector lines = readSection(file, screenName);
        for (int i = 0; i < lines.size(); ++i)
        {
            String line = (String)lines.elementAt(i);
            // Each line starts with eight numbers. In "3 10 20 100 30 5 FFFFFF 000000 Start",
            // flags 5 is BUTTON | CENTRE and the text is "Start". A line with fewer numbers, or a
            // field that is not a number, throws.
            int[] values = new int[8];
            int start = 0;
            for (int v = 0; v < 8; ++v)
            {
                int end = line.indexOf(' ', start);
                if (end < 0)
                {
                    end = line.length();
                }
                // Flags are decimal, so HIDDEN is written 4096 and FOCUSED 8192.
                values[v] = Integer.parseInt(line.substring(start, end), v < 6 ? 10 : 16);
                start = end + 1;
            }
            // A line with no text gives "", not null, so the control still lays out one empty
            // line.
            new EventSink(this, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], start < line.length() ? unescape(line.substring(start)) : "");
        }
    }

    /**
     * The string table in section table of file.
     */
    public EventSink(String file, String table)
    {
        this(null, 0, 0, 0, 0, 0, HIDDEN, 0, 0, null);
        this.strings = new Hashtable();
        Vector lines = readSection(file, table);
        for (int i = 0; i < lines.size(); ++i)
        {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            // A later line with the same id wins. A line without a space throws.
            this.strings.put(Integer.valueOf(line.substring(0, space)), unescape(line.substring(space + 1)));
        }
    }

    public final String getString(int id)
    {
        // Null for an id the table lacks.
        return (String)this.strings.get(new Integer(id));
    }

    private static Vector readSection(String file, String name)
    {
        Vector lines = new Vector();
        String data;
        try
        {
            // A missing resource makes loadBytes return null and the String constructor throw, so
            // a missing file reads as an empty section.
            data = new String(loadBytes(file), "UTF-8");
        }
        catch (Exception e)
        {
            return lines;
        }
        boolean inSection = false;
        int start = 0;
        while (start < data.length())
        {
            int end = data.indexOf('\n', start);
            if (end < 0)
            {
                end = data.length();
            }
            // Trimming drops the '\r' of CRLF files and any indentation, but it also drops the
            // trailing spaces of a text.
            String line = data.substring(start, end).trim();
            start = end + 1;
            if (line.startsWith(":"))
            {
                // Any other ':' line ends the section. A name that appears twice contributes both
                // of its sections.
                inSection = line.substring(1).equals(name);
            }
            else if (inSection && line.length() > 0 && !line.startsWith("#"))
            {
                lines.addElement(line);
            }
        }
        return lines;
    }

    private static String unescape(String s)
    {
        int at;
        while ((at = s.indexOf("\\n")) >= 0)
        {
            // Only a backslash followed by n becomes a line break; there are no other escapes.
            s = s.substring(0, at) + "\n" + s.substring(at + 2);
        }
        return s;
    }

    public static byte[] loadBytes(String name)
    {
        try
        {
            // A missing resource gives a null stream, so the catch returns null. read returns -1
            // at the end of the stream.
            InputStream is = EventSink.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Two bitmap fonts, each a strip of cells cellWidth wide holding the glyphs for characters 32
     * onward; widths gives each glyph's width and spacing the gap after it.
     */
    public static void loadFonts(String smallFile, int smallCell, int smallHeight, int smallSpacing, byte[] smallWidths,
                                 String largeFile, int largeCell, int largeHeight, int largeSpacing, byte[] largeWidths)
    {
        setFont(0, smallFile, smallCell, smallHeight, smallSpacing, smallWidths);
        setFont(1, largeFile, largeCell, largeHeight, largeSpacing, largeWidths);
    }

    private static void setFont(int font, String file, int cell, int height, int spacing, byte[] widths)
    {
        try
        {
            fontImages[font] = Image.createImage(file);
        }
        catch (Exception e)
        {
            fontImages[font] = null;
        }
        fontCells[font] = cell;
        fontHeights[font] = height;
        fontSpacings[font] = spacing;
        fontWidths[font] = widths;
    }

    private static int textWidth(String s, int font)
    {
        int w = 0;
        for (int i = 0; i < s.length(); ++i)
        {
            // Characters below 32 or past the widths table take no space. Each glyph adds its
            // width plus the spacing, so "AB" with widths 5 and 6 and spacing 1 measures 13.
            int glyph = s.charAt(i) - 32;
            if (glyph >= 0 && glyph < fontWidths[font].length)
            {
                w += fontWidths[font][glyph] + fontSpacings[font];
            }
        }
        return w;
    }

    /**
     * The text's lines: one per "\n", and with wrapText further breaks at spaces to fit the width.
     */
    private Vector textLines(int font)
    {
        Vector lines = new Vector();
        int start = 0;
        // '<=' keeps a last empty line after a trailing "\n", and gives one empty line for an
        // empty text.
        while (start <= this.text.length())
        {
            int end = this.text.indexOf('\n', start);
            if (end < 0)
            {
                end = this.text.length();
            }
            String line = this.text.substring(start, end);
            start = end + 1;
            // Four pixels less than the width, because drawText leaves 2 px on each side.
            while (this.wrapText && textWidth(line, font) > this.width - 4)
            {
                // Cut at the last space whose prefix fits. If none fits, cut at the first space,
                // so an overlong word stands on its own line. A line with no space, or only a
                // leading one, stays whole and is clipped.
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && textWidth(line.substring(0, cut), font) > this.width - 4)
                {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0 && (cut = line.indexOf(' ')) <= 0)
                {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
        }
        return lines;
    }

    private void drawText(Graphics g)
    {
        int font = (this.flags & LARGE) != 0 ? 1 : 0;
        if (this.text == null || fontImages[font] == null)
        {
            return;
        }
        Vector lines = this.textLines(font);
        int lineY = this.y + 2;
        if ((this.flags & CENTRE) != 0)
        {
            // A 30 px box with two 10 px lines starts them at y + 5.
            lineY = this.y + (this.height - lines.size() * fontHeights[font]) / 2;
        }
        for (int i = 0; i < lines.size(); ++i, lineY += fontHeights[font])
        {
            String line = (String)lines.elementAt(i);
            int charX = this.x + 2;
            if ((this.flags & CENTRE) != 0)
            {
                charX = this.x + (this.width - textWidth(line, font)) / 2;
            }
            for (int c = 0; c < line.length(); ++c)
            {
                int glyph = line.charAt(c) - 32;
                if (glyph < 0 || glyph >= fontWidths[font].length)
                {
                    continue;
                }
                if (fontWidths[font][glyph] > 0)
                {
                    // Glyph n sits at n * cell in the strip. A zero-width glyph only advances by
                    // the spacing.
                    g.drawRegion(fontImages[font], glyph * fontCells[font], 0, fontWidths[font][glyph], fontHeights[font], Sprite.TRANS_NONE, charX, lineY, Graphics.TOP | Graphics.LEFT);
                }
                charX += fontWidths[font][glyph] + fontSpacings[font];
            }
        }
    }

    public void paintAll(Graphics g)
    {
        if ((this.flags & HIDDEN) != 0)
        {
            return;
        }
        // setClip replaces the clip, so each child is clipped to its own box, not to its parent's.
        g.setClip(this.x, this.y, this.width, this.height);
        if ((this.flags & OPAQUE) != 0)
        {
            g.setColor(this.backColor);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        if ((this.flags & BUTTON) != 0)
        {
            Rocky.drawButton(g, this);
        }
        this.drawText(g);
        for (int i = 0; i < this.children.size(); ++i)
        {
            ((EventSink)this.children.elementAt(i)).paintAll(g);
        }
    }

    /**
     * Paints the active screens, bottom first, over the background colour.
     */
    public static void paintScreens(Graphics g)
    {
        g.setClip(0, 0, AppConfig.width, AppConfig.height);
        g.setColor(bgColor);
        g.fillRect(0, 0, AppConfig.width, AppConfig.height);
        Object[] screens;
        // The copy is taken under the vector's own lock, which its add and remove methods also
        // take, so painting works on a steady list while screens open or close.
        synchronized (activeScreens)
        {
            screens = new Object[activeScreens.size()];
            activeScreens.copyInto(screens);
        }
        for (int i = 0; i < screens.length; ++i)
        {
            ((EventSink)screens[i]).paintAll(g);
        }
    }

    public final EventSink findChild(int id)
    {
        for (int i = 0; i < this.children.size(); ++i)
        {
            EventSink child = (EventSink)this.children.elementAt(i);
            if (child.id == id)
            {
                return child;
            }
        }
        return null;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    protected final void setFocus(EventSink control)
    {
        if (this.focus != null)
        {
            this.focus.flags &= ~FOCUSED;
        }
        this.focus = control;
        control.flags |= FOCUSED;
    }

    /**
     * A button moves the focus with UP and DOWN, wrapping round its screen's buttons, and sends
     * command 265 with its id to its screen on FIRE. Anything else is left to the screen.
     */
    public int handleKey(int eventType, int param1, int param2)
    {
        if (eventType != 513 || (this.flags & BUTTON) == 0 || this.parent == null)
        {
            return 0;
        }
        if (param1 == Canvas.FIRE || param1 == Canvas.KEY_NUM5)
        {
            // The screen gets 265 with this button's id as param1, and its result is returned.
            return this.parent.handleKey(265, this.id, 0);
        }
        if (param1 != Canvas.UP && param1 != Canvas.DOWN)
        {
            return 0;
        }
        Vector siblings = this.parent.children;
        // Stepping by size - 1 goes back one without a negative remainder: with four children, UP
        // from 0 lands on 3.
        int step = param1 == Canvas.UP ? siblings.size() - 1 : 1;
        int at = siblings.indexOf(this);
        do
        {
            at = (at + step) % siblings.size();
        }
        while ((((EventSink)siblings.elementAt(at)).flags & (BUTTON | HIDDEN)) != BUTTON);
        this.parent.setFocus((EventSink)siblings.elementAt(at));
        Rocky.mainScreen.repaint();
        return 1;
    }

    public void onTick(int elapsed, int id)
    {
        this.elapsed += elapsed;
    }

    public void show()
    {
        Rocky.mainScreen.repaint();
    }

    /**
     * Leaves the active screens and drops this screen's timer callbacks.
     */
    public void release()
    {
        activeScreens.removeElement(this);
        GameCanvas.removeCallback(this);
    }

    /**
     * Empties the active screens and drops their timer callbacks.
     */
    public static void clearState()
    {
        synchronized (activeScreens)
        {
            for (int i = 0; i < activeScreens.size(); ++i)
            {
                // Callbacks are dropped while the list is still held, before it is emptied.
                GameCanvas.removeCallback((EventSink)activeScreens.elementAt(i));
            }
            activeScreens.removeAllElements();
        }
    }

    /**
     * Sends an event to target or, when it is null, to the top active screen, whose focused control
     * gets it first. Returns non-zero when it was handled.
     */
    public static int dispatch(EventSink target, int eventType, int param1, int param2)
    {
        if (target == null)
        {
            synchronized (activeScreens)
            {
                if (activeScreens.isEmpty())
                {
                    return 0;
                }
                // Screens are added at the end, so the last one is on top.
                target = (EventSink)activeScreens.lastElement();
            }
            EventSink control = target.focus;
            // A hidden focus is skipped, and an event the control leaves unhandled falls through
            // to the screen. With an explicit target the focus is bypassed.
            if (control != null && (control.flags & HIDDEN) == 0 && control.handleKey(eventType, param1, param2) != 0)
            {
                return 1;
            }
        }
        return target.handleKey(eventType, param1, param2);
    }
}
