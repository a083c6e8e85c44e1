/**
 * Holds a selected flag and a target element, starting false and null, each set independently.
 */
public class SelectionState {
	private boolean selected;
	private Element target;
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public Element getTarget() {
		return target;
	}
	
	public void setTarget(Element target) {
		this.target = target;
	}
}
