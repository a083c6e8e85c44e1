/**
 * Empty class with only a package-private no-argument constructor and no state.
 */
class ReservedSlot {
    ReservedSlot() {
        super();
    }
}
