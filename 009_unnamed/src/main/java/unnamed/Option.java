package unnamed;

/* keyed entry with two flags and attached data.
 */
public final class Option {
	public int key;
	public boolean visible;
	public boolean enabled;
	
	public Object[] data;
	
	public Option(int key, boolean visible, boolean enabled, Object[] data) {
		this.key=key;
		this.visible=visible;
		this.enabled=enabled;
		this.data=data;
	}
	
	// hashed and compared by key only
	public final int hashCode() {
		return key;
	}
	
	public final boolean equals(Object o) {
		if(o instanceof Option) {
			Option other=(Option)o;
			if(other.key==key){
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
}
