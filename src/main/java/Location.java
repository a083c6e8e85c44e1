/**
 * Location - one office location as the user's context keeps it
 */
public class Location {

    private final String name;

    /**
     * @param id      - the location's ID (its place in the list is ID-1)
     * @param enabled - whether its Status is 1
     * @param name    - its name
     */
    public Location(int id, boolean enabled, String name) {
        // Only the name is kept. The id and enabled arguments are accepted but not stored.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
