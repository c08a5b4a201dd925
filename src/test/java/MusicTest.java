/*
 * Checks which track plays where: the menu track in the menus, the scan track in the picture with
 * the menu player released, and no player once sound is set off in Options.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MusicTest {
    /** The menu track plays in the menus, the scan track in the picture; Off plays none. */
    @Test
    public void menuAndScanTracksPlayUntilSoundIsOff() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.waitUntil("the menu track", () -> Emulator.playing(0), 10000);
        Emulator.open(0, 17);
        Emulator.open(0, 19);
        assertNull(Emulator.player(0));
        Emulator.waitFor(20);
        Emulator.waitUntil("the scan track", () -> Emulator.playing(1), 10000);
        Emulator.back(17);
        Emulator.waitUntil("the menu track again", () -> Emulator.playing(0), 10000);
        assertNull(Emulator.player(1));

        Emulator.back(5);
        Emulator.open(1, 11);
        Emulator.open(1, 15);
        // One step down picks the sound list's second item, which turns music off.
        Emulator.press(RayXPro.ms_vMain.getKeyCode(Canvas.DOWN));
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(11);
        Emulator.back(5);
        Emulator.top();
        Emulator.open(0, 17);
        // The half-second gives a track time to start before checking that none did.
        Thread.sleep(500);
        assertNull(Emulator.player(0));
        assertNull(Emulator.player(1));
    }
}
