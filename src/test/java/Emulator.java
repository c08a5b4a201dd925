import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs RayXPro in this JVM the way MicroEmulator's Headless does (memory record
 * stores, no display) and drives it with the canvas's own key events.
 */
final class Emulator {
    /**
     * Key codes passed straight to keyPressed for the confirm and back soft keys.
     */
    static final int CONFIRM = -6;
    static final int BACK = -7;
    /**
     * Positions in the language list, and also the byte saved in "RXDS".
     */
    static final int ENGLISH = 0;
    static final int SPANISH = 1;

    /** Prepares the emulator as Headless.main does, without starting the MIDlet. */
    static Common host() throws Exception {
        // Headless keeps its Common in a private field, so reflection reaches it without running
        // main.
        Common common = (Common) field(Headless.class, "emulator").get(new Headless());
        // Memory record stores keep saves inside this JVM; the system class loader lets tests read
        // the game's statics as the running game sees them.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                        "--resizableDevice", "320", "240", "RayXPro")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return common;
    }

    /** Starts RayXPro; a saved language, when given, is written to "RXDS" before the start. */
    static void start(Integer savedLanguage) throws Exception {
        Common common = host();
        if (savedLanguage != null) {
            // Written before initMIDlet so the game finds the save when it first loads.
            RecordStore store = RecordStore.openRecordStore("RXDS", true);
            store.addRecord(new byte[]{savedLanguage.byteValue()}, 0, 1);
            store.closeRecordStore();
        }
        common.initMIDlet(true);
    }

    /** A first run: picks the language and the sound setting, and waits for the main menu. */
    static void toMainMenu(int language, boolean sound) throws Exception {
        start(null);
        waitFor(3);
        move(language);
        press(CONFIRM);
        waitFor(4);
        // The sound question offers on at item 0 and off at item 1.
        move(sound ? 0 : 1);
        press(CONFIRM);
        waitFor(5);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets tests read and set private statics of the game.
        field.setAccessible(true);
        return field;
    }

    static int canvas(String name) throws Exception {
        // Only for int fields; any other type fails the cast.
        return (Integer) field(GameCanvas.class, name).get(null);
    }

    static int state() throws Exception {
        return canvas("currentState");
    }

    static int selected() throws Exception {
        return canvas("selectedItem");
    }

    static Player player(int track) throws Exception {
        return ((Player[]) field(MusicPlayer.class, "players").get(null))[track];
    }

    static boolean playing(int track) throws Exception {
        Player player = player(track);
        // A track counts as playing only once its player exists and has reached STARTED.
        return player != null && player.getState() == Player.STARTED;
    }

    static void waitFor(int state) throws Exception {
        waitUntil("state " + state, () -> state() == state, 15000);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds()) {
            // The failure names the state the game is in when the wait ran out.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; in state " + state());
            }
            Thread.sleep(20);
        }
    }

    /** Holds a key until the game loop has taken it (a frame can be slow), then lets it go. */
    static void press(int keyCode) throws Exception {
        RayXPro.ms_vMain.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 3000;
        // The key stays down while keyState is nonzero, for at most 3 s, then is released anyway.
        while (canvas("keyState") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        RayXPro.ms_vMain.keyReleased(keyCode);
        // Gives the game a moment after the release before the next key.
        Thread.sleep(50);
    }

    /** Moves the highlight from the top of a list to the given item. */
    static void move(int item) throws Exception {
        for (int step = 0; step < item; step++) {
            press(RayXPro.ms_vMain.getKeyCode(Canvas.DOWN));
        }
        // Assumes the highlight started at item 0; a lost press fails here.
        assertEquals(item, selected());
    }

    /** Moves the highlight back to the top of a list. */
    static void top() throws Exception {
        while (selected() > 0) {
            press(RayXPro.ms_vMain.getKeyCode(Canvas.UP));
        }
    }

    /** Opens an item of the list on screen and waits for the state it leads to. */
    static void open(int item, int state) throws Exception {
        move(item);
        press(CONFIRM);
        waitFor(state);
    }

    static void back(int state) throws Exception {
        press(BACK);
        waitFor(state);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RXDS", false);
        // The highest record ID is the newest save, provided it has not been deleted.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return record;
    }
}
