import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NextStartTest {
    /** With a language saved, the list is skipped and that language's texts are used. */
    @Test
    public void savedLanguageIsUsedWithoutAsking() throws Exception {
        Emulator.start(Emulator.ENGLISH);
        // With a save, the splash (2) leads straight to the sound question (4), skipping the
        // language list.
        Emulator.waitFor(2);
        Emulator.waitFor(4);
        assertTrue(SaveData.loaded);
        assertEquals("On", Config.labels[0]);
        Emulator.open(0, 5);
        assertEquals("Scan", Config.labels[0]);
        Emulator.open(1, 11);
        // The language list opens on the saved language.
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(14);
        assertEquals(Emulator.ENGLISH, Emulator.selected());
    }
}
