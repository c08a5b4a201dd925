/*
 * Feeds StringTableLoader lines of comma-separated signed byte values and checks how they become
 * strings and how lookups outside the table behave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringTableLoaderTest {
    private static StringTableLoader load(String text) {
        StringTableLoader loader = new StringTableLoader();
        // load must report success for every text these tests use.
        assertTrue(loader.load(null, new ByteArrayInputStream(text.getBytes()), 1200, 63));
        return loader;
    }

    @Test
    public void linesAreSignedUtf8BytesWithCarriageReturnsDropped() {
        // Negative values stand for UTF-8 bytes above 127, so one letter can take two of them.
        StringTableLoader loader = load("83,-61,-83\r\n-62,-65,79,107,63\r\n");
        assertEquals("Sí", loader.getString(0));
        assertEquals("¿Ok?", loader.getString(1));
    }

    @Test
    public void emptyLineGivesNoStringAndOutOfRangeIndexesGiveNull() {
        StringTableLoader loader = load("65\n\n66\n");
        assertEquals("A", loader.getString(0));
        assertNull(loader.getString(1));
        assertNull(loader.getString(-1));
        assertNull(loader.getString(63));
    }
}
