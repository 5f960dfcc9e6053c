/*
 * Persists three strings in an RMS record store, each written with writeUTF as its own record. The
 * constructor opens or creates the store and seeds "999", "1" and "1" when it is empty. loadNames
 * reads them back by record ID, updateRecord overwrites one by ID, and closeStore closes the
 * store. Every method swallows exceptions, so a failure leaves values unchanged or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore {

    private RecordStore record_store = null;
    RecordEnumeration re = null;

    public ScoreStore() {
        try {
            record_store = RecordStore.openRecordStore("holeIn1GolfFull5", true);
            re = record_store.enumerateRecords(null, null, true);
            if (!re.hasNextElement()) {
                addRecord("999");
                addRecord("1");
                addRecord("1");
            }
        } catch (Exception e) {
        }
    }

    public String[] loadNames() {
        String[] output = new String[3];
        int i = 0;
        try {
            // The enumeration only counts records; reads go by ID i+1 because RMS record IDs start
            // at 1. A fourth record would overflow output, which ends the loop through the catch
            // and returns the first three.
            RecordEnumeration p = record_store.enumerateRecords(null, null, true);
            while (p.hasNextElement()) {
                p.nextRecord();
                ByteArrayInputStream input = new ByteArrayInputStream(record_store.getRecord(i + 1));
                DataInputStream data_input = new DataInputStream(input);
                String str = data_input.readUTF();
                output[i] = str;
                i++;
            }
            return output;
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * idx is an RMS record ID, so the seeded records are 1 to 3.
     */
    public void updateRecord(String x, int idx) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data_output = new DataOutputStream(output);
            data_output.writeUTF(x);
            byte[] data = output.toByteArray();
            record_store.setRecord(idx, data, 0, data.length);
            output.close();
            data_output.flush();
        } catch (Exception e) {
        }
    }

    public void addRecord(String x) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data_output = new DataOutputStream(output);
            data_output.writeUTF(x);
            byte[] data = output.toByteArray();
            record_store.addRecord(data, 0, data.length);
            output.close();
            data_output.flush();
        } catch (Exception e) {
        }
    }

    public void closeStore() {
        try {
            record_store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
