/*
 * Imports uploaded customer rows into the customers tables through the shared import servlet flow.
 * Before rendering, it stores the target table names and a label in the user context and checks
 * module access. The field list offered for mapping is the fixed customer columns followed by the
 * custom fields read from the database, and the base class imports them across both tables. After
 * each row is stored, a mapped non-zero balance is cleared from the customer record and posted
 * again as an opening-balance journal entry.
 */
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads above 2 MB are written to disk while being received; a single file may be at most 10 MB
 * and the whole request at most 50 MB.
 */
@MultipartConfig(
fileSizeThreshold = 1024 * 1024 * 2, // 2MB
maxFileSize = 1024 * 1024 * 10, // 10MB
maxRequestSize = 1024 * 1024 * 50 // 50MB
)

@WebServlet(name = "Cust_Create_Import", urlPatterns = { "/Cust_Create_Import", "/Cust_Create_Import.jsp" })
public class CustomerImport extends DataImportServlet {

    public CustomerImport() {
        super();
    }

    @Override
    public void renderStep(HttpServletRequest req, HttpServletResponse res, StringBuilder Str, MySqlDatabase db, UserContext context) {
        // These settings go into the context before the base class renders, so it has the target
        // tables and description for this import.
        context.setSetting("db_import_targettable", "`customers`");
        context.setSetting("db_import_targettable2", "`customers_cust`");
        context.setSetting("db_import_desc", context.getCustomerLabel());
        this.hasModuleAccess(req, context, db, "3", true);
        super.renderStep(req, res, Str, db, context);
    }

    @Override
    public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder Str, MySqlDatabase db, UserContext context) {
        // Customer data is split between the fixed columns and the custom fields, so the two-table
        // import from the base class is used.
        this.importWithSecondaryTable(request, response, Str, db, context);
    }

    @Override
    public ArrayList<ImportField> getDefaultFields(MySqlDatabase db, UserContext context) {
        // Fixed columns come first and custom fields are appended after them, so the mapping list
        // keeps that order.
        ArrayList<ImportField> list = this.getImportFields(db, context);
        ArrayList<ImportField> customerFields = this.getSecondaryFields(db, context);
        customerFields.forEach(list::add);
        return list;        
    }

    @Override
    public ArrayList<ImportField> getSecondaryFields(MySqlDatabase db, UserContext context) {
        ArrayList<ImportField> list = new ArrayList<>();        
        // Each custom field is offered under its FieldName as both name and label, sorted by
        // DataType; an empty field table adds nothing.
        QueryResult r = db.query("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`  " + " order by `DataType` asc");
        while(r.next()) {
            String type=r.getString("DataType");
            // VARCHAR in any letter case is shown as "Text"; every other DataType is passed
            // through unchanged.
            if (type.equalsIgnoreCase("VARCHAR")) type="Text";
            list.add(new ImportField(this, r.getString("FieldName"), r.getString("FieldName"), type));
        }
        return list;
    }

    @Override
    public ArrayList<ImportField> getImportFields(MySqlDatabase db, UserContext context) {
        ArrayList<ImportField> list = new ArrayList<>();
        list.add(new ImportField(this, "Title", "Title", "Text"));
        list.add(new ImportField(this, "Sex", "Sex/Gender", "Text( M or F)"));
        list.add(new ImportField(this, "FirstName", "FirstName", "Text", true));
        list.add(new ImportField(this, "MiddleName", "MiddleName", "Text"));
        list.add(new ImportField(this, "LastName", "LastName", "Text", true));
        // These labels come from the context, so they follow the configured wording rather than
        // fixed text.
        list.add(new ImportField(this, "CompanyName", context.getCompanyNameLabel(), "Text", true));
        list.add(new ImportField(this, "Address", "Address", "Text", true));
        list.add(new ImportField(this, "State_Region", "State/Region", "Text"));
        list.add(new ImportField(this, "Country", "Country", "Text"));
        list.add(new ImportField(this, "MobileNumber", "Mobile Number", "Text", true));
        list.add(new ImportField(this, "PhoneNumber", "Phone Number", "Text"));
        list.add(new ImportField(this, "Email", "Email Address", "Text"));
        list.add(new ImportField(this, "Website", context.getWebsiteLabel(), "Text"));
        list.add(new ImportField(this, "CreditLimit", "CreditLimit", "Number"));
        list.add(new ImportField(this, "CurrentBal", "Current Balance", "Number"));
        list.add(new ImportField(this, "DateReg", "Date Registered", "Date(YYYY-MM-DD)"));
        list.add(new ImportField(this, "DateOfBirth", "Date Of Birth", "Date(YYYY-MM-DD)"));
        list.add(new ImportField(this, "UserID", "Registerd By", "Number"));
        list.add(new ImportField(this, "LocationID", context.getOfficeLocationLabel() + "-ID", "Number"));

        return list;
    }

    @Override
    public void onRowImported(HttpServletRequest req, MySqlDatabase db, UserContext context, int rowid, QueryResult r) {
        // The request parameter names the uploaded column mapped to CurrentBal; if no column is
        // mapped, the amount is 0 and no journal entry is posted.
        String balanceColumn = getParamString(req, "CurrentBal");
        double amtToPost = this.isBlank(balanceColumn) ? 0 : this.parseDoubleSafe(r.getString(balanceColumn));
        if (amtToPost != 0) {
            // Need to unset CurrentBal of customer
            db.execute("update `customers` set `CurrentBal`=0  where  `ID`='" + rowid + "'");

            // Entry type follows the sign of the balance; the amount is posted as a positive value
            int type = 0;
            // For example, "250" posts type 1 with amount 250, and "-250" posts type 0 with amount
            // 250.
            if (amtToPost > 0) {
                type = 1;
            } else {
                amtToPost = amtToPost * -1;
            }

            // Post to journal as opening balance
            req.setAttribute("TransactionCommit", false);
            // These request attributes carry the opening-balance entry, including this row's ID
            // and the context currency, to the journal page.
            req.setAttribute("rpMode", 4);
            req.setAttribute("directjounaltentry", "1");
            req.setAttribute("CustomerID", rowid);
            req.setAttribute("Amount", amtToPost);
            req.setAttribute("Currency", context.getCurrencyId());
            req.setAttribute("Remarks", "Opening Balance");
            req.setAttribute("Type", type);
            req.setAttribute("PatchSeconds", "true");
            req.setAttribute("Date", getUtcDateString());

            // The journal page writes into a separate response object, so its output does not
            // reach the import's own response.
            CapturingResponse response = new CapturingResponse();
            dispatchPageSafely(req, response, db, context, "/Sales_JournalWrite.jsp", SalesJournalWriteServlet.class);
            // The flag set for this row is removed after the dispatch so it does not remain on the
            // shared request for later processing.
            req.removeAttribute("TransactionCommit");
        }
    }

}
