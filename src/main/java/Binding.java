/**
 * Pairs a cell style with cell info; the no-argument constructor leaves both null.
 */
public class Binding {
	private CellStyle style;
	private CellInfo info;
	
	public Binding() {
		super();
	}

	public Binding(CellStyle style, CellInfo info) {
		this.style = style;
		this.info = info;
	}

	public CellStyle getStyle() {
		return style;
	}
	
	public CellInfo getInfo() {
		return info;
	}
}
