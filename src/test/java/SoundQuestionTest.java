import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SoundQuestionTest {
    /** The answer to the sound question sets the music setting and opens the main menu. */
    @Test
    public void soundOffTurnsMusicOffAndOpensTheMainMenu() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, false);
        assertFalse(MusicPlayer.musicEnabled);
        // Exactly four items; the fifth label is null.
        assertArrayEquals(new String[]{"Scan", "Options", "Help", "Exit", null},
                Arrays.copyOf(Config.labels, 5));
        // Waits so a track would have had time to start.
        Thread.sleep(500);
        assertNull(Emulator.player(0));
    }
}
