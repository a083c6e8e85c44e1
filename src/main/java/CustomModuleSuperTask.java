/*
 * Carries out bulk actions on one user-defined table chosen by TableID. Action 3 empties the
 * table, action 2 sends every row as a CSV download, and action 4 removes the table along with its
 * `shareddatabase` record, its field definitions and its `shareddatabase_users` rows. Each request
 * first reads the table's name and description from `shareddatabase`; any other action value
 * changes nothing and only renders the page. Outcomes are reported as the user context's notice or
 * error.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/CustomModule_SuperTask",
    "/CustomModule_SuperTask.jsp"},name="CustomModule_SuperTask")
public class CustomModuleSuperTask extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db,
            UserContext userContext) throws java.io.IOException {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "43", true);
        String scriptname = getScriptName(request);
        StringBuilder strbuf = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        String filename = "";
        // TableID stays a string here and is placed into the queries as text.
        String TableID = getSanitizedParam(request, "TableID");
        QueryResult moduledata = db.executeQuery("SELECT * FROM `shareddatabase` where `ID`=" + TableID);
        moduledata.next();
        String TableName = moduledata.getString("TableName");
        String description2 = moduledata.getString("Description");
        int what = getAbsIntParam(request, "action");
        switch (what) {
            case 3:
                try {
                    String sql = "TRUNCATE TABLE `" + TableName + "`";
                    int cont = db.executeUpdate(sql);
                    // A result of -1 from executeUpdate is treated as failure and shown as the
                    // user context's error.
                    if (cont == -1) {
                        throw new Exception("Could not empty table:");
                    }
                    userContext.setNotice("All records in the specified database table has been deleted");
                } catch (Exception e) {
                    userContext.setError(e.getMessage());
                }

                break;
            case 2:
                StringBuilder content = new StringBuilder();
                String line = "";
                // The header row holds the field labels in display order, and colmax fixes how
                // many columns every data row gets.
                String query = "select *  from `shareddatabase_fields` where  `TableID`=" + TableID + " order by `DisplayOrder` asc";
                QueryResult formfiedls = db.executeQuery(query);
                ModuleFieldList fieldsetup = new ModuleFieldList(formfiedls, userContext);
                int colmax = fieldsetup.getCount();
                for (ModuleField field : fieldsetup.fields) {
                    line += "\"" + field.label + "\",";
                }
                content.append(removeTrailingChar(line, ',') + "\r\n");
                line = "";
                query = "SELECT * FROM `" + TableName + "`";
                QueryResult datamyresult = db.executeQuery(query);
                int rownumber = 0;
                while (datamyresult.next()) {
                    rownumber++;
                    int i = 1;
                    while (i <= colmax) {
                        // Columns are read by getFieldName(i) for i from 1 to colmax, so data
                        // cells follow the header order.
                        String cell = datamyresult.getString(fieldsetup.getFieldName(i));
                        // Each cell is quoted with inner quotes doubled, so He said "hi" becomes
                        // "He said ""hi""", and a null cell becomes "".
                        line += "\"" + (cell == null ? "" : cell.replace("\"", "\"\"")) + "\",";
                        i++;
                    }
                    content.append(removeTrailingChar(line, ',') + "\r\n");
                    line = "";
                }
                datamyresult.close();
                response.setHeader("Pragma",
                        "public");
                response.setHeader("Expires",
                        "0");
                response.setHeader("Cache-Control",
                        "must-revalidate, post-check=0, pre-check=0");

                response.setHeader(
                        "Content-Length", content.length() + "");

                response.setHeader("Content-Type",
                        "application/force-download");
                response.setHeader("Content-Disposition",
                        "attachment; filename=" + replaceIn(" ", "_", description2) + ".csv");
                response.setHeader(
                        "Content-Description", "File Transfer");
                printObject(response.getWriter(), content);
                throwFinished();
                break;
            case 4:
                try {
                    // The record is deleted before the table is dropped. A -1 from either step
                    // skips the later deletes of field and user rows.
                    String sql = "delete from `shareddatabase` where  `ID`='" + TableID + "' limit 1 ";
                    int cont = db.executeUpdate(sql);
                    if (cont == -1) {
                        throw new Exception("Could not delete table");
                    }
                    sql = "DROP TABLE `" + TableName + "`";
                    cont = db.executeUpdate(sql);
                    if (cont == -1) {
                        throw new Exception("Could not delete table");
                    }
                    sql = "delete  from `shareddatabase_fields` where  `TableID`=" + TableID + " ";
                    db.executeUpdate(sql);
                    sql = "delete  from `shareddatabase_users` where  `TableID`=" + TableID + " ";
                    db.executeUpdate(sql);
                    userContext.setNotice("Specified Custom Module has been deleted");
                } catch (Exception e) {
                    userContext.setError(e.getMessage());
                }
                break;
        }
        renderResponse(request, response, db, userContext,
                translateLabel(userContext, "Shared Databases - Super Task"), strbuf, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_SuperTask";
    }
}
