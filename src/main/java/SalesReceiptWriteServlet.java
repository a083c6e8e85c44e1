/*
 * Writes customer payment receipts. With no submission mode, it builds a form for customer,
 * currency, amount, fund, cash or bank details and an optional invoice, plus page-scoped
 * JavaScript that validates the form and posts it back with rpMode 4. With rpMode 4 or 5, it
 * checks the input and resolves offline-created customer and invoice IDs. Then, between db.begin()
 * and db.commit(), it inserts the receipt and moves the customer, bank and invoice balances and
 * link columns, then writes a journal entry. Notice, user notification, email, SMS and the reply
 * fragment only follow a successful commit, and every mode ends in renderResponse with the buffer
 * built here.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Customer Payment/Receipt Writing Form
 * <p>
 * Page for creating payment receipts for customers. Supports
 * both cash and bank payments, currency conversion, invoice allocation,
 * offline data submission, and transaction sync.
 * <p>
 * Allows users to:
 * - Record payments against a specific invoice or the general account balance
 * - Process cash or bank payments
 * - Submit offline-created customers and invoices
 * - Enter backdated payments
 */
@WebServlet(name = "Sales_ReceiptWrite", urlPatterns = {"/Sales_ReceiptWrite", "/Sales_ReceiptWrite.jsp"})
public class SalesReceiptWriteServlet extends BankedCashServlet {

   @Override
   public String getServletInfo() {
      return "Servlet/Page Sales_ReceiptWrite";
   }

   /**
    * Main request processor handling payment receipt operations
    * <p>
    * Processing modes:
    * - Mode 1/2/3: No output
    * - Mode 4/5: Process payment receipt submission
    * - Default: Render payment form for customer selection and amount entry
    * <p>
    * The submission:
    * - Validates the payment data including amount, currency, customer and bank account
    * - Checks that an attached invoice exists, belongs to the customer and location,
    *   uses the same currency and has at most one receipt already
    * - Creates the receipt record and updates customer, bank and invoice balances
    * - Records a journal entry
    * - Notifies users and optionally emails and texts the customer
    *
    * @param request  HTTP request containing payment data
    * @param response HTTP response for rendering the form
    * @param db       Database connection
    * @param ctx      User context with permissions and settings
    */
   @Override
   public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext ctx) {
      // Page setup and the module access check run before the mode switch, so both the form and
      // the submission path pass through them.
      this.renderPage(request, response, ctx, db);
      this.hasModuleAccess(request, ctx, db, "16", true);

      // The script name prefixes every element id and the pU.ps.<pageId> JavaScript namespace, so
      // the server-side ids and the generated script below must agree on it.
      final String pageId = getScriptName(request);

      // Collects the page output for every mode; renderResponse at the end receives it whether it
      // holds a form, a reply fragment or nothing.
      final StringBuilder rs = new StringBuilder();
      // The form written by the default branch sends rpMode 4 back, which leads into the save
      // branch.
      final int rpMode = this.getIntParam(request, "rpMode");
      switch (rpMode) {
         case 1:
         case 2:
         case 3:
            // Modes 1 to 3 add nothing to the buffer, so renderResponse gets it empty.
            break;

         //Save the payment receipt
         case 4:
         case 5:
            // Holds the reply fragment: the new transaction id and, for a non-initialized context,
            // XML describing changed customers. When any check throws, the catch blocks below
            // leave it empty, and an empty string is passed to appendReply.
            final StringBuilder txnBuilder = new StringBuilder();
            try {
               // Resubmission and entry-limit checks run before any read or write, so a request
               // they reject changes no data.
               this.checkResubmission(request, db, ctx);
               this.enforceEntryLimit2(db, ctx, "`receipts`", this.translateLabel(ctx, "Payment Receipt"));

               // Both values are pasted into SQL unquoted, so the default is the SQL function text
               // itself rather than a quoted literal. nDate feeds the receipt's DateTime columns,
               // while nDate_ts goes to the journal and the activity log.
               String nDate = "UTC_TIMESTAMP()";
               String nDate_ts = "UTC_TIMESTAMP()";
               int backdated = 0;
               // Only users holding access id 151 may override the date, and only when TransDate
               // is non-blank; the form shows the date field under the same check.
               if (ctx.hasAccessId(151) && this.isNotBlank(this.getParamString(request, "TransDate"))) {
                  final String transDate = "'" + this.escapeSql(this.getZonedDateTimeParam(request, ctx, "TransDate")) + "'";
                  //A date before today makes the transaction backdated
                  final QueryResult brs = db.executeQuery("select DATEDIFF(UTC_DATE()," + transDate + ") as `Diff`, Date(" + transDate + ") as `TransDate`");
                  brs.next();
                  if (brs.getInt("Diff") > 0) {  //So it is Backdated
                     backdated = 1;
                     nDate = transDate;
                     // nDate keeps the full quoted date-time for the receipt row, while nDate_ts
                     // keeps only the date part returned by Date().
                     nDate_ts = brs.getString("TransDate");
                  }
                  this.closeQuery(brs);
               }
               // A non-blank offline id is stored as a quoted OF_ID value; otherwise the column
               // receives SQL NULL.
               final String offlineid = this.getParamText(request, "offlineid");
               String myOF_IDStr = "NULL";
               if (this.isNotBlank(offlineid)) { //the offlineid is stored in the OF_ID column
                  myOF_IDStr = "'" + this.escapeSql(offlineid) + "'";
               }
               // InvoiceID stays 0 unless an invoice row is found, and 0 later means "no invoice
               // allocation". hasReceipt becomes 1 when the invoice already holds a first receipt.
               int InvoiceID = 0;
               String InvoiceIDName = this.getParam(request, "InvoiceID");
               int hasReceipt = 0;

               String CustomerID = this.getParamText(request, "CustomerID");
               double Amount = this.getDoubleParam(request, "Amount");
               String Purpose = this.getParamText(request, "Purpose");

               // Comes from the Poption radio buttons, where 0 is cash and 1 is bank.
               final int PaymentMode = this.getIntParam(request, "Poption");

               String CategoryID = this.getParamText(request, "CategoryID");
               String SubCategoryID = this.getParamText(request, "SubCategoryID");

               String BankBranch = this.getParamText(request, "BankBranch");
               String RefNo = this.getParamText(request, "RefNo");
               String BankDepositor = this.getParamText(request, "BankDepositor");

               int BankAccID = this.getIntParam(request, "BankAccID");
               final int BankPType = this.getIntParam(request, "BankPType");
               final int myCurrencyID = this.getIntParam(request, "Currency");

               // The currency id is checked through isBlankObject on its boxed value, and the
               // receipt is rejected when that check reports it blank.
               if (isBlankObject(Integer.valueOf(myCurrencyID))) {
                  throw new Exception(this.translateLabel(ctx, "Transaction Currency  not provided"));
               }

               //Bank Transaction Date

               String bankDate = getZonedDateParam(request, ctx, "BankDate");
               // The bank date becomes a quoted literal or SQL NULL; cash mode later forces it
               // back to NULL.
               if (this.isNotBlank(bankDate)) {
                  bankDate = "'" + this.escapeSql(bankDate) + "'";
               } else {
                  bankDate = "NULL";
               }

               // Only strictly positive amounts pass; zero and negative amounts are rejected here
               // as well as in the client-side Validate.
               if (isBlankObject(Double.valueOf(Amount)) || Amount <= 0.0) {
                  throw new Exception(this.translateLabel(ctx, "Amount   not provided"));
               }

               // Converts the transaction currency to the base currency. For example, Amount 100
               // at rate 1.5 gives AmountGC 150 at the point where the customer balance is
               // computed.
               final float ToGCRate = ctx.getCurrencyRateById(myCurrencyID);   //to get currency rate for amount to be inserted to receipts table

               // Together with the next check, this keeps category and subcategory only when both
               // are non-blank. Any other combination stores 0 for both.
               if (this.isBlank(SubCategoryID) && this.isNotBlank(CategoryID)) {
                  SubCategoryID = "0";
                  CategoryID = "0";
               }
               if (this.isBlank(CategoryID)) {
                  SubCategoryID = "0";
                  CategoryID = "0";
               }

               // A customer and a purpose are both required, in either payment mode.
               if (this.isBlank(CustomerID) || this.isBlank(Purpose)) {
                  throw new Exception(this.translateLabel(ctx, "Either") + " " + ctx.getCustomerLabel() + " ID, " + this.translateLabel(ctx, "or purpose  not provided"));
               }

               // In bank mode the server requires a reference number and a non-zero bank account.
               // The depositor is checked only by the client-side Validate.
               if (PaymentMode == 1 && this.isBlank(RefNo)) {
                  throw new Exception(this.translateLabel(ctx, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
               }
               if (PaymentMode == 1 && BankAccID == 0) {
                  throw new Exception(this.translateLabel(ctx, "Payment Mode: BANK specified, but no Bank Account was specified"));
               }

               String BankBranch_ts = "NULL";
               String RefNo_ts = "NULL";
               String BankDepositor_ts = "NULL";

               // Cash forces every bank column and the bank date to NULL, even when bank fields
               // were sent with the form.
               if (PaymentMode == 0) { //ie Cash
                  BankBranch_ts = "NULL";
                  RefNo_ts = "NULL";
                  BankDepositor_ts = "NULL";
                  bankDate = "NULL";
               } else {
                  BankBranch_ts = "'" + this.escapeSql(BankBranch) + "'";
                  RefNo_ts = "'" + this.escapeSql(RefNo) + "'";
                  BankDepositor_ts = "'" + this.escapeSql(BankDepositor) + "'";
               }

               //An offline-created customer ID is resolved to the server ID
               if (CustomerID.length() > 3 && CustomerID.substring(0, 2).equals("OF")) { //Means it was remotely/offline created
                  QueryResult crs = db.executeQuery("select `ID` from `customers` where `OF_ID`='" + this.escapeSql(CustomerID) + "'");
                  if (crs.getRowCount() != 1) {
                     throw new Exception(this.translateLabel(ctx, "Could not find") + " " + this.translateLabel(ctx, ctx.getCustomerLabel()) + " " + this.translateLabel(ctx, "with specified offline") + " ID:" + CustomerID + " " + this.translateLabel(ctx, "try sync later"));
                  }
                  crs.next();
                  CustomerID = crs.getString("ID");
                  crs.close();
               }
               //If an Invoice ID was provided, verify that it exists
               if (this.isNotBlank(InvoiceIDName)) {
                  String irsc = "";
                  if (InvoiceIDName.length() > 3 && InvoiceIDName.substring(0, 2).equals("OF")) { //Means it was remotely/offline created
                     irsc = "select * from `invoice` where `OF_ID`='" + this.escapeSql(InvoiceIDName) + "'";
                  } else {
                     irsc = "select * from `invoice` where `ID`='" + this.escapeSql(InvoiceIDName) + "'";
                  }
                  QueryResult crs = db.executeQuery(irsc);
                  if (crs.getRowCount() != 1) {
                     throw new Exception(this.translateLabel(ctx, "Specified") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + ": " + InvoiceIDName + this.translateLabel(ctx, " does not exist or maybe has been deleted"));
                  }
                  crs.next();
                  InvoiceID = crs.getInt("ID");
                  if (crs.getInt("LocationID") != ctx.getLocationId()) {
                     throw new Exception(this.translateLabel(ctx, "Specified") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + ": " + InvoiceIDName + this.translateLabel(ctx, " was not issued in your") + " " + this.translateLabel(ctx, ctx.getOfficeLocationLabel()));
                  }
                  // CustomerID has already been resolved from any offline ID, so an
                  // offline-created customer is compared by its server ID.
                  if (crs.getInt("CustomerID") != this.parseIntSafe(CustomerID)) {
                     throw new Exception(this.translateLabel(ctx, "Specified") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + ": " + InvoiceIDName + this.translateLabel(ctx, " does not belong to the specifed") + " " + this.translateLabel(ctx, ctx.getCustomerLabel()));
                  }
                  // An invoice has two receipt slots. When both are filled the receipt is refused;
                  // when only ReceiptID is filled, this receipt is marked to go into ReceiptID2.
                  if (crs.getInt("ReceiptID") != 0) {
                     if (crs.getInt("ReceiptID2") != 0) {
                        throw new Exception(this.translateLabel(ctx, "Specified") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + ": " + InvoiceIDName + this.translateLabel(ctx, " already has RECEIPTS associated to it"));
                     }
                     hasReceipt = 1;
                  }
                  if (crs.getInt("Currency") != myCurrencyID) {
                     throw new Exception(this.translateLabel(ctx, "Specified") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + ": " + InvoiceIDName + this.translateLabel(ctx, " was issued using a different Currency"));
                  }
               }

               // Every write from here up to the commit belongs to one database transaction.
               db.begin();

               // Loads the balance, the last-transaction link and the contact details of the
               // customer. ContactName is CompanyName when that is non-empty, and otherwise Title
               // plus FirstName.
               QueryResult cpi = db.executeQuery(" select `ID`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + this.escapeSql(CustomerID) + "'");

               cpi.next();
               // A missing customer is detected through a null ID column after next().
               if (isNullObject(cpi.getString("ID"))) {
                  throw new Exception(this.translateLabel(ctx, ctx.getCustomerLabel()) + " " + this.translateLabel(ctx, "Account not found for") + " ID:" + CustomerID);
               }

               final String customerEmail = cpi.getString("Email");
               final int canReceiveSMS = cpi.getInt("CanReceiveSMS");
               final String mobileNumber = cpi.getString("MobileNumber");
               final String contactName = cpi.getString("ContactName");
               final int canReceiveEmail = cpi.getInt("CanReceiveEmail");

               // The customer's current last-transaction pointer is copied into the new receipt.
               // The customer is then repointed to this receipt with type 2, so receipts form a
               // backward-linked chain per customer.
               int accLTID = cpi.getInt("LTID");
               int accLTType = cpi.getInt("LTType");

               double myBalance = cpi.getDouble("CurrentBal");
               if (isNullObject(Double.valueOf(myBalance))) {
                  myBalance = 0;
               }

               // The customer balance moves in base currency, whatever currency the receipt uses.
               final double AmountGC = Amount * ToGCRate;   //Gc is for Base Currency
               final double myNewBalance = myBalance + AmountGC;


               // Stays 0.0 for cash; in bank mode it becomes the bank account's new balance.
               double bMyNewBalance = 00;
               int BLTID = 0;
               int BLTType = 0;
               if (PaymentMode == 1) { //Bank, and not Cash
                  cpi = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='" + BankAccID + "'");

                  cpi.next();
                  if (isNullObject(cpi.getString("ID"))) {
                     throw new Exception(this.translateLabel(ctx, "Bank Account") + " " + this.translateLabel(ctx, "not found") + this.translateLabel(ctx, "for") + " ID:" + BankAccID);
                  }

                  final int accCurrencyID = cpi.getInt("Currency");         //Bank Currency ID

                  double currentBalance = cpi.getDouble("CurrentBal");
                  if (isNullObject(Double.valueOf(currentBalance))) {
                     currentBalance = 0;
                  }
                  // The bank balance moves by the unconverted Amount. That is why the bank account
                  // currency must equal the transaction currency, as checked just below.
                  bMyNewBalance = currentBalance + Amount;
                  BLTID = cpi.getInt("BLTID");
                  BLTType = cpi.getInt("BLTType");
                  if (accCurrencyID != myCurrencyID) {
                     throw new Exception(this.translateLabel(ctx, "Transaction  Currency") + ": " + myCurrencyID + " " + this.translateLabel(ctx, "is Different from the Specified Bank Account Currency") + ": " + accCurrencyID + "");
                  }
               }

               // The stored purpose is prefixed, for example "Invoice:42 Fees", and this prefixed
               // text also goes to the user notification and the SMS.
               if (InvoiceID > 0) {
                  Purpose = ctx.getInvoiceLabel() + ":" + InvoiceID + " " + Purpose;
               }

               if (PaymentMode == 1) {
                  // The bank balance is increased in SQL relative to the stored value, while the
                  // receipt's BCurrentBal records the balance computed from the earlier read.
                  db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + Amount + "'   where  `ID`='" + BankAccID + "'");
               } else {
                  // Cash receipts record a bank balance of 0.
                  bMyNewBalance = 0.0;
               }
               // The receipt ID comes from seq_next_val('receipts') and is read back right after
               // by getLastSequenceInsertId. DateTime and DateTime_ take the possibly backdated
               // nDate, while the DateTimeWritten columns always take the actual server time.
               db.executeUpdate("INSERT INTO `receipts` set `ID`=seq_next_val('receipts') "
                       + ",`OF_ID`=" + myOF_IDStr
                       + ",`CustomerID` ='" + this.escapeSql(CustomerID) + "'"
                       + ",`Amount`='" + Amount + "' "
                       + ",`Currency`='" + myCurrencyID + "' "
                       + ",`Purpose` ='" + this.escapeSql(Purpose) + "'"
                       + ",`PaymentMode` ='" + PaymentMode + "'"
                       + (BankAccID > 0 ? ",`BankAccID` =" + BankAccID + "" : "")
                       + ",`BankPType` =" + BankPType + ""
                       + ",`BankBranch` =" + BankBranch_ts + ""
                       + ",`RefNo`=" + RefNo_ts + " "
                       + ",`BankDepositor`=" + BankDepositor_ts + " "
                       + ",`BankDate`=" + bankDate + ""
                       + ",`CurrentBal`='" + myNewBalance + "' "
                       + ",`UserID`='" + ctx.getUserId() + "' "
                       + ",`DateTime`=" + nDate + ""
                       + ",`DateTime_`=" + nDate + ""
                       + ",`LocationID`='" + ctx.getLocationId() + "'"
                       + ",`BCurrentBal`='" + bMyNewBalance + "'"     //New bank account balance
                       + ",`CategoryID`='" + this.escapeSql(CategoryID) + "'"     //Category of transaction
                       + ",`SubCategoryID`='" + this.escapeSql(SubCategoryID) + "'"     //SubCategory of transaction
                       + ",`ToGCRate`=" + ToGCRate + ""
                       + ",`LTID`=" + accLTID + ""
                       + ",`LTType`=" + accLTType + ""
                       + ",`DateTimeWritten`=UTC_TIMESTAMP()"
                       + ",`DateTimeWritten_`=UTC_TIMESTAMP()"
                       + ",`DateLastEdited`=UTC_TIMESTAMP()");
               final int lastReceiptsID = db.getLastSequenceInsertId();
               // Adds the base-currency amount to the customer and points the customer's LTID at
               // this receipt with LTType 2.
               db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`+'" + AmountGC + "', `LTID`=" + lastReceiptsID + ",`LTType`='2'   where  `ID`='" + this.escapeSql(CustomerID) + "'");
               if (PaymentMode == 1) {
                  // The bank chain mirrors the customer chain. The receipt first takes the bank's
                  // previous BLTID and BLTType, read before any update, and the bank is then
                  // pointed at this receipt with type 2.
                  db.executeUpdate("update `receipts` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'   where  `ID`=" + lastReceiptsID + "");
                  db.executeUpdate("update `bankacc` set `BLTID`=" + lastReceiptsID + ",`BLTType`='2'   where  `ID`='" + BankAccID + "'");
               }

               // For a second receipt, the amount is added to Paid and stored in ReceiptID2. For a
               // first receipt, Paid is set to this amount and the receipt goes into ReceiptID.
               if (InvoiceID > 0) {
                  if (hasReceipt != 0) {
                     db.executeUpdate("update `invoice` set `Paid`=`Paid`+" + Amount + ",`ReceiptID2`=" + lastReceiptsID + "  where  `ID`='" + InvoiceID + "'");
                  } else {
                     db.executeUpdate("update `invoice` set `Paid`=" + Amount + ",`ReceiptID`=" + lastReceiptsID + "  where  `ID`='" + InvoiceID + "'");
                  }
               }
               // The journal entry is of type 5 for cash and 6 otherwise, and carries the
               // base-currency amount. It receives the date part when backdated, or the text
               // UTC_TIMESTAMP() when not.
               AccountBasePage.createJournal(db, ctx, lastReceiptsID, PaymentMode == 0 ? 5 : 6, AmountGC, this.escapeSql(nDate_ts), this.translate2(ctx, "Payment Receipt") + " " + this.translate2(ctx, "with") + " ID:" + lastReceiptsID);

               this.logSubmission(request, db, ctx);

               // A failed commit is raised with the database's last error and ends up in the
               // generic catch, so no notice, notification, email or SMS is sent for it.
               if (!db.commit()) {
                  this.throwError(db.getLastError());
               }

               // Backdated receipts carry the applied date in the activity log.
               String logMsg = this.translate2(ctx, "Wrote") + " ";
               if (backdated != 0) {
                  logMsg += " " + this.translate2(ctx, "Backdated") + " (" + nDate_ts + ") ";
               }

               this.logActivity(request, ctx, db, logMsg + this.translate2(ctx, "Payment Receipt") + " " + this.translate2(ctx, "with") + " ID:" + lastReceiptsID + " " + this.translate2(ctx, "for") + " " + this.translate2(ctx, ctx.getCustomerLabel()) + ": " + CustomerID + " " + this.translate2(ctx, "Amount") + ": " + ctx.getCurrencyEntityById(myCurrencyID) + Amount);

               final int ActID = lastReceiptsID;

               ctx.setNotice(this.translateLabel(ctx, "Payment Receipt with") + " ID: " + lastReceiptsID + " " + " " + this.translateLabel(ctx, "Written Amount") + ": " + ctx.getCurrencyEntityById(myCurrencyID) + Amount);
               this.notifyUsers(ctx, db, 5, this.translate2(ctx, "Payment Receipt") + " " + this.translate2(ctx, "with") + " ID: " + lastReceiptsID + " " + this.translate2(ctx, "Written") + " " + this.translate2(ctx, "Amount") + ": " + ctx.getCurrencyEntityById(myCurrencyID) + Amount, "", Purpose);


               // Email is sent only when the customer accepts email, mail is enabled, the
               // EmailCustomerTransaction setting is 1 and the address is non-blank and valid. The
               // job runs in the background with the new receipt id.
               if ((canReceiveEmail == 1) && ctx.getMailEnabled() == 1 && ctx.getSettingInt("EmailCustomerTransaction") == 1 && this.isNotBlank(customerEmail) && MailSender.isValidAddress(customerEmail)) {
                  runInBackground(new EmailTransactionJob(this, ctx, lastReceiptsID, response, request, this.getContext()));
               }

               // SMS depends only on the customer's CanReceiveSMS flag; the text comes from the
               // SMSReceipt setting with its placeholders replaced.
               if (canReceiveSMS == 1) {

                  // Amounts use the transaction currency symbol, while CURRENTBALANCE uses the
                  // base currency name and the base-currency balance. For example, a new balance
                  // of 250.5 becomes the currency name followed by "250.50", and a zero balance
                  // becomes "0".
                  final String message = ctx.getSettingText("SMSReceipt")
                          .replace("[CONTACTNAME]", contactName)
                          .replace("[TRANSACTIONTYPE]", "Payment Receipt")
                          .replace("[TRANSACTIONID]", lastReceiptsID + "")
                          .replace("[AMOUNT]", ctx.getCurrencyEntityById(myCurrencyID) + formatNumber(Amount, 2))
                          .replace("[CUSTOMERID]", CustomerID)
                          .replace("[DESCRIPTION]", Purpose)
                          .replace("[AMOUNTPAID]", ctx.getCurrencyEntityById(myCurrencyID) + formatNumber(Amount, 2))
                          .replace("[CURRENTBALANCE]", myNewBalance != 0 ? ctx.getCurrencyName() + formatNumber(myNewBalance, 2) : "0");

                  this.queueSmsTask(ctx, mobileNumber, message);

               }
               cpi.close();

               // An initialized context gets only the transaction id. Otherwise, the reply wraps
               // one UC element per changed customer inside TransactionID. Each element carries
               // its ID, last transaction date, formatted balance, credit limit, and a colour that
               // is red for a negative balance and green otherwise.
               if (ctx.initialized) {
                  this.appendTransactionId(txnBuilder, ctx, ActID);
               } else {
                  txnBuilder.append("<TransactionID val=\"" + ActID + "\" " + " >");
                  final String lastUpdate = this.getParamString(request, "LastUpdate");
                  //Customers changed since the last update
                  QueryResult irs = db.executeQuery("SELECT `ID`,`LastTransDate`,`CurrentBal`,`CreditLimit` FROM `customers` where  `LastUpdate`>=" + (lastUpdate.isEmpty() ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME('" + this.escapeSql(lastUpdate) + "')"));
                  while (irs.next()) {
                     txnBuilder.append("<UC I=\"" + irs.getString("ID") + "\" " +
                             "LD=\"" + irs.getString("LastTransDate") + "\" " +
                             "CB=\"" + formatDoubleWithPrefix(irs.getDouble("CurrentBal"), ctx.getCurrencyHtmlEntity()) + "\" " +
                             "CL=\"" + formatDoubleWithPrefix(irs.getDouble("CreditLimit"), ctx.getCurrencyHtmlEntity()) + "\" " +
                             "IDC=\"" + (irs.getDouble("CurrentBal") < 0 ? "red" : "green") + "\" " +
                             "/>"
                     );
                  }
                  irs.close();
                  txnBuilder.append("</TransactionID>");
               }
            } catch (final SQLException se) {
               // SQL failures are logged together with the last executed query. Any other
               // exception, including every validation failure above, becomes the page error
               // through ctx.setError.
               this.logSqlError(db.getLastQuery(), se, ctx, this.getServletName());
            } catch (final Exception e) {
               ctx.setError(e.getMessage());
            }
            // The reply is appended whether or not the save succeeded; after a failure it receives
            // the empty builder.
            this.appendReply(rs, ctx, txnBuilder.toString());
            break;

         default:

            // The form posts rpMode 4 and names its hooks as pU.ps.<pageId> functions; these names
            // must match the functions defined in the script block below.
            this.writeDataEntryForm(rs, ctx, pageId, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + pageId + ".resetform", "validator", "pU.ps." + pageId + ".Validate", "confirmmessage", "pU.ps." + pageId + ".confirmmessage", "printpophandler", "pU.ps." + pageId + ".callprint", "printpophandleroffline", "pU.ps." + pageId + ".callprintoffline"});
            // The date-time field appears under the same access id 151 that the save branch checks
            // before accepting TransDate.
            if (ctx.hasAccessId(151)) {
               this.renderDateTime(rs, ctx, "TransDate", "-1", this.translateLabel(ctx, "Transaction Date/Time"), false);
            }
            // With access id 13, picking a customer calls getcustomerinvoices, which loads that
            // customer's unpaid invoices into the unpaidinvoices div.
            this.appendCustomerPicker(rs, ctx, db, pageId, true, true, ctx.hasAccessId(13) ? " pU.ps." + pageId + ".getcustomerinvoices()" : "");
            this.appendCurrencyPicker(rs, ctx, pageId);

            this.appendToGcRate(rs, ctx, pageId);
            this.writeDatalistFormGroup(rs, ctx, "Amount", "", ctx.getCurrencyHtmlEntity(), this.translateLabel(ctx, "Amount"), true, pageId, new String[]{"id", pageId + "Amount"});
            this.writeFundPicker(rs, ctx, db, pageId, this.translateLabel(ctx, "Fund"),
                    "23", "39"

            );

            this.renderTextArea(rs, ctx, "Purpose", "", this.translateLabel(ctx, "Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3", "id", pageId + "Purpose"});

            // Radio values 0 and 1 become Poption, which the server reads as PaymentMode. The
            // user's default payment method preselects one of them, and each button shows or hides
            // the bank section.
            this.writeFormGroupField(rs, ctx, this.translateLabel(ctx, "Method of payment"),
                    "<span>" +
                            "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + pageId + "Poption_0\"  " + (ctx.getDefaultPaymentMethod() == 0 ? " checked=\"checked\" " : "") + "   onchange=\"$('#" + pageId + "bankinfodisplay').hide()\"/>" +
                            "    " + this.translateLabel(ctx, "CASH") + "</span>" +
                            "<span>" +
                            "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + pageId + "Poption_1\"  " + (ctx.getDefaultPaymentMethod() == 1 ? " checked=\"checked\" " : "") + " onchange=\"$('#" + pageId + "bankinfodisplay').show()\"/>" +
                            "    " + this.translateLabel(ctx, "BANK") + "</span>");

            // The bank section starts hidden only when the default payment method is cash.
            this.appendString(rs, "<div id=\"" + pageId + "bankinfodisplay\" style=\"" + (ctx.getDefaultPaymentMethod() == 0 ? " display:none " : "") + "\" >");

            this.renderPopupPickerWithoutValue(rs, ctx, "bankaccountpicker", "BankAccID", this.translateLabel(ctx, "Bank Account"), new String[]{"id", pageId + "BankAccID"});
            // The chosen option value, 0 to 4, is stored unchanged in the receipt's BankPType
            // column.
            this.writeFormGroupField(rs, ctx, this.translateLabel(ctx, "Payment Type"),
                    "<select name=\"BankPType\" >" +
                            "<option value='0'> </option>" +
                            "<option value='1'>" + this.translateLabel(ctx, "POS") + "</option>" +
                            "<option value='2'>" + this.translateLabel(ctx, "Transfer") + "</option>" +
                            "<option value='3'>" + this.translateLabel(ctx, "Deposit") + "</option>" +
                            "<option value='4'>" + this.translateLabel(ctx, "Cheque") + "</option>" +
                            "</select>");
            this.renderTextInput(rs, ctx, "BankBranch", "", this.translateLabel(ctx, "Bank Branch"));
            this.renderDateDropdown(rs, ctx, "BankDate", "", "", this.translateLabel(ctx, "Date of Bank Transaction"));
            this.renderTextInput(rs, ctx, "BankDepositor", "", this.translateLabel(ctx, "Payer/Depositor"), pageId + "BankDepositor");
            this.renderTextInput(rs, ctx, "RefNo", "", this.translateLabel(ctx, "Transaction Ref No"), pageId + "RefNo");

            this.appendString(rs, "</div>");

            this.appendString(rs, "<div class=\"callout callout-info\"><p>" + this.translateLabel(ctx, "You may optionally attach this receipt to an unpaid") + " " + this.translateLabel(ctx, ctx.getInvoiceLabel()) + "</p>" +
                    "</div>");
            this.appendString(rs, "<div id=\"" + pageId + "unpaidinvoices\"></div>");
            // Accepts either a server invoice ID or an "OF" offline ID, which the save branch
            // tells apart by prefix and length.
            this.renderTextInput(rs, ctx, "InvoiceID", "", this.translateLabel(ctx, ctx.getInvoiceLabel()) + "-ID");

            // Defines the hooks that the form and the customer picker call. Validate repeats the
            // server checks on customer, amount, bank account and reference number, and also
            // requires a depositor. callprintoffline splits the picker's text on ':' into name,
            // company and mobile, so it relies on that layout. resetform restores the radio
            // buttons and bank section from UserPreferences.
            this.appendString(rs, "<script type=\"text/javascript\">\t  " +
                    "pU.ps." + pageId + ".getcustomerinvoices=function()\n" +
                    "{\n" +
                    " $('#" + pageId + "unpaidinvoices').load('Sales_InvoiceViewUnpaidByCustomer.jsp?CustomerID='+$$$('" + pageId + "CustomerID'));" +
                    "};" +
                    "\t  pU.ps." + pageId + ".confirmmessage=function()\n" +
                    "{\n" +
                    " return '" + this.translateLabel(ctx, "About to execute  a PAYMENT RECEIPT Transaction of Amount") + ": '+getcomboattr($$('" + pageId + "CurrencyID'),'valuesymbol')+' '+$$$('" + pageId + "Amount')" +
                    "+'<br/> " + this.translateLabel(ctx, "for") + " " + this.translateLabel(ctx, ctx.getCustomerLabel()) + ":<br/> ID: '" +
                    "+$$$('" + pageId + "CustomerID')+'<br/>'" +
                    "+$('#" + pageId + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> " + this.translateLabel(ctx, "SHOULD I CONTINUE") + "?';" +
                    "};\n" +
                    "\t  pU.ps." + pageId + ".Validate=function()\n" +
                    "{\n" +
                    "if ($$$('" + pageId + "CustomerID')==\"\" ) {alert('" + this.translateLabel(ctx, "select a registered") + " " + ctx.getCustomerLabel() + "');return false;}\n" +
                    "if($$$('" + pageId + "Amount')<=0) {alert('Amount cannot be 0'); return false;}\n" +
                    " if($$('" + pageId + "Poption_1').checked && $$$('" + pageId + "BankAccID')==\"\") {alert('" + this.translateLabel(ctx, "Select the Bank Account") + "');return false;}\n" +
                    " if($$('" + pageId + "Poption_1').checked && $$$('" + pageId + "BankDepositor')==\"\") {alert('" + this.translateLabel(ctx, "Enter the name of the payer or depositor of the bank related transaction") + "');return false;}\n" +
                    " if($$('" + pageId + "Poption_1').checked && $$$('" + pageId + "RefNo')==\"\") {alert('" + this.translateLabel(ctx, "Enter the Reference/Teller/Cheque number of the bank related transaction") + "');return false;}\n" +
                    " return true;" +
                    "};\n" +
                    " pU.ps." + pageId + ".callprint=function(nid)\n" +
                    "{\n" +
                    "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n" +
                    "}\n" +
                    " pU.ps." + pageId + ".callprintoffline=function(nid)\n" +
                    "{\n" +
                    "var pc={};\n" +
                    "pc.tid=nid;\n" +
                    "pc.datetime=pU.getcurrenttimeformarted();\n" +
                    "pc.customerid=$$$('" + pageId + "CustomerID');\n" +
                    "var cnm=$('#" + pageId + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n" +
                    "pc.customername=cnm[0].trim();\n" +
                    "pc.companyname=cnm[1].trim();\n" +
                    "pc.mobile=cnm[2];\n" +
                    "pc.purpose=$$$('" + pageId + "Purpose');\n" +
                    "pc.amount=format(filter($$$('" + pageId + "Amount')));\n" +
                    "pc.amountinwords=pU.numberword.toword(filter($$$('" + pageId + "Amount')))+' '+getcomboattr($$('" + pageId + "CurrencyID'),'valueword');\n" +
                    "pc.currency=getcomboattr($$('" + pageId + "CurrencyID'),'valuesymbol');\n" +
                    "pc.paymentmode=$$('" + pageId + "Poption_1').checked?'BANK':'CASH';\n" +
                    " pU.loadPrintPopManual(nid+'_printframe','Print Receipt','/Sales_ReceiptPrinterTemplate.jsp',pc);\n" +
                    "}\n" +
                    " pU.ps." + pageId + ".resetform=function()\n" +
                    "{\n" +
                    " if(UserPreferences['DefaultPaymentMethod']=='0')" +
                    "{" +
                    "$$('" + pageId + "Poption_0').checked=true;\n" +
                    " $('#" + pageId + "bankinfodisplay').hide();" +
                    "}\n" +
                    "else{" +
                    "$$('" + pageId + "Poption_1').checked=true;\n" +
                    " $('#" + pageId + "bankinfodisplay').show();" +
                    "}\n" +
                    "};\n");
            this.appendString(rs, "</script>    ");
            // Adds the form's standard controls after the script, ending the default branch.
            this.writeDefaultFormControls(rs, ctx, pageId);
            break;
      }
      // Every mode ends here, with the "Write Receipt" title, the collected buffer and the mode
      // number.
      this.renderResponse(request, response, db, ctx, this.translateLabel(ctx, "Write Receipt"), rs, rpMode);
   }
}
