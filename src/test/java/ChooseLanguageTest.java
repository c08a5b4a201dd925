import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChooseLanguageTest {
    /** The highlighted language's text file is loaded and the choice saved in "RXDS". */
    @Test
    public void chosenLanguageIsLoadedAndSaved() throws Exception {
        Emulator.start(null);
        Emulator.waitFor(3);
        // Choosing a language leads to the sound question, state 4, already shown in that
        // language.
        Emulator.open(Emulator.SPANISH, 4);
        assertEquals("Sí", Config.labels[0]);
        assertEquals(Emulator.SPANISH, GameCanvas.languageIndex);
        assertArrayEquals(new byte[]{Emulator.SPANISH}, Emulator.savedRecord());
        // Item 0 answers the question and opens the main menu.
        Emulator.open(0, 5);
        assertEquals("Escanear", Config.labels[0]);
    }
}
