/**
 * Carries the overlapping float found, or null, and the width floats take.
 */
class OverlapResult {
	private Element floatItem;
	private int width;
	
	public OverlapResult(Element floatItem, int width) {
		this.floatItem = floatItem;
		this.width = width;
	}
	
	Element getItem() {
		return floatItem;
	}
	
	int getWidth() {
		return width;
	}
}
