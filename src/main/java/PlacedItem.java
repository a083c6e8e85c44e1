/**
 * Records a float with the viewport origin x and y taken when it was placed.
 */
class PlacedItem {
	private Element item;
	private int x;
	private int y;
	
	public PlacedItem(Element item, int x, int y) {
		this.item = item;
		this.x = x;
		this.y = y;
	}

	public Element getItem() {
		return item;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
