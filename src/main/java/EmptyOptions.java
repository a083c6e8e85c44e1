/**
 * Empty class with only a no-argument constructor and no state.
 */
public class EmptyOptions {
    public EmptyOptions() {
        super();
    }
}
