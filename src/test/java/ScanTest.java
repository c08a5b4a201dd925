import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScanTest {
    /**
     * A subject is scanned with the loading bar and its messages, the X-ray picture moves
     * and the subject list comes back; back during the picture aborts it; the head's rise is
     * capped.
     */
    @Test
    public void scanShowsLoadingThenPictureAndReturns() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.open(0, 17);
        // Item 1 of the subjects is scanned; state 19 is the loading bar, 20 the picture.
        Emulator.open(1, 19);
        assertEquals("Scanning", Config.labels[0]);
        assertEquals("Starting the scanner", Config.labels[1]);
        assertEquals("Done", Config.labels[9]);
        // Byte 1 of each step is the index of the message label shown.
        byte[][] steps = (byte[][]) Emulator.field(GameCanvas.class, "animTable").get(null);
        List<Integer> messages = new ArrayList<>();
        while (Emulator.state() == 19) {
            int message = steps[Emulator.canvas("animStep")][1];
            // Only changes are kept, so each message appears once, in order.
            if (messages.isEmpty() || messages.get(messages.size() - 1) != message) {
                messages.add(message);
            }
            Thread.sleep(2);
        }
        // The first message shows only until the first tick; each later one for five ticks or more.
        messages.remove(Integer.valueOf(1));
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9), messages);
        Emulator.waitFor(20);
        // characterIndex follows the subject that was chosen.
        assertEquals(1, Emulator.canvas("characterIndex"));
        int startX = Emulator.canvas("scrollX");
        Thread.sleep(500);
        // The picture scrolls without any key.
        assertTrue(Emulator.canvas("scrollX") != startX);
        Emulator.waitUntil("the end of the picture", () -> Emulator.state() == 17, 60000);

        Emulator.top();
        Emulator.open(2, 19);
        Emulator.waitFor(20);
        // Back aborts the picture and returns to the list with the subject still highlighted.
        Emulator.back(17);
        assertEquals(2, Emulator.selected());

        // The head rises no faster than 1024 plus one step of at most 59.
        Emulator.top();
        Emulator.open(0, 19);
        Emulator.waitFor(20);
        int fastest = 0;
        // Phase 0 is the rise; velocityY is negative while rising, so the minimum is the fastest
        // rise.
        while (Emulator.state() == 20 && Emulator.canvas("phase") == 0) {
            fastest = Math.min(fastest, Emulator.canvas("velocityY"));
            Thread.sleep(2);
        }
        assertTrue("rose at " + fastest, fastest >= -1024 - 59);
    }
}
