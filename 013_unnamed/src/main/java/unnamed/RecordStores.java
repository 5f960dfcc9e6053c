/*
 * Keeps small values in named RMS record stores, each opened, written or read, and closed within
 * one call, with the shared store field cleared afterwards. DigiDB6 holds name and password as two
 * raw records, DigiDB1 holds them as one length-prefixed record, DigiDB5 holds two setting bytes
 * for GameScreen, and DigiDB2, DigiDB3 and DigiDB4 each hold one decimal string read back as a
 * byte. Every method creates a missing store and prints exceptions instead of throwing, so a
 * failed load falls back to its default.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStores {
	private static RecordStore store = null;

	public static void saveStrings(String name, String password) {
		try {
			store = RecordStore.openRecordStore("DigiDB6", true);
			// A new store gets its first records, which RMS numbers 1 and 2; afterwards those same
			// ids are overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(name.getBytes(), 0, name.getBytes().length);
				store.addRecord(password.getBytes(), 0,
						password.getBytes().length);
			} else {
				store.setRecord(1, name.getBytes(), 0, name.getBytes().length);
				store.setRecord(2, password.getBytes(), 0, password.getBytes().length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[] loadStrings() {
		String[] returnData = null;
		try {
			store = RecordStore.openRecordStore("DigiDB6", true);
			if (store.getNumRecords() != 0) {
				byte[] name = store.getRecord(1);
				byte[] password = store.getRecord(2);
				returnData = new String[2];
				returnData[0] = new String(name);
				returnData[1] = new String(password);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty store or a failed read yields the pair {"2", "2"}, never null.
		if (returnData == null) {
			returnData = new String[] {"2", "2"};
		}
		return returnData;
	}

	public static void saveProfile(InputGrid inputGrid, String override1, String override2) {
		try {
			store = RecordStore.openRecordStore("DigiDB1", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			java.io.DataOutputStream data = new java.io.DataOutputStream(byteStream);
			byte[] name, password;
			// A non-null override1 takes precedence over both sources, and override2 must then be
			// non-null too.
			if (override1 != null) {
				name = override1.getBytes();
				password = override2.getBytes();
			} else {
				// Without a grid, the text comes from the SettingsForm fields instead of grid rows
				// 0 and 1.
				name = (inputGrid == null) ? SettingsForm.nameField.getString()
						.getBytes() : inputGrid.getRowText(0).getBytes();
				password = (inputGrid == null) ? SettingsForm.passwordField.getString()
						.getBytes() : inputGrid.getRowText(1).getBytes();
			}
			// The record layout is [length][name][length][password], each length a single byte;
			// name "bob" and password "pw" give the 7 bytes 3,b,o,b,2,p,w.
			data.writeByte((byte) name.length);
			data.write(name);
			data.writeByte((byte) password.length);
			data.write(password);
			data.flush();
			if (store.getNumRecords() == 0) {
				store.addRecord(byteStream.toByteArray(), 0,
						byteStream.toByteArray().length);
			} else {
				store.setRecord(1, byteStream.toByteArray(), 0,
						byteStream.toByteArray().length);
			}
			byteStream.close();
			data.close();
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadProfile(InputGrid inputGrid) {
		try {
			store = RecordStore.openRecordStore("DigiDB1", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);
				// Reads back the layout written by saveProfile: a length byte, then that many
				// bytes, twice.
				byte[] name = new byte[in.readByte()];
				in.read(name, 0, name.length);
				String nameStr = new String(name, 0, name.length);
				byte[] password = new byte[in.readByte()];
				in.read(password, 0, password.length);
				String passwordStr = new String(password);
				// With a null grid the record is still read, but its values are discarded.
				if (inputGrid != null) {
					inputGrid.setRow(0, nameStr);
					inputGrid.setRow(1, passwordStr);
				}
				byteIn.close();
				in.close();
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[] loadProfileStrings() {
		String[] profile = null;
		try {
			store = RecordStore.openRecordStore("DigiDB1", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);
				// The same layout as loadProfile; unlike loadStrings this returns null when the
				// store is empty or reading fails.
				byte[] name = new byte[in.readByte()];
				in.read(name, 0, name.length);
				String nameStr = new String(name, 0, name.length);
				byte[] password = new byte[in.readByte()];
				in.read(password, 0, password.length);
				String passwordStr = new String(password);
				profile = new String[] {nameStr, passwordStr};
				byteIn.close();
				in.close();
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profile;
	}

	public static void loadSettings() {
		try {
			store = RecordStore.openRecordStore("DigiDB5", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);
				// Read order must match saveSettings, maxLevel first and then lineHeight; an empty
				// store leaves both GameScreen values untouched.
				GameScreen.maxLevel = in.readByte();
				GameScreen.lineHeight = in.readByte();
				in.close();
				byteIn.close();
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveSettings(byte maxLevel, byte lineHeight) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(byteStream);
			data.writeByte(maxLevel);
			data.writeByte(lineHeight);
			store = RecordStore.openRecordStore("DigiDB5", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
			} else {
				store.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
			}
			byteStream.close();
			data.close();
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveLevel(String levelStr) {
		try {
			store = RecordStore.openRecordStore("DigiDB2", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(levelStr.getBytes(), 0, levelStr.getBytes().length);
			} else {
				store.setRecord(1, levelStr.getBytes(), 0, levelStr.getBytes().length);
			}
			store.closeRecordStore();
			store = null;
			// The string is stored before this parse, whose result is discarded, so a non-numeric
			// value is still saved and only the exception is printed.
			Integer.parseInt(levelStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte loadLevel() {
		byte levelIndex = (byte) 0;
		try {
			store = RecordStore.openRecordStore("DigiDB2", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				String levelStr = new String(data);
				// The cast keeps the low 8 bits, so a stored "130" comes back as -126; an empty
				// store or an unparsable string yields 0.
				levelIndex = (byte) Integer.parseInt(levelStr);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return levelIndex;
	}

	public static void saveValue(String levelStr) {
		try {
			store = RecordStore.openRecordStore("DigiDB3", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(levelStr.getBytes(), 0, levelStr.getBytes().length);
			} else {
				store.setRecord(1, levelStr.getBytes(), 0, levelStr.getBytes().length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same scheme as loadLevel, applied to DigiDB3.
	 */
	public static byte loadValue() {
		byte levelIndex = (byte) 0;
		try {
			store = RecordStore.openRecordStore("DigiDB3", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				String levelStr = new String(data);
				levelIndex = (byte) Integer.parseInt(levelStr);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return levelIndex;
	}

	public static byte loadLimit() {
		byte levelIndex = (byte) -1;
		try {
			store = RecordStore.openRecordStore("DigiDB4", true);
			if (store.getNumRecords() != 0) {
				byte[] data = store.getRecord(1);
				String levelStr = new String(data);
				levelIndex = (byte) Integer.parseInt(levelStr);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The -1 from an empty store, a failed read or a stored "-1" is replaced by 100.
		if (levelIndex == -1) {
			levelIndex = (byte) 100;
		}
		return levelIndex;
	}
}
