/*
 * Shows the records of one custom module through the generic DataQueryPage. runAction resolves the
 * module from the SDID parameter under the same location and user-list rules as the import page.
 * It then hands the parent the module's description and physical table name. getExtraSql and
 * getFieldList both treat customData as that table name: the first selects every column from it,
 * and the second maps the module's stored fields to column definitions with short type codes.
 */
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_Records_Query", urlPatterns = { "/CustomModule_Records_Query", "/CustomModule_Records_Query.jsp", "/SharedDatabase_ViewTable_Query.jsp", "/SharedDatabase_ViewTable_Query" })
/** Shared database records query interface */
public class CustomModuleRecordsQueryServlet extends DataQueryPage {
    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder pageHtml, MySqlDatabase db, UserContext user, int pageState, String pageOwnerName, String pageUrl, String pageTitle, String pageQuery) {
        hasModuleAccess(request, user, db, "44", true);
        // SDID is reduced to an integer and turned back into text before it is placed in the SQL.
        String sharedDatabaseId = String.valueOf(parseIntSafe(getSanitizedParam(request, "SDID")));
        String tableQuery = "SELECT * FROM `shareddatabase` where  `ID`=" + sharedDatabaseId;
        // Only modules for the user's location or LocationID 0, and with a null UserIDS or one
        // listing this user, are returned.
        tableQuery += " and (`LocationID`=" + user.getLocationId() + " OR `LocationID`=0)";
        tableQuery += " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + user.getUserId() + ",%' )";
        QueryResult usersRs = db.executeQuery(tableQuery);
        usersRs.next();
        String tableName = usersRs.getString("TableName");
        // The parent receives pageState 0, a page URL that keeps SDID, the module description in
        // the pageUrl position, the incoming title, and the table name as the last argument.
        return super.runAction(request, response, pageHtml, db, user, 0, "CustomModule_Records_Query?SDID=" + sharedDatabaseId, usersRs.getString("Description"), pageTitle, tableName);
    }

    @Override
    public String getExtraSql(HttpServletRequest request, StringBuilder pageHtml, MySqlDatabase db, UserContext user, String customData) {
        return "SELECT * FROM `" + customData + "` ";
    }

    @Override
    public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext user, String customData) {
        String pageTableName = customData;
        String fieldType;
        List<ColumnDef> result = new ArrayList<ColumnDef>();
        QueryResult usersRs;
        // The module ID is looked up again by table name, since only the name is passed in here.
        usersRs = db.executeQuery("SELECT `ID` FROM `shareddatabase` where `TableName`='" + pageTableName + "' ");
        usersRs.next();
        String tableID = usersRs.getString("ID");
        usersRs = db.executeQuery("select *  from `shareddatabase_fields` where  `TableID`=" + tableID + " order by `DisplayOrder` asc ,`DataType` asc");
        ModuleFieldList rsm = new ModuleFieldList(usersRs, user);
        for (ModuleField field : rsm.fields) {
            fieldType = "";
            // Codes become column types: 0, 8 and 9 become NS, 6 D, 7 DT, 12 B, 17 to 26 N, and
            // anything else T. Unlike the import page, codes 5 and 13 fall to T here.
            switch (field.dataType) {
            default: {
                fieldType = "T";
                break;
            }
            case 0:
            case 8:
            case 9: {/* NUMERIC */
                fieldType = "NS";
                break;
            }
            case 6: {
                fieldType = "D";
                break;
            }
            case 7: {
                fieldType = "DT";
                break;
            }
            case 12: {/* NUMERIC */
                fieldType = "B";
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
                fieldType = "N";
                break;
            }
            }
            result.add(new ColumnDef(field.fieldName, field.label, fieldType)); 
        }
        return result;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_Records_Query";
    }
}
