/**
 * Empty final class.
 */
public final class Placeholder {
}
