/**
 * Product category and class picker helpers.
 */
public class ProductPickers extends BankedCashServlet {

    /**
     * Passing an empty ID makes the picker open on category 1.
     */
    public void renderEmptyCategoryPicker(StringBuilder outdata, UserContext userContext, MySqlDatabase db, String objnum) {
        renderCategoryPicker(outdata, userContext, db, objnum, "");
    }

    /**
     * A blank proposedID falls back to category 1, and the trimmed ID goes through Long.parseLong
     * before it is joined into the SQL. The query therefore only ever sees a number, and a
     * non-numeric ID throws NumberFormatException before any query runs. The fetched Name becomes
     * the picker's displayed text, while proposedID stays its value.
     */
    public void renderCategoryPicker(StringBuilder outdata, UserContext userContext, MySqlDatabase db, String objnum, String proposedID) {
        if (isBlank(proposedID)) {
            proposedID = "1";
        }
        QueryResult dbres = db.runQuery("SELECT `Name` FROM `categories` where `CategoryID`=" + Long.parseLong(proposedID.trim()));
        dbres.next();
        String name = dbres.getString("Name");
        dbres.close();
        renderPopupPicker(outdata, userContext, "prodcategorypicker", "CategoryID", proposedID, translateLabel(userContext, userContext.getCategoryLabel()), name);
    }

    public void renderEmptyClassPicker(StringBuilder outdata, UserContext userContext, MySqlDatabase db, String objnum) {
        renderClassPicker(outdata, userContext, db, objnum, "");
    }

    /**
     * Same flow as renderCategoryPicker, reading the class table and defaulting to class 1.
     */
    public void renderClassPicker(StringBuilder outdata, UserContext userContext, MySqlDatabase db, String objnum, String proposedID) {
        if (isBlank(proposedID)) {
            proposedID = "1";
        }
        QueryResult dbres = db.runQuery("SELECT `Name` FROM `class` where `ClassID`=" + Long.parseLong(proposedID.trim()));
        dbres.next();
        String name = dbres.getString("Name");
        dbres.close();
        renderPopupPicker(outdata, userContext, "prodclasspicker", "ClassID", proposedID, translateLabel(userContext, userContext.getClassLabel()), name);
    }
}
