public class AppException2 extends Exception {
    public AppException2(String vMessage) {
        super(vMessage);
    }
}
