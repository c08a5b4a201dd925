import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    /** The logo, then the splash, then on a first run the list of languages. */
    @Test
    public void firstRunGoesFromLogoAndSplashToTheLanguageList() throws Exception {
        Emulator.start(null);
        Emulator.waitFor(1);
        Emulator.waitFor(2);
        Emulator.waitFor(3);
        assertFalse(SaveData.loaded);
        // Three labels per language, the first being the name shown in the list.
        assertArrayEquals(new String[]{"English", "Language", "Texto_en", "Español", "Idioma", "Texto_es"},
                Arrays.copyOf(Config.labels, 6));
    }
}
