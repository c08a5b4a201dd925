/*
 * Calls GameCanvas's private loadItemsForPhase through reflection on a hand-made message list, and
 * wraps text with GlyphFont, checking where each phase's items start and stop and where lines
 * break.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class TextRulesTest {
    private static String[] phase(int textPhase) throws Exception {
        Emulator.field(GameCanvas.class, "textPhase").set(null, textPhase);
        Method load = GameCanvas.class.getDeclaredMethod("loadItemsForPhase");
        load.setAccessible(true);
        return (String[]) load.invoke(null);
    }

    @Test
    public void phaseItemsLieBetweenItsMarkerAndTheNext() throws Exception {
        // The strings "1" to "4" mark phases: phase 1 holds Scan and Exit, phase 2 holds nothing,
        // phase 3 holds Head.
        Config.messages = new String[]{"1", "Scan", "Exit", "2", "3", "Head", "4", null};
        assertArrayEquals(new String[]{"Head", null}, Arrays.copyOf(phase(3), 2));
        // Loading a phase leaves textPhase on the marker that ended it, here 4.
        assertEquals(4, Emulator.canvas("textPhase"));
        assertEquals(1, Emulator.canvas("itemCount"));
        assertArrayEquals(new String[]{"Scan", "Exit", null}, Arrays.copyOf(phase(1), 3));
        assertEquals(null, phase(2)[0]);
        assertEquals(0, Emulator.canvas("itemCount"));
    }

    @Test
    public void wrappingStartsEachStringOnANewLineAndBreaksAtSpaces() throws Exception {
        // wrapText needs the glyph table, which is built only after the host is prepared.
        Emulator.host();
        GlyphFont.buildGlyphTable();
        String longText = "aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii jjjj kkkk llll";
        assertEquals(3, GlyphFont.wrapText(new String[]{longText, "Ok"}, 240, 0, 1));
        assertEquals(longText, GlyphFont.wrapLines[0] + GlyphFont.wrapLines[1]);
        assertEquals(' ', GlyphFont.wrapLines[0].charAt(GlyphFont.wrapLines[0].length() - 1));
        assertEquals("Ok", GlyphFont.wrapLines[2]);
    }
}
