/*
 * Persists the language setting in the record store named RXDS. readStore returns the last
 * record's bytes and deletes the store when it is empty or unreadable; deleteStore first closes
 * any open handle. save deletes the store and writes a fresh one-byte record, and load copies that
 * byte back into the language index. load sets loaded only when a record was read, while save sets
 * it unless an exception escapes.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData{
    static boolean loaded;
    private static byte[] saveData;
    private static RecordStore recordStore;

    static{
        SaveData.loaded = false;
        SaveData.recordStore = null;
    }

    private static boolean deleteStore(final String name){
        try{
            // Closes the handle a failed read or write left open, so the delete below can succeed.
            SaveData.recordStore.closeRecordStore();
        }catch(Exception ex){
        }
        SaveData.recordStore = null;
        try{
            // Opening with create true makes the store exist so it can be closed and deleted
            // cleanly.
            if((SaveData.recordStore = RecordStore.openRecordStore(name, true)) != null){
                SaveData.recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                SaveData.recordStore = null;
            }
        }catch(RecordStoreException ex){
            // A RecordStoreException still counts as success, so save goes on to recreate the
            // store; any other exception returns false and save writes nothing.
            return true;
        }catch(Exception ex2){
            return false;
        }
        return true;
    }

    private static byte[] readStore(final String name){
        byte[] data = null;
        SaveData.recordStore = null;
        try{
            final int records;
            // Opening with create false throws if the store is absent, which lands in the catch,
            // deletes, and returns null.
            if((records = (SaveData.recordStore = RecordStore.openRecordStore(name, false)).getNumRecords()) == 0){
                deleteStore(name);
                return null;
            }
            // Record IDs start at 1; each read overwrites data, so only the last record's bytes
            // are returned.
            for(int recordIdx = 0; recordIdx < records; ++recordIdx){
                data = SaveData.recordStore.getRecord(recordIdx + 1);
            }
            SaveData.recordStore.closeRecordStore();
            return data;
        }catch(Exception ex){
            deleteStore(name);
            return null;
        }
    }

    static void load(final int slot){
        final byte[] store;
        if((store = readStore("RXDS")) == null){
            return;
        }
        SaveData.saveData = new byte[4];
        // The first stored byte is the language index.
        GameCanvas.languageIndex = store[0];
        SaveData.loaded = true;
    }

    static void save(final int slot){
        try{
            SaveData.saveData = new byte[4];
            SaveData.saveData[0] = (byte)GameCanvas.languageIndex;
            final int recordSize = 1;
            final String storeName = "RXDS";
            // The write runs only after the old store is gone, so the store holds a single record.
            if(deleteStore(storeName)){
                SaveData.recordStore = null;
                try{
                    SaveData.recordStore = RecordStore.openRecordStore(storeName, true);
                    // Skips the write if the store reports less space than one byte, still closing
                    // the store.
                    if(recordSize <= SaveData.recordStore.getSizeAvailable()){
                        // Writes a single byte, the language index, out of the 4-byte buffer.
                        SaveData.recordStore.addRecord(SaveData.saveData, 0, 1);
                    }
                    SaveData.recordStore.closeRecordStore();
                }catch(Exception ex2){
                    deleteStore(storeName);
                }
            }
            SaveData.loaded = true;
        }catch(Exception ex){
        }
        // The buffer is dropped after every save, whether or not it succeeded.
        SaveData.saveData = null;
    }
}
