/**
 * Accumulator - a running total (for example the cost or sales of one location)
 */
public class Accumulator {

    private double value = 0;

    public void add(double amount) {
        // Amounts add on to the total; only setValue replaces or clears it.
        value += amount;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
