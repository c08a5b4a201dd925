/*
 * Runs to the main menu, opens its fourth item and checks the exit question: back returns with
 * that item still highlighted, and two confirms end the MIDlet and release the menu track's
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    /** The exit question shows; back returns to the menu, confirm ends the MIDlet. */
    @Test
    public void exitQuestionBackReturnsAndConfirmEnds() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.open(3, 18);
        assertEquals("Do you really want to exit?", Config.labels[0]);
        Emulator.back(5);
        assertEquals(3, Emulator.selected());
        Emulator.press(Emulator.CONFIRM);
        Emulator.waitFor(18);
        Emulator.press(Emulator.CONFIRM);
        // The test takes a cleared ms_vMain as the sign that the MIDlet has ended.
        Emulator.waitUntil("the end of the MIDlet", () -> RayXPro.ms_vMain == null, 3000);
        assertNull(Emulator.player(0));
    }
}
