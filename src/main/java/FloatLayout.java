/*
 * Places floated elements at the left or right edge of their parent and reports how much room
 * those floats take from block lines. Each float is positioned against the floats already recorded
 * on both sides, and only then is it recorded, together with the viewport origin at that moment.
 * Recorded floats are shifted by their stored origin, and the element being placed by the current
 * one, so all comparisons share one frame. getLeftWidth, getRightWidth and getFloatHeight then
 * answer how far floats reach into a block's band.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FloatLayout {
	private List leftItems = new ArrayList();
	private List rightItems = new ArrayList();
	private Container container;

	/**
	 * Side 1 is left and 2 is right; an item floated neither way is ignored.
	 */
	public void placeFloat(TextContext context, ElementListener listener, Viewport viewport, Element item) {
		if (item.getStyle().isFloatLeft()) {
			positionFloat(context, viewport, item, 1);
			addFloat(item, listener, viewport, 1);
		}
		else if (item.getStyle().isFloatRight()) {
			positionFloat(context, viewport, item, 2);
			addFloat(item, listener, viewport, 2);
		}
	}
	
	/**
	 * Each clear only ever moves the container down, below the lowest float on that side.
	 */
	public void layoutFloats(RenderContext context, Viewport viewport,  Container container) {
		if (container.getStyle().isClearLeft()) {
			clearFloatsBelow(context, viewport, container, floatsOnSide(1));
		}

		if (container.getStyle().isClearRight()) {
			clearFloatsBelow(context, viewport, container, floatsOnSide(2));
		}
	}
	
	private void addFloat(Element item, ElementListener listener, Viewport viewport, int align) {
		Point p = viewport.getOrigin();
		floatsOnSide(align).add(new PlacedItem(item, p.x, p.y));
		listener.onPlaced(item, viewport);
		item.getFloatHolder().setFloatLayout(this);
		item.reflow();
		item.revalidate();
	}
	
	/**
	 * Starts at the edge, drops to the top of the latest opposite float, then sits beside the
	 * latest same-side float; overflow or collision sends it back to the edge and below the
	 * blocking floats. Every float must be a Container for the casts to succeed.
	 */
	private void positionFloat(RenderContext context, Viewport viewport, Element item, int align) {
		placeAtSideEdge(item, align);
		moveBelowPrevious(context, viewport, item, align);
		alignToPrevious(context, viewport, item, align);
		
		// Rectangle.intersects ignores shared edges, so a float placed flush against its neighbour
		// does not count as colliding.
		if (!fitsHorizontally(item) || overlapsAny(context, viewport, item, floatsOnSide(align))) {
			placeAtSideEdge(item, align);
			pushContainerDown(context, viewport, (Container)item, floatsOnSide(align));
		}
		
		if (overlapsAny(context, viewport, item, oppositeSide(align))) {
			placeAtSideEdge(item, align);
			pushContainerDown(context, viewport, (Container)item, floatsOnSide(align));
			pushContainerDown(context, viewport, (Container)item, oppositeSide(align));
		}
		
		// Clear on the float's own side sends it back to the edge and below all floats on its
		// side.
		if (item.getStyle().isFloated()) {
			if (item.getStyle().isClearLeft() && align == 1) {
				placeAtSideEdge(item, 1);
				pushContainerDown(context, viewport, (Container)item, floatsOnSide(align));
			}
			else if (item.getStyle().isClearRight() && align == 2) {
				placeAtSideEdge(item, 2);
				pushContainerDown(context, viewport, (Container)item, floatsOnSide(align));
			}
		}
	}
	
	// side 1 is left, side 2 is right
	private List floatsOnSide(int side) {
		return side == 1 ? leftItems : rightItems;
	}
	
	private List oppositeSide(int side) {
		return side == 1 ? rightItems : leftItems;
	}
	
	/**
	 * Only the last float on the item's side counts: an item above it drops to its top, and one
	 * whose top then lies within its height goes beside it. Example: a left float at x 0 with
	 * width 100 puts the item at x 100; a right float at x 400 with an item 150 wide gives x 250.
	 */
	private void alignToPrevious(RenderContext context, Viewport viewport, Element item, int align) {
		List floats = floatsOnSide(align);
		if (floats.size() > 0) {
			Point p = viewport.getOrigin();
			
			PlacedItem placed = (PlacedItem)floats.get(floats.size()-1);
			Element floatItem = placed.getItem();
			Rectangle rect = item.getBounds(context, -p.x, -p.y);
			Rectangle floatRect = floatItem.getBounds(context, -placed.getX(), -placed.getY());
			
			boolean changed = false;
			
			if (rect.y < floatRect.y) {
				rect.translate(0, floatRect.y-rect.y);
				changed = true;
			}
			
			if (rect.y >= floatRect.y && rect.y < floatRect.y+floatRect.height) {
				changed = true;
			}
			
			if (changed) {
				if (align == 1) {
					rect.x = floatRect.x + floatItem.getWidth();
				}
				else if (align == 2) {
					rect.x = floatRect.x - item.getWidth();
				}
				
				rect.translate(p.x, p.y);
				
				item.setLeft(rect.x);
				item.setTop(rect.y);
			}
		}
	}
	
	/**
	 * Example: a container top of 30 in the shared frame and floats ending at 80 move the top to
	 * 80 plus the origin's y.
	 */
	private void clearFloatsBelow(RenderContext context, Viewport viewport, Container container, List floatList) {
		if (floatList.size() == 0) {
			return;
		}
		
		Point p = viewport.getOrigin();
		Rectangle rect = container.getBoundsAt(container.getX()-p.x, container.getY()-p.y,context);
		int bottomMost = maxBottom(context, floatList);
		
		if (rect.y < bottomMost) {
			rect.y = bottomMost;
			rect.translate(p.x, p.y);
			// setTop takes the top edge, so the container starts at the floats' bottom.
			container.setTop(rect.y);
		}
	}

	/**
	 * Lowers the item only to the top of the opposite float, not below it, so the two can sit side
	 * by side.
	 */
	private void moveBelowPrevious(RenderContext context, Viewport viewport, Element item, int align) {
		List floats = oppositeSide(align);
		if (floats.size() > 0) {
			Point p = viewport.getOrigin();
			
			PlacedItem placed = (PlacedItem)floats.get(floats.size()-1);
			Rectangle rect = item.getBounds(context, -p.x, -p.y);
			Rectangle floatRect = placed.getItem().getBounds(context, -placed.getX(), -placed.getY());
			
			if (rect.y < floatRect.y) {
				rect.translate(0, floatRect.y-rect.y);
				rect.translate(p.x, p.y);
				item.setTop(rect.y);
			}
		}
	}
	
	/**
	 * Example: content width 600 and item width 150 put a right float at 450; other align values
	 * do nothing.
	 */
	private void placeAtSideEdge(Element item, int align) {
		if (align == 1) {
			item.setLeft(0);
		}
		else if (align == 2) {
			item.setLeft(item.getParent().getContentWidth()-item.getWidth());
		}
	}
	
	/**
	 * Uses the raw x; with content width 600, x 450 and width 150 fits, x 460 does not.
	 */
	private boolean fitsHorizontally(Element item) {
		int left = item.getX();
		int right = left + item.getWidth();
		
		return left >= 0 && right <= item.getParent().getContentWidth();
	}
	
	/**
	 * Starts at 0, so an empty list gives 0.
	 */
	private int maxBottom(RenderContext context, List list) {
		int max = 0;
		
		for (Iterator i=list.iterator(); i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			Rectangle neighborRect = placed.getItem().getBounds(context, -placed.getX(), -placed.getY());
			if (neighborRect.y+neighborRect.height > max) {
				max = neighborRect.y+neighborRect.height;
			}
		}
		
		return max;
	}
	
	/**
	 * Negative once y is below every float.
	 */
	public int getRemainingHeight(RenderContext context, int y) {
		int leftBottom = maxBottom(context, floatsOnSide(1));
		int rightBottom = maxBottom(context, floatsOnSide(2));
		
		return Math.max(leftBottom, rightBottom)-y;
	}

	private boolean overlapsAny(RenderContext context, Viewport viewport, Element item, List list) {
		Point p = viewport.getOrigin();
		Rectangle rect = item.getBounds(context, -p.x, -p.y);
		
		for (Iterator i=list.iterator(); i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			Rectangle neighborRect = placed.getItem().getBounds(context, -placed.getX(), -placed.getY());
			if (neighborRect.intersects(rect)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Example: origin y 100 and item y 130 give a top of 30 in the shared frame; floats ending at
	 * 80 move the item down by 50, to 180.
	 */
	private void pushContainerDown(RenderContext context, Viewport viewport, Container item, List list) {
		if (list.size() == 0) {
			return;
		}
		
		Point p = viewport.getOrigin();
		
		int curTop = item.getY()-p.y;
		int max = maxBottom(context, list);
		
		if (max-curTop > 0) {
			item.setTop(item.getY()+(max-curTop));
		}
	}

	public void removeFloat(Element item) {
		removeFrom(item, floatsOnSide(1));
		removeFrom(item, floatsOnSide(2));
	}

	/**
	 * Drops every entry for the item, clearing its float holder each time; removing through the
	 * iterator avoids a ConcurrentModificationException.
	 */
	private void removeFrom(Element item, List list) {
		for (Iterator i=list.iterator(); i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			if (placed.getItem().equals(item)) {
				i.remove();
				item.getFloatHolder().setFloatLayout(null);
			}
		}
	}
	
	public void refreshAll() {
		refreshList(floatsOnSide(1));
		refreshList(floatsOnSide(2));
	}
	
	private void refreshList(List list) {
		for (Iterator i=list.iterator();i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			placed.getItem().reflow();
			placed.getItem().revalidate();
		}
	}

	/**
	 * Sizing mode 0 swaps in the style's computed height, truncated to int; other modes keep the
	 * bounds height.
	 */
	private void adjustHeight(RenderContext context, Container container, Rectangle blockRect) {
		if (container.getSizingMode() == 0) {
			blockRect.height = (int)container.getStyle().computeHeight(context);
		}
	}

	/**
	 * Gives 0 when no float on either side overlaps the block.
	 */
	public int getFloatHeight(RenderContext context, Viewport viewport, Block item, int width) {
		OverlapResult leftInfo = findNearestFloat(context, viewport, item, width, leftItems, 1);
		OverlapResult rightInfo = findNearestFloat(context, viewport, item, width, rightItems, 2);

		int leftBottom=0;
		if (leftInfo.getItem() != null) {
			leftBottom = bottomOf(context, item, leftInfo);
		}
		
		int rightBottom=0;
		if (rightInfo.getItem() != null) {
			rightBottom = bottomOf(context, item, rightInfo);
		}
		
		return Math.max(leftBottom, rightBottom);
	}

	/**
	 * Distance from the block's top to the float's bottom: a float at y 40 with height 60, and the
	 * block at offset y 70, gives 30.
	 */
	private int bottomOf(RenderContext context, Block item, OverlapResult info) {
		Element floatItem = info.getItem();
		Rectangle rect = floatItem.getBoundsAt(floatItem.getOffsetX(), floatItem.getOffsetY(), context);
		return rect.y+rect.height-item.getOffsetY();
	}

	public int getLeftWidth(RenderContext context, Viewport viewport, Block item, int width) {
		return findNearestFloat(context, viewport, item, width, leftItems, 1).getWidth();
	}
	
	public int getRightWidth(RenderContext context, Viewport viewport, Block item, int width) {
		return findNearestFloat(context, viewport, item, width, rightItems, 2).getWidth();
	}
	
	/**
	 * Keeps the innermost edge reached by floats that meet the block's band of the given width;
	 * the returned float is the last one met in list order, not necessarily the one that set the
	 * edge. Example: band x 0, width 500; a left float ending at 120 gives 120, and a right float
	 * starting at 380 also gives 120.
	 */
	private OverlapResult findNearestFloat(RenderContext context, Viewport viewport, Block text, int width, List list, int align) {
		if (list.size() == 0) {
			return new OverlapResult(null, 0);
		}
		
		Point p = viewport.getOrigin();
		Rectangle textRect = text.getBounds(context, -p.x, -p.y);
		textRect.width = width;
		
		int edge = align == 1 ? textRect.x : textRect.x+textRect.width;
		adjustHeight(context, text, textRect);
		
		Element floatItem = null;
		for (int i=0; i<list.size(); i++) {
			PlacedItem placed = (PlacedItem)list.get(i);
			Rectangle floatRect = placed.getItem().getBounds(context, -placed.getX(), -placed.getY());
			
			if (textRect.intersects(floatRect)) {
				if (align == 1 && floatRect.x+floatRect.width > edge) {
					edge = floatRect.x+floatRect.width;
				}
				else if (align == 2 && floatRect.x < edge) {
					edge = floatRect.x;
				}
				floatItem = placed.getItem();
			}
		}
		
		if (align == 1) {
			return new OverlapResult(floatItem, edge-textRect.x);
		}
		
		return new OverlapResult(floatItem, (textRect.x + textRect.width) - edge);
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Container getContainer() {
		return container;
	}
	
	/**
	 * Elements not floated left are looked up on the right side; returns the stored origin, or
	 * null if the element is absent.
	 */
	public Point getPosition(Element element) {
		Point p = findPosition(element, element.getStyle().isFloatLeft() ?
				floatsOnSide(1) :
				floatsOnSide(2));
		return p;
	}

	private Point findPosition(Element item, List list) {
		for (Iterator i=list.iterator(); i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			if (placed.getItem().equals(item)) {
				return new Point(placed.getX(), placed.getY());
			}
		}
		
		return null;
	}

	/**
	 * Shifts each float by the container's offset minus its stored origin, again on every call;
	 * setContainer must come first, and each float must be a Container.
	 */
	private void notifyList(PositionListener listener, List list) {
		for (Iterator i=list.iterator(); i.hasNext();) {
			PlacedItem placed = (PlacedItem)i.next();
			Element floatItem = placed.getItem();

			floatItem.setX(floatItem.getX() + getContainer().getOffsetX() - placed.getX());
			floatItem.setY(floatItem.getY() + getContainer().getOffsetY() - placed.getY());
			
			listener.onContainerSet((Container)floatItem);
		}		
	}

	public void notifyListeners(PositionListener listener) {
		notifyList(listener, floatsOnSide(1));
		notifyList(listener, floatsOnSide(2));
	}
}
