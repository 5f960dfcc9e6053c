/*
 * Pads up to 53 bytes into a 64-byte block and runs it through RsaKeyParam.modPow with the
 * exponent and modulus given to init, which must be called first. encrypt builds the padded block,
 * and encodeBlock checks the block size, runs the modular step and trims or left-pads the result
 * to cipherSize.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Random;

public final class RsaCipher {
	private static final Random padRandom = new SecureRandom();
	private RsaKeyParam key;

	private RsaKeyParam exp;

	private boolean isPrivate;

	public final void init(boolean flag, RsaKeyParam key, RsaKeyParam param) {
		this.key = key;
		exp = param;
		isPrivate = flag;
	}

	/**
	 * For a 1024-bit key, (1024 + 7) / 8 is 128 bytes: private mode allows 127 and public mode
	 * allows 128, and cipherSize mirrors this.
	 */
	private int maxPlainSize() {
		int bitSize = key.bitLength();
		if(isPrivate)
			return (bitSize + 7) / 8 - 1;
		else
			return (bitSize + 7) / 8;
	}

	private int cipherSize() {
		int bitSize = key.bitLength();
		if(isPrivate)
			return (bitSize + 7) / 8;
		else
			return (bitSize + 7) / 8 - 1;
	}

	private byte[] encodeBlock(byte[] m, int offset, int length) {
		byte[] data;
		if(length > maxPlainSize() + 1)
			return null;
		if(length == maxPlainSize() + 1
				&& (m[offset] & 0x80) != 0)
			return null;
		if(offset == 0 && length == m.length)
			data = m;
		else {
			data = new byte[length];
			System.arraycopy(m, offset, data, 0, length);
		}
		RsaKeyParam num, result;
		num = new RsaKeyParam(1, data);
		result = num.modPow(exp, key);
		data = result.toByteArray();
		if(isPrivate) {

			if(data[0] == 0 && data.length > cipherSize()) {
				byte dataFixed[];
				System.arraycopy(data, 1, (dataFixed = new byte[data.length - 1]), 0, dataFixed.length);
				return dataFixed;
			}
			// A short result is left-padded with zeros to exactly cipherSize bytes.
			if(data.length < cipherSize()) {
				byte dataFixed[];
				System.arraycopy(data, 0, (dataFixed = new byte[cipherSize()]), dataFixed.length
						- data.length, data.length);
				return dataFixed;
			}
		} else {
			if(data[0] == 0) {
				byte dataFixed[];
				System.arraycopy(data, 1, (dataFixed = new byte[data.length - 1]), 0, dataFixed.length);
				return dataFixed;
			}
		}
		return data;
	}

	public final byte[] encrypt(byte[] in, int inOff, int inLen) {
		byte block[] = new byte[256];
		int inputBlockSize = inOff + inLen - inOff;
		if(inputBlockSize + 11 > 64)
			return null;
		// 64-byte block: 0x00 0x02, random nonzero padding bytes, 0x00, then the data
		block[0] = 0;
		block[1] = 2;
		int i = 2;
		// For an inLen of 20, this fills indexes 2 to 42 with values from 1 to 255, puts the zero
		// at 43 and the data at 44 to 63; 53 bytes is the most that leaves room for the 11 bytes
		// of overhead.
		for(; i < 64 - inputBlockSize - 1; i++)
			block[i] = (byte) ((padRandom.nextInt() & 0x7fffffff) % 255 + 1);

		block[i++] = 0;

		System.arraycopy(in, inOff, block, i, inputBlockSize);
		return encodeBlock(block, 0, 64);
	}
}
