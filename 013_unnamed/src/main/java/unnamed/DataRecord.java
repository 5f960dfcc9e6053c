/*
 * Plain holder pairing a short kind code, a title and raw bytes.
 */
package unnamed;

public final class DataRecord {
	public short kind;
	public java.lang.String title;
	public byte[] bytes;
}
