package unnamed;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The session's 16-byte triple-DES key (two-key EDE), kept in record "DesKey". Bodies are
 * processed in whole 8-byte blocks, in place.
 */
public final class DesKeyHolder {

	public byte[] key;

	public DesKeyHolder(byte[] key) {
		load(key);
	}

	public final void load(byte[] data) {
		// Keeps a private copy of the first 16 bytes. Shorter data throws, and extra bytes are
		// ignored.
		this.key = new byte[16];
		System.arraycopy(data, 0, this.key, 0, 16);
	}

	/** Encrypts or decrypts buf[start..end) in place. */
	public final void crypt(byte[] buf, int start, int end, boolean encrypt) {
		// A new engine for every call; with a 16-byte key DESede runs two-key EDE.
		DESedeEngine engine = new DESedeEngine();
		engine.init(encrypt, new KeyParameter(this.key));
		// Trailing bytes short of a whole block are left unchanged, and a range under 8 bytes is
		// not touched.
		for (int i = start; i + 8 <= end; i += 8)
			engine.processBlock(buf, i, buf, i);
	}

	public final void update(byte[] buf, int offset, int length, boolean encrypt) {
		crypt(buf, offset, offset + length, encrypt);
	}
}
