/**
 * Returns a clone of a String, byte or int array, or a shared zero-length array from EmptyArrays
 * when the input is null.
 */
public class ArrayCopies {
    public ArrayCopies() {
        super();
    }

    public static String[] copyStrings(String[] values) {
        return values == null ? EmptyArrays.EMPTY_STRINGS : values.clone();
    }

    public static byte[] copyBytes(byte[] values) {
        return values == null ? EmptyArrays.EMPTY_BYTES : values.clone();
    }

    public static int[] copyInts(int[] values) {
        return values == null ? EmptyArrays.EMPTY_INTS : values.clone();
    }
}
