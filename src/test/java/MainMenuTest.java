import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    /** Each item of the main menu opens its screen, and back returns to the menu. */
    @Test
    public void eachItemOpensItsScreenAndBackReturns() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        // States opened by Scan, Options, Help and Exit; back from each returns to state 5.
        int[] screens = {17, 11, 9, 18};
        String[] firstLabels = {"Head", "Language", "Instructions", "Do you really want to exit?"};
        for (int item = 0; item < screens.length; item++) {
            Emulator.open(item, screens[item]);
            assertEquals(firstLabels[item], Config.labels[0]);
            Emulator.back(5);
            // open counts its moves from the top of the list.
            Emulator.top();
        }
    }
}
