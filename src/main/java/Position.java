/*
 * Defines a fixed set of named positions, each with a unique ordinal, kept in a static registry so
 * that a label can be mapped back to its instance.
 */
import java.util.HashMap;
import java.util.Map;

public class Position {

    /**
     * The registry and the counter must be declared before the constants, because static fields
     * start in textual order and create needs both.
     */
    private static final Map registry = new HashMap();
    private static int nextOrdinal = 0;
    /**
     * Ordinals follow declaration order: START is 0, FIRST is 1, LAST is 2 and LAST_EXCEPT is 3.
     */
    public static final Position START = create("start"), FIRST = create("first"), LAST = create("last"), LAST_EXCEPT = create("last-except");
    public final int ordinal;
    private final String label;

    private Position(String label) {
        this.label = label;
        ordinal = nextOrdinal++;
    }

    private static final Position create(String label) {
        Position p = new Position(label);
        registry.put(label, p);

        return p;
    }

    @Override
    public String toString() {
        return label;
    }

    public static Position fromLabel(final String label) {
        // HashMap.get gives null for a label that was never registered.
        return (Position) registry.get(label);
    }

    @Override
    public int hashCode() {
        return ordinal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Position)) {
            return false;
        }

        // Equality and hashCode both use only the ordinal, so they stay consistent with each
        // other.
        return ordinal == ((Position) obj).ordinal;
    }
}
