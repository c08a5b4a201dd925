/*
 * Hides the canvas behind a Form and checks that the playing player is released, then brings music
 * back twice: by showing the canvas again in the menu, and by calling startApp during the scan
 * picture, where only the scan track returns.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseResumeTest {
    /** Hiding the canvas stops the music; showing it or startApp asks for the track again. */
    @Test
    public void hidingStopsMusicAndResumingRequestsTheScreensTrack() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.waitUntil("the menu track", () -> Emulator.playing(0), 10000);
        RayXPro.ms_vDisplay.setCurrent(new Form("paused"));
        Emulator.waitUntil("the music to stop", () -> Emulator.player(0) == null, 3000);
        RayXPro.ms_vDisplay.setCurrent(RayXPro.ms_vMain);
        Emulator.waitUntil("the menu track again", () -> Emulator.playing(0), 10000);

        Emulator.open(0, 17);
        Emulator.open(0, 19);
        Emulator.waitFor(20);
        Emulator.waitUntil("the scan track", () -> Emulator.playing(1), 10000);
        RayXPro.ms_vDisplay.setCurrent(new Form("paused"));
        Emulator.waitUntil("the music to stop", () -> Emulator.player(1) == null, 3000);
        // The Form is still current here, so the scan track comes back from startApp alone.
        RayXPro.ms_vMidlet.startApp();
        Emulator.waitUntil("the scan track again", () -> Emulator.playing(1), 10000);
        assertNull(Emulator.player(0));
    }
}
