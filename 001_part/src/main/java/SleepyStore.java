/*
 * Keeps the user's settings in the record store named sleepy, as record 1 holding four ints
 * followed by two booleans. The constructor sets defaults, opens or creates the store, adds a
 * default record when the store is empty, and then loads record 1 over the defaults. saveSettings
 * overwrites that record with the current field values. Only options[1] and options[2] are stored;
 * options[0] is set true on every construction and never saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SleepyStore
{
    public int volume;
    public int timerMinutes;
    public int speedIndex;
    public int modeIndex;
    public boolean options[] = new boolean[3];
    private RecordStore store;
    public SleepyStore()
    {
        // These defaults stay in effect when no stored values can be read, and they also seed the
        // first record.
        volume = 40;
        timerMinutes = 10;
        speedIndex = 1;
        modeIndex = 0;
        options[0] = true;
        store = null;
        openStore();
        try
        {
            if(store.getNumRecords() < 1)
            {
                // In a new store the first added record gets ID 1, which is the ID that every read
                // and write here uses.
                createSettingsRecord();
            }
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception)
        {
            recordstorenotopenexception.printStackTrace();
        }
        loadSettings();
    }

    private void openStore()
    {
        try
        {
            // The true flag creates the store when it does not exist yet.
            store = RecordStore.openRecordStore("sleepy", true);
        }
        catch(RecordStoreException recordstoreexception)
        {
            System.out.println(recordstoreexception);
            recordstoreexception.printStackTrace();
        }
    }

    private void loadSettings()
    {
        try
        {
            // A missing record 1 raises InvalidRecordIDException, which is handled below by adding
            // a default record without reloading.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try
            {
                // The read order must match the writers exactly; a shorter record stops at EOF and
                // leaves the later fields at their earlier values.
                volume = datainputstream.readInt();
                timerMinutes = datainputstream.readInt();
                speedIndex = datainputstream.readInt();
                modeIndex = datainputstream.readInt();
                options[1] = datainputstream.readBoolean();
                options[2] = datainputstream.readBoolean();
            }
            catch(EOFException eofexception)
            {
                eofexception.printStackTrace();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        catch(RecordStoreNotOpenException recordstorenotopenexception) { }
                catch(InvalidRecordIDException invalidrecordidexception)
                {
                    createSettingsRecord();
                }
        catch(RecordStoreException recordstoreexception) { }
    }

    private void createSettingsRecord()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(volume);
            dataoutputstream.writeInt(timerMinutes);
            dataoutputstream.writeInt(speedIndex);
            dataoutputstream.writeInt(modeIndex);
            // The default record stores both saved options as false, whatever the fields hold.
            dataoutputstream.writeBoolean(false);
            dataoutputstream.writeBoolean(false);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // The record comes to 18 bytes: four ints of 4 bytes each plus two booleans of 1 byte
        // each.
        byte data[] = bytearrayoutputstream.toByteArray();
        try
        {
            store.addRecord(data, 0, data.length);
        }
        catch(RecordStoreException recordstoreexception)
        {
            System.out.println(recordstoreexception);
            recordstoreexception.printStackTrace();
        }
    }

    public void saveSettings()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(volume);
            dataoutputstream.writeInt(timerMinutes);
            dataoutputstream.writeInt(speedIndex);
            dataoutputstream.writeInt(modeIndex);
            dataoutputstream.writeBoolean(options[1]);
            dataoutputstream.writeBoolean(options[2]);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        byte data[] = bytearrayoutputstream.toByteArray();
        try
        {
            // Replaces record 1 in place, so that record must already exist; the constructor adds
            // it when the store is empty.
            store.setRecord(1, data, 0, data.length);
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
    }
}
