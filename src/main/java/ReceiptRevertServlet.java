/*
 * Reverses a customer payment receipt in two steps: a plain request loads the receipt, checks that
 * it can still be reversed and belongs to the user's location, and shows its details with a reason
 * form. Posting that form back with revertreceipt set does the reversal. The receipt amount is
 * taken off the customer balance and off every newer entry in the customer's linked transaction
 * chain, and off the bank account and its chain when PaymentMode is 1. The receipt is then
 * archived, unlinked from its invoice, deleted and its journal reversed. Request attributes let
 * another servlet run this inside its own transaction; commit, logging and rendering are then
 * skipped and the outcome is reported through TransactionSuccess.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map here, so the form action and the forward to Cust_TransRevert4.jsp both
 * come back to this servlet.
 */
@WebServlet(name = "Cust_TransRevert4", urlPatterns = {"/Cust_TransRevert4", "/Cust_TransRevert4.jsp"})
public class ReceiptRevertServlet extends BankedCashServlet {
  // One request either renders the confirmation form or, when the revertreceipt parameter is
  // present, performs the reversal; idr2 can chain a second receipt by forwarding back here.
  @Override
  @SneakyThrows
  public void processRequest(HttpServletRequest request,
    HttpServletResponse response, MySqlDatabase Db, UserContext UserContext) {
    renderPage(request, response, UserContext, Db);
    // Module access is required unless a calling servlet has set ign_pre_called_amodule to a true
    // value, in which case false is passed to hasModuleAccess.
    boolean moduleAccessRequired = true;
    if (isNotNull(request.getAttribute("ign_pre_called_amodule")) && isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
      moduleAccessRequired = false;
    }
    hasModuleAccess(request, UserContext, Db, "149", moduleAccessRequired);
    String path = getScriptName(request);
    StringBuilder pageReply = new StringBuilder();
    // True means this servlet owns the transaction. A caller that sets TransactionCommit false
    // makes it run inside the caller's transaction, with no resubmission check, begin, commit,
    // activity log, notifications or rendering.
    boolean DatabaseTransaction = true;
    if (isNotNull(request.getAttribute("TransactionCommit"))) {
      DatabaseTransaction = isTrueObject(request.getAttribute("TransactionCommit"));
    }
    // When true, Editable=1 is added to the filter passed with the ReceiptRevertionLimit setting;
    // callers can switch it off through CheckEditableLImit.
    boolean dateLimit = true;
    if (isNotNull(request.getAttribute("CheckEditableLImit"))) {
      dateLimit = isTrueObject(request.getAttribute("CheckEditableLImit"));
    }
    try {
      int idr2 = this.getIntParam(request, "IDR2");// For handling additional transaction created via
                                                   // receipt revertion
      int ID = this.getIntParam(request, "ID");
      // ID_ takes priority over ID; the forward for idr2 sets it so the second receipt is loaded
      // on the next pass.
      if (isNotBlank(this.getParam(request, "ID_"))) {
        ID = this.getIntParam(request, "ID_");// For handling additional transaction created via revertion
      }
      QueryResult rsreceipts = null;
      Map<String, String> qparams = new HashMap<String, String>();
      qparams.put("ID", ID + "");
      if (dateLimit) {
        qparams.put("Editable", "1");
      }
      rsreceipts = Db.query("SELECT " + SqlQueries.receiptsFilteredQuery(UserContext.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, qparams));
      // A receipt that does not exist and one excluded by the filter both give the same message.
      if (Db.rowCount(rsreceipts) <= 0) {
        throwException("Transaction Record not found or no longer reverseable");
      }
      rsreceipts.next();
      // The receipt must belong to the user's location; only user ID 1 skips this check.
      if (rsreceipts.getInt("LocationID") != UserContext.getLocationId() && UserContext.getUserId() != 1) { throw new Exception("The transaction did not occur in your " + UserContext.getOfficeLocationLabel() + " "); }
      if (isNotBlank(getParamString(request, "revertreceipt"))) {
        if (DatabaseTransaction) {
          // Checked only when this servlet owns the transaction.
          this.checkResubmission(request, Db, UserContext);
        }
        String Reason = this.getSanitizedParam(request, "Reason");
        if (Reason == null) {
          Reason = "";
        }
        // A reason is required unless nosavedeleted is set; the same attribute also skips
        // archiving further down.
        if (!isNotNull(request.getAttribute("nosavedeleted")) && Reason.isEmpty()) { throw new Exception("You did not specify your reason for canceling this transaction"); }
        // process revertion of receipt
        int CustID = rsreceipts.getInt("CustomerID");
        int CustomerIDX = CustID;
        double Amount = rsreceipts.getDouble("Amount");
        int LTID = rsreceipts.getInt("LTID");
        int LTType = rsreceipts.getInt("LTType");
        int BLTID = rsreceipts.getInt("BLTID");
        int BLTType = rsreceipts.getInt("BLTType");

        // LTID/LTType on the customer point to the customer's newest transaction, which is where
        // the chain walk starts.
        QueryResult customer = Db.query("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + (CustomerIDX));
        customer.next();
        int CLTID = customer.getInt("LTID");
        int CLTType = customer.getInt("LTType");
        closeQuery(customer);

        if (DatabaseTransaction) {
          // Begun after the reads and just before the first write.
          Db.begin();
        }

        // Built while the receipt row is still available, because the row is deleted before the
        // text is used for the log and notifications.
        String description = this.translate2(UserContext, UserContext.getCustomerLabel()) + "-ID: " + (CustomerIDX) + " " + this.translate2(UserContext, "Type") + ": " + this.translate2(UserContext, transactionTypes[2]) + " ID:" + ID + " " + this.translate2(UserContext, "Date") + ": " + rsreceipts.getString("DateTime") + " " + this.translate2(UserContext, "Amount") + ": " + UserContext.getCurrencyEntityById(rsreceipts.getInt("Currency")) + " "
            + Amount + " " + this.translate2(UserContext, UserContext.getUserLabel()) + ": " + rsreceipts.getString("UserID") + " " + this.translate2(UserContext, "Notes") + ": " + rsreceipts.getString("Notes") + " " + this.translate2(UserContext, "Reason") + ": " + Reason;

        // update customer balance
        Db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` -(" + Amount + ") where  `ID`='" + (CustID) + "'");

        // Update customer linkups
        if (CLTID == ID && CLTType == 2) {
          // The receipt was the customer's newest entry, so its own predecessor (the receipt's
          // LTID/LTType) becomes the newest.
          Db.executeUpdate("update `customers` set `LTID`='" + LTID + "',`LTType`='" + LTType + "'   where  `ID`='" + (CustID) + "'");

        } else if (CustID > 0) {
          // walk the customer's transaction chain until the reverted receipt is reached
          while (CLTID != 0 && CLTType != 0) {
            // Each chain row points to the next older entry through LTID/LTType. Every row newer
            // than the receipt has its running CurrentBal reduced by Amount. Example: customer
            // points to invoice 40, whose LTID is the receipt ID with type 2. Invoice 40 loses
            // Amount and is relinked to the receipt's predecessor, which splices the receipt out.
            String journalTable = "";
            // Type 2 maps to receipts, the same table the reverted receipt lives in.
            switch (CLTType) {
              case 1:
                journalTable = "invoice";
                break;
              case 2:
                journalTable = "receipts";
                break;
              case 3:
                journalTable = "journals";
                break;
              case 10:
                journalTable = "pvoucher";
                break;

            }
            QueryResult chainResult = Db.query("select  `LTID`,`LTType` from `" + journalTable + "` where `ID`=" + (CLTID) + " and `CustomerID`=" + (CustomerIDX));
            // A broken link raises an exception, so the commit further down is never reached.
            if (Db.rowCount(chainResult) <= 0) {
              throwException("Transaction Record(s) in chain not found");
            }
            chainResult.next();
            int nextLTID = chainResult.getInt("LTID");
            int nextLTType = chainResult.getInt("LTType");
            closeQuery(chainResult);
            Db.executeUpdate("update `" + journalTable + "` set `CurrentBal`=`CurrentBal`-(" + Amount + ") where `ID`=" + (CLTID) + " and `CustomerID`=" + (CustomerIDX));
            // The test looks at the next link, so the relinked row is the one just newer than the
            // receipt.
            if (ID == nextLTID && nextLTType == 2) {
              // update replacement Last transaction linkups
              Db.executeUpdate("update `" + journalTable + "` set `LTID`='" + LTID + "',`LTType`='" + LTType + "'  where `ID`=" + (CLTID) + " and `CustomerID`=" + (CustomerIDX));

              break;
            }
            // Advance to the older entry; the walk also stops when either pointer value reaches 0.
            CLTID = nextLTID;
            CLTType = nextLTType;
          }
        }
        // PaymentMode 1 triggers the bank updates; later it also selects 5 for mode 0 and 6 for
        // any other mode when reversing the journal.
        int PaymentMode = rsreceipts.getInt("PaymentMode");
        String BankAccID = rsreceipts.getString("BankAccID");
        // For handling banking transactions
        if (PaymentMode == 1) {
          // update bank Account Balance
          Db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-'" + (Amount) + "'   where  `ID`='" + (BankAccID) + "'");
          // BLTID/BLTType on the bank account point to its newest bank-side entry.
          QueryResult banks = Db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + (BankAccID));
          banks.next();
          int BANKLTID = banks.getInt("BLTID");
          int BANKLTType = banks.getInt("BLTType");
          closeQuery(banks);
          // The receipt was the account's newest entry, so the receipt's own BLTID/BLTType replace
          // the account's pointer.
          if (BANKLTID == ID && BANKLTType == 2) {
            // update replacement Last transaction linkups

            Db.executeUpdate("update `bankacc` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'  where `ID`=" + (BankAccID) + "");
          } else {
            // walk the bank account's transaction chain until the reverted receipt is reached
            while (true) {
              // Same splice as the customer chain but over bank-side pointers and BCurrentBal;
              // types 8 and 9 share the banktransfers table.
              String cashtable = "";
              switch (BANKLTType) {
                case 2:
                  cashtable = "receipts";
                  break;
                case 5:
                  cashtable = "bankedcash";
                  break;
                case 6:
                  cashtable = "bankwithdraws";
                  break;
                case 8:
                case 9:
                  cashtable = "banktransfers";
                  break;
                case 10:
                  cashtable = "pvoucher";
                  break;

              }
              // Type 0 ends the walk; it is tested after the switch, so an empty chain exits
              // before any query.
              if (BANKLTType == 0) {
                break;
              }
              QueryResult chainResult = Db.query("select  `BLTID`,`BLTType` from `" + cashtable + "` where `ID`=" + (BANKLTID) + " and `BankAccID`=" + (BankAccID));
              if (Db.rowCount(chainResult) <= 0) {
                throwException("Transaction Record(s) in chain not found");
              }
              chainResult.next();
              int rpBANKLTID = chainResult.getInt("BLTID");
              int rpBANKLTType = chainResult.getInt("BLTType");
              closeQuery(chainResult);
              Db.executeUpdate("update `" + cashtable + "` set `BCurrentBal`=`BCurrentBal`-'" + (Amount) + "' where `ID`=" + (BANKLTID) + " and `BankAccID`=" + (BankAccID));

              // The row just newer than the receipt is relinked past it, and the walk stops.
              if (ID == rpBANKLTID && rpBANKLTType == 2) {
                // update replacement Last transaction linkups
                Db.executeUpdate("update `" + cashtable + "` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'  where `ID`=" + (BANKLTID) + " and `BankAccID`=" + (BankAccID));
                break;
              }
              BANKLTID = rpBANKLTID;
              BANKLTType = rpBANKLTType;
            }
          }
        }

        // Skipped when a caller sets nosavedeleted; the receipt is then deleted without an archive
        // copy.
        if (!isNotNull(request.getAttribute("nosavedeleted"))) {
          // copy the receipt into receipts_d
          Db.executeUpdate("insert into `receipts_d` select * from `receipts` where `ID`=" + (ID) + "");
          // The user ID, local time and reason are appended to the archived copy's Purpose.
          String purposex = "  Deleted by: " + UserContext.getUserId() + " on: " + formatDateTimeAmPm(UserContext.timeZoneOffset) + " Reason: " + Reason;
          // Example: a reason O'Neil\ becomes O''Neil\\ inside the quoted literal.
          Db.executeUpdate("update `receipts_d` set `Purpose`=concat(`Purpose`,' ','" + escapeSqlLiteral(purposex) + "') where `ID`=" + (ID) + "");

          // An invoice may reference the receipt in ReceiptID or ReceiptID2.
          QueryResult invoices = Db.query("select  `ID`,`ReceiptID`,`ReceiptID2` from `invoice` where `ReceiptID`=" + (ID) + " or  `ReceiptID2`=" + (ID) + "");
          // Only an exact single match is adjusted: Paid drops by Amount and whichever column held
          // ID is set to 0. With zero or several matches, no invoice changes.
          if (invoices.getRowCount() == 1) {
            invoices.next();
            // update invoice Amount paid
            Db.executeUpdate("update `invoice` set `Paid`=`Paid`-'" + (Amount) + "'" + (invoices.getInt("ReceiptID") == ID ? ",`ReceiptID`=0" : "") + (invoices.getInt("ReceiptID2") == ID ? ",`ReceiptID2`=0" : "") + " where `ID`=" + invoices.getInt("ID") + "");
          }
          invoices.close();
        }
        // delete receipt data
        Db.executeUpdate("delete from `receipts` where `ID`=" + (ID) + "");
        // The journal is reversed after the receipt row is deleted, passing 0 and the receipt ID.
        AccountBasePage.reverseJournal(Db, UserContext, 0, ID, PaymentMode == 0 ? 5 : 6);

        // log update activity

        if (DatabaseTransaction) {
          // Logged inside the transaction before commit; a failed commit raises the database's
          // last error.
          this.logSubmission(request, Db, UserContext);
          if (!Db.commit()) {
            throwError(Db.getLastError());
          }
        }
        // Activity log, notification type 9 and the notice run only after a successful commit.
        if (DatabaseTransaction) {
          // log activity and notify users
          this.logActivity(request, UserContext, Db, this.translate2(UserContext, "Reverted") + " " + this.translate2(UserContext, "Transaction") + ":" + description);
          this.notifyUsers(UserContext, Db, 9, this.translate2(UserContext, "Reverted") + " " + this.translate2(UserContext, "Transaction") + ":" + description);
          UserContext.setNotice("Transaction Reverted");
          // A second receipt in IDR2 that still exists is handled by resetting the request
          // attributes and forwarding back here with ID_ set. revertreceipt is removed, so that
          // pass shows the form for the second receipt.
          if (idr2 > 0) {
            QueryResult receipts = Db.query("select * from `receipts` where  `ID`=" + (idr2) + "");
            if (Db.rowCount(receipts) > 0) {
              request.removeAttribute("ID");
              request.removeAttribute("IDR2");
              request.setAttribute("IDR2", "0");
              request.setAttribute("ID", "0");
              request.removeAttribute("revertreceipt");
              request.setAttribute("ID_", idr2);
              this.forwardPage(request, response, "Cust_TransRevert4.jsp?t=1&ID_=" + idr2);
            }
            receipts.close();
          }
        }
      } else {
        // Display branch: loads the receipt's customer details for the confirmation page.
        String PhoneNumber = "";
        String Customer = "";
        String customerAddress = "";
        String Title = "";
        int CustID = rsreceipts.getInt("CustomerID");
        // selecting customer information
        QueryResult customers = Db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + (CustID) + "'");
        customers.next();
        Customer = customers.getString("CustName");
        String CompanyName = customers.getString("CompanyName");
        String Address = "";
        Title = asNonNull(customers.getString("Title"));
        // customer phone number
        PhoneNumber = isNotNullString(customers.getString("MobileNumber")) ? customers.getString("MobileNumber") : customers.getString("PhoneNumber");
        customerAddress = customers.getString("Address") + " " + customers.getString("State_Region") + " " + customers.getString("Country");
        customers.close();
        // Customer ID 0 means the details come from customers1 through CustomerIDA; they replace
        // the customers values only when a row is found.
        if (equalsIntString(CustID, "0")) {
          // get customer info from customers1
          int CustomerIDA = rsreceipts.getInt("CustomerIDA");
          QueryResult customers1 = Db.query("select * from `customers1`   where  `ID`='" + (CustomerIDA) + "'");
          if (customers1.next()) {
            Customer = customers1.getString("Name");
            PhoneNumber = customers1.getString("Mobile");
            Address = customers1.getString("Address");
            CompanyName = null;
            Title = "";
            customerAddress = Address;
          }
          customers1.close();

        }
        // Opens the details table and the form, which posts back to this servlet.
        appendString(pageReply, new StringBuilder().append("<h3 class=\"underline\">").append(translateLabel(UserContext, "Payment Receipt Transaction Details")).append("</h3>").append("<table class=\"table table-condensed table-striped\">").append("       <tbody>").append("<tr><td>").append(UserContext.getCustomerLabel()).append(" ID:</td><td>").append(rsreceipts.getInt("CustomerID")).append("</td></tr>").append("<tr><td>").append(translateLabel(UserContext, "Phone Number")).append(": </td> <td>").append(PhoneNumber).append("</td></tr>").append("<tr><td>").append(UserContext.getContactNameLabel()).append(":</td><td>").append(Title).append(" ").append(Customer).append("</td></tr>").append("<tr><td>").append(UserContext.getCompanyNameLabel()).append(":</td><td>").append(CompanyName).append("</td></tr>").append("<tr><td>").append(translateLabel(UserContext, "Address")).append(": </td><td>").append(customerAddress).append("</td> </tr>").append("<tr><td>").append(translateLabel(UserContext, "Receipt ID")).append(": </td><td>").append(rsreceipts.getInt("ID")).append("</td></tr>").append("     <tr><td>").append(translateLabel(UserContext, "Date/Time")).append(": </td><td>").append(formatDateAmPm(UserContext.timeZoneOffset, rsreceipts.getString("DateTime"))).append("</td></tr>").append("<tr><td>").append(UserContext.getOfficeLocationLabel()).append(" ID:</td><td>").append(rsreceipts.getString("LocationID")).append("</td></tr>").append("<tr><td>").append(translateLabel(UserContext, "Amount")).append(": </td><td>").append(UserContext.getCurrencyHtmlEntity()).append(" ").append(formatNumber(rsreceipts.getDouble("Amount"), 2)).append("</td></tr>").append("<tr><td>").append(UserContext.getUserLabel()).append(" ID:</td><td>").append(rsreceipts.getString("UserID")).append("</td></tr>").append("<tr><td>").append(translateLabel(UserContext, "Notes/Remarks")).append(": </td><td>").append(rsreceipts.getString("Notes")).append("</td></tr>").append("</tbody>").append("</table>").append("<form  method=\"post\"  action=\"").append("Cust_TransRevert4.jsp").append("\"").append(" targetcontainer=\"" + 1 + "\" >").toString());
        // Tokens are written inside the form so they post back with it.
        this.writeHiddenTokens(pageReply, path, UserContext);
        // The reason is refilled from a previous submission. The hidden revertreceipt=1 selects
        // the reversal branch on post, and ID and IDR2 carry the receipts forward.
        appendString(pageReply, new StringBuilder().append("<p>").append(translateLabel(UserContext, "Reason/Purpose for canceling")).append(": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" >").append(isNotBlank(getParamString(request, "Reason")) ? this.getSanitizedParam(request, "Reason") : "").append("</textarea></p>").append("<input  type=\"hidden\" name=\"revertreceipt\" value=\"1\"/>").append("<input  type=\"hidden\" name=\"ID\" value=\"").append(ID).append("\"/>").append("<input  type=\"hidden\" name=\"IDR2\" value=\"").append(idr2).append("\"/>").append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>").append("</form>").toString());
      }
    } catch (SQLException ex) {
      // SQL errors are logged and not rethrown, so the page is still rendered.
      logSqlError(Db.getLastError(), ex, UserContext, getServletName());
    } catch (Exception ex) {
      // In caller-transaction mode the error is rethrown with TransactionSuccess false so the
      // caller can abandon its transaction.
      UserContext.setError(ex.getMessage());
      if (!DatabaseTransaction) {
        request.setAttribute("TransactionSuccess", false);
        throw ex;
      }
    }
    // Only an owned transaction renders a page; otherwise the caller reads TransactionSuccess.
    if (DatabaseTransaction) {
      renderResponse(request, response, Db, UserContext, translateLabel(UserContext, ""), pageReply, 0);
    } else {
      request.setAttribute("TransactionSuccess", true);
    }
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page Cust_TransRevert4";
  }

  // Backslashes are doubled and single quotes doubled, so the value can sit inside a single-quoted
  // SQL literal.
  private static String escapeSqlLiteral(String value) {
    return value.replace("\\", "\\\\").replace("'", "''");
  }
}
