/**
 * Creates shared zero-length String, byte and int arrays once, in the static initializer, for
 * callers such as ArrayCopies.
 */
public class EmptyArrays {
    public static final String[] EMPTY_STRINGS;
    public static final byte[] EMPTY_BYTES;
    public static final int[] EMPTY_INTS;

    public EmptyArrays() {
        super();
    }

    static {
        EMPTY_STRINGS = new String[0];
        EMPTY_BYTES = new byte[0];
        EMPTY_INTS = new int[0];
    }
}
