/*
 * Serves the add/edit page for one row of `special_items_discounts`, working like the plain
 * special-discount editor. rpMode 4 or 5 saves the posted fields as an UPDATE when the ID is above
 * zero or an INSERT otherwise, rpMode 1 to 3 adds no content, and any other mode renders the form,
 * filled from the row when an ID is given. Beyond the shared fields it stores a minimum quantity,
 * an item type and a list of specific items. Inline script in the form opens product, service or
 * category pickers and appends each picked item to that list. Users without access id 35 are
 * limited to their location's rows and those with LocationID 0.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialItemDiscount_Edit", urlPatterns = {"/SpecialItemDiscount_Edit", "/SpecialItemDiscount_Edit.jsp"})
public class SpecialItemDiscountEdit extends BaseServlet {
  @Override
  public void processRequest(HttpServletRequest request,
                             HttpServletResponse response,
                             MySqlDatabase db,
                             UserContext userContext) {

    renderPage(request, response, userContext, db);
    hasModuleAccess(request, userContext, db, "193", true);

    String scriptname=getScriptName(request);
    StringBuilder pw = new StringBuilder();
    // The form posts back rpMode 5 for both new and existing rows; the save code chooses insert or
    // update from the ID field.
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
          String LocationID=this.buildLocationFilter(request,userContext,db);
          // A blank location becomes 0, the value the location-scoped queries always admit.
          if(LocationID==null || LocationID.isEmpty())  LocationID="0";

          //##2 - GET _id FIELD
          int ID = this.getAbsIntValue(request,"ID");

          //##3 - GET OTHER FIELDS>>>>>>>>>
          int Status=this.getAbsIntValue(request, "Status");
          // New rows are saved enabled, since the Status checkbox appears only when editing.
          if(ID==0) Status=1;
          String Discount=escapeSqlText(this.getHtmlEscapedParam(request, "Discount"));
          // The thrown message is shown as the user's error and no statement runs.
          if(this.isBlank(Discount)) throw new Exception("Discount value cannot be empty");
          String Currency=escapeSqlText(this.getHtmlEscapedParam(request, "Currency"));
          if(Currency==null || Currency.isEmpty()) Currency="-1";// ANY Currency
          int MinimumQty=this.getAbsIntValue(request, "MinimumQty");
          String ItemType=escapeSqlText(this.getHtmlEscapedParam(request, "ItemType"));
          // -1 stands for any item type, matching the Any option of the form's select; 0 and 1 are
          // the service-only and product-only options.
          if(ItemType==null || ItemType.isEmpty()) ItemType="-1";// ANY item type
          String ItemIDS=this.getHtmlEscapedParam(request, "ItemIDS");
          // The picker script builds this value by appending a comma, the picker's type letter and
          // the picked row's first cell, so two picks give something like ,p12,s7; trimChar is
          // given the comma to strip it at the ends before the value is escaped.
          ItemIDS=escapeSqlText(this.trimChar(ItemIDS, ','));
          String Desc=escapeSqlText(this.getHtmlEscapedParam(request, "Desc"));

          String startDate=this.getHtmlEscapedParam(request, "startDate");
          // Blank dates and times become bare NULL, and others are escaped and quoted here, so the
          // statements below add no quotes around them.
          if(this.isBlank(startDate)) startDate="NULL";else startDate="'"+escapeSqlText(startDate)+"'";

          String stopDate=this.getHtmlEscapedParam(request, "stopDate");
          if(this.isBlank(stopDate)) stopDate="NULL";else stopDate="'"+escapeSqlText(stopDate)+"'";

          String startTime=this.getHtmlEscapedParam(request, "startTime");
          if(this.isBlank(startTime)) startTime="NULL";else startTime="'"+escapeSqlText(startTime)+"'";

          String stopTime=this.getHtmlEscapedParam(request, "stopTime");
          if(this.isBlank(stopTime)) stopTime="NULL";else stopTime="'"+escapeSqlText(stopTime)+"'";


          String ActionSqlr = "";
          // Without access id 35 the WHERE clause also requires the user's location or 0, so a row
          // from another location is not updated.
          if (ID > 0) {
            ActionSqlr = "update `special_items_discounts`  set" +
                         "`LocationID`=" + LocationID + "," +
                         "`Status`=" + Status + "," +
                         "`Discount`='" + Discount + "'," +
                         "`Currency`='" + Currency + "' ," +
                         "`MinimumQty`=" + MinimumQty + "," +
                         "`ItemType`='" + ItemType + "'," +
                         "`ItemIDS`='" + ItemIDS + "'," +
                         "`Desc`='" + Desc + "'," +
                         "`StartDate`=" + startDate + "," +
                         "`StopDate`=" + stopDate + "," +
                         "`StartTime`=" + startTime + "," +
                         "`StopTime`=" + stopTime + "" +
                         "" + " where `ID`=" + ID + (!userContext.hasAccessId(35) ? " and (`LocationID`=" +
                         userContext.getLocationId() + " OR `LocationID`=0)" : "");
          } else {
            ActionSqlr = "insert into `special_items_discounts`  set" +
                         "`LocationID`=" + LocationID + "," +
                         "`Status`=" + Status + "," +
                         "`Discount`='" + Discount + "'," +
                         "`Currency`='" + Currency + "' ," +
                         "`MinimumQty`=" + MinimumQty + "," +
                         "`ItemType`='" + ItemType + "'," +
                         "`ItemIDS`='" + ItemIDS + "'," +
                         "`Desc`='" + Desc + "'," +
                         "`StartDate`=" + startDate + "," +
                         "`StopDate`=" + stopDate + "," +
                         "`StartTime`=" + startTime + "," +
                         "`StopTime`=" + stopTime + "" +
                         "" + "";
          }

          db.executeUpdate(ActionSqlr);

          if (ID == 0) {
            // After an insert the generated key replaces 0 so the log and notice show the new
            // row's ID.
            ID = db.getLastInsertId();
          }

          this.updateGlobalSession(userContext, db);
          // The log and notice use the same Special Discount wording as the plain discount editor.
          this.logActivity(request, userContext, db, this.translate2(userContext, "Updated") + " Special Discount " + this.translate2(userContext, "with") + " ID:" + ID);
          userContext.setNotice("Specified  Special Discount with ID:" + ID + " Updated");

        } catch (SQLException sqlex) {
          // SQL failures are logged with the database's last error; other exceptions reach the
          // user as the error message.
          this.logSqlError(db.getLastError(), sqlex, userContext, this.getServletName());
        } catch (Exception ex) {
          userContext.setError(ex.getMessage());
        }
        this.appendReply(pw, userContext, null);
        break;
      default:

        // An ID of 0 means a new row: qr stays null and the fields below use empty or default
        // values.
        int ID = this.getAbsIntParam(request, "ID");

        QueryResult qr = null;
        if (ID > 0) {
          qr = db.executeQuery("SELECT * FROM `special_items_discounts` where  `ID`=" + ID + (!userContext.hasAccessId(35) ? " and (`LocationID`=" +
                         userContext.getLocationId() + " OR `LocationID`=0)" : ""));
          qr.next();
          // A blank ID column after next() is read as no matching row, including rows outside the
          // user's location scope.
          if (this.isBlank(qr.getString("ID"))) {
            userContext.setError("Special Discount record not found");
            this.appendMessages(pw, userContext);
            qr.close();
            this.finishResponse(response, pw);
          }
        }
        this.writeDataEntryForm(pw, userContext, scriptname, new String[]{"rpMode", "5"});
        // - qr is null in case of insert mode
        if (qr != null) {
        this.renderReadonlyInput(pw,userContext,"ID",qr!=null?qr.getString("ID"):"",this.translateLabel(userContext, "Special Discount")+" ID",scriptname+"_ID");
        this.renderCheckboxWithScript(pw, userContext, "Status", "1","0",qr!=null?qr.getInt("Status") == 1:true,
                                      this.translateLabel(userContext, "Status") + "(" + this.translateLabel(userContext, "enable") + "/" + this.translateLabel(userContext, "disable") + ")", null,
                                      new String[0]);


        }

        this.renderRequiredTextInput(pw, userContext, "Discount", qr!=null?qr.getString("Discount"):"",
                                     this.translateLabel(userContext, "Discount (direct amount or %)"));

        this.renderTextInput(pw, userContext, "Desc", qr!=null?qr.getString("Desc"):"",
                                       this.translateLabel(userContext, "Description"), 100);
        this.renderLocationSelect(pw,userContext,qr!=null?qr.getString("LocationID"):"",null,"");
        this.appendCurrencyPicker(pw, userContext, scriptname, qr!=null?qr.getInt("Currency"):-1, false);
        // MinimumQty starts at 0 for a new row. In the item type select that follows, a new row
        // has no option marked selected, so the browser shows the first one, Any, whose value -1
        // is also the save default.
        this.renderIntegerInput(pw, userContext, "MinimumQty",
          qr!=null?qr.getString("MinimumQty"):"0",
          this.translateLabel(userContext, "Minimum Qty"),false);


           // type
         this.writeFormGroupField(pw, userContext,this.translateLabel(userContext, "Item Type"),
                                 "<select class=\"form-control\" name=\"ItemType\" >" +
                                 "<option value=\"-1\" "+(qr!=null?(qr.getInt("ItemType")==-1?"selected":""):"")+" >Any</option>"+
                                 "<option value=\"0\" "+(qr!=null?(qr.getInt("ItemType")==0?"selected":""):"")+" >"+userContext.getServiceLabel()+" Only</option>"+
                                 "<option value=\"1\" "+(qr!=null?(qr.getInt("ItemType")==1?" selected":""):"")+" >"+userContext.getProductLabel()+" Only</option>"+
                                 "</select>");


        // The item list is read-only in the browser, and its element id scriptname+ItemIDS is what
        // the Clear link and the updatecart script write to, so those controls are the way it gets
        // edited.
        this.renderTextArea(pw,userContext,"ItemIDS",qr!=null?qr.getString("ItemIDS"):"",this.translateLabel(userContext, "Specific Items ID (Optional)"),null,false,new String[] {"id",scriptname+"ItemIDS","readonly","readonly"});
        // The render type decides which picker buttons and scripts are emitted: 1 or 2 adds the
        // product picker and 0 or 2 the service picker, while the category picker depends only on
        // the UseProductsAttributes setting being 1.
        int accesstype = userContext.getRenderType();

        // Each picker button wraps a hidden input carrying its type letter p, s or c and naming
        // updatecart as its popup callback. The script creates each shared picker only when pU
        // does not hold one yet. showItemSelector clears and refreshes the picker's second filter
        // box, opens the picker bound to the button's hidden input and focuses that box; any type
        // other than p or s uses the category picker. updatecart appends a comma, the type letter
        // and the picked row's first cell, so picking a row whose first cell is 12 from the
        // product picker adds ,p12.
        this.appendString(pw,"<div class=\"right\">"+
                                 "<p class=\"link inline mr20\" onclick=\"$$('"+scriptname+"ItemIDS').value=''\"><span>Clear items</span></p>"+
                                 ((accesstype == 1 || accesstype == 2) ?
                                  "<p class=\"link inline mr10\" onclick=\"pU.ps."+scriptname+".showItemSelector(this,'p')\">"+
                                  "<input pstype=\"p\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/>"+
                                  "<span>Add "+userContext.getProductLabel()+"-item </span>"+
                                  "</p>" : "")+
                                 ((accesstype == 0 || accesstype == 2) ?
                                  "<p class=\"link inline\" onclick=\"pU.ps."+scriptname+".showItemSelector(this,'s')\">"+
                                  "<input pstype=\"s\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/>"+
                                  "<span>Add "+userContext.getServiceLabel()+"-item </span>"+
                                  "</p>" : "")+
                                 (userContext.getSettingInt("UseProductsAttributes") == 1 ?
                                    "<p class=\"link inline ml10\" onclick=\"pU.ps."+scriptname+".showItemSelector(this,'c')\">"+
                                  "<input pstype=\"c\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/>"+
                                  "<span>Add item-"+userContext.getCategoryLabel()+" </span>"+
                                  "</p>"
                                 : "")+
                                 "</div>"+
          "<script>"+
        (accesstype == 1 || accesstype == 2 ?
            "if(!pU[\"productpicker\"])        {" +
            "        " +
            "pU.create_productpicker();\n        }" : "" )+
        (accesstype == 0 || accesstype == 2 ?
            "if(!pU[\"servicepicker\"])        {" +
            "        " +
            "pU.create_servicepicker();\n        }" : "" )+
          (userContext.getSettingInt("UseProductsAttributes") == 1 ?
             "if(!pU[\"prodcategorypicker\"])        {" +
             "        " +
             "pU.create_prodcategorypicker();\n        }" : "" )
          + "pU.ps."+scriptname+".showItemSelector=function(td,type)\n"+
          "{\n"+
          " if(type=='p'){"+
          "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"+
          "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
          "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"+
          "   }"+
          " else if(type=='s'){"+
          "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();"+
          "pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
          "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();"+
          "    }"+
          " else{"+
          "pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).val('').keyup();"+
          "pU.prodcategorypicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
          "pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).focus();"+
          "   }"+
          "};\n"+

          " pU.ps."+scriptname+".updatecart=function(active_element,tr_)\n"+
          "{\n"+
          "var type_=','+$(active_element).attr('pstype')+$(tr_).children('td')[0].innerHTML;"+
          "$$('"+scriptname+"ItemIDS').value+=type_;"+
          "}\n"+
          "</script>");

            // date selection part

         this.renderDateRangeSimple(pw, userContext, this.translateLabel(userContext,"Date Period"),
                                 qr!=null?this.defaultIfBlank( qr.getString("StartDate"),"-1"):"-1",
                                 qr!=null?this.defaultIfBlank( qr.getString("StopDate"),"-1"):"-1"
                                 ,"");

            // time selection part
          this.renderTimeRangeNamed(pw, userContext, this.translateLabel(userContext,"Time Period"),
                                qr!=null?this.defaultIfBlank( qr.getString("StartTime"),"-1"):"-1",
                                qr!=null?this.defaultIfBlank( qr.getString("StopTime"),"-1"):"-1");

         // The form controls come after all fields, and qr is closed only once every field has
         // read from it.
         this.writeDefaultFormControls(pw, userContext, scriptname);
         if (qr != null) qr.close();

        break;
    }
    this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "Edit") + " " + this.translateLabel(userContext, "Special Item Discount"), pw, replymode);
  }

  // Doubles backslashes and then single quotes so the text fits inside the quoted values above, so
  // a\'b becomes a\\''b; null comes back as null.
  private static String escapeSqlText(String value) {
    if (value == null) return null;
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getServletInfo() {
    return "Servlet/Page SpecialItemDiscount_Edit";
  }
}
