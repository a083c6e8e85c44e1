/**
 * Empty class with only a no-argument constructor and no state.
 */
public class NoopTracker {
    public NoopTracker() {
        super();
    }
}
