package unnamed;

/**
 * A small non-negative big integer for the RSA public-key step: magnitude in 32-bit words,
 * least significant first.
 */
public final class RsaKeyParam {

	private int[] mag;

	/** From a big-endian magnitude; signum 1 (the only sign used). */
	public RsaKeyParam(int signum, byte[] magnitude) {
		// One word more than the bytes need, so the top word is always zero; toByteArray relies on
		// it. Example: 5 bytes give 2 + 1 = 3 words, and a 4-byte value with its top bit set still
		// has a word to read for its leading 0 byte.
		this.mag = new int[(magnitude.length + 3) / 4 + 1];
		for (int i = 0; i < magnitude.length; i++) {
			int bytePos = magnitude.length - 1 - i;
			// Byte i counted from the end goes to word i / 4 at shift 8 * (i % 4). Example: {01 02
			// 03 04 05} gives mag[0] = 0x02030405 and mag[1] = 0x01.
			this.mag[i / 4] |= (magnitude[bytePos] & 0xff) << (8 * (i % 4));
		}
	}

	/** From a big-endian, non-negative value. */
	public RsaKeyParam(byte[] value) {
		this(1, value);
	}

	private RsaKeyParam(int[] mag) {
		this.mag = mag;
	}

	public final int bitLength() {
		for (int i = this.mag.length - 1; i >= 0; i--)
			if (this.mag[i] != 0)
				return i * 32 + 32 - Integer.numberOfLeadingZeros(this.mag[i]);
		return 0;
	}

	private boolean testBit(int n) {
		return (this.mag[n / 32] >>> (n % 32) & 1) != 0;
	}

	private static int[] multiply(int[] a, int[] b) {
		int[] r = new int[a.length + b.length];
		for (int i = 0; i < a.length; i++) {
			long carry = 0;
			for (int j = 0; j < b.length; j++) {
				// The largest possible t is (2^32-1)^2 + 2(2^32-1) = 2^64-1, so it fits unsigned
				// in a long, and >>> takes the carry without sign.
				long t = (a[i] & 0xffffffffL) * (b[j] & 0xffffffffL) + (r[i + j] & 0xffffffffL) + carry;
				r[i + j] = (int) t;
				carry = t >>> 32;
			}
			// Earlier rows have only written up to r[i + b.length - 1], so this word is assigned,
			// not added to.
			r[i + b.length] = (int) carry;
		}
		return r;
	}

	private static int compare(int[] a, int[] m) {
		for (int i = a.length - 1; i >= 0; i--) {
			long x = a[i] & 0xffffffffL, y = i < m.length ? m[i] & 0xffffffffL : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	/** a mod m, bit by bit: shift the remainder left, bring in the next bit, subtract m when it fits. */
	private static int[] mod(int[] a, int[] m) {
		// One word longer than m, so the left shift of a remainder below m cannot lose its top
		// bit.
		int[] r = new int[m.length + 1];
		for (int n = a.length * 32 - 1; n >= 0; n--) {
			for (int i = r.length - 1; i > 0; i--)
				r[i] = r[i] << 1 | r[i - 1] >>> 31;
			r[0] = r[0] << 1 | (a[n / 32] >>> (n % 32) & 1);
			// The remainder is below 2m here, so one subtraction is enough.
			if (compare(r, m) >= 0) {
				long borrow = 0;
				for (int i = 0; i < r.length; i++) {
					long t = (r[i] & 0xffffffffL) - (i < m.length ? m[i] & 0xffffffffL : 0) - borrow;
					r[i] = (int) t;
					borrow = t < 0 ? 1 : 0;
				}
			}
		}
		return r;
	}

	public final RsaKeyParam modPow(RsaKeyParam exponent, RsaKeyParam modulus) {
		// This is 1 for a modulus above 1 and 0 when it is 1. An exponent of 0 leaves it as the
		// result.
		int[] result = mod(new int[] { 1 }, modulus.mag);
		int[] base = mod(this.mag, modulus.mag);
		for (int n = exponent.bitLength() - 1; n >= 0; n--) {
			result = mod(multiply(result, result), modulus.mag);
			if (exponent.testBit(n))
				result = mod(multiply(result, base), modulus.mag);
		}
		return new RsaKeyParam(result);
	}

	/** Big-endian two's-complement bytes: a leading 0 byte when the top bit is set. */
	public final byte[] toByteArray() {
		// Example: a 2048-bit value gives 257 bytes with a leading 0. Zero gives the single byte
		// 0.
		int len = bitLength() / 8 + 1;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++)
			out[len - 1 - i] = (byte) (this.mag[i / 4] >>> (8 * (i % 4)));
		return out;
	}
}
