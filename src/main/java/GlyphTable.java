import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The boxing fight, shown as Rocky.updater. Mode 1 starts a new story, 0 continues it (retrying
 * the stage in Rocky.lives / 2), 2 is the challenge run. UP or 2 jabs, DOWN or 8 throws a body
 * blow, FIRE or 5 blocks while held. The opponent acts through Rocky.randomInt. Every rule is timed
 * by the milliseconds that onTick receives, and nothing moves while paused.
 *
 * glyphRects holds the clock digits (rows 9 + d), the colon (row 3) and the captions (row 6 start,
 * 2 KO, 4 win, 5 loss) of the per-language glyph sheet; barRects the bar labels of the
 * per-language bar sheet (row 3 the player's, row 0 the opponent's). LanguageMenu.applyLanguage
 * sets both.
 */
public class GlyphTable extends EventSink
{
    public static int[][] glyphRects;
    public static int[][] barRects;

    /**
     * Stat caps of the seven story stages, and the progress a win at each stage reaches.
     */
    private static final int[] STAGE_CAPS = new int[] {10, 25, 40, 55, 70, 85, 100};
    private static final int[] PROGRESS = new int[] {2, 4, 6, 8, 12, 13, 14};
    private static final int STAGES = 7;
    private static final int STAT_GAIN = 15;
    private static final int STORY_CLOCK = 90;

    private static final int PHASE_INTRO = 0;
    private static final int PHASE_FIGHT = 1;
    private static final int PHASE_BREAK = 2;
    private static final int PHASE_END = 3;
    private static final int INTRO_MS = 1000;
    private static final int END_MS = 1500;

    /**
     * What a boxer is doing. Opponent body blows start with a wind-up that a landed punch cuts
     * short.
     */
    private static final int IDLE = 0;
    private static final int JAB = 1;
    private static final int BODY = 2;
    private static final int WINDUP = 3;
    private static final int BLOCK = 4;

    /**
     * Balance, checked by simulation at story stage 0 and speed 0: a press of UP every 150 ms wins
     * in about 5 s of fighting (never past 10 s), and standing still is knocked out in about 10 s.
     * Per level the opponent gains 30 health, 50% damage, pace, guard and wind-ups that resist
     * interruption, so by stage 6 plain jabbing wins about half the fights and blocking the
     * wind-ups nearly all.
     */
    private static final int PLAYER_JAB_MS = 260;
    private static final int PLAYER_BODY_MS = 520;
    private static final int PLAYER_JAB_DAMAGE = 6;
    private static final int PLAYER_BODY_DAMAGE = 12;
    private static final int OPP_JAB_DAMAGE = 15;
    private static final int OPP_BODY_DAMAGE = 27;
    private static final int PUNCH_SHOW_MS = 200;
    private static final int STAGGER_MS = 150;

    private static final int SOUND_BELL = 1;
    private static final int SOUND_BLOCK = 2;
    private static final int SOUND_JAB = 3;
    private static final int SOUND_BODY = 4;
    private static final int SOUND_KO = 5;
    private static final int SOUND_GAP_MS = 520;

    private int mode;
    private int speed;
    private boolean paused;
    private int stage;
    private int level;
    private int opponent;
    private int knockouts;
    private int power;
    private int stamina;
    private int defence;

    private Image glyphImage;
    private Image barImage;
    private Image playerImage;
    private Image[] opponentImages = new Image[STAGES];

    private int phase;
    private int phaseMs;
    private int clockMs;
    private int fightMs;
    private int captionTop = -1;
    private int captionBottom = -1;
    private int nextScreen;

    private int playerHealth;
    private int playerMax;
    private int playerAction;
    private int playerMs;
    private int playerStagger;
    private boolean blockHeld;

    private int oppHealth;
    private int oppMax;
    private int oppAction;
    private int oppMs;
    private int oppNext;
    private int oppStagger;

    private long lastSoundTime;
    private int pendingSound;

    public GlyphTable(int mode)
    {
        super(null, 0, 0, 0, AppConfig.width, AppConfig.height, 0, 0, 0, null);
        this.mode = mode;
        if (mode == 1)
        {
            // lives encodes the stage as lives / 2. A new story's 1 gives stage 0, and a win at
            // stage 2 stores 7 for stage 3.
            Rocky.lives = 1;
            Rocky.storyPower = 0;
            Rocky.storyStamina = 0;
            Rocky.storyDefence = 0;
        }
        if (mode == 2)
        {
            this.power = Rocky.challengePower;
            this.stamina = Rocky.challengeStamina;
            this.defence = Rocky.challengeDefence;
            // Rocky.timeLimit is in seconds.
            this.clockMs = Rocky.timeLimit * 1000;
        }
        else
        {
            this.power = Rocky.storyPower;
            this.stamina = Rocky.storyStamina;
            this.defence = Rocky.storyDefence;
            this.clockMs = STORY_CLOCK * 1000;
            this.stage = Rocky.lives / 2;
        }
        // Stamina adds to the health: stamina 40 gives a maximum of 140.
        this.playerMax = 100 + this.stamina;
        this.playerHealth = this.playerMax;
        this.newOpponent();
        this.phase = PHASE_INTRO;
        this.phaseMs = INTRO_MS;
        this.captionTop = 6;
    }

    /**
     * Opponent pace: higher = the opponent acts more often.
     */
    public void setSpeed(int speed)
    {
        this.speed = speed;
        // Drawn again so the new pace applies to the very next move.
        this.oppNext = this.actionDelay();
    }

    /**
     * Loads the fight's art, one loading-bar step per piece: the language's glyph and bar sheets,
     * the player, and the opponents (the stage's one in the story, all seven in the challenge).
     */
    public void init()
    {
        int language = AppConfig.languageMenu().index();
        this.glyphImage = Rocky.loadImage("glyphs" + language + ".png");
        Rocky.mainScreen.stepProgress();
        this.barImage = Rocky.loadImage("bars" + language + ".png");
        Rocky.mainScreen.stepProgress();
        this.playerImage = Rocky.loadImage("player.png");
        Rocky.mainScreen.stepProgress();
        for (int i = 0; i < STAGES; ++i)
        {
            // In the story the other opponents stay unloaded; only opponentImages[opponent] is
            // painted, and in the story it never changes. The loading bar takes 4 steps in the
            // story and 10 in the challenge.
            if (this.isStoryMode() && i != this.opponent)
            {
                continue;
            }
            this.opponentImages[i] = Rocky.loadPaletteImage("boxer.png", "opp" + i + ".pal");
            Rocky.mainScreen.stepProgress();
        }
        Rocky.mainScreen.cancelProgress();
    }

    public void show()
    {
        EventSink.activeScreens.addElement(this);
        GameCanvas.addCallback(this, 50);
        GameCanvas.animating = true;
        this.sound(SOUND_BELL);
        Rocky.mainScreen.repaint();
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
        // Keys released while the pause screen was on top never reach the fight.
        this.blockHeld = false;
        if (!paused)
        {
            Rocky.mainScreen.repaint();
        }
    }

    public void stop()
    {
        GameCanvas.removeCallback(this);
        GameCanvas.animating = false;
    }

    public boolean isStoryMode()
    {
        return this.mode != 2;
    }

    /**
     * Rocky.playSound drops a request that comes within 500 ms of the one before, so punch sounds
     * that would come too soon are skipped, while the bell and the knockout wait for their turn.
     */
    private void sound(int id)
    {
        long now = System.currentTimeMillis();
        // The 520 ms gap keeps a margin over playSound's 500 ms window. Only the last waiting bell
        // or knockout is kept, and onTick retries it every tick.
        if (now - this.lastSoundTime > SOUND_GAP_MS)
        {
            this.lastSoundTime = now;
            this.pendingSound = 0;
            Rocky.playSound(id, false);
        }
        else if (id == SOUND_KO || id == SOUND_BELL)
        {
            this.pendingSound = id;
        }
    }

    // ── opponents ────────────────────────────────────────────────────────
    /**
     * Sets up the next opponent: the stage's one in the story, in the challenge the next of seven
     * in turn, each bout a level tougher.
     */
    private void newOpponent()
    {
        if (this.isStoryMode())
        {
            this.level = this.stage;
            this.opponent = this.stage;
        }
        else
        {
            // level keeps rising with the knockouts while opponent cycles through the seven
            // images, so the eighth bout is image 0 at level 7.
            this.level = this.knockouts;
            this.opponent = this.knockouts % STAGES;
        }
        // Level 0 has 90 health and level 6 has 270.
        this.oppMax = 90 + 30 * this.level;
        this.oppHealth = this.oppMax;
        this.oppAction = IDLE;
        this.oppStagger = 0;
        this.oppNext = this.actionDelay();
    }

    /**
     * Milliseconds until the opponent's next move: 600 to 1200 at level 0 and speed 0, shorter as
     * either rises.
     */
    private int actionDelay()
    {
        // A roll of 900 gives 900 at level 0 and speed 0, and 900 * 10 / 20 = 450 at level 6 and
        // speed 2.
        return Rocky.randomInt(600, 1200) * 10 / (10 + 2 * this.speed + this.level);
    }

    private int windupTime()
    {
        int ms = 500 - 30 * (this.level + this.speed);
        // Level 6 at speed 0 winds up for 320 ms; from level + speed of 9 the wind-up stays at
        // 250.
        return ms < 250 ? 250 : ms;
    }

    private void chooseAction()
    {
        int roll = Rocky.randomInt(0, 99);
        // Level 0 gives 15% guard, 30% wind-up and 55% jab; level 6 gives 33%, 30% and 37%. A jab
        // lands as it is chosen, then shows for PUNCH_SHOW_MS.
        int blockChance = 15 + 3 * this.level;
        if (roll < blockChance)
        {
            this.oppAction = BLOCK;
            this.oppMs = Rocky.randomInt(600, 1200);
        }
        else if (roll < blockChance + 30)
        {
            this.oppAction = WINDUP;
            this.oppMs = this.windupTime();
        }
        else
        {
            this.oppAction = JAB;
            this.oppMs = PUNCH_SHOW_MS;
            this.opponentLands(OPP_JAB_DAMAGE, SOUND_JAB);
        }
    }

    private void updateOpponent(int elapsed)
    {
        // Staggers just count down past zero; only a positive value counts as staggered.
        this.oppStagger -= elapsed;
        if (this.oppAction == IDLE)
        {
            // The pause before the next move runs only while idle.
            this.oppNext -= elapsed;
            if (this.oppNext <= 0)
            {
                this.chooseAction();
            }
            return;
        }
        this.oppMs -= elapsed;
        if (this.oppMs > 0)
        {
            return;
        }
        // An uninterrupted wind-up ends in the body blow. A jab, body blow or guard ends in idle
        // with a fresh pause.
        if (this.oppAction == WINDUP)
        {
            this.oppAction = BODY;
            this.oppMs = PUNCH_SHOW_MS;
            this.opponentLands(OPP_BODY_DAMAGE, SOUND_BODY);
            return;
        }
        this.oppAction = IDLE;
        this.oppNext = this.actionDelay();
    }

    /**
     * An opponent punch: blocked by a held guard, otherwise damage scaled up by level and down by
     * the player's defence.
     */
    private void opponentLands(int damage, int sound)
    {
        if (this.blockHeld)
        {
            this.sound(SOUND_BLOCK);
            return;
        }
        // Multiplied before dividing to keep integer precision: a jab of 15 at level 2 against
        // defence 40 does 15 * 200 / 140 = 21, and never less than 1.
        damage = damage * (100 + 50 * this.level) / (100 + this.defence);
        this.playerHealth -= damage < 1 ? 1 : damage;
        this.playerStagger = STAGGER_MS;
        if (this.playerHealth <= 0)
        {
            this.playerHealth = 0;
            // The knockout takes over the sound, so no punch sound is requested.
            this.playerKnockedOut();
            return;
        }
        this.sound(sound);
    }

    // ── the player ───────────────────────────────────────────────────────
    private void punch(boolean body)
    {
        // No punch outside the fight, while guarding, while a punch is still out or while
        // staggered.
        if (this.phase != PHASE_FIGHT || this.blockHeld || this.playerAction != IDLE || this.playerStagger > 0)
        {
            return;
        }
        this.playerAction = body ? BODY : JAB;
        this.playerMs = body ? PLAYER_BODY_MS : PLAYER_JAB_MS;
        // A tougher opponent sometimes sees the punch coming and raises its guard.
        if (this.oppAction == IDLE && Rocky.randomInt(0, 99) < 8 * this.level + 2 * this.speed)
        {
            this.oppAction = BLOCK;
            this.oppMs = Rocky.randomInt(400, 800);
        }
        // A blocked punch still takes its full PLAYER_JAB_MS or PLAYER_BODY_MS, since playerAction
        // is already set.
        if (this.oppAction == BLOCK)
        {
            this.sound(SOUND_BLOCK);
            return;
        }
        // Power is a percentage bonus: power 40 makes a jab 6 * 140 / 100 = 8 and a body blow 16.
        int damage = (body ? PLAYER_BODY_DAMAGE : PLAYER_JAB_DAMAGE) * (100 + this.power) / 100;
        this.oppHealth -= damage;
        this.oppStagger = STAGGER_MS;
        // Level 0 always cuts the wind-up short; from level 10 it never does.
        if (this.oppAction == WINDUP && Rocky.randomInt(0, 99) >= 10 * this.level)
        {
            // The wind-up is cut short, less often by a tougher opponent, which then gathers
            // itself for half a usual pause.
            this.oppAction = IDLE;
            this.oppNext = this.actionDelay() / 2;
        }
        if (this.oppHealth <= 0)
        {
            this.oppHealth = 0;
            this.opponentKnockedOut();
            return;
        }
        this.sound(body ? SOUND_BODY : SOUND_JAB);
    }

    private void updatePlayer(int elapsed)
    {
        this.playerStagger -= elapsed;
        if (this.playerAction != IDLE)
        {
            this.playerMs -= elapsed;
            if (this.playerMs <= 0)
            {
                this.playerAction = IDLE;
            }
        }
    }

    // ── outcomes ─────────────────────────────────────────────────────────
    private void opponentKnockedOut()
    {
        this.sound(SOUND_KO);
        this.captionTop = 2;
        if (this.isStoryMode())
        {
            this.storyEnd(true);
            return;
        }
        ++this.knockouts;
        // Stored at each knockout, so challengeEnd judges the run by the time up to the last
        // knockout, not to the final loss. fightMs keeps adding across bouts, so this is the total
        // fighting time.
        Rocky.runKnockouts = this.knockouts;
        Rocky.runSeconds = this.fightMs / 1000;
        this.captionBottom = 4;
        this.phase = PHASE_BREAK;
        this.phaseMs = END_MS;
    }

    private void playerKnockedOut()
    {
        this.sound(SOUND_KO);
        this.captionTop = 2;
        if (this.isStoryMode())
        {
            this.storyEnd(false);
        }
        else
        {
            this.challengeEnd();
        }
    }

    /**
     * The story clock ran out: the boxer with more of its health left wins.
     */
    private void timeUp()
    {
        this.captionTop = -1;
        if (this.isStoryMode())
        {
            // Cross-multiplying compares the health shares without integer division: 70 of 140
            // against 60 of 150 is 10500 > 8400, a win. A tie goes to the opponent.
            this.storyEnd(this.playerHealth * this.oppMax > this.oppHealth * this.playerMax);
        }
        else
        {
            this.challengeEnd();
        }
    }

    /**
     * Progress 0 to 3 unlocks 0, 4 to 7 unlocks 1 and 8 to 11 unlocks 2. 12, 13 and 14 unlock 3, 4
     * and 5, and anything above 14 gives 0.
     */
    private static int unlockedFor(int progress)
    {
        if (progress >= 4 && progress <= 7)
        {
            return 1;
        }
        if (progress >= 8 && progress <= 11)
        {
            return 2;
        }
        if (progress >= 12 && progress <= 14)
        {
            return progress - 9;
        }
        return 0;
    }

    private static byte raiseStat(int value, int cap)
    {
        // A stat at or above the cap is left alone, never lowered. 20 with cap 25 becomes 25, and
        // the byte cast holds because caps are at most 100.
        if (value < cap)
        {
            value += STAT_GAIN;
            if (value > cap)
            {
                value = cap;
            }
        }
        return (byte)value;
    }

    /**
     * A win raises the stats to the next stage's caps at most, the progress, and moves lives to
     * the next stage (0 after the last one: the story is over). A loss keeps lives, so continue
     * retries the stage.
     */
    private void storyEnd(boolean won)
    {
        this.nextScreen = 6;
        this.captionBottom = won ? 4 : 5;
        if (won)
        {
            // A win at stage 1 caps the stats at STAGE_CAPS[2] = 40; the last stage caps them at
            // 100.
            int cap = this.stage + 1 < STAGES ? STAGE_CAPS[this.stage + 1] : 100;
            Rocky.storyPower = raiseStat(Rocky.storyPower, cap);
            Rocky.storyStamina = raiseStat(Rocky.storyStamina, cap);
            Rocky.storyDefence = raiseStat(Rocky.storyDefence, cap);
            // Measured before progress is raised, so nextScreen turns to 26 only when this win
            // unlocks something new.
            int unlocked = unlockedFor(Rocky.progress);
            // Progress never goes down when an earlier stage is replayed.
            if (Rocky.progress < PROGRESS[this.stage])
            {
                Rocky.progress = (byte)PROGRESS[this.stage];
            }
            Rocky.lives = (byte)(this.stage + 1 < STAGES ? 2 * (this.stage + 1) + 1 : 0);
            if (unlockedFor(Rocky.progress) > unlocked)
            {
                this.nextScreen = 26;
            }
        }
        this.phase = PHASE_END;
        this.phaseMs = END_MS;
    }

    /**
     * The run is over: a better one (more knockouts, or as many in less time) is kept.
     */
    private void challengeEnd()
    {
        this.nextScreen = 18;
        // captionTop is -1 only when the clock ran out, so a timed-out run with a knockout shows
        // the win caption. A knockout of the player always shows the loss caption.
        if (this.captionTop < 0)
        {
            this.captionBottom = this.knockouts > 0 ? 4 : 5;
        }
        else
        {
            this.captionBottom = 5;
        }
        if (Rocky.runKnockouts > Rocky.bestKnockouts || Rocky.runKnockouts == Rocky.bestKnockouts && Rocky.runSeconds < Rocky.bestSeconds)
        {
            Rocky.bestKnockouts = (byte)Rocky.runKnockouts;
            Rocky.bestSeconds = Rocky.runSeconds;
        }
        this.phase = PHASE_END;
        this.phaseMs = END_MS;
    }

    private void finish()
    {
        // Progress is saved before the fight leaves the screens. release drops the timer callback
        // too.
        Rocky.saveGame();
        Rocky.saveProfile();
        this.stop();
        this.release();
        Rocky.updater = null;
        Rocky.currentScreen = new FrontEndScreen(this.nextScreen);
    }

    // ── events ───────────────────────────────────────────────────────────
    public synchronized int handleKey(int eventType, int param1, int param2)
    {
        // Synchronized with onTick, so a key never changes the fight halfway through a tick.
        switch (eventType)
        {
            case 517:
                // Both events pause the fight and put a front-end screen over it. After the fight
                // or while paused, they are still consumed but do nothing.
                if (this.phase != PHASE_END && !this.paused)
                {
                    this.setPaused(true);
                    Rocky.currentScreen = new FrontEndScreen(19);
                }
                return 1;
            case 0x112:
                if (this.phase != PHASE_END && !this.paused)
                {
                    this.setPaused(true);
                    Rocky.currentScreen = new FrontEndScreen(25);
                }
                return 1;
            case 513:
                // While paused, presses are left unhandled; setPaused has already dropped the
                // guard.
                if (this.paused)
                {
                    return 0;
                }
                if (param1 == Canvas.UP || param1 == Canvas.KEY_NUM2)
                {
                    this.punch(false);
                }
                else if (param1 == Canvas.DOWN || param1 == Canvas.KEY_NUM8)
                {
                    this.punch(true);
                }
                else if (param1 == Canvas.FIRE || param1 == Canvas.KEY_NUM5)
                {
                    // The guard lasts until event 514 for FIRE or 5 arrives, or until a pause.
                    this.blockHeld = true;
                }
                else
                {
                    return 0;
                }
                return 1;
            case 514:
                if (param1 == Canvas.FIRE || param1 == Canvas.KEY_NUM5)
                {
                    this.blockHeld = false;
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    public synchronized void onTick(int elapsed, int id)
    {
        if (this.paused)
        {
            return;
        }
        // A waiting bell or knockout sound is retried before anything else, even after the fight
        // has ended.
        if (this.pendingSound != 0)
        {
            this.sound(this.pendingSound);
        }
        switch (this.phase)
        {
            case PHASE_INTRO:
                this.phaseMs -= elapsed;
                if (this.phaseMs <= 0)
                {
                    this.captionTop = -1;
                    this.phase = PHASE_FIGHT;
                }
                break;
            case PHASE_FIGHT:
                this.clockMs -= elapsed;
                this.fightMs += elapsed;
                this.updatePlayer(elapsed);
                this.updateOpponent(elapsed);
                // updateOpponent may already have knocked the player out, and the clock must not
                // end the fight a second time.
                if (this.phase == PHASE_FIGHT && this.clockMs <= 0)
                {
                    this.clockMs = 0;
                    this.timeUp();
                }
                break;
            case PHASE_BREAK:
                this.phaseMs -= elapsed;
                if (this.phaseMs <= 0)
                {
                    // The next challenger; the player gets a fifth of its health back.
                    this.newOpponent();
                    // A fifth of the maximum, 28 of 140, capped at the maximum.
                    this.playerHealth += this.playerMax / 5;
                    if (this.playerHealth > this.playerMax)
                    {
                        this.playerHealth = this.playerMax;
                    }
                    this.playerAction = IDLE;
                    this.captionTop = 6;
                    this.captionBottom = -1;
                    this.phase = PHASE_INTRO;
                    this.phaseMs = INTRO_MS;
                    this.sound(SOUND_BELL);
                }
                break;
            default:
                // PHASE_END keeps the last captions for END_MS, then finishes.
                this.phaseMs -= elapsed;
                if (this.phaseMs <= 0)
                {
                    this.finish();
                }
                break;
        }
    }

    // ── painting ─────────────────────────────────────────────────────────
    public void paintAll(Graphics g)
    {
        // The fight paints the whole screen itself and draws no children.
        int w = AppConfig.width;
        int h = AppConfig.height;
        g.setClip(0, 0, w, h);
        // The ring: dark hall, canvas floor and three ropes.
        g.setColor(0x202030);
        g.fillRect(0, 0, w, h);
        g.setColor(0x9C8E6C);
        g.fillRect(0, 150, w, h - 150);
        g.setColor(0xB02020);
        for (int i = 0; i < 3; ++i)
        {
            // Ropes at y 95, 113 and 131, above the floor that starts at y 150.
            g.fillRect(0, 95 + 18 * i, w, 3);
        }
        this.paintOpponent(g, w / 2, 70);
        this.paintPlayer(g, w / 2, h - 110);
        this.paintBar(g, 4, this.playerHealth, this.playerMax, 3, false);
        // The opponent's bar spans x 136 to 236, leaving 4 px to the right edge, like the player's
        // on the left.
        this.paintBar(g, w - 104, this.oppHealth, this.oppMax, 0, true);
        this.paintClock(g, w / 2, 30);
        int captionY = 120;
        if (this.captionTop >= 0)
        {
            this.paintGlyph(g, this.captionTop, w / 2, captionY);
            captionY += 22;
        }
        if (this.captionBottom >= 0)
        {
            this.paintGlyph(g, this.captionBottom, w / 2, captionY);
        }
    }

    private void paintOpponent(Graphics g, int centreX, int top)
    {
        // In the story only the stage's image is loaded, and that is the one shown here.
        Image image = this.opponentImages[this.opponent];
        int iw = image.getWidth();
        int ih = image.getHeight();
        int x = centreX - iw / 2;
        int y = top;
        if (this.oppAction == WINDUP)
        {
            x -= 8;
            y -= 4;
        }
        else if (this.oppAction == JAB || this.oppAction == BODY)
        {
            y += 10;
        }
        if (this.oppStagger > 0)
        {
            x += 6;
        }
        // A boxer with no health left is drawn 40 px lower during the break or the end.
        if (this.oppHealth <= 0)
        {
            // Down on the canvas.
            y += 40;
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        // Gloves: raised in front of the face when blocking, thrown when punching.
        g.setColor(0xC00000);
        if (this.oppAction == BLOCK)
        {
            g.fillRect(x + iw / 2 - 18, y + 14, 36, 16);
        }
        else if (this.oppAction == JAB || this.oppAction == BODY)
        {
            g.fillRect(x + iw / 2 - 10, y + ih - (this.oppAction == JAB ? 20 : 6), 20, 16);
        }
        else
        {
            g.fillRect(x - 6, y + 34, 14, 14);
            g.fillRect(x + iw - 8, y + 34, 14, 14);
        }
    }

    private void paintPlayer(Graphics g, int centreX, int top)
    {
        int iw = this.playerImage.getWidth();
        int x = centreX - iw / 2;
        int y = top;
        if (this.playerAction == JAB)
        {
            y -= 12;
        }
        else if (this.playerAction == BODY)
        {
            x += 10;
            y -= 6;
        }
        if (this.playerStagger > 0)
        {
            y += 6;
        }
        if (this.playerHealth <= 0)
        {
            y += 40;
        }
        g.drawImage(this.playerImage, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x2040FF);
        if (this.blockHeld)
        {
            g.fillRect(x + iw / 2 - 20, y - 6, 40, 18);
        }
        else if (this.playerAction != IDLE)
        {
            g.fillRect(x + iw / 2 - 8, y - 24, 16, 16);
        }
        else
        {
            g.fillRect(x - 4, y + 4, 14, 14);
            g.fillRect(x + iw - 10, y + 4, 14, 14);
        }
    }

    /**
     * A health bar 100 px wide with its label from the bar sheet above it; the opponent's drains
     * from the left.
     */
    private void paintBar(Graphics g, int x, int value, int max, int labelRow, boolean fromRight)
    {
        int[] rect = barRects[labelRow];
        // The opponent's label is aligned to the right end of its bar.
        drawPiece(g, this.barImage, rect, fromRight ? x + 100 - rect[2] : x, 4);
        g.setColor(0xFFFFFF);
        g.drawRect(x, 16, 100, 8);
        g.setColor(0x400000);
        g.fillRect(x + 1, 17, 99, 7);
        // 99 px of fill, so 70 of 140 fills 49. Below a quarter the bar turns red.
        int fill = max > 0 ? 99 * value / max : 0;
        g.setColor(value * 4 < max ? 0xFF3000 : 0xFFD000);
        g.fillRect(fromRight ? x + 100 - fill : x + 1, 17, fill, 7);
    }

    /**
     * The clock as m:ss, centred on centreX.
     */
    private void paintClock(Graphics g, int centreX, int y)
    {
        // Rounded up, so 0.4 s left shows 0:01 and 0:00 appears only at zero. 90000 ms is 1:30,
        // rows 10, 3, 12 and 9. There is one minute digit, so the clock reads right below 600 s.
        int seconds = (this.clockMs + 999) / 1000;
        int[] rows = new int[] {9 + seconds / 60 % 10, 3, 9 + seconds % 60 / 10, 9 + seconds % 10};
        int total = 0;
        for (int i = 0; i < rows.length; ++i)
        {
            total += glyphRects[rows[i]][2];
        }
        int x = centreX - total / 2;
        for (int i = 0; i < rows.length; ++i)
        {
            int[] rect = glyphRects[rows[i]];
            this.paintGlyph(g, rows[i], x + rect[2] / 2, y);
            x += rect[2];
        }
    }

    /**
     * One piece of the glyph sheet, centred on centreX.
     */
    private void paintGlyph(Graphics g, int row, int centreX, int y)
    {
        drawPiece(g, this.glyphImage, glyphRects[row], centreX - glyphRects[row][2] / 2, y);
    }

    /**
     * The piece rect (x, y, w, h) of a sheet at x, y.
     */
    private static void drawPiece(Graphics g, Image sheet, int[] rect, int x, int y)
    {
        g.drawRegion(sheet, rect[0], rect[1], rect[2], rect[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
