/**
 * Empty class.
 */
public class Stub {
    // NOP
}
