/*
 * Holds a list of two-short key pairs and one shared value array; find returns that whole array
 * when any pair matches both numbers, and null otherwise.
 */
package unnamed;

public final class LookupTable {
	private Object[] keys;
	private Object[] values;

	public LookupTable(Object[] keys, Object[] values) {
		this.keys = keys;
		this.values = values;
	}

	public final Object[] find(int first, int second) {
		for(int i = 0; i < this.keys.length; ++i) {
			short[] pair;
			if ((pair = (short[])this.keys[i])[0] == first && pair[1] == second) {
				return this.values;
			}
		}

		return null;
	}
}
