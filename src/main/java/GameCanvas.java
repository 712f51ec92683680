/*
 * Routes every key and visibility change to the game as an EventSink.dispatch call carrying an
 * event code and two ints, so handlers never see raw Canvas callbacks. One java.util.Timer task
 * drives the static callback table on the timer's background thread: each tick calls onTick on
 * registered targets whose interval has passed, then repaints if the static animating flag is set.
 * The loading bar is driven by calling startProgress, then stepProgress once per step, and
 * cancelProgress at the end; paint chooses between bar and screens by progress alone. The callback
 * table and animating are static, so every instance shares them and the timer thread reads them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that turns key and visibility events into EventSink dispatches, runs up to
 * eight timed callbacks from one shared timer, and paints the loading bar while progress > 0,
 * otherwise whatever EventSink.paintScreens draws.
 */
public final class GameCanvas extends FullCanvas
{
    /**
     * Only goBack uses this reference here, to call exitApp.
     */
    public Rocky game;
    /**
     * Read by the timer thread on every tick; while true each tick ends with a repaint, while
     * false the tick repaints nothing.
     */
    public static boolean animating = false;
    private Timer timer;
    private static boolean paused = false;
    /**
     * Zero makes paint draw EventSink.paintScreens and any positive value makes it draw the bar,
     * which is why startProgress begins at 1.
     */
    public int progress = 0;
    /**
     * Divisor for the bar width, so it must not be zero when the bar is drawn; startProgress
     * stores its argument without checking.
     */
    private int maxProgress = 1;
    private int savedProgress = 0;
    /**
     * Set by pauseProgress and cleared by resumeProgress or startProgress; while set, stepProgress
     * neither counts nor repaints.
     */
    private boolean suspended = false;
    /**
     * Set only by cancelProgress and cleared only by startProgress, so after a cancel the bar
     * stays off even if resumeProgress runs.
     */
    private boolean hidden = false;
    /**
     * Number of live slots in the three parallel arrays below; slot i of each array together
     * describes one callback, and only indexes below this count are read.
     */
    private static int callbackCount = 0;
    /**
     * The capacity of eight comes from these sizes and from the literal 8 in addCallback, so both
     * must change together.
     */
    private static int[] callbackIntervals = new int[8];
    private static long[] callbackTimes = new long[8];
    private static EventSink[] callbackTargets = new EventSink[8];

    // ── pause state ──────────────────────────────────────────────────────
    private static void enterPause()
    {
        if (false == paused)
        {
            paused = true;
        }
    }

    public static void exitPause()
    {
        if (true == paused)
        {
            paused = false;
        }
    }

    /**
     * The pause flag is raised before event 0x112 goes out, and showNotify sends 0x113 before
     * lowering it, so the flag is set while either event is handled.
     */
    public final void hideNotify()
    {
        GameCanvas.enterPause();
        EventSink.dispatch(null, 0x112, 0, 0);
    }

    public final void showNotify()
    {
        EventSink.dispatch(null, 0x113, 0, 0);
        GameCanvas.exitPause();
    }

    // ── ctor – start 40 ms tick timer ────────────────────────────────────
    public GameCanvas(Rocky game)
    {
        this.game = game;
        timer = new Timer();
        TimerTask tickTask = new TimerTask()
        {
            public final void run()
            {
                // Exceptions from the sleep or from any onTick are swallowed, so a failing
                // callback ends only the current tick, skipping later slots and leaving its own
                // stamp unchanged, and the timer keeps firing.
                try
                {
                    // The sleep runs on the timer's only thread before the callbacks; because a
                    // periodic schedule is fixed-delay, ticks arrive roughly 100 ms or more apart
                    // rather than every 40 ms.
                    Thread.sleep(100L);
                    GameCanvas.tickCallbacks();
                    if (GameCanvas.animating)
                    {
                        GameCanvas.this.repaint();
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        };
        // The first delay and the period are both 40 ms.
        this.timer.schedule(tickTask, 40, 40);
    }

    // ── loading progress bar ─────────────────────────────────────────────
    public final void pauseProgress()
    {
        // Stashing progress and zeroing it makes paint fall back to EventSink.paintScreens until
        // resumeProgress puts the value back.
        this.suspended = true;
        this.savedProgress = this.progress;
        this.progress = 0;
    }

    public final void resumeProgress()
    {
        // Only a paused bar is restored, so resuming without a prior pause, or twice, leaves
        // progress untouched.
        if (this.suspended)
        {
            this.suspended = false;
            this.progress = this.savedProgress;
        }
    }

    public final void cancelProgress()
    {
        // Zeroing progress sends paint to EventSink.paintScreens at once, and hidden keeps
        // stepProgress from reviving the bar.
        this.hidden = true;
        this.progress = 0;
    }

    public final void startProgress(int maxProgress)
    {
        this.hidden = false;
        this.suspended = false;
        // Starting at 1 makes the next paint draw the bar rather than the screens.
        this.progress = 1;
        this.maxProgress = maxProgress;
    }

    public final void stepProgress()
    {
        // Counts past maxProgress are allowed; drawProgressBar clamps the width instead.
        if (!this.hidden && !this.suspended)
        {
            ++this.progress;
            // serviceRepaints blocks until paint has run, so the bar advances even while the
            // caller keeps its thread busy loading.
            this.repaint(0, 0, this.getWidth(), this.getHeight());
            this.serviceRepaints();
        }
    }

    private void drawProgressBar(Graphics g)
    {
        if (!this.hidden && !this.suspended)
        {
            int barY = AppConfig.progressBarY;
            g.setColor(0);
            // The clip is set to the bar's outer box and stays in place for the rest of this paint
            // call.
            g.setClip(5, barY - 10, this.getWidth() - 10, 10);
            g.fillRect(5, barY - 10, this.getWidth() - 10, 10);
            g.setColor(0xFFFFFF);
            g.fillRect(7, barY - 8, this.getWidth() - 14, 6);
            // Multiplying before dividing keeps the fraction: on a 240 px wide canvas the track is
            // 226 px, so progress 5 of 20 gives 226*5/20 = 56 px of red.
            int barW = (this.getWidth() - 14) * this.progress / this.maxProgress;
            // Progress 25 of 20 would give 282 px, which is cut back to the 226 px track.
            if (barW > this.getWidth() - 14)
            {
                barW = this.getWidth() - 14;
            }
            g.setColor(0xFF0000);
            g.fillRect(7, barY - 8, barW, 6);
        }
    }

    // ── paint ────────────────────────────────────────────────────────────
    public final void paint(Graphics g)
    {
        // The choice rests only on progress, so pauseProgress and cancelProgress both hand the
        // screen back by zeroing it.
        if (this.progress > 0)
        {
            this.drawProgressBar(g);
        }
        else
        {
            EventSink.paintScreens(g);
        }
    }

    // ── key events → EventSink ───────────────────────────────────────────
    public final void keyPressed(int keyCode)
    {
        // Key -5 sends event 36 on screen 27. Everywhere else it sends 513 with game action FIRE,
        // and getGameAction is not consulted.
        if (keyCode == -5 && FrontEndScreen.screenId == 27)
        {
            EventSink.dispatch(null, 36, 0, 0);
        }
        else if (keyCode == -10)
        {
            // -10 produces no event in any of the three key handlers.
            return;
        }
        else if (keyCode == -5)
        {
            EventSink.dispatch(null, 513, Canvas.FIRE, keyCode);
        }
        else if (keyCode == -6)
        {
            EventSink.dispatch(null, 518, 0, 0);
        }
        else if (keyCode == -7)
        {
            EventSink.dispatch(null, 517, 0, 0);
        }
        else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
            // Digits, star and pound carry the raw key code in both parameters, so getGameAction
            // never turns them into directions.
            EventSink.dispatch(null, 513, keyCode, keyCode);
        }
        else
        {
            int action = this.getGameAction(keyCode);
            // getGameAction returns 0 for keys without a game action; the raw code then stands in,
            // so the first parameter is either a Canvas game-action constant or a key code.
            if (0 == action)
            {
                action = keyCode;
            }
            EventSink.dispatch(null, 513, action, keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        // Mirrors keyPressed with event 514, but -5, -6 and -7 get no special case here and go
        // through getGameAction.
        if (keyCode == -10)
        {
            return;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
            EventSink.dispatch(null, 514, keyCode, keyCode);
        }
        else
        {
            int action = this.getGameAction(keyCode);
            if (0 == action)
            {
                action = keyCode;
            }
            EventSink.dispatch(null, 514, action, keyCode);
        }
    }

    /**
     * Same routing as keyReleased, with event 515.
     */
    public final void keyRepeated(int keyCode)
    {
        if (keyCode == -10)
        {
            return;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
            EventSink.dispatch(null, 515, keyCode, keyCode);
        }
        else
        {
            int action = this.getGameAction(keyCode);
            if (0 == action)
            {
                action = keyCode;
            }
            EventSink.dispatch(null, 515, action, keyCode);
        }
    }

    public final void goBack()
    {
        this.game.exitApp();
    }

    // ── tick callback array ──────────────────────────────────────────────
    public static void addCallback(EventSink target, int interval)
    {
        // A ninth registration is dropped without any signal to the caller.
        if (callbackCount >= 8)
        {
            return;
        }
        // Stamping the current time means the first onTick comes only after a full interval.
        callbackTimes[callbackCount] = System.currentTimeMillis();
        callbackIntervals[callbackCount] = interval;
        callbackTargets[callbackCount] = target;
        ++callbackCount;
    }

    private static void runCallbacks()
    {
        if (0 == callbackCount)
        {
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < callbackCount; ++i)
        {
            long elapsed = now - callbackTimes[i];
            // Strictly greater: with interval 500 and a stamp at 1000 ms, a tick at 1500 does
            // nothing and one at 1520 calls onTick(520, 500).
            if (elapsed > callbackIntervals[i])
            {
                callbackTargets[i].onTick((int)elapsed, callbackIntervals[i]);
                // The stamp moves to this tick rather than advancing by the interval, so any
                // overshoot is dropped instead of carried into the next period.
                callbackTimes[i] = now;
            }
        }
    }

    public static void removeCallback(EventSink target)
    {
        for (int i = 0; i < callbackCount; ++i)
        {
            // Matches by reference, and every slot holding this target is removed.
            if (callbackTargets[i] != target)
            {
                continue;
            }
            // With four slots and the target at index 1, the two slots after it move to indexes 1
            // and 2; the stale copy left in the last slot lies past the new count and is never
            // read.
            int remaining = callbackCount - (i + 1);
            if (remaining > 0)
            {
                System.arraycopy(callbackIntervals, i + 1, callbackIntervals, i, remaining);
                System.arraycopy(callbackTimes, i + 1, callbackTimes, i, remaining);
                System.arraycopy(callbackTargets, i + 1, callbackTargets, i, remaining);
            }
            // Stepping i back makes the loop re-check the slot that just moved into position i, so
            // adjacent duplicates are both removed.
            --i;
            --callbackCount;
        }
    }

    public static void tickCallbacks()
    {
        runCallbacks();
    }
}
