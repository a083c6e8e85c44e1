/*
 * Serves the add/edit page for one row of `special_discounts`. With rpMode 4 or 5 it reads the
 * posted fields and runs an UPDATE when an ID above zero arrives, or an INSERT otherwise. With
 * rpMode 1 to 3 it adds no content, and any other mode renders the entry form, filled from the row
 * when an ID is given. Users without access id 35 are limited to rows whose LocationID is their
 * own location or 0, on both the read and the update. All markup goes into one StringBuilder that
 * renderResponse sends at the end.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Edit", urlPatterns = {"/SpecialDiscount_Edit", "/SpecialDiscount_Edit.jsp"})
public class SpecialDiscountEdit extends BaseServlet {
  @Override
  public void processRequest(HttpServletRequest request,
      HttpServletResponse response,
      MySqlDatabase db,
      UserContext userContext) {
    renderPage(request, response, userContext, db);

    hasModuleAccess(request, userContext, db, "193", true);

    String sname=getScriptName(request);
    StringBuilder pw = new StringBuilder();

    // rpMode picks the branch, but the form built in the default branch posts back rpMode 5 for
    // new and existing rows alike, so the save code tells insert from update by the ID field, not
    // by the mode.
    int replymode = this.getIntParam(request, "rpMode");
    switch (replymode) {
      case 1:
      case 2:
      case 3:
        break;
      case 4://edit save/modify
      case 5: //insert save
        try {
          //##1 General prepare

          this.checkResubmission(request, db, userContext);
          // A blank location filter is stored as 0, which the list page shows as ALL and which the
          // location-scoped WHERE clauses always admit.
          String LocationID=this.buildLocationFilter(request,userContext,db);
          if(LocationID==null || LocationID.isEmpty())  LocationID="0";

          //##2 - GET _id FIELD
          int ID = this.getAbsIntValue(request,"ID");

          //##3 - GET OTHER FIELDS>>>>>>>>>
          int Status=this.getAbsIntValue(request, "Status");
          // A new row is always saved enabled, because the form shows the Status checkbox only for
          // an existing row.
          if(ID==0) Status=1;
          String Discount=escapeSqlText(this.getHtmlEscapedParam(request, "Discount"));
          // The exception is caught below and its message becomes the user's error, so no
          // statement is run.
          if(this.isBlank(Discount)) throw new Exception("Discount value cannot be empty");
         
          String Currency=escapeSqlText(this.getHtmlEscapedParam(request, "Currency"));
          // -1 is kept to mean any currency; the list page prints Any for it.
          if(Currency==null || Currency.isEmpty()) Currency="-1";// ANY Currency

          int MinimumAmount=this.getAbsIntValue(request, "MinimumAmount");
          String Desc=escapeSqlText(this.getHtmlEscapedParam(request, "Desc"));

          String startDate=this.getHtmlEscapedParam(request, "startDate");
          // Blank optional dates and times become the bare SQL word NULL, while other values are
          // escaped and wrapped in quotes here, which is why the statements below splice them in
          // without quotes of their own; a blank startDate gives NULL and an input a'b gives
          // 'a''b'.
          if(this.isBlank(startDate)) startDate="NULL";else startDate="'"+escapeSqlText(startDate)+"'";

          String stopDate=this.getHtmlEscapedParam(request, "stopDate");
          if(this.isBlank(stopDate)) stopDate="NULL";else stopDate="'"+escapeSqlText(stopDate)+"'";

          String startTime=this.getHtmlEscapedParam(request, "startTime");
          if(this.isBlank(startTime)) startTime="NULL";else startTime="'"+escapeSqlText(startTime)+"'";

          String stopTime=this.getHtmlEscapedParam(request, "stopTime");
          if(this.isBlank(stopTime)) stopTime="NULL";else stopTime="'"+escapeSqlText(stopTime)+"'";

          String ActionSqlr="";
          // Without access id 35 the extra WHERE terms make an update aimed at another location's
          // row match no row.
          if(ID>0){
            ActionSqlr="update `special_discounts`  set"+
               "`LocationID`="+LocationID+","+              
              "`Status`="+Status+","+             
              "`Discount`='"+Discount+"'," +
              "`Currency`='"+Currency+"' ," +
              "`MinimumAmount`="+MinimumAmount+"," +
              "`Desc`='" + Desc + "'," +
              "`StartDate`="+startDate+","+
              "`StopDate`="+stopDate+","+
              "`StartTime`="+startTime+","+
              "`StopTime`="+stopTime+"" +             
              "" + " where `ID`=" + ID + (!userContext.hasAccessId(35) ? " and (`LocationID`=" + userContext.getLocationId() + " OR `LocationID`=0)" : "");
          }else{
            ActionSqlr="insert into `special_discounts`  set"+
               "`LocationID`="+LocationID+","+              
              "`Status`="+Status+","+             
              "`Discount`='"+Discount+"'," +
              "`Currency`='"+Currency+"' ," +
              "`MinimumAmount`="+MinimumAmount+"," +
              "`Desc`='" + Desc + "'," +
              "`StartDate`="+startDate+","+
              "`StopDate`="+stopDate+","+
              "`StartTime`="+startTime+","+
              "`StopTime`="+stopTime+"" +             
              "" + "";
          }
          db.executeUpdate(ActionSqlr);

          // After an insert the generated key replaces 0 so the activity log and the notice name
          // the new row.
          if (ID == 0) {
            ID = db.getLastInsertId();
          }

          this.updateGlobalSession(userContext, db);
          this.logActivity(request, userContext, db, this.translate2(userContext, "Updated") + " Special Discount " + this.translate2(userContext, "with") + " ID:" + ID);
          userContext.setNotice("Specified  Special Discount with ID:" + ID + " Updated");

        } catch (SQLException sqlex) {
          // SQL failures are logged with the database's last error text; any other exception, such
          // as the blank Discount check, is shown to the user as an error.
          this.logSqlError(db.getLastError(), sqlex, userContext, this.getServletName());
        } catch(Exception ex){
          userContext.setError(ex.getMessage());
        }
        // Either outcome is reported through the notice or error held in userContext.
        this.appendReply(pw, userContext, null);
        break;
      default:

        int ID = this.getAbsIntParam(request, "ID");

        QueryResult qr=null;
        if(ID>0)
        {
          qr = db.executeQuery("SELECT * FROM `special_discounts` where  `ID`=" + ID + (!userContext.hasAccessId(35) ? " and (`LocationID`=" + userContext.getLocationId() + " OR `LocationID`=0)" : ""));
          // A blank ID column after next() is treated as no matching row, which also covers rows
          // outside the user's location scope; the error is sent through finishResponse.
          qr.next();
          if (this.isBlank(qr.getString("ID"))) {
            userContext.setError("Special Discount record not found");
            this.appendMessages(pw, userContext);
            qr.close();
            this.finishResponse(response, pw);
          }
        }

        // qr stays null when ID is 0, and every field below then falls back to an empty or default
        // value: currency -1, minimum amount 0, and -1 for dates and times.
        this.writeDataEntryForm(pw, userContext, sname, new String[]{"rpMode", "5"});
        // - qr is null in case of insert mode
         if (qr != null) {
          this.renderReadonlyInput(pw,userContext,"ID",qr!=null?qr.getString("ID"):"",this.translateLabel(userContext, "Special Discount")+" ID",sname+"_ID");
          this.renderCheckboxWithScript(pw, userContext, "Status", "1","0",qr!=null?qr.getInt("Status") == 1:true, this.translateLabel(userContext, "Status")+"("+this.translateLabel(userContext, "enable")+"/"+this.translateLabel(userContext, "disable")+")", null, new String[0]);
        }
          this.renderRequiredTextInput(pw, userContext, "Discount", qr!=null?qr.getString("Discount"):"", this.translateLabel(userContext, "Discount (direct amount or %)"));
          this.renderTextInput(pw, userContext, "Desc", qr!=null?qr.getString("Desc"):"", this.translateLabel(userContext, "Description"),100);
          this.renderLocationSelect(pw,userContext,qr!=null?qr.getString("LocationID"):"",null,"");
          this.appendCurrencyPicker(pw, userContext, sname, qr!=null?qr.getInt("Currency"):-1, false);
          // The amount's unit comes from the stored row's currency, or from the user's default
          // currency when adding.
          this.writeDatalistFormGroup(pw, userContext, "MinimumAmount",
                                    qr!=null?qr.getString("MinimumAmount"):"0",
                                    qr!=null?userContext.getCurrencyEntityById(qr.getInt("Currency")):userContext.getCurrencyHtmlEntity(),
                                    this.translateLabel(userContext, "Minimum Amount"), false, sname, new String[0]);

          // date selection part

         this.renderDateRangeSimple(pw, userContext, this.translateLabel(userContext,"Date Period"),
                                 qr!=null?this.defaultIfBlank( qr.getString("StartDate"),"-1"):"-1",
                                 qr!=null?this.defaultIfBlank( qr.getString("StopDate"),"-1"):"-1"
                                 ,"");

            // time selection part
          this.renderTimeRangeNamed(pw, userContext, this.translateLabel(userContext,"Time Period"),
                                qr!=null?this.defaultIfBlank( qr.getString("StartTime"),"-1"):"-1",
                                qr!=null?this.defaultIfBlank( qr.getString("StopTime"),"-1"):"-1");


         this.writeDefaultFormControls(pw, userContext, sname);
         // qr is closed only after the last field has read from it.
         if (qr != null) qr.close();

        break;
    }
    this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "Edit") + " " + this.translateLabel(userContext, "Special Discount"), pw, replymode);
  }

  // Makes text fit inside the single-quoted values above: backslashes are doubled first, then each
  // single quote, so a\'b becomes a\\''b. Null is returned as null, and several callers test for
  // null or blank afterwards.
  private static String escapeSqlText(String value) {
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page SpecialDiscount_Edit";
  }
}
