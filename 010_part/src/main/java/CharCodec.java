// 字符编解码：每个字符以低字节在前、高字节在后的两个字节表示
public final class CharCodec {
	public static final String decode(byte[] bytes, int count) {
		StringBuffer buf = new StringBuffer("");
		int i = 0, h, l;
		// Two bytes are consumed per character, so count must be even.
		while (i < count) {
			if ((l = bytes[i++]) < 0)
				l += 256;
			if ((h = bytes[i++]) < 0)
				h += 256;
			// E.g. bytes 0x41, 0x00 decode to 'A'. Negative bytes are first shifted into 0..255.
			buf.append((char) (l + (h << 8)));
		}
		return buf.toString();
	}

	public static final String decode(byte[] bytes) {
		return decode(bytes, bytes.length);
	}

	public static final byte[] encode(String name) {
		int length = name.length();
		byte[] undecoded = new byte[length << 1];
		int i = 0, j = 0;
		while (i < length) {
			char c = name.charAt(i++);
			undecoded[j++] = (byte) (c & 0x00FF);
			// 'A' (0x0041) encodes as 0x41 then 0x00, the same order decode expects.
			undecoded[j++] = (byte) (c >> 8);
		}
		return undecoded;
	}
}
