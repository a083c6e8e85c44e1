/**
 * ColumnDef - one field: a report column (name, label, type code such as N, NF, T, D), a custom
 * field with its print settings, or a name/value pair (a print line, or a recipient and message).
 */
public class ColumnDef {

    /**
     * Fields start empty, so any field a constructor does not take stays an empty string.
     */
    public String name = "";
    public String value = "";
    public String label = "";
    public String type = "";
    public String editable = "";
    public String printable = "";
    public String section = "";
    public String options = "";
    public String source = "";

    public ColumnDef(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ColumnDef(String name, String label, String type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    /**
     * The parameter order is not the field order: label comes after section and before options.
     */
    public ColumnDef(String name, String value, String type, String editable, String printable, String section,
            String label, String options) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.editable = editable;
        this.printable = printable;
        this.section = section;
        this.label = label;
        this.options = options;
    }
}
