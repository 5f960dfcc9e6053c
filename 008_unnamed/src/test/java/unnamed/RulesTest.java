/*
 * Checks the byte-level pieces with no MIDlet running: hand-built tables through
 * CompressedTable.parse, row merging, and RsaKeyParam, RsaCipher and DesKeyHolder compared with
 * java.math.BigInteger and the JDK's DESede cipher. Tables are built with Client.table and the str
 * helper, so their layout is the one the decoder reads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import stubs.quote.QuoteServer;

/** Table decoding and the RSA/DES steps, without the MIDlet. */
public class RulesTest {

	/**
	 * Writes a 2-byte little-endian length, then each char as 2 bytes, so a string takes 2 + 2 per
	 * char.
	 */
	static byte[] str(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Client.le(b, s.length(), 2);
		for (int i = 0; i < s.length(); i++)
			Client.le(b, s.charAt(i), 2);
		return b.toByteArray();
	}

	@Test
	public void textTableReadsHeadingsCellsAndColours() throws Exception {
		ByteArrayOutputStream t = new ByteArrayOutputStream(), d = new ByteArrayOutputStream();
		t.write(str("代码"));
		t.write(str("价"));
		// Two rows of two cells, each a 4-byte colour then a string, alternating white and red.
		String[] cells = { "600000", "9.46", "000001", "14.77" };
		for (int i = 0; i < cells.length; i++) {
			Client.le(d, i % 2 == 0 ? 0xffffff : 0xff0000, 4);
			d.write(str(cells[i]));
		}
		// The column entries are zeros, which a text table does not use; the first byte becomes 1
		// because table writes format 2.
		byte[] table = Client.table(0, 2, new int[][] { { 0, 0 }, { 0, 0 } }, t.toByteArray(), d.toByteArray());
		table[0] = 1;
		byte[] packet = new byte[table.length + 16];
		System.arraycopy(table, 0, packet, 16, table.length);
		CompressedTable page = new CompressedTable();
		// parse copies from offset 16 on, so it returns exactly the table's length.
		assertEquals(table.length, page.parse(packet, 16));
		assertEquals("价", page.headers[1]);
		assertEquals(2, page.maxIndex);
		assertEquals("000001", page.cells[1][0]);
		assertEquals("14.77", page.cells[1][1]);
		assertEquals(0xff0000, page.cellColors[1][1]);
		// Four bytes are shorter than the 24-byte header, so parse returns 0.
		assertEquals(0, new CompressedTable().parse(new byte[] { 9, 0, 0, 0 }, 0));
	}

	@Test
	public void klineTableScalesPackedPrices() throws Exception {
		CompressedTable k = Client.kline(77, new long[][] { { 20260105, 99500, 102300, 98800, 102200, 61165 },
				{ 20260106, 101500, 103900, 101100, -1, 53970 } });
		assertEquals(2, k.rowCount);
		assertEquals(77, k.dataId);
		assertEquals(2, k.scale);
		// Parsed rows are not in build order: column 0 holds the volume, 1 the date, and 2 to 5
		// open, high, low and close.
		assertEquals(20260106, k.records[1][1]);
		assertEquals(99500, k.records[0][2]);
		assertEquals(102300, k.records[0][3]);
		assertEquals(98800, k.records[0][4]);
		assertEquals(61165, k.records[0][0]);
		// a missing close takes the previous one
		assertEquals(102200, k.records[1][5]);
	}

	@Test
	public void compressedTableIsExpandedColumnByColumn() throws Exception {
		// three one-byte columns, three rows, stored column after column as literals
		byte[] stream = { 0, 1, 2, 3, 10, 20, 30, 7, 8, 9 };
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		// The data is the stream's length as 4 bytes, four more bytes, then the stream.
		Client.le(d, stream.length, 4);
		d.write(new byte[] { 0, 0, 0, 9 });
		d.write(stream);
		CompressedTable c = new CompressedTable();
		c.parse(Client.table(3, 3, new int[][] { { 0x200d, 1 }, { 0x2001, 1 }, { 0x200a, 1 } }, new byte[0], d.toByteArray()), 0);
		assertEquals(3, c.rowCount);
		// records[0] reads 1, 10 and 7, and records[2] reads 3, 30 and 9.
		assertEquals(1, c.records[0][0]);
		assertEquals(10, c.records[0][1]);
		assertEquals(7, c.records[0][2]);
		assertEquals(3, c.records[2][0]);
		assertEquals(30, c.records[2][1]);
		assertEquals(9, c.records[2][2]);
	}

	@Test
	public void mergeAppendsEachNewerRowOnce() throws Exception {
		// The shown table has dates 0 to 2 and the update has 2 to 4, so the overlapping bar is
		// skipped and mergeRows appends 2 rows, leaving five dates in order.
		long[][] bars = new long[5][];
		for (int i = 0; i < bars.length; i++)
			bars[i] = new long[] { 20260105 + i, 100000, 100000, 100000, 100000 + i, 100 };
		CompressedTable shown = Client.kline(1, java.util.Arrays.copyOf(bars, 3));
		assertEquals(2, shown.mergeRows(Client.kline(1, java.util.Arrays.copyOfRange(bars, 2, 5))));
		assertEquals(5, shown.rowCount);
		for (int i = 0; i < bars.length; i++)
			assertEquals(20260105 + i, shown.records[i][1]);
	}

	@Test
	public void bigIntegerStepsMatchJava() {
		// A fixed seed repeats the 20 cases; setBit(511) keeps the modulus at 512 bits, and a
		// 500-bit x stays below it.
		Random r = new Random(8);
		for (int i = 0; i < 20; i++) {
			BigInteger m = new BigInteger(512, r).setBit(511), e = new BigInteger(17, r), x = new BigInteger(500, r);
			RsaKeyParam p = new RsaKeyParam(1, x.toByteArray()).modPow(new RsaKeyParam(e.toByteArray()), new RsaKeyParam(1, m.toByteArray()));
			assertEquals(x.modPow(e, m), new BigInteger(p.toByteArray()));
		}
		// 2 to the 511 needs 512 bits.
		assertEquals(512, new RsaKeyParam(1, BigInteger.ONE.shiftLeft(511).toByteArray()).bitLength());
	}

	@Test
	public void rsaBlockOpensWithTheServersPrivateKey() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(QuoteServer.class.getResourceAsStream("quotes.txt"), "UTF-8"));
		String[] rsa = null;
		for (String line; (line = in.readLine()) != null;)
			if (line.startsWith("rsa|"))
				rsa = line.split("\\|");
		BigInteger n = new BigInteger(rsa[1], 16), d = new BigInteger(rsa[2], 16);
		RsaCipher cipher = new RsaCipher();
		// A 512-bit modulus gives 64-byte blocks; the exponent bytes 1, 0, 1 are 65537.
		cipher.init(true, new RsaKeyParam(1, n.toByteArray()), new RsaKeyParam(new byte[] { 1, 0, 1 }));
		byte[] body = "code=600000\r\n".getBytes("UTF-8");
		byte[] sealed = cipher.encrypt(body, 0, body.length);
		assertEquals(64, sealed.length);
		// Opened with the private exponent, the block has PKCS#1 type 2 padding: BigInteger drops
		// the leading zero, leaving 2 first and a zero byte just before the message.
		byte[] block = new BigInteger(1, sealed).modPow(d, n).toByteArray();
		assertEquals(2, block[0]);
		assertEquals(0, block[block.length - body.length - 1]);
		assertEquals("code=600000\r\n", new String(block, block.length - body.length, body.length, "UTF-8"));
		// 60 bytes leave too little room for that padding in a 64-byte block, so encrypt returns
		// null.
		assertNull(cipher.encrypt(new byte[60], 0, 60));
	}

	@Test
	public void desIsTwoKeyTripleDesInPlace() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("ISO-8859-1");
		byte[] data = "sixteen bytes!!!tail".getBytes("ISO-8859-1");
		byte[] copy = data.clone();
		DesKeyHolder des = new DesKeyHolder(key);
		des.update(data, 0, data.length, true);
		// The JDK check builds the 24-byte key K1 K2 K1 from the 16 bytes, which is two-key triple
		// DES in ECB mode.
		byte[] k24 = new byte[24];
		System.arraycopy(key, 0, k24, 0, 16);
		System.arraycopy(key, 0, k24, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		assertArrayEquals(c.doFinal(copy, 0, 16), java.util.Arrays.copyOf(data, 16));
		// Only whole 8-byte blocks change, so the 4-byte tail stays as it was, and crypt with
		// false restores the original in place.
		assertEquals("tail", new String(data, 16, 4, "ISO-8859-1"));
		des.crypt(data, 0, data.length, false);
		assertArrayEquals(copy, data);
	}
}
