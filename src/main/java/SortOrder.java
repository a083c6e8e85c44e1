/**
 * Orders SortOrder objects by the key each one's mode selects from its target, and leaves the
 * ranking to SortTarget.pickKey; equals and hashCode use the same target and mode.
 */
public class SortOrder implements Comparable {
	private SortTarget target;
	private int mode;
	
	public SortOrder(SortTarget target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	public SortTarget getTarget() {
		return target;
	}

	public int getMode() {
		return mode;
	}
	
	@Override
	public int compareTo(Object o) {
		SortOrder other = (SortOrder)o;
		SortKey key1 = null, key2 = null;
		
		// Modes 1, 2, 4 and 8 each pick one key; any other mode leaves the key null.
		switch (mode) {
		case 1:
			key1 = target.getKeyBit1();
			break;
		case 2:
			key1 = target.getKeyBit2();
			break;
		case 4:
			key1 = target.getKeyBit4();
			break;
		case 8:
			key1 = target.getKeyBit8();
			break;
		}
		
		switch(other.mode) {
		case 1:
			key2 = other.target.getKeyBit1();
			break;
		case 2:
			key2 = other.target.getKeyBit2();
			break;
		case 4:
			key2 = other.target.getKeyBit4();
			break;
		case 8:
			key2 = other.target.getKeyBit8();
			break;
		}
		
		// Returns 0 when no key is picked, 1 when this order's key is the one picked, compared by
		// identity, and -1 otherwise.
		SortKey head = SortTarget.pickKey(key1, key2, true);
		
		if (head == null) {
			return 0;
		}
		
		return head == key1? 1 : -1; 
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} 
		
		if (! (o instanceof SortOrder)) {
			return false;
		}
		
		SortOrder other = (SortOrder)o;
		
		if (mode != other.mode) {
			return false;
		}
		
		if (!target.equals(other.target)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Equal orders share target and mode, so they get equal hashes.
		int x = 31;
		x = x * target.hashCode();
		x += mode;
		return x;
	}
}
