/*
 * Adds money to a user's petty cash balance and renders the form that submits it. The default mode
 * draws the entry form, which posts back with rpMode 4. Modes 4 and 5 check the input and make
 * sure a pettycash row exists for the user. Inside a transaction they then insert a pettycashitem
 * carrying the new running balance and move the pettycash row's balance and last-item pointer
 * forward. With accrual accounting, a journal is also written and a bank withdrawal may be
 * registered through BankWithdrawRegServlet. After the commit, a notification is queued and the
 * outcome is reported as a notice or an error.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Fin_PettyCashAddFund",
    urlPatterns = { "/Fin_PettyCashAddFund", "/Fin_PettyCashAddFund.jsp" }
)
public class PettyCashAddFundServlet extends BaseServlet {
  @Override public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
      renderPage(request, response, user, db);
      hasModuleAccess(request, user, db, "500", true);
      String scriptName = getScriptName(request);
      StringBuilder sb = new StringBuilder();
      // Modes 1 to 3 produce no output here, because this page only has an entry form and a submit
      // action.
      int rpMode = getIntParam(request, "rpMode");

      switch (rpMode) {
      case 1:
      case 2:
      case 3:
          break;

      case 4:
      case 5:
          try {
              setupRequestDefaults(request, db, user);

              String ln1 = "`pettycashitem`";
              String n = "Petty Cash";

              enforceEntryLimit2(db, user, ln1, translateLabel(user, n));

              String Date_ = getZonedDateParam(request, user, "Date");

              int UserID_ = getAbsIntValue(request, "UserID");

              double Amount_ = getAbsDoubleParam(request, "Amount");

              String Purpose_ = getHtmlEscapedParam(request, "Purpose1");

              String CategoryID_ = getHtmlEscapedParam(request, "CategoryID");
              String SubCategoryID_ = getHtmlEscapedParam(request, "SubCategoryID");
              int FundFrom = getAbsIntValue(request, "FundFrom");

              String RefNo = getHtmlEscapedParam(request, "BankInfo");
              int BankAccID = getAbsIntValue(request, "BankAccID");

              // Any non-zero fund source counts as a bank source and needs a bank account id. A
              // FundFrom of 0 (cash) skips this check.
              if (FundFrom != 0) {
                  if (BankAccID == 0) {
                      throw new Exception("Bank Account not provided");
                  }
              }

              if (UserID_ == 0) {
                  throw new Exception(user.getUserLabel() + "-ID  not provided");
              }

              // A zero amount is rejected as well as a negative one.
              if (isBlankObject(Amount_) || Amount_ <= 0) {
                  throw new Exception(" Amount   not provided");
              }

              // A category without a subcategory is an error. A subcategory without a category
              // passes this check, but the next block then resets both to "0".
              if (isBlank(SubCategoryID_) && isNotBlank(CategoryID_)) {
                  throw new Exception("Category Selected but the corresponding subcategry not selected");
              }

              if (isBlank(CategoryID_)) {
                  CategoryID_ = SubCategoryID_ = "0";
              }

              // This insert runs before the transaction begins and creates the user's balance row
              // only if none exists yet. An existing row is left as it is, so the select below
              // always finds one row.
              String query = "insert ignore into `pettycash`" + " set `UserID`=" + UserID_ + "";

              db.executeUpdate(query);

              db.begin();

              query = "select `CurrentBal`,`LTID` from  `pettycash`" + " where `UserID`=" + UserID_ + "";

              QueryResult rs = db.executeQuery(query);
              rs.next();

              // The previous balance and last item id are read inside the transaction, before the
              // new item is written.
              double ABal = rs.getDouble("CurrentBal");
              int LTID = rs.getInt("LTID");

              // The new item stores the balance after this deposit and the id of the item before
              // it. For example, a previous balance of 200 plus 50 stores CurrentBal 250, and LTID
              // chains it to the earlier item.
              query = "insert into  `pettycashitem` " + " set   `ID` =seq_next_val('pettycashitem') ," + "`UserID` ='" + UserID_ + "'" + " ,`DateTime`=UTC_TIMESTAMP()" + " ,`DateTime_`=UTC_TIMESTAMP()" + " ,`Date`='" + Date_ + "'" + " ,`LocationID` ='" + user.getLocationId() + "'" + " ,`Type` =1" + " ,`Amount`='" + Amount_ + "'" + " ,`Currency` ='" + user.getCurrencyId() + "'" + " ,`Purpose` ='" + escapeSqlString("Fund added by " + user.getUserId() + " " + user.getFullTitledName() + " :" + Purpose_) + "'" + " ,`CategoryID`='" + escapeSqlString(CategoryID_) + "'" + " ,`SubCategoryID` ='" + escapeSqlString(SubCategoryID_) + "'" + " ,`ToGCRate` =1" + " ,`LTID`='" + LTID + "'" + " ,`CurrentBal`=" + (ABal + Amount_) + " ";

              db.executeUpdate(query);

              // The id of the new item becomes the pettycash row's LTID below, so the next deposit
              // links back to this one.
              int _dbrecid = db.getLastSequenceInsertId();

              // The balance is raised relative to the column value in SQL rather than set to the
              // ABal + Amount_ value computed earlier.
              query = "update `pettycash` set `LastTransDate`=UTC_TIMESTAMP()" + ",`CurrentBal`=`CurrentBal`+" + Amount_ + " ,`LTID`=" + _dbrecid + " where `UserID`=" + UserID_ + "";

              db.executeUpdate(query);

              if (user.getSettingInt("AccrualAccounting") == 1) {
                  // Journal type 32 is used when FundFrom is 0 and 33 for any other source. The
                  // new item id is passed as the record the journal refers to.
                  AccountBasePage.createJournal(db, user, _dbrecid, FundFrom == 0 ? 32 : 33, Amount_, Date_, "Fund added to Petty Cash account for user:" + UserID_);

                  // A bank withdrawal is registered only when FundFrom is exactly 1 and accrual
                  // accounting is on.
                  if (FundFrom == 1) {
                      // The withdrawal servlet gets its inputs as request attributes, including
                      // TransactionCommit set to false. The attributes are set before the dispatch
                      // because that servlet reads them during it.
                      request.setAttribute("IgnoreAcctJournalEntry", "1");
                      request.setAttribute("BankCurrency", user.getCurrencyId());
                      request.setAttribute("Beneficiary", "" + user.getUserLabel() + " " + UserID_ + "-Petty Cash");
                      request.setAttribute("Notes", "Fund added to Petty Cash account for " + user.getUserLabel() + ": " + UserID_ + " for " + Purpose_);
                      request.setAttribute("DateWithDrawn", Date_);
                      request.setAttribute("TransactionCommit", false);

                      dispatchPageSafely(request, new CapturingResponse(response), db, user, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);

                      request.removeAttribute("IgnoreAcctJournalEntry");
                      // Success is read back from the TransactionSuccess attribute left by the
                      // dispatched page. A false status throws, so the commit below is skipped.
                      boolean status = isTrueObject(request.getAttribute("TransactionSuccess"));
                      if (!status) {
                          throwException("Transfered Execution For Bank Withdrawal Failed -- " + user.getError());
                      }

                      debugLog(user, (Object) ("Transaction Status:" + status));
                  }
              }

              logSubmission(request, db, user);

              // A failed commit raises the database's last error, so none of the steps after it
              // run.
              if (!db.commit()) {
                  throwError(db.getLastError());
              }

              String message = "" + user.getCurrencyName() + " " + Amount_ + " added to your petty cash account" + " by " + user.getUserId() + " " + user.getFullTitledName() + " for " + Purpose_ + "";

              // The notification is queued after the commit and is not part of that transaction.
              query = "insert into `notificationqueue`" + " set `UserID`=" + UserID_ + "" + ",`Message`='" + escapeSqlString(message) + "'" + ",`DetailsLink`='Fin_PettyCashLedger.jsp'";

              db.executeUpdate(query);

              String desc_ = translate2(user, "Added") + " " + user.getCurrencyHtmlEntity() + " " + Amount_ + " " + translate2(user, "to") + " " + translate2(user, "Petty Cash") + " " + translate2(user, "account") + " " + translate2(user, "for") + " " + translate2(user, user.getUserLabel()) + ": " + UserID_ + " " + translate2(user, "for") + " " + Purpose_;

              logActivity(request, user, db, desc_);

              user.setNotice(user.getCurrencyHtmlEntity() + " " + Amount_ + " " + translateLabel(user, "Added to Petty Cash account for") + " " + user.getUserLabel() + ": " + UserID_ + "  " + translateLabel(user, "for") + " " + Purpose_);
          } catch (SQLException ex) {
              logSqlError(db.getLastQuery(), ex, user, this.getServletName());
          } catch (Exception ex) {
              user.setError(ex.getMessage());
          }
          appendReply(sb, user, null);
          break;

      default:
          // The entry form carries rpMode 4, so submitting it runs the add-fund branch.
          writeDataEntryForm(sb, user, scriptName, new String[] { "rpMode", "4" });

          renderRequiredPopupPicker(sb, user, "userpicker", "UserID", user.getUserLabel() + "-ID", new String[0]);

          renderDateDropdown(sb, user, "Date", "-1", "", translateLabel(user, "Date"), true);

          writeDatalistFormGroup(sb, user, "Amount", "", user.getCurrencyHtmlEntity(), translateLabel(user, "Amount"), true, scriptName, new String[] { "id", scriptName + "Amount" });
          // The select starts at "From Cash" (0), which matches the bank section being hidden at
          // first. Picking any other value shows the bank account and reference fields.
          writeFormGroupField(sb, user, translateLabel(user, "Source of fund"), "<select class=\"form-control\"  id=\"" + scriptName + "FundFrom\"  val=\"0\" name=\"FundFrom\" onchange=\"if(this.value==0) $(" + "'#" + scriptName + "BankInfo').hide(); else $('#" + scriptName + "BankInfo').show();\" >" + "<option value=\"0\" >" + translateLabel(user, "From Cash") + "</option>" + "<option value=\"1\" >" + translateLabel(user, "From Bank") + "</option>" + "     </select>");
          appendString(sb, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
          renderPopupPickerWithoutValue(sb, user, "bankaccountpicker", "BankAccID", translateLabel(user, "Source Bank Account"), new String[] { "id", scriptName + "BankAccID" });

          renderTextInput(sb, user, "RefNo", "", translateLabel(user, "Transaction Info/Ref No / Cheque No."), 100);

          appendString(sb, "</div>");
          writeFundPicker(sb, user, db, scriptName);

          String textAreaRows = "3";

          renderTextArea(sb, user, "Purpose1", "", translateLabel(user, "Purpose"), null, false, new String[] { "maxlength", "100", "rows", textAreaRows });

          writeDefaultFormControls(sb, user, scriptName);
      }
      renderResponse(request, response, db, user, translateLabel(user, "Add Funds To Petty Cash Account"), sb, rpMode);

  }

  // Backslashes are doubled first and single quotes are then doubled. For example, it's becomes
  // it''s and a\b becomes a\\b, while null is returned unchanged.
  private static String escapeSqlString(String value) {
      if (value == null) {
          return null;
      }
      return value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getServletInfo() {
      return "Servlet/Page Fin_PettyCashAddFund";
  }
}
