/**
 * Declares a named, switchable field rule that can describe a field state by session or by
 * transaction and type, and decide whether it accepts a state.
 */
public interface FieldPolicy {

    boolean isEnabled();

    String describe(
            final Session session,
            final FieldState state);

    String describe(
            final Transaction tx,
            final FieldState state,
            final FieldType type);

    String getName();

    boolean accepts(
            final Session session,
            final FieldState state);
}
