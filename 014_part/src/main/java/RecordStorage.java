/*
 * Key/value settings store held in two parallel Vectors and mirrored to one RMS record store. The
 * key at index i is stored as record 2i+1 and its value as record 2i+2, so the record count is
 * twice the key count. loadAll reads the pairs back into memory; saveAll overwrites the pairs
 * already stored and appends the new ones. Keys are lower-cased on every put and get, and values
 * are raw bytes: strings take two bytes per char, ints four bytes plus a check byte.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStorage {
    private static String storeName = "Rock7210"; 
    /**
     * Parallel lists: values.elementAt(i) belongs to keys.elementAt(i). putBytes is the only code
     * that grows them, so they keep equal length.
     */
    private static Vector keys = new Vector(),values = new Vector();
    
    /**
     * Checked first so that loadAll returns false for a missing store instead of opening it with
     * create set.
     */
    private static boolean storeExists() {
        String names[] = RecordStore.listRecordStores();
        
        if (names == null) return false;
        for (int i = 0; i < names.length; ++i) {
            if (storeName.equals(names[i])) return true;
        }
        
        return false;
    }
    
    // ------------------------------------------------------------------------------------------
    // 两进制化字符串
    // ------------------------------------------------------------------------------------------
    private static byte[] toBytes(String a) {      
      // Two bytes per char, low byte first: "A" (65) becomes {65, 0}.
      byte[] result = new byte[a.length()<<1];
      Character c;

      for (int i = 0; i < a.length(); ++i) {
        c = new Character(a.charAt(i));
        result[(i<<1)+0] = (byte)(c.charValue() & 255);
        result[(i<<1)+1] = (byte)((c.charValue() >> 8) & 255);
      }

      return(result);
    }

    // ------------------------------------------------------------------------------------------
    // 将两进制数据转为字符串
    // ------------------------------------------------------------------------------------------
    private static String fromBytes(byte[] a) {
      String result = "";

      for (int i = 0; i < a.length; i += 2) {
        // Inverse of toBytes: each pair is read as low byte then high byte, so {65, 0} gives "A".
        Character c = new Character((char)(toUnsigned(a[i]) + (toUnsigned(a[i+1]) << 8)));
        result = result + c;
      }

      return(result);
    }

    private static int toUnsigned(byte b) {
      if (((int)b) < 0) return(((int)b) + 256); else return ((int)b);
    }

    // ------------------------------------------------------------------------------------------
    // 载入数据
    // ------------------------------------------------------------------------------------------
    public static boolean loadAll() {
      if (storeExists()==false) return(false);

      try {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);

        // Half the record count is the number of pairs. RMS record ids start at 1, hence the +1:
        // pair 0 is records 1 and 2.
        for (int i = 0; i < (rs.getNumRecords() >> 1); ++i) {
          // Key bytes are decoded with the platform default charset, which matches getBytes in
          // saveAll.
          String key = new String(rs.getRecord((i<<1)+0+1));
          byte[] value = rs.getRecord((i<<1)+1+1);

          // RMS returns null for a record stored with no data, so an empty array is kept instead.
          if (value == null) value = new byte[0];
          putBytes(key, value);
        }

        rs.closeRecordStore();
        return(true);
      } catch (Exception ex) {
        return(false);
      }
    }

    // ------------------------------------------------------------------------------------------
    // saveAll : 保存数据
    // ------------------------------------------------------------------------------------------
    public static void saveAll() {

      try {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        int numRecords = rs.getNumRecords();

        for (int i = 0; i < (numRecords >> 1); ++i) {
          byte[] s0 = ((String)keys.elementAt(i)).getBytes();
          byte[] s1 = (byte[])values.elementAt(i);

          // Pairs already in the store are overwritten in place, in Vector order.
          rs.setRecord((i<<1)+0+1, s0, 0, s0.length);
          rs.setRecord((i<<1)+1+1, s1, 0, s1.length);
        }

        // numRecords counts records, two per key, so it is halved to give the stored key count; new
        // pairs are appended by addRecord.
        for (int i = 0; i < keys.size()-(numRecords >> 1); ++i) {
          byte[] s0 = ((String)keys.elementAt(i+(numRecords >> 1))).getBytes();
          byte[] s1 = (byte[])values.elementAt(i+(numRecords >> 1));

          rs.addRecord(s0, 0, s0.length);
          rs.addRecord(s1, 0, s1.length);
        }

        rs.closeRecordStore();
      }catch (Exception ex) {
        System.out.println("c " + ex);
      }
    }

    public static byte[] getRaw(String v) {
      v = v.toLowerCase();

      for (int i = 0; i < keys.size(); ++i) {
        if (((String)keys.elementAt(i)).equals(v)) {
          return((byte[])values.elementAt(i));
        }
      }

      // Returns null when the key is missing; getString passes that on as null and getInt as 0.
      System.out.println("Variable '" + v + "' not found");
      return(null);
    }

    public static String getString(String v) {
      byte[] b = getRaw(v);
      if (b != null) return(fromBytes(b)); else return(null);
    }

    // ------------------------------------------------------------------------------------------
    // getInt : 读值
    // ------------------------------------------------------------------------------------------
    public static int getInt(String v) {
      byte[] b = getRaw(v);
      int res = 0;
      int b0, b1, b2, b3;
      
      if (b != null) {
        // Each byte is widened to 0..255 before shifting.
        b0 = ((b[0]<0)?(b[0]+256):(b[0]));
        b1 = ((b[1]<0)?(b[1]+256):(b[1]));
        b2 = ((b[2]<0)?(b[2]+256):(b[2]));
        b3 = ((b[3]<0)?(b[3]+256):(b[3]));

        // Recomputes the check byte written by putInt from the low nibbles; on a mismatch the
        // method returns 0 instead of the stored value.
        if ((15-(b0 & 15)) + (64-(b1 & 15)) + (32-(b2 & 15)) + (15-(b3 & 15)) !=
            (((b[4]<0)?(b[4]+256):(b[4])))) {
          System.out.println("CRC-fail in variable '" + v + "'");
          return 0;
        }
        // Big-endian: bytes {0, 0, 1, 44} give 256 + 44 = 300.
        res = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
      }
      
      return(res);
    }

    public static void putString(String v, String a) {
      putBytes(v, toBytes(a));
    }

    public static void putInt(String v, int a) {
      int b0, b1, b2, b3;
      
      b0 = (a >> 24) & 255;
      b1 = (a >> 16) & 255;
      b2 = (a >> 8) & 255;
      b3 = (a >> 0) & 255;

      // The fifth byte is a check over the low nibbles. For 300 the bytes are 0, 0, 1, 44, the
      // nibbles 0, 0, 1, 12, so (15-0)+(64-0)+(32-1)+(15-12) = 113.
      putBytes(v, new byte[] {(byte)b0, (byte)b1, (byte)b2, (byte)b3,
                             (byte)(((15-(b0 & 15)) + (64-(b1 & 15)) + (32-(b2 & 15)) + (15-(b3 & 15))) & 255)
               });
    }

    /**
     * Replaces the value when the lower-cased key exists, otherwise appends a new pair; nothing
     * reaches the record store until saveAll.
     */
    public static void putBytes(String v, byte[] a) {
      v = v.toLowerCase();

      for (int i = 0; i < keys.size(); ++i) {
        if (((String)keys.elementAt(i)).equals(v)) {
          values.setElementAt(a, i);
          return;
        }
      }

      keys.addElement(v);
      values.addElement(a);
    }
}
