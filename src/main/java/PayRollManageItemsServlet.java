/*
 * Manages payroll item definitions on one page whose behaviour is chosen by the rpMode request
 * parameter. Modes 4 and 5 handle posted add or update forms: they normalise the amount, percent
 * and quantity fields, write a row to the payrollitems table, and record an activity log entry and
 * a user notice. Modes 1 to 3 add no content. Any other mode builds hidden add and edit forms,
 * their client-side script, and a table of every stored item; each row's edit link copies that
 * row's cells into the edit form. Every path ends by passing the collected HTML and the mode to
 * renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, and the generated forms post to the .jsp one.
 */
@WebServlet(name = "Fin_PayRollManageItems", urlPatterns = {"/Fin_PayRollManageItems", "/Fin_PayRollManageItems.jsp"})
public class PayRollManageItemsServlet extends PayRollSchedulePageBase
{

    // Page setup and the module 503 check run before any mode handling. fPrefix comes from
    // getScriptName and prefixes every element id and the pU.ps script namespace written below, so
    // the ids and the functions the scripts look up must share this prefix.
    @Override
    public void processRequest( HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user )
    {
        renderPage( request, response, user, db );
        this.hasModuleAccess( request, user, db, "503", true );
        String fPrefix = this.getScriptName( request );
        StringBuilder html = new StringBuilder();

        // The forms built by the default branch are tagged rpMode="5", which matches the
        // add/update branch below.
        int reportMode = this.getIntParam( request, "rpMode" );

        switch ( reportMode )
        {
            // Modes 1 to 3 leave html empty before renderResponse.
            case 1:
            case 2:
            case 3:
            {
                break;
            }
            case 4:
            case 5:
            {
                // The add form's hidden Addpayrollitem field triggers an insert, and the edit form
                // sends updatepayrollitem instead. The two checks are independent ifs, so a post
                // carrying both fields runs both blocks.
                if ( this.isNotNullString( this.getParamString( request, "Addpayrollitem" ) ) )
                {

                    try
                    {
                        int type = this.getIntParam( request, "Type" );
                        int mode = this.getAbsIntParam( request, "Mode" );
                        double amount = this.getAbsDoubleParam( request, "Amount" );
                        String percent = this.getSanitizedParam( request, "Percent" );
                        int qty = this.getAbsIntParam( request, "Qty" );
                        String name = this.getSanitizedParam( request, "Name" );
                        String description = this.getSanitizedParam( request, "Description" );

                        // A quantity of 0 is stored as 1; the forms also default Qty to 1.
                        if ( qty == 0 )
                        {
                            qty = 1;
                        }
                        // Example: Mode=1, Amount=250, Percent="10" stores Amount 0 and Percent
                        // 10. Mode=0 with the same input stores Amount 250 and Percent 0. Any
                        // other Mode value keeps both as posted.
                        if ( mode == 1 )//percent based on basic salary
                        {
                            amount = 0;
                        }
                        if ( mode == 0 )//direct amount
                        {
                            percent = "0";
                        }
                        // An empty Percent, such as a percent-based item posted without one,
                        // becomes "0" so that the Percent column is always given a number.
                        if ( percent.isEmpty() )
                        {
                            percent = "0";
                        }
                        // ID is set to null so the database assigns a new key, which is read back
                        // right after.
                        db.executeUpdate( "INSERT INTO `payrollitems` SET "
                                + "`ID`=null"
                                + " ,`Type` = '" + type + "'"
                                + " ,`Mode` = '" + mode + "'"
                                + " ,`Amount` = '" + amount + "'"
                                + " ,`Percent` = '" + percent + "'"
                                + " ,`Qty` = '" + qty + "'"
                                + " ,`Name` = '" + name + "'"
                                + " ,`Description` = '" + description + "'" );

                        // This must run directly after the insert, before any other statement runs
                        // on db, to return this row's ID.
                        int lastId = db.getLastInsertId();
                        this.logActivity( request, user, db, this.translate2( user, "Added" ) + " " + this.translate2( user, "payroll" ) + " " + this.translate2( user, "item" )
                                + " " + this.translate2( user, "with" ) + " ID:" + lastId );
                        user.setNotice( "Payroll item with ID:" + lastId + "  Added" );

                    }
                    catch ( SQLException sqle )
                    {
                        // SQL failures are logged with the last executed query, and any other
                        // exception's message becomes the user's error; in both cases no notice is
                        // set.
                        logSqlError( db.getLastQuery(), sqle, user, this.getServletName() );
                    }
                    catch ( Exception ex )
                    {
                        user.setError( ex.getMessage() );
                    }
                }
                if ( this.isNotNullString( this.getParamString( request, "updatepayrollitem" ) ) )
                {
                    try
                    {
                        // MID comes from the read-only ID field that payrollitem_edit fills from
                        // the first cell of the clicked row.
                        int id = this.getAbsIntParam( request, "MID" );
                        int type = this.getIntParam( request, "Type" );
                        int mode = this.getAbsIntParam( request, "Mode" );
                        double amount = this.getAbsDoubleParam( request, "Amount" );
                        String percent = this.getSanitizedParam( request, "Percent" );
                        int qty = this.getAbsIntParam( request, "Qty" );
                        String name = this.getSanitizedParam( request, "Name" );
                        String description = this.getSanitizedParam( request, "Description" );

                        // This is the same normalisation as the add path, so a change to one
                        // should be made to both.
                        if ( qty == 0 )
                        {
                            qty = 1;
                        }

                        if ( mode == 1 )//percent based on basic salary
                        {
                            amount = 0;
                        }
                        if ( mode == 0 )//direct amount
                        {
                            percent = "0";
                        }
                        if ( percent.isEmpty() )
                        {
                            percent = "0";
                        }

                        // An MID of 1 or below is never updated, matching the list, where the row
                        // with ID 1 gets no edit link. In that case no query, log entry or notice
                        // is produced.
                        if ( id > 1 )
                        {
                            db.executeUpdate( "UPDATE `payrollitems` SET "
                                    + " `Type` = '" + type + "'"
                                    + " ,`Mode` = '" + mode + "'"
                                    + " ,`Amount` = '" + amount + "'"
                                    + " ,`Percent` = '" + percent + "'"
                                    + " ,`Qty` = '" + qty + "'"
                                    + " ,`Name` = '" + name + "'"
                                    + " ,`Description` = '" + description + "' "
                                    + " WHERE `ID` ='" + id + "'" );
                            this.logActivity( request, user, db, this.translate2( user, "updated" ) + " " + this.translate2( user, "payroll" ) + " " + this.translate2( user, "item" ) + " " + this.translate2( user, "with" ) + " ID:" + id + "" );

                            user.setNotice( "Specified payroll item with ID:" + id + "  updated" );
                        }

                    }
                    catch ( SQLException sqle )
                    {
                        logSqlError( db.getLastQuery(), sqle, user, this.getServletName() );
                    }
                    catch ( Exception ex )
                    {
                        user.setError( ex.getMessage() );
                    }

                }
                break;
            }
            // The default view builds two hidden forms, the script that toggles and fills them,
            // and then the item list.
            default:
            {
                //default data entry form                  
                this.appendString( html, new StringBuilder().append( "<h3><a onclick=\"pU.ps." ).append( fPrefix ).append( ".payrollitem_add()\">" ).append( this.translateLabel( user, "Add Payroll Item" ) ).append( "</a></h3>" )
                        .append( "<form  class=\" dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" id=\"" ).append( fPrefix ).append( "payrollitemreg\" action=\"Fin_PayRollManageItems.jsp\" method=\"post\"  targetcontainer=\"1\" >" )
                        .append( "<input name=\"Addpayrollitem\" type=\"hidden\" value=\"1\" />" ).toString() );

                // The option values -1, 0 and 1 match the labels the list shows for stored Type
                // values.
                this.writeFormGroupField( html, user, this.translateLabel( user, "Type" ), "<select class=\"form-control\" name=\"Type\" required><option value=\"\">" + this.translateLabel( user, "Select" ) + "</option>"
                        + "<option value=\"-1\">" + this.translateLabel( user, "Tax/Deductions" ) + "</option>"
                        + "<option value=\"0\">" + this.translateLabel( user, "Neutral" ) + "</option>"
                        + "<option value=\"1\">" + this.translateLabel( user, "Allowances/Additions" ) + "</option>"
                        + "    </select>" );

                this.writeFormGroupField( html, user, this.translateLabel( user, "Mode" ), "    <select class=\"form-control\" name=\"Mode\" required>"
                        + "<option value=\"\">" + this.translateLabel( user, "Select" ) + "</option>"
                        + "<option value=\"1\">" + this.translateLabel( user, "Percent Based on Basic Salary" ) + "</option>"
                        + "<option value=\"0\">" + this.translateLabel( user, "Direct Amount" ) + "</option>"
                        + "    </select>" );

                // The add form's fields carry no element ids. Only the edit form's fields below
                // get fPrefix ids, because the edit script fills them by id.
                this.writeDatalistFormGroup( html, user, "Amount", "", user.getCurrencyHtmlEntity(), this.translateLabel( user, "Default Amount" ), false, fPrefix, new String[0] );
                this.renderIntegerInput( html, user, "Percent", "", this.translateLabel( user, "Default Percent" ) );

                this.renderIntegerInput( html, user, "Qty", "1", this.translateLabel( user, "Quantity" ), true );

                this.renderRequiredTextInput( html, user, "Name", "", this.translateLabel( user, "Name" ), 30 );

                this.renderRequiredTextInput( html, user, "Description", "", this.translateLabel( user, "Description" ), 100 );

                this.appendString( html, new StringBuilder().append( "<p class=\"pull-right\"><input  class=\"btn btn-primary\" type=\"submit\" value=\"Add\" /></p></form>" )
                        .append( "<form class=\"dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" targetcontainer=\"1\" id=\"" ).append( fPrefix ).append( "payrollitemeditor\" action=\"Fin_PayRollManageItems.jsp\" method=\"post\" >" )
                        .append( "<input name=\"updatepayrollitem\" type=\"hidden\" value=\"1\" />" )
                        .append( "<h3 class=\"redcolor\" id=\"" ).append( fPrefix ).append( "editheader\">" )
                        .append( this.translateLabel( user, "Edit Specified Payroll Item" ) )
                        .append( "</h3>" ).toString() );
                // MID is read-only and is filled by the edit script. It is the only field that
                // names the row to update.
                this.renderReadonlyInput( html, user, "MID", "", this.translateLabel( user, "Payroll Item" ) + " ID", fPrefix + "MID" );

                this.writeFormGroupField( html, user, this.translateLabel( user, "Type" ), "    <select class=\"form-control\" name=\"Type\" ID=\"" + fPrefix + "Type\" required>"
                        + "<option value=\"\">" + this.translateLabel( user, "Select" ) + "</option>"
                        + "<option value=\"-1\">" + this.translateLabel( user, "Tax/Deductions" ) + "</option>"
                        + "<option value=\"0\">" + this.translateLabel( user, "Neutral" ) + "</option>"
                        + "<option value=\"1\">" + this.translateLabel( user, "Allowances/Additions" ) + "</option>"
                        + "    </select>" );

                this.writeFormGroupField( html, user, this.translateLabel( user, "Mode" ), "    <select class=\"form-control\" name=\"Mode\" ID=\"" + fPrefix + "Mode\" required >"
                        + "<option value=\"\">" + this.translateLabel( user, "Select" ) + "</option>"
                        + "<option value=\"1\">" + this.translateLabel( user, "Percent Based on Basic Salary" ) + "</option>"
                        + "<option value=\"0\">" + this.translateLabel( user, "Direct Amount" ) + "</option>"
                        + "    </select>" );

                // Each editor field id is fPrefix plus the field name, and the $$ lookups in
                // payrollitem_edit depend on this.
                this.writeDatalistFormGroup( html, user, "Amount", "", user.getCurrencyHtmlEntity(), this.translateLabel( user, "Default Amount" ), false, fPrefix, new String[]
                {
                    "id", fPrefix + "Amount"
                } );

                this.renderIntegerInput( html, user, "Percent", "", this.translateLabel( user, "Default Percent" ), fPrefix + "Percent", false );

                this.renderIntegerInput( html, user, "Qty", "1", this.translateLabel( user, "Quantity" ), fPrefix + "Qty", true );

                this.renderRequiredTextInput( html, user, "Name", "", this.translateLabel( user, "Name" ), fPrefix + "Name", 30 );

                this.renderRequiredTextInput( html, user, "Description", "", this.translateLabel( user, "Description" ), fPrefix + "Description", 100 );

                // payrollitem_add shows the add form and hides the editor and the list.
                // payrollitem_edit shows the editor, hides the other two, and copies the clicked
                // row's cells by position: 0 is the ID, 1 and 2 are the value attributes of Type
                // and Mode, and 3 to 7 are the shown Amount, Percent, Qty, Name and Description.
                // After 2000 ms the table is tagged advtablesorter and its parent is passed to
                // pU.tablesorter_fn.
                this.appendString( html, new StringBuilder().append( "<p class=\"pull-right\"> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Update\" /></p></form>" )
                        .append( "<script> pU.ps." ).append( fPrefix ).append( ".payrollitem_add=function()\n" )
                        .append( "{" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemreg').removeClass('hide');\n" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemeditor').addClass('hide');\n" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemlist').addClass('hide');\n" )
                        .append( "};" )
                        .append( "pU.ps." ).append( fPrefix ).append( ".payrollitem_edit=function(obj)\n" )
                        .append( "{\n" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemeditor').removeClass('hide');\n" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemreg').addClass('hide');\n" )
                        .append( "$('#" ).append( fPrefix ).append( "payrollitemlist').addClass('hide');\n" )
                        .append( "//$$('" ).append( fPrefix ).append( "Status').value=cstatus;\n" )
                        .append( "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" )
                        .append( "var objs= $(obj).parents('tr').eq(0).children('td');\n" )
                        .append( "$$('" ).append( fPrefix ).append( "MID').value=objs[0].innerHTML;\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Type').value=$(objs[1]).attr('value')+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Mode').value=$(objs[2]).attr('value')+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Amount').value=objs[3].innerHTML+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Percent').value=objs[4].innerHTML+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Qty').value=objs[5].innerHTML+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Name').value=objs[6].innerHTML+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "Description').value=objs[7].innerHTML+\"\";\n" )
                        .append( "$$('" ).append( fPrefix ).append( "editheader').scrollIntoView(true);\n" )
                        .append( "}\n" )
                        .append( " setTimeout( function () {$('#" ).append( fPrefix ).append( "itemtable').addClass('advtablesorter'); pU.tablesorter_fn($('#" ).append( fPrefix ).append( "itemtable').parent());}, 2000 );" )
                        .append( "</script>" )
                        .append( "<div class=\"scrolldiv table-responsive\" id=\"" ).append( fPrefix ).append( "payrollitemlist\" >" )
                        .append( "      \n" )
                        .append( "<table id=\"" ).append( fPrefix ).append( "itemtable\"   class=\"table table-condensed table-striped table-hover\" >" )
                        .append( "       <thead>" )
                        .append( "<tr>" )
                        .append( "<th>ID</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Type" ) ).append( "</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Mode" ) ).append( "</th>" )
                        .append( "<th>Def. Amount(" ).append( user.getCurrencyHtmlEntity() ).append( " )</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Def. Percent" ) ).append( "</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Qty" ) ).append( "</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Name" ) ).append( "</th>" )
                        .append( "<th>" ).append( this.translateLabel( user, "Description" ) ).append( "</th>" )
                        .append( "<th class=\"hideonprint\" scope=\"col\"   ></th>" )
                        .append( "</tr>" )
                        .append( "</thead>" )
                        .append( "<tbody>" ).toString() );

                // Every stored item is listed with no ordering clause, so row order is whatever
                // the database returns.
                QueryResult rs = db.executeQuery( "SELECT * FROM `payrollitems` " );
                int recordsCount = 0;
                int column = 0;
                while ( rs.next() )
                {
                    if ( column == 1 )
                    {
                        column = 0;
                    }
                    else
                    {
                        column = 1;
                    }
                    recordsCount++;

                    // Cell order must match the indexes payrollitem_edit reads. Type -1 shows as
                    // deductions, 1 as additions, and any other value as Neutral; Mode 1 shows as
                    // percent based and anything else as direct amount. A zero Amount is shown
                    // blank, so editing a percent-based item fills Amount with an empty value.
                    // Percent always goes through formatNumber with 2 places.
                    this.appendString( html, new StringBuilder().append( "<tr><td>" ).append( rs.getString( "ID" ) ).append( "</td>" )
                            .append( "<td value=\"" ).append( rs.getInt( "Type" ) ).append( "\">" ).append( rs.getInt( "Type" ) == -1 ? "Tax/ Deductions" : ( rs.getInt( "Type" ) == 1 ? "Allowances/ Additions" : "Neutral" ) ).append( "</td>" )
                            .append( "<td value=\"" ).append( rs.getInt( "Mode" ) ).append( "\">" ).append( rs.getInt( "Mode" ) == 1 ? "Percent Based" : "Direct Amount" ).append( "</td>" )
                            .append( "<td>" ).append( rs.getDouble( "Amount" ) != 0 ? formatNumber( rs.getDouble( "Amount" ), 2 ) : "" ).append( "</td>" )
                            .append( "<td>" ).append( formatNumber( rs.getDouble( "Percent" ), 2 ) ).append( "</td>" )
                            .append( "<td>" ).append( rs.getString( "Qty" ) ).append( "</td>" )
                            .append( "<td>" ).append( rs.getString( "Name" ) ).append( "</td>" )
                            .append( "<td>" ).append( rs.getString( "Description" ) ).append( "</td>" )
                            .append( rs.getInt( "ID" ) > 1 ? // the item with ID 1 is not editable
                                    "\t   <td class=\"hideonprint link\"  onclick=\"pU.ps." + fPrefix + ".payrollitem_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>" :
                                    "         <td class=\"hideonprint \"></td> " )
                            .append( "</tr>" ).toString() );
                }
                rs.close();
                // This closes the tbody, the table and the payrollitemlist div opened in the
                // header block above.
                this.appendString( html, "</tbody></table>" + "      \n" + "</div>" );
                break;
            }

        }
        // This runs for every mode, including after an add or update, and passes the possibly
        // empty html together with the mode.
        this.renderResponse( request, response, db, user, this.translateLabel( user, "Payroll Items Manager" ), html, reportMode );
    }

    // Returns a fixed name for this page.
    @Override
    public String getServletInfo()
    {
        return "Servlet/Page Fin_PayRollManageItems";
    }

}
