/**
 * Empty class with only a no-argument constructor and no state.
 */
public class StubConstants {
    public StubConstants() {
        super();
    }
}
