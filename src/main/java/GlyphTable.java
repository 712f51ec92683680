/**
 * The boxing fight (skeleton; being written).
 */
public class GlyphTable extends EventSink
{
    public static int[][] glyphRects;
    public static int[][] barRects;
    private int mode;
    private int speed;

    public GlyphTable(int mode)
    {
        super(null, 0, 0, 0, AppConfig.width, AppConfig.height, 0, 0, 0, null);
        this.mode = mode;
    }

    public void setSpeed(int speed)
    {
        this.speed = speed;
    }

    public void init()
    {
        Rocky.mainScreen.cancelProgress();
    }

    public void show()
    {
        EventSink.activeScreens.addElement(this);
    }

    public void setPaused(boolean paused)
    {
    }

    public void stop()
    {
    }

    public boolean isStoryMode()
    {
        return this.mode != 2;
    }
}
