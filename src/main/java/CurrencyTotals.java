import java.util.HashMap;
import java.util.Map;

/**
 * CurrencyTotals - running sums kept under one id (a currency, or a category), numbered 1, 2, 3...
 * by the report (quantity, amount, discount...)
 */
public class CurrencyTotals {

    private int currencyId;
    private int count = 0;
    private final Map<Integer, Double> totals = new HashMap<>();

    public CurrencyTotals(int currencyId) {
        this.currencyId = currencyId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    /**
     * setKey - sets the id the sums are kept under
     */
    public void setKey(int currencyId) {
        // The sums are kept; call reset() to start the new id from zero.
        this.currencyId = currencyId;
    }

    public void add(int number, double amount) {
        totals.merge(number, amount, Double::sum);
        // Counts every add across all numbers, not per number.
        count++;
    }

    public double getTotal(int number) {
        // A number never added reads as 0.
        return totals.getOrDefault(number, 0.0);
    }

    /**
     * getCount - how many amounts were added since the last reset
     */
    public int getCount() {
        return count;
    }

    public void reset() {
        totals.clear();
        count = 0;
    }
}
