/*
 * Keeps five unlock flags as one 5-byte record in a record store. The constructor writes a default
 * record when the store is empty or the record has another size, then loads the record into data;
 * any failure sets storageError on the given screen. unlockLevel sets and saves a flag only when
 * SmsSender.sendScore(index - 1) returns 0, and returns the flag either way.
 */
package selmerio;

import javax.microedition.rms.RecordStore;

public class UnlockStore {
    RecordStore store = null;

    byte[] data = new byte[5];

    public UnlockStore(String name, GameScreen2 g) {

        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                for (byte i = 0; i < 5; i++) {
                    data[i] = 0;
                }
                // slots 3 and 4 start unlocked
                data[4] = 1;
                data[3] = 1;

                store.addRecord(data, 0, 5);
            } else {

                if (store.getRecordSize(1) != 5) {
                    store.deleteRecord(1);
                    for (byte i = 0; i < 5; i++) {
                        data[i] = 0;
                    }
                    // slots 3 and 4 start unlocked
                    data[4] = 1;
                    data[3] = 1;

                    store.addRecord(data, 0, 5);
                }
                

            }
            store.getRecord(1, data, 0);
        } catch (Exception e) {
            System.out.println("pay init error");
            g.storageError = true;

        }

    }

    void copyTo(byte[] dest) {
        for (byte i = 0; i < 5; i++) {
            dest[i] = data[i];
        }
    }

    byte unlockLevel(byte index) {
        if (data[index] == 0) {

            // A nonzero result leaves the slot locked and writes nothing.
            if (SmsSender.sendScore(index - 1) == 0) {
                data[index] = 1;
                try {
                    store.setRecord(1, data, 0, 5);
                } catch (Exception e) {
                    System.out.println("asdf");
                }
            }
        }
        return data[index];
    }

}
