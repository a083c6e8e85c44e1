/**
 * FloatLayout.notifyListeners passes it each float after shifting that float's coordinates.
 */
public interface PositionListener {
	public void onContainerSet(Container container);
}
