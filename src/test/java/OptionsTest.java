/*
 * Changes the language and then the sound through Options, checking that each setting list opens
 * on the current choice and that the chosen language is written to "RXDS".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    /** Options changes the language (saved) and the sound, each opening on its setting. */
    @Test
    public void optionsChangeLanguageAndSound() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.open(1, 11);
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(14);
        assertEquals(Emulator.ENGLISH, Emulator.selected());
        // Choosing Spanish returns to the Options list, whose first label is already in Spanish.
        Emulator.open(Emulator.SPANISH, 11);
        assertEquals("Idioma", Config.labels[0]);
        assertEquals(Emulator.SPANISH, GameCanvas.languageIndex);
        assertArrayEquals(new byte[]{Emulator.SPANISH}, Emulator.savedRecord());

        Emulator.open(1, 15);
        assertEquals(0, Emulator.selected());
        Emulator.open(1, 11);
        assertFalse(MusicPlayer.musicEnabled);
        assertEquals(1, Emulator.selected());
        // With music off, the sound list opens on its second item; one step up and confirm turns
        // music back on.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(15);
        assertEquals(1, Emulator.selected());
        Emulator.press(RayXPro.ms_vMain.getKeyCode(Canvas.UP));
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(11);
        assertTrue(MusicPlayer.musicEnabled);
    }
}
