package game;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packed MIDlet in MicroEmulator's window-less launcher, as a user's phone would, and
 * presses its keys. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by reflection.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts target/rocky.jad, or the JAD given last, with launcher options and waits for the MIDlet. */
    static Emulator start(String... options) {
        // 240 by 320 is also the size paint() draws into.
        List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(options));
        // A JAD must be the last option; without one the packed game is added.
        if (!args.get(args.size() - 1).endsWith(".jad")) {
            args.add("target/rocky.jad");
        }
        // The MIDlet left from an earlier start in this JVM is noted so that it is not taken for
        // the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args.toArray(new String[0]));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Rocky"), "the MIDlet to start");
        Emulator game = new Emulator(MIDletBridge.getCurrentMIDlet());
        game.wakeTimer();
        return game;
    }

    /**
     * MicroEmulator's timer thread can miss the wake-up for a task scheduled just as the thread
     * starts, and then waits for ever with the game's tick task in its list. Waking it a few times
     * after the game canvas is made lets the ticks run, as a phone's timer does.
     */
    private void wakeTimer() {
        waitFor(() -> get("Rocky", "mainScreen") != null, "the game canvas");
        // The timer's tasks list is the object its thread waits on.
        Object tasks = field(field(get("Rocky", "mainScreen"), "timer"), "tasks");
        // Ten wake-ups 20 ms apart cover about 200 ms after the canvas appears.
        for (int i = 0; i < 10; i++) {
            // notifyAll must hold the object's monitor, or Java throws
            // IllegalMonitorStateException.
            synchronized (tasks) {
                tasks.notifyAll();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the game with Operator-Mode set to mode in a copy of the JAD. */
    static Emulator startInOperatorMode(int mode) throws IOException {
        File jad = File.createTempFile("mode" + mode, ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("target/rocky.jad").toPath()), "UTF-8");
        // The copy sits in a temporary directory, so the relative JAR URL is made an absolute file
        // URI. If the JAD lacks "Operator-Mode: 2", replace changes nothing and the mode is not
        // set.
        Files.write(jad.toPath(), text.replace("Operator-Mode: 2", "Operator-Mode: " + mode)
                .replace("MIDlet-Jar-URL: rocky.jar", "MIDlet-Jar-URL: " + new File("target/rocky.jar").toURI()).getBytes("UTF-8"));
        return start(jad.getPath());
    }

    /** Starts the game and picks a language (0 Deutsch .. 5 Portugues) on the language menu. */
    static Emulator startInLanguage(int language, String... options) {
        Emulator game = start(options);
        game.chooseLanguage(language);
        return game;
    }

    void waitForLanguageMenu() {
        waitFor(() -> displayed().getClass().getName().equals("LanguageMenu"), "the language menu");
    }

    void chooseLanguage(int language) {
        waitForLanguageMenu();
        // The language index is the number of DOWN presses from the first entry.
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Screen 4 is the main menu the tests start from.
        waitForScreen(4);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Every wait fails after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForScreen(int id) {
        // The id alone is not enough: the screen must also be current and among the active screens
        // before it gets keys.
        waitFor(() -> screen() == id && get("Rocky", "currentScreen") != null
                && ((java.util.Vector<?>) get("EventSink", "activeScreens")).contains(get("Rocky", "currentScreen")), "screen " + id + " (now " + screen() + ")");
    }

    /** A key pressed and released through the emulator's display, as the phone's keypad does. */
    void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Tests read the game's state only after the key has been handled.
        settle();
    }

    /** Sends a command (event 265) to the top screen on the event thread, as its buttons do. */
    void command(int param1) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(
                () -> call("EventSink", "dispatch", null, 265, param1, 0));
        settle();
    }

    /** Paints the current screen into an image on the event thread, as the phone's display does. */
    Image paint() {
        Image image = Image.createImage(240, 320);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The image is returned only after settle(), so it holds the finished painting.
        display.getDisplay().callSerially(() -> display.paint(image.getGraphics()));
        settle();
        return image;
    }

    /** Waits until the emulator's event queue has handled everything sent before. */
    void settle() {
        AtomicBoolean ran = new AtomicBoolean();
        try {
            // callSerially runs in order, so once this runs, everything queued earlier has run.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(() -> ran.set(true));
        } catch (NullPointerException ended) {
            return; // the MIDlet has ended, and its display with it
        }
        // A MIDlet that ends while waiting also ends the wait.
        waitFor(() -> ran.get() || destroyed(), "the event queue");
    }

    /** Shows another displayable for a moment, as an incoming call hides the game, then the game again. */
    void hideAndShow() {
        Display display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay();
        // The canvas is kept before it is hidden so that it can be shown again.
        Object canvas = displayed();
        display.callSerially(() -> display.setCurrent(new Form("call")));
        settle();
        display.callSerially(() -> display.setCurrent((Displayable) canvas));
        settle();
    }

    Object displayed() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    int screen() {
        return (Integer) get("FrontEndScreen", "screenId");
    }

    /** The text of a control of the current screen. */
    String text(int controlId) {
        Object control = call(get("Rocky", "currentScreen"), "findChild", controlId);
        return (String) field(control, "text");
    }

    Class<?> type(String name) {
        try {
            // The game's classes must come from the MIDlet's class loader; another loader would
            // not see them.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String className, String fieldName) {
        return read(type(className), null, fieldName);
    }

    void set(String className, String fieldName, Object value) {
        try {
            Field f = findField(type(className), fieldName);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String fieldName) {
        return read(target.getClass(), target, fieldName);
    }

    private static Object read(Class<?> type, Object target, String fieldName) {
        try {
            return findField(type, fieldName).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of an object, or a static one when target is a class name. */
    Object call(Object target, String method, Object... args) {
        // A String target is always read as a class name, so methods of String objects cannot be
        // called this way.
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods match by name and argument count only; of overloads with the same count,
                // the first found is called.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(self, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method);
    }
}
