/*
 * Keeps three settings bytes of GameScreen2 (speedLevel, difficultyLevel, vibrateEnabled) in
 * record 1 of a record store. The constructor loads them, writing defaults of 1 when the store is
 * empty or record 1 is not three bytes long. Save writes the current values back.
 */
package selmerio;

import javax.microedition.rms.RecordStore;

public class SettingsStore {

    RecordStore rStore;
    byte buffer[];

    public SettingsStore(String storageName, GameScreen2 menuScene) {
        rStore = null;
        buffer = new byte[3];
        try {
            rStore = RecordStore.openRecordStore(storageName, true);
            if(rStore.getNumRecords() == 0) {
                buffer[0] = buffer[1] = buffer[2] = 1;
                menuScene.speedLevel = buffer[0];
                menuScene.difficultyLevel = buffer[1];
                menuScene.vibrateEnabled = buffer[2];
                // In a new store the first added record gets id 1, which the read below expects.
                rStore.addRecord(buffer, 0, 3);
            } else
            if(rStore.getRecordSize(1) != 3) {
                // Record 1 is overwritten in place so it keeps id 1 for the read below.
                buffer[0] = buffer[1] = buffer[2] = 1;
                menuScene.speedLevel = buffer[0];
                menuScene.difficultyLevel = buffer[1];
                menuScene.vibrateEnabled = buffer[2];
                rStore.setRecord(1, buffer, 0, 3);
            }
            rStore.getRecord(1, buffer, 0);
            menuScene.speedLevel = buffer[0];
            menuScene.difficultyLevel = buffer[1];
            menuScene.vibrateEnabled = buffer[2];
        }
        catch(Exception exception) {
            System.out.println("shit init error");
            // Any failure while opening or reading sets storageError, which makes GameScreen skip
            // the level-1 unlock dialog.
            menuScene.storageError = true;
        }
    }

    void Save(GameScreen2 menuScene) {
        buffer[0] = menuScene.speedLevel;
        buffer[1] = menuScene.difficultyLevel;
        buffer[2] = menuScene.vibrateEnabled;
        try {
            rStore.setRecord(1, buffer, 0, 3);
        }
        catch(Exception exception) {
            // Save failures are only printed; the settings stay in memory.
            System.out.println("asdfsadasd");
        }
    }
}
