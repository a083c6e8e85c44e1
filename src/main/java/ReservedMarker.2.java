public class ReservedMarker {
    public ReservedMarker() {
        super();
    }
}
