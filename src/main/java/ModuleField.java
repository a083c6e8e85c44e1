/**
 * Holds one custom-module field definition with its owning list; position starts at 0 and sqlType
 * empty until the list fills them in.
 */
public class ModuleField {

    public int position;
    public String fieldName;
    public String label;
    public int dataType;
    public int displayOrder;
    public String listValues;
    public boolean required;
    public boolean editable;
    public boolean searchable;
    public String sqlType;
    final ModuleFieldList parent;

    public ModuleField(ModuleFieldList parent) {
        this.parent = parent;
        this.position = 0;
        sqlType = "";

    }

}
