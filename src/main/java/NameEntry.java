import javax.microedition.lcdui.Canvas;

/**
 * Player-name field: keys 0-9 enter characters the way a phone keypad does, a key pressed again
 * within a second cycling through its characters. Back deletes the last character, FIRE sends
 * command 265 with the field's id to its screen.
 */
public class NameEntry extends EventSink
{
    /**
     * Index i holds the characters of key i in cycle order, so entry 0 is for key 0 and entry 9
     * for key 9.
     */
    private static final String[] KEY_CHARS = {" 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private int maxLength;
    private int lastKey = -1;
    private long lastPress;
    private int tapCount;

    public NameEntry(EventSink parent, int id, int x, int y, int width, int height, int flags, int textColor, int backColor, int maxLength)
    {
        super(parent, id, x, y, width, height, flags, textColor, backColor, "");
        this.maxLength = maxLength;
        // The field takes its screen's focus as soon as it is made.
        parent.setFocus(this);
    }

    public void setText(String text)
    {
        super.setText(text);
        // Forgetting the last key makes the next press add a character instead of cycling, and so
        // overwriting, the one before it.
        this.lastKey = -1;
    }

    /**
     * The name entered, or null when the field is empty.
     */
    public String getText()
    {
        return this.text.length() == 0 ? null : this.text;
    }

    public int handleKey(int eventType, int param1, int param2)
    {
        if (eventType == 517)
        {
            // With nothing to delete the key is left to the screen, which goes back.
            if (this.text.length() == 0)
            {
                return 0;
            }
            this.setText(this.text.substring(0, this.text.length() - 1));
        }
        else if (eventType == 513 && param1 >= Canvas.KEY_NUM0 && param1 <= Canvas.KEY_NUM9)
        {
            // Canvas.KEY_NUM0 to KEY_NUM9 are consecutive key codes, so this index runs 0 to 9.
            String chars = KEY_CHARS[param1 - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();
            // A repeat within 1000 ms replaces the last character, so it needs no room left.
            if (param1 == this.lastKey && now - this.lastPress < 1000)
            {
                // Key 2 has "ABC2", length 4: taps give A, B, C, 2, then A again.
                this.tapCount = (this.tapCount + 1) % chars.length();
                this.text = this.text.substring(0, this.text.length() - 1) + chars.charAt(this.tapCount);
            }
            else if (this.text.length() < this.maxLength)
            {
                this.tapCount = 0;
                this.text = this.text + chars.charAt(0);
            }
            else
            {
                // With the field full, the press is taken but nothing changes and nothing is
                // repainted.
                return 1;
            }
            this.lastKey = param1;
            this.lastPress = now;
        }
        else if (eventType == 513 && param1 == Canvas.FIRE)
        {
            return this.parent.handleKey(265, this.id, 0);
        }
        else
        {
            return 0;
        }
        Rocky.mainScreen.repaint();
        return 1;
    }
}
