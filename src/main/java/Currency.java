/**
 * Currency - one row of the currency table as the user's context keeps it
 */
public class Currency {

    private final int id;
    private final String name;
    private final String word;
    private final String htmlEntity;
    /**
     * A float, so a rate keeps only about seven significant digits.
     */
    private final float rate;

    /**
     * All fields are final, so a rate change needs a new Currency.
     */
    public Currency(int id, String name, String word, String htmlEntity, String country, float rate) {
        this.id = id;
        this.name = name;
        this.word = word;
        this.htmlEntity = htmlEntity;
        this.rate = rate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getWord() {
        return word;
    }

    public String getHtmlEntity() {
        return htmlEntity;
    }

    /**
     * getRate - the rate to the general (home) currency
     */
    public float getRate() {
        return rate;
    }
}
