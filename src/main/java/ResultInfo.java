/**
 * Stores information about the result of a test case.
 */
public class ResultInfo {
    /** Testcase identification number */
    private int code = 0;

    /** Testcase name */
    private String name = "";

    /** Additional testcase details */
    private String suffix = "";

    /** Grading result */
    private String label = "";

    /** Grading level */
    private int level = 0;


    // ---------- Public Methods ----------

    /**
     * Constructor.
     * @param code - Testcase identifier.
     * @param name - Testcase name.
     * @param label - Result label.
     * @param suffix - Additional testcase details (optional)
     * @param level - Result level.
     */
    public ResultInfo(int code, String name, String label, String suffix, int level){
        // Fields take the arguments as given; null name, label or suffix are not replaced with the
        // empty defaults.
        this.code = code;
        this.name = name;
        this.label = label;
        this.suffix = suffix;
        this.level = level;
    }

    /**
     * Return the testcase id.
     * @return Testcase ID.
     */
    public int getCode() {
        return code;
    }

    /**
     * Return a short description of the testcase and result.
     * @return String describing result.
     */
    public String getDescription(){
        // Always joins with single spaces, so an empty suffix leaves a trailing space, e.g. "Login
        // PASS ".
        return name + " " + label + " " + suffix;
    }

    /**
     * Return the result as a label string.
     * @return String containing the name of result.
     */
    public String getLabel(){
        return label;
    }

    /**
     * Return the result level.
     * @return Level of result.
     */
    public int getLevel() {
        return level;
    }

}
