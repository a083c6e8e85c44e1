/*
 * Lays out a table whose children are RowBox rows over an ordered list of column tracks, each
 * track holding a size from which offsets and column indexes are derived. The layout method runs a
 * fixed sequence: measure prepares the rows and hands off to a strategy picked in setStyle, then
 * the children are laid out, the size is adjusted, the table is shifted down to fit its first
 * header, and the strategy arranges the result. During border-collapse measuring, header and
 * footer rows are laid out early to test for overflow, and pad distances are recorded for nested
 * tables. layoutWithLimits builds ContentLimits that the paint methods and applyLimits use to clip
 * the border and background to one slice and to move header and footer rows to that slice's edges,
 * until finish clears them. Helpers also find neighbouring rows and cells by column position.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Lays out a table as a list of rows over a list of column tracks.
 */
public class TableLayout extends LayoutNode {

	/**
	 * Column tracks in order; a track's start is the sum of the sizes before it, which is how
	 * offsetOfTrack and indexAtOffset convert between offsets and indexes.
	 */
	private final List<Track> tracks = new ArrayList<Track>();

	/**
	 * Indexed by track number in getCellRectangle; getColumnSizes never returns this array itself.
	 */
	private int[] columnSizes;

	/**
	 * Picked by setStyle and used by measure, layout and finish, so setStyle must run before any
	 * of them.
	 */
	private LayoutStrategy strategy;

	/**
	 * Created on the first addLine; while null, getLines reports an empty list.
	 */
	private List lines;

	/**
	 * Distance the table was pushed down by fitHeaderToParent; this class sets it nowhere else.
	 */
	private int contentOffset;

	private boolean expanded;

	/**
	 * Non-null only between layoutWithLimits and finish; while set, border and background painting
	 * is clipped to the current slice.
	 */
	private ContentLimits contentLimits;

	/**
	 * Cursor distances recorded by applyOverflowOffsets for a nested border-collapse table; the
	 * outermost table gets zero, and layoutWithLimits uses them only when one is positive.
	 */
	private int padStart;

	private int padEnd;

	@Override
	public boolean isExpanded() {

		return expanded;

	}

	/**
	 * setStyle reads this flag, so it must be set before setStyle for NestedStrategy to be chosen.
	 */
	public void setExpanded(final boolean expanded) {

		this.expanded = expanded;

	}

	@Override
	public LayoutNode copy() {

		// The copy receives only the style (and so a strategy) and the column sizes from
		// getSecondaryStyle; its tracks, lines, limits and pads keep their defaults.
		final TableLayout copy = new TableLayout();

		copy.setStyle(getStyle());
		copy.setColumnSizes(getSecondaryStyle());

		return copy;

	}

	public void addLine(final Segment line) {

		if (lines == null) {

			lines = new ArrayList<Segment>();

		}

		lines.add(line);

	}

	public List getLines() {

		// Callers never get null: with no lines they get the shared immutable empty list, and
		// otherwise the live list itself.
		return lines == null ? Collections.EMPTY_LIST : lines;

	}

	/**
	 * Returns an array with the horizontal offset of each column, for
	 * fast access where needed. A copy is returned so that it is safe
	 * to modify the values in it.
	 *
	 * @return a copy of the column offsets
	 */
	public int[] getColumnSizes() {

		return ArrayCopies.copyInts(columnSizes);

	}

	private void setColumnSizes(final int[] columnSizes) {

		this.columnSizes = columnSizes;

	}

	public int getTrackCount() {

		return tracks.size();

	}

	/**
	 * A track index outside the list makes List.get throw IndexOutOfBoundsException.
	 */
	public int getTrackSize(final int track) {

		return tracks.get(track).getSize();

	}

	/**
	 * Adds track sizes until the running total reaches offset, and caps the result at the track
	 * count. With sizes 10, 20, 30: offset 0 gives 0, 5 gives 1, 10 gives 1, 15 gives 2, and 100
	 * gives 3.
	 */
	public int indexAtOffset(final int offset) {

		int i = 0;

		for (int tempOffset = 0; tempOffset < offset && i < getTrackCount(); tempOffset +=
			getTrackSize(i), i++) {

		}

		return i;

	}

	/**
	 * Sum of the sizes of the tracks before index: with sizes 10, 20, 30, index 0 gives 0 and
	 * index 2 gives 30; an index past the count throws.
	 */
	public int offsetOfTrack(final int index) {

		int offset = 0;

		for (int i = 0; i < index; i++) {

			offset += getTrackSize(i);

		}

		return offset;

	}

	/**
	 * After appending, every child row gets the new track count as its index; each child must be a
	 * RowBox or the cast throws.
	 */
	public void addTrack(final int size) {

		final Track allocation = new Track();

		allocation.setSize(size);

		tracks.add(allocation);

		for (Iterator it = childIterator(); it.hasNext();) {

			((RowBox)it.next()).setIndex(tracks.size());

		}

	}

	/**
	 * The strategy is picked after super.setStyle so getStyle already returns the new style.
	 */
	@Override
	public void setStyle(final Style style) {

		super.setStyle(style);

		// Expanded takes precedence; otherwise a FIXED layout mode or an inline style selects
		// DefaultStrategy, and every other style selects FixedStrategy.
		if (isExpanded()) {

			strategy = new NestedStrategy(this);

		} else if (getStyle().matches(PropertyKey.LAYOUT_MODE, PropertyValue.FIXED) ||
			getStyle().isInline()) {

			strategy = new DefaultStrategy(this);

		} else {

			strategy = new FixedStrategy(this);

		}

	}

	@Override
	public void measure(final LayoutContext context) {

		// Once isDone reports true, measuring is skipped entirely; the after-children pass runs
		// only for table styles, and the node is marked dirty after the strategy's layout.
		if (!isDone()) {

			applyBeforeChildren(context);

			if (getStyle().isTable()) {

				applyAfterChildren(context);

			}

			strategy.layout(context);

			markDirty(true);

		}

	}

	/**
	 * Inserts a track of the given size at the given index; the size
	 * is taken away from the track that follows it.
	 */
	public void insertTrack(final int offset, final int size) {

		final Track allocation = new Track();

		allocation.setSize(size);

		tracks.add(offset, allocation);

		// After the insert, the track that was at offset has moved to offset + 1; a track must
		// exist there, so inserting at the end throws.
		final Track next = tracks.get(offset + 1);

		// Keeps the total width the same: sizes 30, 40 with insertTrack(1, 10) become 30, 10, 30.
		// A size larger than the next track leaves that track negative.
		next.setSize(next.getSize() - size);

		// Each row is told where the track went so it can shift its cells.
		for (Iterator it = childIterator(); it.hasNext();) {

			((RowBox)it.next()).onTrackInserted(offset);

		}

	}

	/**
	 * Adds up the horizontal space around the content. With absolute set, a margin counts only if
	 * its side is not fixed.
	 */
	public int computeOuterSize(final LayoutItem item, final boolean absolute) {

		int innerSize = 0;
		Spacing margins = getMargins(item);

		if (!absolute || !getStyle().isLeftFixed()) {

			innerSize += (int)margins.getLeft();

		}

		if (!absolute || !getStyle().isRightFixed()) {

			innerSize += (int)margins.getRight();

		}

		final Border border = getBorders(item);

		innerSize +=
			(int)border.getLeft() + (int)border.getRight();

		// Table styles skip paddings and gaps. Borders are empty for them anyway, because
		// getBorders returns Border.EMPTY.
		if (!getStyle().isTable()) {

			final Spacing paddings = getPaddings(item);
			int horizontalGap = getStyle().getHorizontalGap(item);

			// One gap before each track plus one after the last. With margins 5+5, borders 1+1,
			// paddings 2+2, gap 3 and 4 tracks: 10 + 2 + 4 + 15 = 31.
			innerSize = (int)(innerSize + (paddings.getLeft() + paddings.getRight() +
				(getTrackCount() + 1) * horizontalGap));

		}

		return innerSize;

	}

	public List getTracks() {

		return tracks;

	}

	/**
	 * Each pass calls prepareLayout before visiting the rows, and every child must be a RowBox.
	 */
	private void applyBeforeChildren(final LayoutContext context) {

		prepareLayout(context);

		for (final Iterator it = childIterator(); it.hasNext();) {

			((RowBox)it.next()).applyBeforeChildren(context);

		}

	}

	private void applyAfterChildren(final LayoutContext context) {

		prepareLayout(context);

		for (final Iterator it = childIterator(); it.hasNext();) {

			((RowBox)it.next()).applyAfterChildren(context);

		}

	}

	@Override
	protected boolean isDynamic() {

		return false;

	}

	/**
	 * Sizing comes first so that fitHeaderToParent and layoutSpan see the adjusted size; a hidden
	 * table skips span layout but is still arranged. The last step runs super.layout and records
	 * the pad distances.
	 */
	@Override
	public void layout(final LayoutContext context) {

		measure(context);

		layoutChildren(context);

		adjustSize();

		fitHeaderToParent(context);

		if (!isHidden()) {

			setExpanding(false);

			layoutSpan(context, getCurrentSize());

		}

		strategy.arrange(context);

		updateNestedTables(context);

		applyOverflowOffsets(context);

	}

	@Override
	protected void layoutCell(final LayoutContext context, final int offset,
		final Spacing paddings, final Border borders) {

		// When the content is wider than the current size plus the absolute outer size, only the
		// fixed left and right edges are placed and no normal cell layout happens.
		if (getContentSize() > getCurrentSize() + computeOuterSize(context, true)) {

			// The content does not fit: only the fixed edges are laid out.

			if (getStyle().isLeftFixed()) {

				layoutEdge((LayoutItem)context, 0);

			}

			if (getStyle().isRightFixed()) {

				placeEdge(context, 0);

			}

		} else {

			super.layoutCell(context, offset, paddings, borders);

		}

	}

	/**
	 * Outside border-collapse measuring, this method only calls super.layout.
	 */
	private void applyOverflowOffsets(final LayoutContext context) {

		final boolean measuring
			= context.isMeasuring() && getStyle().isBorderCollapse();

		int absoluteLayoutX = 0;
		int absoluteLayoutY = 0;

		if (measuring) {

			absoluteLayoutX = context.getCursorX();
			absoluteLayoutY = context.getCursorY();

			// Moves the cursor past the padding, border and one vertical gap before the children
			// are laid out; both positions are saved first so they can be restored.
			context.setCursorX(context.getCursorX()
				+ (int)getPaddings((LayoutItem)context).getTop()
				+ (int)getBorders((LayoutItem)context).getTop()
				+ getStyle().getVerticalGap(context));

			context.setCursorY(context.getCursorY() +
				+ (int)getPaddings((LayoutItem)context).getBottom()
				+ (int)getBorders((LayoutItem)context).getBottom()
				+ getStyle().getVerticalGap(context));

		}

		super.layout(context);

		if (measuring) {

			// An outermost table lays itself out again without parent limits and needs no pads. A
			// nested table keeps the distance the cursor moved as its pads.
			if (isOutermost()) {

				relayoutUnconstrained(context);

				setPadStart(0);
				setPadEnd(0);

			} else {

				setPadStart(context.getCursorX() - absoluteLayoutX);
				setPadEnd(context.getCursorY() - absoluteLayoutY);

			}

			// Restores the cursor so that the measuring pass leaves the context where it found it.
			context.setCursorX(absoluteLayoutX);
			context.setCursorY(absoluteLayoutY);

		}

	}

	/**
	 * Under border-collapse measuring, lays out the header and footer rows early so their sizes
	 * can be tested against the measurer's limit before the normal track preparation runs.
	 */
	@Override
	protected void prepareTrack(final LayoutContext context, final int count) {

		prepareLayout(context);

		final boolean measuring
			= context.isMeasuring() && getStyle().isBorderCollapse();

		if (measuring) {

			int leadingSize = leadingHeaderSize(context);
			int trailingSize = trailingFooterSize(context);
			// The vertical gap counts only when a footer exists.
			int gapSize = trailingSize == 0 ? 0
				: getStyle().getVerticalGap(context);

			final Measurement measurement =
				context.getMeasurer().measure(context, this);

			// Example: trailing 10, start 20, header 30, footer 15 and gap 5 give 80; against a
			// limit of 75 the table is marked overflowing. This method never clears the flag.
			if (getTrailingOffset() + getStartOffset() + leadingSize + trailingSize + gapSize >
				measurement.getLimit()) {

				setOverflowing(true);

			}

		}

		super.prepareTrack(context, count);

	}

	/**
	 * Only the first row is checked. Its prepare, layout and finish run at a depth one higher, and
	 * the depth is restored afterwards; with no rows or no header, the result is 0.
	 */
	private int leadingHeaderSize(final LayoutContext context) {

		int leadingHeaderSize = 0;

		if (getChildCount() > 0) {

			final RowBox row = (RowBox)getChild(0);

			if (row.hasHeader()) {

				context.setDepth(context.getDepth() + 1);

				row.prepare(context);

				row.layout(context);

				// Moves the cursor past the header as a side effect, so the header must be
				// measured before any other content.
				context.setCursorX(context.getCursorX() + row.getLayoutSize());

				leadingHeaderSize = row.getLayoutSize();

				row.finish(context);

				context.setDepth(context.getDepth() - 1);

			}

		}

		return leadingHeaderSize;

	}

	/**
	 * The mirror of leadingHeaderSize for the last row's footer. It advances the Y cursor instead
	 * of X.
	 */
	private int trailingFooterSize(final LayoutContext context) {

		int trailingFooterSize = 0;

		if (getChildCount() > 0) {

			final RowBox row =
				(RowBox)getChild(getChildCount() - 1);

			if (row.hasFooter()) {

				context.setDepth(context.getDepth() + 1);

				row.prepare(context);

				row.layout(context);

				// The cursor also moves past one vertical gap, but the returned size excludes it;
				// prepareTrack adds the gap separately.
				context.setCursorY(context.getCursorY()
					+ row.getLayoutSize()
					+ getStyle().getVerticalGap(context));

				trailingFooterSize = row.getLayoutSize();

				row.finish(context);

				context.setDepth(context.getDepth() - 1);

			}

		}

		return trailingFooterSize;

	}

	/**
	 * False as soon as any ancestor is a block with border-collapse; a table with no parent is
	 * outermost.
	 */
	private boolean isOutermost() {

		boolean outermost = true;

		for (Child parent = getParent(); parent != null; parent = parent.getParent()) {

			if (parent.getStyle().isBlock() &&
				parent.getStyle().isBorderCollapse()) {

				outermost = false;

				break;

			}

		}

		return outermost;

	}

	/**
	 * Passing null means no parent limits are extended, and only this table's limits are rebuilt
	 * and given to its rows.
	 */
	private void relayoutUnconstrained(final LayoutContext context) {

		layoutWithLimits(context, null);

	}

	@Override
	public void layoutWithLimits(final LayoutContext context,
								 final ContentLimits nestedLimits) {

		// Fresh limits are built on every call, replacing any left from an earlier call.
		contentLimits = new ContentLimits(context, getStartOffset());
		contentLimits.applyParent(nestedLimits);

		// The parent's limits are widened to cover this table from its start offset to its start
		// offset plus its layout size.
		if (nestedLimits != null) {

			nestedLimits.applyStart(context, getStartOffset());
			nestedLimits.applyEnd(context, getStartOffset() + getLayoutSize());

		}

		// Children lay out against this table's limits, not against the parent's.
		for (final Iterator it = childIterator(); it.hasNext();) {

			((Child)it.next()).layoutWithLimits(context, contentLimits);

		}

		// Limited boxes are laid out only for a nested call with defined limits and at least one
		// positive pad.
		if (nestedLimits != null && contentLimits.isDefined()) {

			if (getPadStart() > 0 || getPadEnd() > 0) {

				layoutLimitedBoxes(
					context,
					nestedLimits,
					contentLimits,
					getPadStart(),
					getPadEnd());

			}

		}

	}

	/**
	 * Without limits, the superclass paints normally. With limits, nothing is painted unless
	 * painting is enabled, and the border uses the sliced bounds together with the full bounds.
	 */
	@Override
	public void paintBorder(final PaintContext context) {

		if (contentLimits == null) {

			super.paintBorder(context);

		} else if (getStyle().isPaintingEnabled()) {

			context.getPainter().paint(context,
				getStyle(), getLimitedBounds(context), getBounds((LayoutItem)context),
				getStyle().getBorderWidth(context));

		}

	}

	@Override
	public void paintBackground(final PaintContext context) {

		if (contentLimits == null) {

			super.paintBackground(context);

		} else if (getStyle().isPaintingEnabled()) {

			context.getPainter().paint(context,
				getStyle(), getLimitedBounds(context), getClipBounds());

		}

	}

	/**
	 * Narrows only the vertical extent of the bounds to the current slice; x and width stay
	 * unchanged.
	 */
	private Rectangle getLimitedBounds(final PaintContext context) {

		Rectangle bounds = getBounds((LayoutItem)context);
		final Limit limit = contentLimits.getLimit(context.getPosition());

		// With no limit for this position, or either end set to -1, the full bounds are used.
		if (limit == null) {

			DebugLog.log(Level.WARNING, "No content limit found");

			return bounds;

		}

		if (limit.getStart() == -1 || limit.getEnd() == -1) {

			return bounds;

		}

		Spacing paddings = getPaddings(context);
		Border borders = getBorders((LayoutItem)context);

		int paintMinY;
		int paintMaxY;

		// The first slice keeps the real top edge. Any later slice starts above the limit by the
		// top padding, border, gap and a leading header: start 100, padding 4, border 1, gap 2 and
		// header 20 give 73.
		if (context.getPosition() == contentLimits.getStartKey()) {

			paintMinY = bounds.y;

		} else {

			paintMinY = limit.getStart() - (int)paddings.getTop()
				- (int)borders.getTop() - getStyle().getVerticalGap(context);

			if (getChildCount() > 0)  {

				final RowBox row = (RowBox)getChild(0);

				if (row.hasHeader()) {

					paintMinY -= row.getLayoutSize();

				}

			}

		}

		// The last slice keeps the real bottom edge. Any other slice extends below the limit by
		// the bottom padding, border, gap and a trailing footer.
		if (context.getPosition() == contentLimits.getEndKey()) {

			paintMaxY = bounds.y + bounds.height;

		} else {

			paintMaxY = limit.getEnd() + (int)paddings.getBottom()
				+ (int)borders.getBottom() + getStyle().getVerticalGap(context);

			if (getChildCount() > 0)  {

				final RowBox row = (RowBox)getChild(getChildCount() - 1);

				if (row.hasFooter()) {

					paintMaxY += row.getLayoutSize();

				}

			}

		}

		bounds.y = paintMinY;
		bounds.height = paintMaxY - paintMinY;

		return bounds;

	}

	/**
	 * Requires contentLimits, so it may only be called between layoutWithLimits and finish.
	 */
	public void applyLimits(final PaintContext context) {

		final Limit limit =
			contentLimits.getLimit(context.getPosition());

		if (limit != null) {

			applyStartLimit(context, limit);
			applyEndLimit(context, limit);

		}

	}

	/**
	 * Moves the header row so it ends one gap above the slice start. On the first slice it returns
	 * to its target offset instead.
	 */
	private void applyStartLimit(final PaintContext context,
		final Limit limit) {

		if (limit.getStart() != -1 ||
			context.getPosition() == contentLimits.getStartKey()) {

			if (getChildCount() > 0) {

				final RowBox row = (RowBox)getChild(0);

				if (row.hasHeader()) {

					// The row's offset is saved once at its start offset and the row is locked, so
					// later slices do not save it again.
					if (!row.isLocked()) {

						row.setOffset(row.getStartOffset());
						row.setLocked(true);

					}

					int desiredOffset;

					if (context.getPosition() == contentLimits.getStartKey()) {

						desiredOffset = row.getTargetOffset();

					} else {

						// Example: limit start 200, gap 2 and header 30 give 168; a header
						// starting at 10 moves by 158, then it is rebounded, committed and
						// repainted.
						desiredOffset =
							limit.getStart() - getStyle().getVerticalGap(context)
								- row.getLayoutSize();

					}

					int deltaOffset = desiredOffset - row.getStartOffset();

					if (deltaOffset != 0) {

						row.setPosition(row.getPosition() + deltaOffset);

						row.updateBounds();
						row.commit();
						row.paint(context, false);

					}

				}

			}

		}

	}

	/**
	 * Mirrors applyStartLimit for the footer row.
	 */
	private void applyEndLimit(final PaintContext context,
		final Limit limit) {

		if (limit.getEnd() != -1 ||
			context.getPosition() == contentLimits.getEndKey()) {

			if (getChildCount() > 0) {

				final RowBox row =
					(RowBox)getChild(getChildCount() - 1);

				if (row.hasFooter()) {

					if (!row.isLocked()) {

						row.setOffset(row.getStartOffset());
						row.setLocked(true);

					}

					final int desiredOffset;

					if (context.getPosition() == contentLimits.getEndKey()) {

						desiredOffset = row.getTargetOffset();

					} else {

						// The footer starts exactly at the slice end, with no gap taken off.
						desiredOffset = limit.getEnd();

					}

					final int deltaOffset = desiredOffset - row.getStartOffset();

					if (deltaOffset != 0) {

						row.setPosition(row.getPosition() + deltaOffset);

						row.updateBounds();
						row.commit();
						row.paint(context, false);

					}

				}

			}

		}

	}

	/**
	 * Runs only for table styles while measuring. If the measurer reports more space remaining
	 * than the first header needs, the whole table moves down by the surplus.
	 */
	private void fitHeaderToParent(final LayoutContext context) {

		if (context.isMeasuring() && getStyle().isTable()) {

			final Measurement measurement =
				context.getMeasurer().measure(context, this);

			if (measurement != null) {

				final HeaderBox header = findFirstHeader();

				if (header != null) {

					int margin = 0;

					for (final Iterator it = header.childIterator(); it.hasNext();) {

						// The top margin is truncated to an int before halving, so 7.9 gives 3;
						// the largest half-margin among the header's cells is kept.
						int cellMargin =
							(int)((CellRef)it.next()).getMargins().getTop() / 2;

						if (cellMargin > margin) {

							margin = cellMargin;

						}

					}

					int requiredSpace = getStartOffset()
						+ (int)getMargins((LayoutItem)context).getTop() - margin;

					// Example: start 10, top margin 8 and cell half-margin 3 need 15; with 50
					// remaining, the table moves by 35, which is also stored as the content offset
					// and advanced on the context.
					int deltaY = measurement.getRemaining() - requiredSpace;

					if (deltaY > 0) {

						final int newPosition =
							getPosition() + deltaY;

						setPosition(newPosition);
						setContentOffset(deltaY);

						updateBounds();

						context.advance(0, deltaY);

					}

				}

			}

		}

	}

	/**
	 * Example: current 100, content 120 and max 110 grow the size to 110. Otherwise, with a FIXED
	 * measure mode, current 100, min 60 and max 80 shrink it to 80.
	 */
	private void adjustSize() {

		if (getContentSize() > getMaxSize()) {

			setSize(getCurrentSize() + getContentSize() - getMaxSize());

		} else if (getStyle().matches(PropertyKey.MEASURE_MODE, PropertyValue.FIXED)
			&& getMinSize() < getMaxSize()) {

			setSize(getCurrentSize() - (getMaxSize() - getMinSize()));

		}

	}

	/**
	 * Takes the first child of the first row that has any children, whether or not that row is
	 * flagged as a header; returns null if every row is empty.
	 */
	public HeaderBox findFirstHeader() {

		for (final Iterator it = childIterator(); it.hasNext();) {

			final RowBox row = (RowBox)it.next();

			if (row.getChildCount() > 0) {

				return (HeaderBox)row.getChild(0);

			}

		}

		return null;

	}

	/**
	 * Like findFirstHeader, but skips rows flagged as header or footer.
	 */
	public HeaderBox findFirstBody() {

		for (final Iterator it = childIterator(); it.hasNext();) {

			final RowBox row = (RowBox)it.next();

			if (!row.hasHeader() && !row.hasFooter() &&
				row.getChildCount() > 0) {

				return (HeaderBox)row.getChild(0);

			}

		}

		return null;

	}

	/**
	 * Any child whose style is expandable must be a RowBox.
	 */
	private void updateNestedTables(final LayoutContext context) {

		for (final Iterator it = childIterator(); it.hasNext();) {

			final LayoutNode child = (LayoutNode)it.next();

			if (child.getStyle().isExpandable()) {

				((RowBox)child).layoutExpanded(context);

			}

		}

	}

	@Override
	protected void placeCell(final LayoutContext context, final Border borders,
		final Spacing margins, final Spacing paddings) {

		super.placeCell(context, borders, margins, paddings);

		if (getChildCount() > 0) {

			// With rows present, the cell size becomes the layout size plus one gap; an empty
			// table keeps what the superclass set.
			setCellSize(getLayoutSize() + getStyle().getVerticalGap(context));

		}

	}

	@Override
	public void finish(final LayoutContext context) {

		super.finish(context);

		// Clearing the limits sends later painting back to the superclass path and makes
		// applyLimits unusable until the next layoutWithLimits.
		contentLimits = null;

		strategy.reset();

	}

	/**
	 * Returns -1 for inline styles and for any negative result, so callers can treat -1 as having
	 * no definite width.
	 */
	@Override
	protected int availableSize(final LayoutItem child) {

		if (getStyle().isInline()) {

			return -1;

		}

		// Example: a width resolved to 200 against the container, minus borders 1+1 and paddings
		// 4+4 for a non-table style, gives 190.
		final int containerWidth = getContainer().getCurrentSize();

		int desiredWidth =
			(int)getStyle().resolve(PropertyKey.MEASURE_MODE, containerWidth, child);

		final Border borders = getBorders(child);

		desiredWidth -=
			(int)borders.getLeft() + (int)borders.getRight();

		if (!getStyle().isTable()) {

			final Spacing paddings = getPaddings(child);

			desiredWidth -=
				(int)paddings.getLeft() + (int)paddings.getRight();

		}

		if (desiredWidth >= 0) {

			return desiredWidth;

		}

		return -1;

	}

	/**
	 * Returns the first line whose running total of extents passes offset. With extents 10, 10,
	 * 10: offset 10 gives the second line and offset 30 gives null.
	 */
	public Segment findLineAt(final int offset) {

		final List lineList = getLines();

		if (lineList.size() == 0) {

			return null;

		}

		int totalHeight = 0;

		for (Iterator it = lineList.iterator(); it.hasNext();) {

			final Segment line = (Segment)it.next();

			totalHeight += line.getStyle().getExtent();

			if (totalHeight > offset) {

				return line;

			}

		}

		return null;

	}

	/**
	 * Returns the bounds of the cell in the track found at the given
	 * offset, inset by the table's gaps.
	 *
	 * @param layout the item to use as a reference context
	 * @param index the offset of the cell to measure
	 * @return the bounding <code>Rectangle</code> of the cell
	 */
	public Rectangle getCellRectangle(final LayoutItem layout, final int index) {

		// A track index equal to the track count, which indexAtOffset can return, needs
		// columnSizes to have one more entry than there are tracks.
		final int track = indexAtOffset(index);

		final int horizontalGap = getStyle().getHorizontalGap(layout);
		final int verticalGap = getStyle().getVerticalGap(layout);

		// The rectangle is inset by one vertical gap at the top and bottom and shifted right by
		// the column's size plus one gap; its width is not changed.
		final Rectangle bounds = getRectangle(getCellSize(), getStartOffset(), layout);

		bounds.y += verticalGap;
		bounds.height -= verticalGap * 2;
		bounds.x += columnSizes[track] + horizontalGap;

		return bounds;

	}

	/**
	 * A table style has no border of its own, which also removes borders from computeOuterSize,
	 * availableSize and getCellOffset.
	 */
	@Override
	public Border getBorders(final LayoutItem context) {

		if (getStyle().isTable()) {

			return Border.EMPTY;

		}

		return super.getBorders(context);

	}

	/**
	 * Returns -1 when the table is hidden or the item is not one of its children.
	 */
	public int getCellOffset(final LayoutItem child) {

		if (isHidden()) {

			return -1;

		}

		final int index = indexOf(child);

		if (index == -1) {

			return -1;

		}

		// Example: start 100 and index 3, minus border 1, padding 2 and gap 4, give 96.
		return getStartOffset() + index - (int)getBorders(child).getBottom()
			- (int)getPaddings(child).getBottom() - getStyle().getVerticalGap(child);

	}

	@Override
	protected boolean isStretchable() {

		return false;

	}

	/**
	 * Without hasCells, returns the immediately preceding row. With it, rows with no cells are
	 * skipped, and the result may be null.
	 */
	protected RowBox findPrevious(final RowBox row, final boolean hasCells) {

		RowBox previous = (RowBox)row.getPrevious();

		if (previous == null) {

			return null;

		}

		for (; previous != null && previous.getCellCount() <= 0 && hasCells; previous
				 = (RowBox)previous.getPrevious()) {

		}

		return previous;

	}

	/**
	 * The forward counterpart of findPrevious.
	 */
	protected RowBox findNext(final RowBox row, final boolean hasCells) {

		RowBox next = (RowBox)row.getNext();

		if (next == null) {

			return null;

		}

		for (; next != null && next.getCellCount() <= 0 && hasCells; next = (RowBox)next.getNext()) {

			;

		}

		return next;

	}

	/**
	 * The candidate is the previous cell in the same row or, for a first cell, the last cell of
	 * the nearest earlier row that has cells. The column is then searched leftwards from the
	 * cell's own column.
	 */
	protected CellRef findPreviousCell(final CellRef cell) {

		final int cellIndex = cell.getIndex();

		RowBox row = null;

		int spanIndex = 0;

		if (cellIndex > 0) {

			row = cell.getTrack();
			spanIndex = cellIndex - 1;

		} else {

			row = findPrevious(cell.getTrack(), true);

			if (row != null) {

				spanIndex = row.getCellCount() - 1;

			}

		}

		if (row != null) {

			final int originalColumnIndex = indexAtOffset(cell.getOffset());

			int columnIndex = originalColumnIndex;
			CellRef innerCell = CellRef.NONE;

			// The loop stops at the first cell that is not NONE or after column 0; NONE is
			// returned to callers as null.
			do {

				innerCell = row.getCell(spanIndex, columnIndex);
				columnIndex--;

			} while (innerCell == CellRef.NONE && columnIndex >= 0);

			return innerCell == CellRef.NONE ? null
				: innerCell;

		}

		return null;

	}

	protected CellRef findNextCell(final CellRef cell) {

		// The last index the cell spans: index 2 with span 3 gives 4, so the next cell is 5 in the
		// same row if it exists, else index 0 of the next row that has cells.
		final int index =
			cell.getIndex() + cell.getStyle().getSpan() - 1;

		RowBox row = null;

		int spanIndex = 0;

		if (index < cell.getTrack().getCellCount() - 1) {

			row = cell.getTrack();
			spanIndex = index + 1;

		} else {

			row = findNext(cell.getTrack(), true);

			if (row != null) {

				spanIndex = 0;

			}

		}

		if (row != null) {

			final int originalColumnIndex =
				indexAtOffset(cell.getOffset());

			int columnIndex = originalColumnIndex;
			CellRef innerCell = CellRef.NONE;

			do {

				innerCell = row.getCell(spanIndex, columnIndex);
				columnIndex--;

			} while (innerCell == CellRef.NONE && columnIndex >= 0);

			return innerCell == CellRef.NONE ? null
				: innerCell;

		}

		return null;

	}

	/**
	 * A cell in column 0 has nothing to its left, so null is returned.
	 */
	protected CellRef findCellToLeft(final CellRef cell) {

		final RowBox row = cell.getTrack();
		final int originalColumnIndex = indexAtOffset(cell.getOffset());

		if (originalColumnIndex == 0) {

			return null;

		}

		int columnIndex = originalColumnIndex;
		CellRef innerCell = CellRef.NONE;

		// Searches the cell's row leftwards, starting one column before the cell.
		do {

			innerCell = row.getCell(cell.getIndex(), columnIndex - 1);
			columnIndex--;

		} while (innerCell == CellRef.NONE && columnIndex >= 0);

		return innerCell == CellRef.NONE ? null : innerCell;

	}

	protected CellRef findCellToRight(final CellRef cell) {

		// The column found at the cell's right edge; if it lies past the last track, there is no
		// cell to the right.
		final int index = indexAtOffset(
			cell.getOffset() + cell.getStyle().getExtent());

		if (index >= getTrackCount()) {

			return null;

		}

		final CellRef innerCell =
			cell.getTrack().getCell(cell.getIndex(), index);

		return innerCell == CellRef.NONE ? null : innerCell;

	}

	/**
	 * The child argument is not read. The offset is the end of the first row's first child,
	 * relative to the table start: header start 120, size 30 and table start 100 give 50.
	 */
	@Override
	public int computeOffset(final LayoutItem child) {

		int offset = 0;

		boolean found = false;

		for (Iterator it = childIterator(); it.hasNext();) {

			final RowBox row = (RowBox)it.next();
			final Iterator itRow = row.childIterator();

			if (itRow.hasNext()) {

				final HeaderBox header = (HeaderBox)itRow.next();

				offset = header.getStartOffset() + header.getSize() - getStartOffset();
				found = true;

				break;

			}

		}

		// If no row has children, the whole layout size is used.
		if (!found) {

			offset = getLayoutSize();

		}

		return offset;

	}

	@Override
	protected int getContentOffset() {

		return contentOffset;

	}

	protected void setContentOffset(final int contentOffset) {

		this.contentOffset = contentOffset;

	}

	/**
	 * True only between layoutWithLimits and finish.
	 */
	public boolean hasContentLimits() {

		return contentLimits != null;

	}

	public int getPadStart() {

		return padStart;

	}

	public void setPadStart(final int padStart) {

		this.padStart = padStart;

	}

	public int getPadEnd() {

		return padEnd;

	}

	public void setPadEnd(final int padEnd) {

		this.padEnd = padEnd;

	}

}
