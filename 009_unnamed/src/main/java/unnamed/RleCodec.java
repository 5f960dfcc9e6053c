package unnamed;

public final class RleCodec {
	private static byte escapeByte = 126;
	private static int bufferSize = 20480;
	
	/* an escape byte is followed by a count and the
	 * byte to repeat that many times.
	 */
	
	public static byte[] compress(byte[] data) {
		// Output is never longer than three times the input plus ten bytes, since an escape
		// byte may be written as a three-byte literal.
		byte[] buf=new byte[data.length*3+10];
		
		int bLen=0;
		for(int i=0; i<data.length; i++) {
			int runLen;
			
			// count consecutive bytes
			for(runLen=i; runLen<data.length; runLen++) {
				// A run stops at a different byte or once it passes escapeByte plus one bytes,
				// which keeps the stored count within a signed byte.
				if(data[runLen]!=data[i] || runLen-i>escapeByte) {
					runLen++;
					break;
				}
			}
			// The byte casts wrap counts above 127, and the extra decrement discards the index
			// bump from the break above.
			runLen=(byte) (runLen-i);
			runLen=(byte) (runLen-1);
			
			// Runs of four or fewer stay literal, since an escape triple would not save space.
			if (runLen>3) {
				buf[bLen++]=escapeByte;
				buf[bLen++]=((byte)runLen);
				buf[bLen++]=data[i];
				
				i+=runLen-1;
			} else if(data[i]==escapeByte) {
				buf[bLen++]=escapeByte;
				buf[bLen++]=1;
				buf[bLen++]=escapeByte;
			} else {
				buf[bLen++]=data[i];
			}
			
		}
		
		byte[] fin=new byte[bLen];
		System.arraycopy(buf,0,fin,0,bLen);
		
		return fin;
	}

	public static byte[] decompress(byte[] data) {
		// Decoded output over 20480 bytes overflows this fixed buffer and throws.
		byte[] out=new byte[bufferSize];
		int c=0;
		for(int i=0; i<data.length; i++) {
			if(data[i]==escapeByte) {
				byte tile=data[i+2];
				// A negative count byte writes nothing, and a marker in the last two bytes reads
				// past the array.
				for(int j=0; j<(int)data[i+1]; j++) {
					out[c++]=tile;
				}
				i+=2;
			} else {
				out[c++]=data[i];
			}
		}
		
		byte[] fin=new byte[c];
		System.arraycopy(out, 0, fin, 0, c);
		
		return fin;
	}
	
}
