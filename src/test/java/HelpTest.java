/*
 * Opens the help menu and, for each of its two pages, checks the page's first text, waits for the
 * wrapped lines, scrolls past the end and back up one line, then confirms back to the help list
 * with the same item highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
    /** Instructions and About show their texts, scroll, and return to the help menu. */
    @Test
    public void helpPagesShowTheirTextsAndScroll() throws Exception {
        Emulator.toMainMenu(Emulator.ENGLISH, true);
        Emulator.open(2, 9);
        String[] firstLines = {"Choose Scan in the main menu", "RayXPro, the X-ray scanner"};
        int[] pages = {8, 7};
        for (int item = 0; item < pages.length; item++) {
            // Each page returns with its own item highlighted, so the highlight goes back to the
            // top before the next move.
            Emulator.top();
            Emulator.open(item, pages[item]);
            assertTrue(Config.labels[0].startsWith(firstLines[item]));
            Emulator.waitUntil("the wrapped text", () -> GlyphFont.wrapLines[0] != null
                    && Config.labels[0].startsWith(GlyphFont.wrapLines[0]), 2000);
            int visible = Emulator.canvas("visibleItemCount");
            assertTrue(GlyphFont.lineCount > visible);
            // One press per wrapped line is more than enough to reach the bottom, where the scroll
            // stops at lineCount minus the visible rows; 20 lines with 8 visible stop at 12.
            for (int line = 1; line <= GlyphFont.lineCount; line++) {
                Emulator.press(RayXPro.ms_vMain.getKeyCode(Canvas.DOWN));
            }
            assertEquals(GlyphFont.lineCount - visible, Emulator.canvas("menuScroll"));
            Emulator.press(RayXPro.ms_vMain.getKeyCode(Canvas.UP));
            assertEquals(GlyphFont.lineCount - visible - 1, Emulator.canvas("menuScroll"));
            Emulator.press(Emulator.CONFIRM);
            Emulator.waitFor(9);
            assertEquals(item, Emulator.selected());
        }
    }
}
