/*
 * Builds a monthly sales-target report for office locations. With no report mode it writes a form
 * for choosing the location, month and year, the date column and what to compare. Modes 1–3 read
 * those choices and load every location with stored targets. For each location they sum invoice,
 * receipt or invoicep amounts over the whole month and then day by day, and write a table of
 * monthly figures, daily cells and weekly percentage columns. Modes 4 and 5 add nothing, and all
 * output goes through one StringBuilder into renderResponse together with rpMode.
 */
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Target_Location_View", urlPatterns = {"/Target_Location_View", "/Target_Location_View.jsp"})
public class TargetLocationView extends BankedCashServlet {
    
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "224,225", true);
        String scriptName = getScriptName(request);
        StringBuilder content = new StringBuilder();
        // rpMode picks what is built: 1, 2 and 3 share the report code, 4 and 5 leave the content
        // empty, and any other value falls to the default search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                try {
                    String sql;
                    String filter;
                    String dateFrom;
                    String dateTo;
                    String curcol;
                    QueryResult rs;
                    QueryResult rs2;
                    String locid;
                    
                    filter = buildLocationFilter(request, user, db, "224");
                    // The first day of the chosen month is always used as the start. For example,
                    // Year=Y and Month=03 give "Y-03-01", and the end is the last day of that
                    // month.
                    dateFrom = getSanitizedParam(request, "Year") + "-" + getSanitizedParam(request, "Month") + "-01";
                    dateTo= DateRangeBuilder.lastDayOf(dateFrom, db);
                    String today=getUtcDateString();                    
                    // For the current month the end is pulled back to today, so the month total
                    // and the day ranges built below stop there.
                    if(DateRangeBuilder.isBefore(today, dateTo)){
                        dateTo=today;
                    }
                    
                    String locmatch;
                    
                    curcol = getCurrencyColumnSql(1);
                    int addval;
                    locmatch = getParamString(request, "LocationIDs");
                    // only a list of numeric IDs may reach the SQL "in (...)" clause
                    if (locmatch != null && !locmatch.matches("[0-9,\\s]*")) {
                        locmatch = "";
                    }
                    // Users without access 224 always see only their own location, whatever
                    // buildLocationFilter returned.
                    if (!user.hasAccessId(224)) {
                        filter = user.getLocationId() + "";
                    }
                    // The date column defaults to DateTime; the form offers DateTime and
                    // DateTimeWritten as radio choices.
                    String thesefield = "DateTime";
                    if(isNotBlank(getParamString(request, "DateObject"))){
                        thesefield=getSanitizedParam(request, "DateObject");
                        // the value is used as a column name, so only plain identifiers are accepted
                        if (thesefield == null || !thesefield.matches("[A-Za-z0-9_]+")) {
                            thesefield = "DateTime";
                        }
                    }
                    if (isNotNullString(getParamString(request, "Currency"))) {
                        getAbsIntParam(request, "Currency");
                    }
                    // CompareBy chooses the source of the totals: 1 is invoice Total+Vat, 2 is
                    // receipts Amount and 3 is invoicep Total+Vat. A missing or zero value becomes
                    // 1.
                    int ordby = getAbsIntParam(request, "CompareBy");
                    if (ordby == 0) {
                        ordby = 1;
                    }
                    user.getCurrencyId();
                        // The four arrays are parallel, with one entry per column index. The first
                        // three letters of the full name and characters 8–9 of the label make the
                        // day header, and startdates/enddates give the bounds summed for that
                        // column.
                        DateRangeBuilder ranges = new DateRangeBuilder(dateFrom, dateTo, "0", db);
                        String[] fullnameset = ranges.getValues();
                        String[] nameset = ranges.getLabels();
                        String[] startdates = ranges.getStartDates();
                        String[] enddates = ranges.getEndDates();
                        ranges.clear();
                        String[]headers=null;
                        // mxdays is the number of day columns, and it drives both header loops and
                        // the per-location day loop.
                        int mxdays = lengthOf(nameset);
                        appendString(content,"<div  class=\"scrolldiv table-responsive\"><table class='table table-condensed table-striped table-hover'>"
                                + "<thead><tr><th>ID</th><th>"+translateLabel(user, "Name")+"</th>"
                                + "<th title='"+translateLabel(user, "Monthly Target")+"'>"+translateLabel(user, "MT")+"</th><th title='"+translateLabel(user, "Monthly Achieved")+"'>"+translateLabel(user, "MA")+"</th>"
                                + "<th title='"+translateLabel(user, "Percent achieved for the month")+"'>%</th><th title='"+translateLabel(user, "Monthly Bal To Go")+"'>"+translateLabel(user, "MBG")+"</th>"
                                + "<th title='"+translateLabel(user, "Weekly Target")+"'>"+translateLabel(user, "WT")+"</th><th title='"+translateLabel(user, "Daily Target")+"'>"+translateLabel(user, "DT")+"</th>");
                                
                        
                        addval=0;
                        // curw counts full weeks. With 31 days, curw is 4 and the loop runs for
                        // i=0,7,14,21,28, giving five week headers with the fifth spanning 31-28=3
                        // days. With 28 days the loop runs only four times, so every colspan stays
                        // 7.
                        int curw=mxdays/7;
                        
                        for(int i=0;i<mxdays;i+=7){
                            addval++;
                            int colspan=7;
                            // the last week holds only the remaining days
                            if(addval==curw+1)colspan=mxdays-colspan*curw;
                            // Each week header is followed by a % header, matching the weekly
                            // percentage cell written after that week's days.
                            appendString(content, "<th colspan='"+colspan+"' class='center'>"+translateLabel(user, "Week")+" "+addval+"</th><th title='"+translateLabel(user, "Percent achieved for week")+" "+addval+"'>%</th>");
                        }
                        // The empty header with colspan 8 sits above the eight fixed columns ID,
                        // Name, MT, MA, %, MBG, WT and DT.
                        appendString(content, "</tr><tr><th colspan='8'></th>");
                        for (int i = 0; i < mxdays; i++) {
                            appendString(content, "<th>"+fullnameset[i].substring(0, 3)+" "+nameset[i].substring(8, 10)+"</th>");
                            // An empty header is added after every seventh day and after the last
                            // day. For 31 days this happens after i=6,13,20,27,30, which lines up
                            // with the weekly % cells.
                            if ((i + 1) % 7 == 0 && i > 0||i==mxdays-1) {
                                appendString(content,"<th></th>");
                            }

                        }
                        
                        appendString(content, "</tr></thead><tbody>");
                        double achieved;
                        double blsleft;
                        
                        String[] strtarg;
                        // Only locations whose SalesTargets is non-empty are listed. The query is
                        // narrowed to one ID by filter and to the LocationIDs list by locmatch
                        // when those are not blank.
                        sql = " select `ID`,`Name`,`SalesTargets` from `off_locations` where `ID`>0 "+
                                " and  `SalesTargets` is not null and `SalesTargets`!=''" +                                
                                (isNotBlank(filter) ? (" and `ID`=" + filter) : "")+
                                (isNotBlank(locmatch) ? (" and `ID` in (" + locmatch+")") : "")
                                ;
                        rs = db.query(sql);
                        while (rs.next()) {
                            locid = rs.getString("ID");
                            // targets are stored as "daily,weekly,monthly"
                            strtarg = rs.getString("SalesTargets").split(",");
                            
                            double amt;
                            // All three parts must exist. A value with fewer than three comma
                            // parts throws, which the catch below turns into a user error and
                            // stops the table.
                            int dailyTarget = parseIntSafe(strtarg[0]);
                            int weeklyTarget= parseIntSafe(strtarg[1]);
                            int monthlyTarget= parseIntSafe(strtarg[2]);
                            
                            
                            double achievedweek = 0;
                            appendString(content, "<tr><td>" + locid + "</td><td>"+ rs.getString("Name") + "</td>"
                                +"<td>"+formatAmountDigits(strtarg[2], 2)+"</td>");                            
                            // The month total is restricted to this location and to the chosen
                            // date column between dateFrom and dateTo.
                            String filter2=" and `LocationID`='"+locid+"' and `"+thesefield+"` BETWEEN '"+dateFrom+"'  and '"+dateTo+"'";
                            switch(ordby){
                                case 1:sql = " select ifnull(sum((`Total`+`Vat`)"+ curcol + "),0) AS `Amount` FROM `invoice` where 1 >0 "+filter2;break;
                                case 2:sql = " select ifnull(sum(`Amount`" + curcol + "),0) AS `Amount` FROM `receipts` where 1 >0 "+filter2;break;
                                case 3:sql = " select ifnull(sum((`Total`+`Vat`)"+ curcol + "),0) AS `Amount` FROM `invoicep` where 1 >0 "+filter2;break;
                            }
                            rs2 = db.query(sql);                                

                            // The aggregate with ifnull always returns one row, so next() is
                            // called without a check and a month with no rows gives 0.
                            rs2.next();
                            achieved = rs2.getDouble("Amount");
                            // The balance to go never drops below zero. For example, a target of
                            // 1000 with 1200 achieved gives 0 and a green cell, while 750 achieved
                            // gives 250 and a red cell.
                            blsleft=monthlyTarget-achieved;
                            if(blsleft<0)blsleft=0;
                            String monthClass="red";
                            if(achieved>=monthlyTarget){
                                monthClass="green";
                            }
                            // The monthly percentage is achieved/monthlyTarget*100 with no
                            // decimals, so 750 of 1000 shows 75. The WT and DT cells show the
                            // stored strings, not the parsed ints.
                            appendString(content, "<td class='"+monthClass+"'>" + formatNumber(achieved, 2) + "</td><td>" + formatNumber(achieved/monthlyTarget*100, 0) + 
                            "</td><td>" + formatNumber(blsleft, 2) + "</td>"
                            +"<td>"+formatAmountDigits(strtarg[1], 2)+"</td>"
                            +"<td>"+formatAmountDigits(strtarg[0], 2)+"</td>"
                            );                            
                            // One query runs per day per location. A day with zero gets no class,
                            // a day at or above the daily target is green, and any other day is
                            // red.
                            for (int j = 0; j < mxdays; j++) {                                        
                                
                                filter2=" and `LocationID`='"+locid+"' and `"+thesefield+"` BETWEEN '"+startdates[j]+"'  and '"+enddates[j]+"'";
                                switch(ordby){
                                    case 1:sql = " select ifnull(sum((`Total`+`Vat`)"+ curcol + "),0) AS `Amount` FROM `invoice` where 1 >0 "+filter2;break;
                                    case 2:sql = " select ifnull(sum(`Amount`" + curcol + "),0) AS `Amount` FROM `receipts` where 1 >0 "+filter2;break;
                                    case 3:sql = " select ifnull(sum((`Total`+`Vat`)"+ curcol + "),0) AS `Amount` FROM `invoicep` where 1 >0 "+filter2;break;
                                }
                                rs2 = db.query(sql);                                

                                rs2.next();
                                String cllclass="red";
                                amt = rs2.getDouble("Amount");
                                if(amt==0){
                                    cllclass="";
                                }
                                else{
                                    if(amt>=dailyTarget){
                                        cllclass="green";
                                    }
                                }
                                
                                    appendString(content, "<td class='"+cllclass+"'>" + formatNumber(amt, 2) + "</td>");
                                    achievedweek+=amt;
                                    // After every seventh day and after the last day, the running
                                    // week sum is shown as a percentage of the weekly target and
                                    // then reset. For example, 560 against 700 shows 80. A short
                                    // final week is still measured against the full weekly target.
                                    if ((j + 1) % 7 == 0 && j > 0 || j == mxdays - 1) {
                                        appendString(content, "<td>" + formatNumber(achievedweek/weeklyTarget*100, 0) + "</td>");
                                        achievedweek=0;
                                        
                                    }
                                
                                rs2.close();
                            }
                            appendString(content, "</tr>");
                        }
                        appendString(content, "</tbody></table>");
                        appendString(content, "</div>");
                } catch (Exception e) {
                    // Any failure ends the table where it is. The message becomes the user's
                    // error, and the partial content is still passed to renderResponse.
                    user.setError(e.getMessage());
                    e.printStackTrace(System.out);
                }
                break;
            case 4:
            case 5:
                break;
            default:
                writeSearchBox(content, user, scriptName,new String[]{});            
                writeDefaultFormControls(content, user,scriptName);
                // With "self" set, the form carries the user's own location as a hidden field
                // instead of a location selector, and the page title below gains "My ".
                if (isNotNullString(getParamString(request,"self"))) {
                    appendString(content, "\n<input name=\"LocationID\" type=\"hidden\" value=\""+user.getLocationId()+"\" />");
                } else {
                    renderLocationSelect(content, user, "224");
                }                

                // Calendar.MONTH is zero-based, so month 0 selects option "01". The year input is
                // capped at the current year.
                int month = Calendar.getInstance().get(Calendar.MONTH);
                int year = Calendar.getInstance().get(Calendar.YEAR);
                
                writeFormGroupField(content, user,translateLabel(user, "Month/Year"),"<select name=\"Month\" ><option value=\"01\" "+(month==0?"selected":"")+">"+translateLabel(user, "Jan")+"</option><option value=\"02\" "+(month==1?"selected":"")+">"+translateLabel(user, "Feb")+"</option><option value=\"03\" "+(month==2?"selected":"")+">"+translateLabel(user, "Mar")+"</option><option value=\"04\" "+(month==3?"selected":"")+">"+translateLabel(user, "Apr")+"</option><option value=\"05\" "+(month==4?"selected":"")+">"+translateLabel(user, "May")+"</option><option value=\"06\" "+(month==5?"selected":"")+">"+translateLabel(user, "Jun")+"</option><option value=\"07\" "+(month==6?"selected":"")+">"+translateLabel(user, "Jul")+"</option><option value=\"08\" "+(month==7?"selected":"")+">"+translateLabel(user, "Aug")+"</option><option value=\"09\" "+(month==8?"selected":"")+">"+translateLabel(user, "Sep")+"</option><option value=\"10\" "+(month==9?"selected":"")+">"+translateLabel(user, "Oct")+"</option><option value=\"11\" "+(month==10?"selected":"")+">"+translateLabel(user, "Nov")+"</option><option value=\"12\" "+(month==11?"selected":"")+">"+translateLabel(user, "Dec")+"</option></select><input type=\"number\" name=\"Year\" step=\"1\" value=\""+year+"\" max=\""+year+"\" />");
                writeFormGroupField(content, user,translateLabel(user, "Date")+" "+translateLabel(user, "parameter")+" "+translateLabel(user, "to")+" "+translateLabel(user, "use"),"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+translateLabel(user, "Value")+" "+translateLabel(user, "Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+translateLabel(user, "Date")+" "+translateLabel(user, "Written")+" \n");
                // The option values 1–3 are the CompareBy numbers that the report maps to invoice,
                // receipts and invoicep.
                writeFormGroupField(content, user,translateLabel(user, "Compare Using"),"<select name=\"CompareBy\" id=\""+scriptName+"CompareBy\" label=\""+user.getInvoiceLabel()+" Amount\">"
                    + "<option value=\"1\">"+user.getInvoiceLabel()+" Amount</option>"
                    + "<option value=\"2\">"+translateLabel(user, "Payment Received")+"</option>"
                    + "<option value=\"3\">"+user.getQuotationLabel()+" Amount</option>"
                    + "</select>");                
                writeFetchDataForm(content, user, scriptName);
            
        }
        // The title is built from translated words plus the office location label, and rpMode is
        // passed through with the content.
        renderResponse(request, response, db, user, translateLabel(user, "View")+" "+((isNotNullString(getParamString(request,"self")))?translateLabel(user, "My "):"")+user.getOfficeLocationLabel()+" "+translateLabel(user, "Sales Targets"), content, rpMode);       
        
    }
        
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page Target_Location_View";
    }
}
