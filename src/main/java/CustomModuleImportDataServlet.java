/*
 * Plugs custom modules into the generic import wizard of DataImportServlet. Each step resolves the
 * target module from a TableID parameter or, when that is absent, from the ID kept in the session.
 * It checks that the current user and location may use the module, then stores the table name,
 * description and field list as user settings before handing control to the parent step.
 * getDefaultFields later reads that stored field list to offer one import field per module column,
 * with a type label chosen from the field's data type code.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "CustomModule_ImportData", urlPatterns = { "/CustomModule_ImportData", "/CustomModule_ImportData.jsp" })
@MultipartConfig(fileSizeThreshold = 2 * 1024 * 1024, maxFileSize = 10 * 1024 * 1024, maxRequestSize = 50 * 1024 * 1024)
public class CustomModuleImportDataServlet extends DataImportServlet {
    @Override
    public void checkPrerequisites(UserContext user) { /* no extra module-specific prerequisites */
        ;}

    @Override
    public void renderStep(HttpServletRequest request, HttpServletResponse response, StringBuilder pageHtml, MySqlDatabase db, UserContext user) {
        hasModuleAccess(request, user, db, "144", true);
        String pageTableID = "";
        QueryResult usersRs = null;
        HttpSession session = request.getSession(true);
        if (isNotBlank(getParamString(request, "TableID"))) {
            // The parsed TableID is saved in the session as ds_table_ID, so later wizard steps
            // that omit it still target the same module.
            pageTableID = String.valueOf(parseIntSafe(getSanitizedParam(request, "TableID")));
            session.setAttribute("ds_table_ID", pageTableID);
        } else {
            pageTableID = session.getAttribute("ds_table_ID").toString();
        }
        String tableQuery = "SELECT * FROM `shareddatabase` where `ID`=" + pageTableID;
        // Rows are limited to the user's location or LocationID 0, and to modules whose UserIDS is
        // null or lists the user: ',3,7,' matches '%,7,%' for user 7 but not '%,37,%' for user 37.
        tableQuery += " and (`LocationID`=" + user.getLocationId() + " OR `LocationID`=0)";
        tableQuery += " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + user.getUserId() + ",%' )";
        usersRs = db.executeQuery(tableQuery);
        usersRs.next();
        String tableName = usersRs.getString("TableName");
        String tableDescription = usersRs.getString("Description");
        // The table name is stored backquoted, ready to be placed into SQL text.
        user.setSetting("db_import_targettable", "`" + tableName + "`");
        user.setSetting("db_import_desc", tableDescription);
        usersRs = db.executeQuery("select *  from `shareddatabase_fields` where  `TableID`=" + pageTableID + " order by `DisplayOrder` asc,`DataType` asc");
        // cm_rsm holds the fields ordered by DisplayOrder then DataType; getDefaultFields depends
        // on it, so this step must run before that method is called.
        user.setSetting("cm_rsm", new ModuleFieldList(usersRs, user));
        super.renderStep(request, response, pageHtml, db, user);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext user) {
        ArrayList<ImportField> fields = new ArrayList<ImportField>();
        String fieldName, fieldLabel, fieldType;
        ModuleFieldList rsm = (ModuleFieldList) user.getSettingObject("cm_rsm");
        int count = rsm.getCount();
        for (int i = 2; i <= count; i++) { /* start @ index=2 => skip ID field */
            fieldName = rsm.getFieldName(i);
            fieldLabel = rsm.getLabel(i);
            fieldType = "";
            // Type codes map to labels as follows: 5 Time, 6 Date, 7 DateTime, 10 Email, 11 Mobile
            // Number, 12 and 13 the two boolean forms, 15 a list index, and 0, 8, 9 and 17 to 26
            // Number. Any other code, such as 14, falls to TEXT.
            switch (rsm.getDataType(i)) {
            default: {
                fieldType = "TEXT";
                break;
            }
            case 5: {
                fieldType = "Time";
                break;
            }
            case 7: {
                fieldType = "DateTime";
                break;
            }
            case 6: {
                fieldType = "Date";
                break;
            }
            case 10: {
                fieldType = "Email";
                break;
            }
            case 11: {
                fieldType = "Mobile Number";
                break;
            }
            case 0:
            case 8:
            case 9: {/* NUMERIC */
                fieldType = "Number";
                break;
            }
            case 15: {/* NUMERIC */
                fieldType = "Index on List( e.g 1,2,3)";
                break;
            }
            case 12: {/* NUMERIC */
                fieldType = "BOOLEAN(0 or 1)";
                break;
            }
            case 13: {/* NUMERIC */
                fieldType = "BOOLEAN(-1 or 0 or 1)";
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {/* NUMERIC */
                fieldType = "Number";
                break;
            }
            }
            fields.add(new ImportField(this, fieldName, fieldLabel, fieldType));
        }
        return fields;
    }
}
