/*
 * Builds a save buffer that starts with a 13-byte header, which is four 0xFD bytes, eight ASCII
 * hex digits and a zero byte. saveTo optionally encrypts everything after byte 29 according to the
 * midlet's encrypt type, writes the body size into the header, in socket mode appends a
 * length-and-fold trailer, and hands the buffer to a ResourceStore. Static helpers split a byte
 * array across record stores named name, name-1, name-2 and so on, and read them back. Other
 * helpers encode little-endian integers, length-prefixed 2-byte-char strings and byte arrays.
 * intBytes and charBuf are shared static scratch buffers, so concurrent callers would overwrite
 * each other's data.
 */
package unnamed;

import app.HexinMidlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveFile extends ByteArrayOutputStream {

	/**
	 * Scratch buffer for writeSizedInt and readSizedInt; only the first size bytes matter in each
	 * call.
	 */
	public static byte intBytes[] = new byte[4];

	/**
	 * Replaced by a larger array whenever readChars or readCharsFrom needs more than it holds.
	 */
	public static char charBuf[] = new char[16];

	private SaveFile(int n) {
		super(n);
	}

	/**
	 * After create, size() is 13, so the body starts at offset 13.
	 */
	public static SaveFile create() {
		SaveFile file = new SaveFile(1024);
		for (int i = 0; i < 4; i++) {
			file.write(0xFD);
		}
		for (int i = 0; i < 8; i++) {
			file.write('0');
		}
		file.write(0);
		return file;
	}

	private void updateHeader(boolean flag) {
		// The hex size is right-aligned into the '0' digits at offsets 4 to 11; a 300-byte body
		// gives "12c" at offsets 9 to 11.
		int fileSize = size() - 13;
		String hexSize = Integer.toHexString(fileSize);
		int hexLen = hexSize.length();
		System.arraycopy(hexSize.getBytes(), 0, buf, 12 - hexLen, hexLen);
		// Offset 25 is the last 4 bytes of the 16 that follow the header; if the buffer is shorter
		// than 29 bytes, nothing is written there.
		if (flag) {
			fileSize -= 16;
			if (fileSize < 0)
				return;
			writeIntLE(fileSize, buf, 25, 4);
		}
	}

	public final boolean saveTo(ResourceStore store, boolean flag) {
		if (store != null) {
			// body starts after the 13-byte header and 16 further bytes
			int nBodyLen = size() - 13 - 16;
			// Any other encrypt type leaves the body as plain bytes.
			switch (HexinMidlet.getInstance().getEncryptType()) {
			case 0x10000000:
				// pad the body to a multiple of 8 bytes
				int padLen = nBodyLen % 8;
				if (padLen > 0) {
					for (; padLen < 8; padLen++)
						super.write(0);
				}
				HexinMidlet.getInstance().desKeyHolder.crypt(buf, 13 + 16,
						size(), true);
				break;
			case 0x20000000:
				// The checksum is taken over the plain body before it is encrypted.
				HexinMidlet.getInstance().updateChecksum(buf, 13 + 16,
						nBodyLen);

				byte[] teaCipher = HexinMidlet.getInstance().encrypt(buf,
						13 + 16, nBodyLen);
				if (teaCipher == null || teaCipher.length < nBodyLen) {
					return false;
				}

				// the encrypted body may be longer than the plain one
				for (; nBodyLen < teaCipher.length; nBodyLen++) {
					// Each zero appended here grows the count so that the following arraycopy
					// fits; the zeros are then overwritten by the cipher bytes.
					super.write(0);
				}

				System.arraycopy(teaCipher, 0, buf, 13 + 16,
						teaCipher.length);
				break;
			}
			// Runs after encryption so that the header records the padded or grown length.
			updateHeader(flag);

			if (KeypadScreen.isSocketMode()) {
				int rawLen = (int) store.getOriginalLength();
				byte[] bytes = new byte[4];
				writeIntLE(rawLen, bytes, 0, bytes.length);

				// first 4 bytes(little endian): How much byte original file is
				write(bytes, 0, bytes.length);

				// second 4 bytes: value computed over the whole buffer
				bytes = HexinMidlet.xorFold(buf, 0, size(), 4);

				write(bytes, 0, 4);
			}

			// Both branches pass the same bytes, including any trailer.
			if (KeypadScreen.sendBuffered) {
				return store.writeBuffered(buf, size());
			} else {
				return store.writeDirect(buf, size());
			}
		}

		return false;
	}

	/**
	 * Same as saveTo(store, true), which also writes the size field at offset 25.
	 */
	public final boolean saveTo(ResourceStore store) {
		return saveTo(store, true);
	}

	/**
	 * Splits nLeft bytes from offset into chunks of at most maxFileSize, each in its own store,
	 * and first clears any old records in each store. Each chunk is stored as records of at most
	 * fileBlockSize, added last block first: with 1000 and 400, 1500 bytes go to "name" as
	 * 600-999, 200-599, 0-199 and to "name-1" as 1100-1499, 1000-1099.
	 */
	public static boolean writeRecords(String name, byte buf[], int offset,
			int nLeft) throws Exception {
		System.out.println("WriteBufToFile " + name + " : " + buf.length
				+ " " + nLeft);
		// stepNo tracks progress; any exception shows it in a message and makes the method return
		// false.
		int stepNo = 0;
		int nStart = 0;
		int nLeftTmp = 0;
		int curIndex = 0;
		String keyName = null;
		try {
			while (nLeft > 0) {
				keyName = name;
				if (curIndex > 0) {
					keyName = name + "-" + curIndex;
				}

				int nCur = nLeft > KeypadScreen.maxFileSize ? KeypadScreen.maxFileSize : nLeft;
				nLeft -= nCur;
				curIndex++;

				stepNo = 1;
				RecordStore rs = RecordStore.openRecordStore(keyName, true);
				stepNo = 4;
				if (rs != null) {
					stepNo = 5;
					RecordEnumeration e = rs.enumerateRecords(null, null, false);
					stepNo = 6;
					while (e != null && e.hasNextElement()) {
						stepNo = 7;
						int index = e.nextRecordId();
						stepNo = 8;
						rs.deleteRecord(index);
					}
					stepNo = 9;
					if (buf != null) {
						int nSubLen = 0;
						stepNo = 10;
						nStart = offset + nCur;
						nLeftTmp = nCur;
						stepNo = 11;
						// records are added from the end of the chunk backwards
						while (nLeftTmp > 0) {
							stepNo = 12;
							nSubLen = nLeftTmp > (KeypadScreen.fileBlockSize) ? (KeypadScreen.fileBlockSize) : nLeftTmp;
							nStart -= nSubLen;
							stepNo = 13;
							rs.addRecord(buf, nStart, nSubLen);
							stepNo = 15;
							nLeftTmp -= nSubLen;
						}
					}
					stepNo = 16;
					offset += nCur;
					rs.closeRecordStore();
					stepNo = 17;
				}
			}
		} catch (Exception e1) {
			HexinMidlet
					.getCanvas()
					.showMessage(
							"异常" + stepNo,
							"nLeft=" + nLeftTmp + " nCur=" + nStart + " nOffSet="
									+ offset + "\n" + e1.toString() + "\n"
									+ keyName);
			return false;
		}
		return true;
	}

	/**
	 * Concatenates the records of name, name-1, and so on, and moves on while a store holds at
	 * least maxFileSize bytes. If the first store cannot be opened, it returns the whole resource
	 * "/name.png", or null if that resource is missing or empty.
	 */
	public static byte[] readRecords(String name) throws Exception {
		byte[] data;
		int curIndex = 0;
		RecordStore rs = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// second attempt falls back to a bundled resource
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 1) {
					InputStream in = HexinMidlet.getInstance().getClass()
							.getResourceAsStream("/" + name + ".png");
					if (in != null && in.available() > 0) {
						data = new byte[in.available()];
						in.read(data);
						return data;
					}
					return null;
				}
				int numRecords;
				do {
					String keyName = name;
					if (curIndex > 0) {
						keyName = name + "-" + curIndex;
					}
					rs = RecordStore.openRecordStore(keyName, false);
					curIndex++;
					numRecords = 0;
					RecordEnumeration re = rs.enumerateRecords(null, null, false);

					while (re.hasNextElement()) {
						byte[] recordData = re.nextRecord();
						int l = recordData == null ? 0 : recordData.length;
						numRecords += l;
						if (l > 0) {
							bos.write(recordData);
						}
					}

					rs.closeRecordStore();
				} while (numRecords >= KeypadScreen.maxFileSize);
			} catch (Exception e) {
				// A failure after a store has been opened keeps the bytes read so far. For
				// example, a last chunk of exactly maxFileSize leads to opening a missing next
				// store, and the data collected is returned.
				if (i == 0 && rs == null) {
					continue;
				}
			}
			break;
		}

		data = bos.toByteArray();
		return data;
	}

	/**
	 * Removes only the store with this exact name; stores named name-1 and later are left in
	 * place.
	 */
	public static boolean deleteRecords(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads from the last byte to the first, and adding 256 undoes sign extension: bytes {0x2C,
	 * 0x01} give 1, then 256 + 44 = 300.
	 */
	public static int readIntLE(byte buf[], int start, int len) {
		if (len > 4) {
			return -1;
		} else {
			int res = 0;
			int i = start + len - 1;
			for (; i >= start;) {
				int nTmp = res << 8;
				if (buf[i] < 0) {
					nTmp += 256;
				}
				res = nTmp + buf[i--];
			}

			return res;
		}
	}

	/**
	 * Writes the low len bytes, lowest first; a len above 4 writes nothing.
	 */
	public static void writeIntLE(int value, byte buf[], int start, int len) {
		if (len > 4)
			return;
		byte b[] = new byte[4];
		b[0] = (byte) value;
		b[1] = (byte) (value >> 8);
		b[2] = (byte) (value >> 16);
		b[3] = (byte) (value >> 24);
		for (int i = 0; i < len; i++) {
			buf[start + i] = b[i];
		}
	}

	public static void writeSizedInt(OutputStream out, int value, int size)
			throws Exception {
		writeIntLE(value, intBytes, 0, size);
		out.write(intBytes, 0, size);
	}

	/**
	 * A null string is written as length 0, and each char takes 2 bytes.
	 */
	public static void writeString(OutputStream out, String str)
			throws Exception {
		int len = 0;
		if (str != null)
			len = str.length();
		SaveFile.writeSizedInt(out, len, 2);
		for (int i = 0; i < len; i++) {
			int ch = str.charAt(i);
			if (ch < 0)
				ch += 32768;
			SaveFile.writeSizedInt(out, ch, 2);
		}
	}

	public static int readSizedInt(InputStream in, int size) throws Exception {
		in.read(intBytes, 0, size);
		return readIntLE(intBytes, 0, size);
	}

	/**
	 * When nChars is 0, this returns null, so an empty string comes back as null.
	 */
	public static String readChars(byte buf[], int offset, int nChars)
			throws Exception {
		if (nChars <= 0)
			return null;
		if (charBuf.length < nChars) {
			charBuf = new char[nChars];
		}
		for (int i = 0; i < nChars; i++) {
			int ch = readIntLE(buf, offset, 2);
			offset += 2;
			charBuf[i] = (char) ch;
		}

		return new String(charBuf, 0, nChars);
	}

	public static String readString(byte buf[], int offset) throws Exception {
		int nChars = readIntLE(buf, offset, 2);
		offset += 2;
		return readChars(buf, offset, nChars);
	}

	private static String readCharsFrom(InputStream in, int nChars)
			throws Exception {
		if (nChars <= 0)
			return null;
		if (charBuf.length < nChars) {
			charBuf = new char[nChars];
		}
		for (int i = 0; i < nChars; i++) {
			int ch = readSizedInt(in, 2);
			charBuf[i] = (char) ch;
		}

		return new String(charBuf, 0, nChars);
	}

	/**
	 * Reverses writeString(OutputStream, String) for stream input.
	 */
	public static String readString(InputStream in) throws Exception {
		int nChars = SaveFile.readSizedInt(in, 2);
		return readCharsFrom(in, nChars);
	}

	/**
	 * The 2-byte prefix is followed by the raw bytes; readBytes returns null when the prefix is 0.
	 */
	public static void writeBytes(OutputStream out, byte bytes[])
			throws Exception {
		int len = bytes == null ? 0 : bytes.length;
		SaveFile.writeSizedInt(out, len, 2);
		if (len > 0)
			out.write(bytes, 0, len);
	}

	public static byte[] readBytes(InputStream in) throws Exception {
		int len = SaveFile.readSizedInt(in, 2);
		byte data[] = null;
		if (len > 0) {
			data = new byte[len];
			in.read(data, 0, len);
		}
		return data;
	}

	/**
	 * Keeps the text before the first NUL character, or the whole string if it has none.
	 */
	public static String trimAtNull(String s) {
		if (s == null) {
			return null;
		} else {
			int len = s.indexOf('\0');
			if (len >= 0) {
				return s.substring(0, len);
			} else {
				return s;
			}
		}
	}
}
