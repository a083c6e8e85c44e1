/*
 * Builds the ordered field definitions of a custom module from a query result, always starting
 * with a synthetic ID field. It maps numeric data type codes both to display names and to SQL
 * column definitions. Accessors take 1-based indexes, so index 1 is the ID field and index 2 is
 * the first row read.
 */
import java.util.ArrayList;
import java.util.List;

public class ModuleFieldList {

    public List<ModuleField> fields = new ArrayList<>();

    /**
     * Names are indexed by data type code 0–26, the same codes getSqlType handles. Code 16 has an
     * empty name, and codes 17–26 use the user's entity labels, so the array is rebuilt on each
     * call.
     */
    public static String[] getDataTypeNames(UserContext user) {
        return new String[]{"Money", "Text", "Large Text", "HTML Formated Text", "List", "Time", "Date", "DateTime", "Number", "Decimal", "Email", "Mobile Number", "Boolean (Yes/No)", "Three States", "Picture", "Check List", "", user.getCustomerLabel() + "-ID", user.getSupplierLabel() + "-ID", user.getWareHouseLabel() + "-ID", user.getOfficeLocationLabel() + "-ID", user.getStaffLabel() + "-ID", user.getUserLabel() + "-ID", user.getProductLabel() + "-ID", user.getMaterialLabel() + "-ID", "Bank-Account-ID", user.getServiceLabel() + "-ID"};
    }

    /**
     * Codes 17–26, like 8, become INT columns. Codes 12 and 13 become non-null TINYINT(1)
     * defaulting to 0 and -1. Any code without a case returns an empty string.
     */
    public static String getSqlType(int t) {
        String s = "";
        switch (t) {
            case 0:
                s = "DECIMAL(14,2) ";
                break;
            case 1:
                s = "VARCHAR(150)";
                break;
            case 3:
            case 2:
                s = "TEXT";
                break;
            case 4:
                s = "VARCHAR(20)";
                break;
            case 5:
                s = "TIME";
                break;
            case 6:
                s = "DATE";
                break;
            case 7:
                s = "DATETIME";
                break;
            case 8:
                s = "INT";
                break;
            case 9:
                s = "DECIMAL(14,2)";
                break;
            case 10:
                s = "VARCHAR(50)";
                break;
            case 11:
                s = "VARCHAR(20)";
                break;
            case 12:
                s = "TINYINT( 1 ) NOT NULL DEFAULT '0'";
                break;
            case 13:
                s = "TINYINT( 1 ) NOT NULL DEFAULT '-1'";
                break;
            case 14:
                s = "VARCHAR(20)";
                break;
            case 15:
                s = "VARCHAR(60)";
                break;
            case 16:
                s = "VARCHAR(2)";
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                s = "INT";
                break;
        }
        return s;
    }

    /**
     * The ID field is added outside the try, so the list always has at least one entry even if
     * reading rows fails.
     */
    public ModuleFieldList(QueryResult rx, UserContext user) {
        ModuleField idField = new ModuleField(this);
        idField.fieldName = "ID";
        idField.label = "ID";
        idField.dataType = 8;
        idField.listValues = "";
        idField.displayOrder = 0;
        idField.required = true;
        idField.editable = false;
        idField.searchable = true;
        idField.sqlType = ModuleFieldList.getDataTypeNames(user)[idField.dataType];
        idField.position = 0;
        fields.add(idField);
        try {
            while (rx.next()) {
                ModuleField field = new ModuleField(this);
                field.fieldName = rx.getString("FieldName");
                field.label = rx.getString("FieldLabel");
                field.dataType = rx.getInt("DataType");
                field.listValues = rx.getString("ListValues");
                field.displayOrder = rx.getInt("DisplayOrder");
                field.required = rx.getByte("Required") == 1;
                field.editable = rx.getByte("Editable") == 1;
                field.searchable = rx.getByte("Searchable") == 1;
                // A DataType outside 0–26 makes the name lookup throw, which ends the loop through
                // the catch and keeps the fields read so far.
                field.sqlType = ModuleFieldList.getDataTypeNames(user)[field.dataType];
                // position equals the field's index in the list: with the ID field at 0, the first
                // row gets 1 and the second gets 2.
                field.position = fields.size();
                fields.add(field);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is closed after the loop, whether the loop ended normally or through the
        // catch.
        rx.close();

    }

    public int getCount() {
        return fields.size();
    }

    public String getListValues(int k) {
        // k is 1-based: getListValues(1) reads the ID field, and a k of 0 or a k above getCount
        // throws IndexOutOfBoundsException.
        return fields.get(k - 1).listValues;
    }

    public String getLabel(int k) {
        return fields.get(k - 1).label;
    }

    public String getFieldName(int k) {
        return fields.get(k - 1).fieldName;
    }

    public int getDataType(int k) {
        return fields.get(k - 1).dataType;
    }

    public boolean isEditable(int k) {
        return fields.get(k - 1).editable;
    }

    public boolean isRequired(int k) {
        return fields.get(k - 1).required;
    }

    public boolean isSearchable(int k) {
        return fields.get(k - 1).searchable;
    }
}
