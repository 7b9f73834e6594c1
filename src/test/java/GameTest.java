import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet headless in MicroEmulator once per test class, pauses its loop and then
 * steps the game's own ticks (one update and one paint each). Every test starts as a freshly
 * started program: the game's static state is put back as it stood after the boot, the start-up
 * runs again, and the record store is empty.
 */
public abstract class GameTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5,
            FIVE = 53, STAR = 42, POUND = 35;
    static GameMIDlet midlet;
    static Graphics screen;
    static GameWorld world;
    static final Vector fields = new Vector(), values = new Vector();

    @Before
    public void boot() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            midlet.pauseApp();
            while ((world = (GameWorld) Display.getDisplay(midlet).getCurrent()) == null) {
                Thread.sleep(5);
            }
            // The emulator's event thread paints the newly shown canvas once; let it finish.
            Thread.sleep(200);
            screen = Image.createImage(240, 320).getGraphics();
            String[] names = new File("target/classes").list();
            for (int i = 0; i < names.length; i++) {
                if (names[i].endsWith(".class")) {
                    Field[] declared = Class.forName(names[i].substring(0, names[i].length() - 6)).getDeclaredFields();
                    for (int j = 0; j < declared.length; j++) {
                        if (Modifier.isStatic(declared[j].getModifiers())) {
                            declared[j].setAccessible(true);
                            fields.addElement(declared[j]);
                            values.addElement(copy(declared[j].get(null)));
                        }
                    }
                }
            }
        }
        try {
            RecordStore.deleteRecordStore("RMS_GAME_DREAM");
        } catch (Exception e) {
        }
        restart();
        GameUtil.rng.setSeed(1);
    }

    /**
     * Starts the program again on the records left: the static state as the start-up left it,
     * then the title, which reads the save-cleared record as the start-up does.
     */
    static void restart() throws Exception {
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            Object v = copy(values.elementAt(i));
            if (!Modifier.isFinal(f.getModifiers())) {
                f.set(null, v);
            } else if (v != null && v.getClass().isArray()) {
                System.arraycopy(v, 0, f.get(null), 0, Array.getLength(v));
            }
        }
        GameWorld.setGameState((byte) 2);
        if (Display.getDisplay(midlet).getCurrent() != world) {
            Display.getDisplay(midlet).setCurrent(world);
            shown(world);
            Thread.sleep(200);
        }
        tick(1);
    }

    /** Waits for the emulator's event thread to show d (Display.setCurrent is queued). */
    static void shown(Object d) throws InterruptedException {
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() != d; i++) {
            Thread.sleep(5);
        }
    }

    static Object shown() throws InterruptedException {
        Thread.sleep(100);
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object copy(Object v) {
        if (v instanceof Hashtable) {
            return ((Hashtable) v).clone();
        }
        if (v instanceof Vector) {
            return ((Vector) v).clone();
        }
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            world.tick();
            world.paint(screen);
        }
    }

    /** A tap: the key goes down, one tick runs, the key comes up and one more tick runs. */
    static void press(int key) {
        world.keyPressed(key);
        tick(1);
        world.keyReleased(key);
        tick(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for n ticks. */
    static void hold(int key, int n) {
        world.keyPressed(key);
        tick(n);
        world.keyReleased(key);
        tick(1);
    }

    /** A private static field of the game, read as the program holds it. */
    static Object get(Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The UiManager screen on top, -1 when none. */
    static int top() {
        return (Integer) get(UiManager.class, "stackTop") < 0 ? -1 : (Integer) get(UiManager.class, "currentState");
    }

    static int gameState() {
        return (Byte) get(GameWorld.class, "gameState");
    }

    static void newGame() {
        press(SELECT);
        tick(2);
    }
}
