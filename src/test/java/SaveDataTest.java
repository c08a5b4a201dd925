/*
 * Calls SaveData.load and save directly against memory record stores, without starting the MIDlet.
 * Each test starts with no "RXDS" store, loaded false and languageIndex 5, so any change shows
 * what load or save did.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveDataTest {
    /**
     * Preparing the host sets up the memory record stores once, before any test opens one.
     */
    @BeforeClass
    public static void hostRecordStores() throws Exception {
        Emulator.host();
    }

    @Before
    public void noSave() throws Exception {
        if (stored()) {
            RecordStore.deleteRecordStore("RXDS");
        }
        SaveData.loaded = false;
        // Neither save below writes 5, so finding 5 afterwards shows that load left the language
        // untouched.
        GameCanvas.languageIndex = 5;
    }

    private static boolean stored() {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains("RXDS");
    }

    @Test
    public void noStoreLeavesTheDefaults() {
        SaveData.load(2);
        assertFalse(SaveData.loaded);
        assertEquals(5, GameCanvas.languageIndex);
    }

    @Test
    public void emptyOrUnreadableStoreIsDeleted() throws Exception {
        RecordStore.openRecordStore("RXDS", true).closeRecordStore();
        SaveData.load(2);
        assertFalse(SaveData.loaded);
        assertFalse(stored());

        // Two records are added and the first deleted, leaving a store that load must treat as
        // unreadable and delete.
        RecordStore store = RecordStore.openRecordStore("RXDS", true);
        store.addRecord(new byte[]{1}, 0, 1);
        store.addRecord(new byte[]{1}, 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        SaveData.load(2);
        assertFalse(SaveData.loaded);
        assertEquals(5, GameCanvas.languageIndex);
        assertFalse(stored());
    }

    @Test
    public void saveThenLoadRestoresTheLanguage() throws Exception {
        GameCanvas.languageIndex = 1;
        SaveData.save(2);
        assertTrue(SaveData.loaded);
        GameCanvas.languageIndex = 0;
        // A second save with another language must win: load then gives 0, and the newest record
        // holds the single byte 0.
        SaveData.save(2);
        GameCanvas.languageIndex = 5;
        SaveData.loaded = false;
        SaveData.load(2);
        assertTrue(SaveData.loaded);
        assertEquals(0, GameCanvas.languageIndex);
        assertArrayEquals(new byte[]{0}, Emulator.savedRecord());
    }
}
