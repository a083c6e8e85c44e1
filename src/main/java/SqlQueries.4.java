import java.util.Map;

public class SqlQueries {
    public static boolean enabled = true;

    public static String buildInvoiceSelect(boolean listing, String invoiseRevisionPeriod, boolean includeAnonymous,
            boolean archiveData, Map<String, String> criteria) {
        final String table = archiveData ? "invoice_d" : "invoice";
        return " "
                + (listing
                        ? (" `" + table + "`.* "
                                + ",`Total`+`Vat` as `Total_Vat`"
                                + ",(`Discount` /(`Total`+(`VatInclusive`*`Vat`)+`Discount`))*100 as `DPercent`"
                                + customerNameColumns(includeAnonymous)
                                + " , DATE_ADD(`" + table + "`.`DateTimeWritten`,INTERVAL " + invoiseRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                                + ", `invoice_cust`.*" + "  "
                                + " ,`off_locations`.`Name` as `OfficeLocation`")
                        : "")
                + " FROM " + "`" + table + "`,`invoice_cust` " + ",`customers1`,`customers`" + ",`off_locations` WHERE "
                + "`" + table + "`.`ID` = `invoice_cust`.`__ID`"
                + " and `" + table + "`.`LocationID`=`off_locations`.`ID`"
                + "and `" + table + "`.`CustomerIDA`=`customers1`.`ID`" // anonymousCustomer
                + " and `" + table + "`.`CustomerID`=`customers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `" + table + "`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("OF_ID")
                        ? " and `" + table + "`.`OF_ID`='" + criteria.get("OF_ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Supplied")
                        ? " and `" + table + "`.`Supplied`='" + criteria.get("Supplied") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("PRegistered")
                        ? " and `" + table + "`.`SRPartReg`='" + criteria.get("PRegistered") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("CustomerID")
                        ? " and `" + table + "`.`CustomerID`='" + criteria.get("CustomerID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `" + table + "`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("UserID")
                        ? " and `" + table + "`.`UserID`='" + criteria.get("UserID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `" + table + "`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Total")
                        ? " and `" + table + "`.`Total` LIKE '%" + criteria.get("Total") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Vat")
                        ? " and `" + table + "`.`Vat` LIKE '%" + criteria.get("Vat") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Notes")
                        ? " and `" + table + "`.`Notes` LIKE '%" + criteria.get("Notes") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Paid")
                        ? (criteria.get("Paid").equals("1") ? " and `Paid` >=(`Total`+`Vat`)"
                                : (criteria.get("Paid").equals("-1") ? " and `Paid` = 0"
                                        : " and `Paid` > 0 and `Paid` < (`Total`+`Vat`) "))
                        : "")
                // customer name
                + (includeAnonymous && criteria != null && criteria.containsKey("AnonymousName")
                        ? " and `customers1`.`Name` LIKE '%" + criteria.get("AnonymousName") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `" + table + "`.`" + criteria.get("DateObject") + "` BETWEEN '"
                                + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("startTime")
                        ? " and `" + table + "`.`" + criteria.get("DateObject") + "_` BETWEEN '"
                                + criteria.get("startTime") + "' AND '" + criteria.get("stopTime") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`" + table + "`.`DateTimeWritten`,INTERVAL " + invoiseRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `" + table + "`.`ID` asc" : "");
    }

    public static String buildJournalSelect(String journalRevisionPeriod, boolean archived,
            Map<String, String> criteria) {
        String table = archived ? "journals_d" : "journals";
        return "  `" + table + "`.*" + customerNameColumnsFull()
                + " , DATE_ADD(`" + table + "`.`DateTime`,INTERVAL " + journalRevisionPeriod
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + " "
                + " ,`off_locations`.`Name` as `OfficeLocation`" + " FROM `" + table + "` ,`customers`"
                + " ,`off_locations`" + " WHERE "
                + "`" + table + "`.`LocationID`=`off_locations`.`ID`"
                + " and `" + table + "`.`CustomerID`=`customers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `" + table + "`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("CustomerID")
                        ? " and `" + table + "`.`CustomerID`='" + criteria.get("CustomerID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `" + table + "`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Issuedby")
                        ? " and `" + table + "`.`Issuedby`='" + criteria.get("Issuedby") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `" + table + "`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Amount")
                        ? " and `" + table + "`.`Amount` LIKE '%" + criteria.get("Amount") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Type")
                        ? " and `" + table + "`.`Type` ='" + criteria.get("Type") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Remarks")
                        ? " and `" + table + "`.`Remarks` LIKE '%" + criteria.get("Remarks") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `" + table + "`.`DateTime` BETWEEN '" + criteria.get("startDate") + "' AND '"
                                + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`" + table + "`.`DateTime`,INTERVAL " + journalRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `" + table + "`.`ID` asc" : "");
    }

    public static String buildSupplierJournalSelect(String journalRevisionPeriod, Map<String, String> criteria) {
        return "  `supp_journals`.*"
                + ",LEFT(`suppliers`.`CompanyName`,20) as `SupplierName` "
                + ", DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + journalRevisionPeriod
                + " DAY)>=UTC_TIMESTAMP() as `Editable`" + "  "
                + " ,`off_locations`.`Name` as `OfficeLocation`" + " FROM `supp_journals`,`suppliers`"
                + " ,`off_locations`" + " WHERE "
                + "`supp_journals`.`LocationID`=`off_locations`.`ID`"
                + " and `supp_journals`.`SupplierID`=`suppliers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `supp_journals`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("SupplierID")
                        ? " and `supp_journals`.`SupplierID`='" + criteria.get("SupplierID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `supp_journals`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Issuedby")
                        ? " and `supp_journals`.`Issuedby`='" + criteria.get("Issuedby") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Currency")
                        ? " and `supp_journals`.`Currency`='" + criteria.get("Currency") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Amount")
                        ? " and `supp_journals`.`Amount` LIKE '%" + criteria.get("Amount") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Type")
                        ? " and `supp_journals`.`Type` ='" + criteria.get("Type") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Remarks")
                        ? " and `supp_journals`.`Remarks` LIKE '%" + criteria.get("Remarks") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `supp_journals`.`DateTime` BETWEEN '" + criteria.get("startDate") + "' AND '"
                                + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("Editable")
                        ? " and DATE_ADD(`supp_journals`.`DateTime`,INTERVAL " + journalRevisionPeriod
                                + " DAY)>=UTC_TIMESTAMP()"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `supp_journals`.`ID` asc" : "");
    }

    public static String buildRequisitionSelect(Map<String, String> criteria) {
        return "  `requisition`.*  "
                + ",`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`"
                + " FROM `requisition` ,`off_locations`,`depts`" + " WHERE " + "`requisition`.`LocationID`=`off_locations`.`ID`"
                + " and `requisition`.`DeptID`=`depts`.`ID`"
                + (criteria != null && criteria.containsKey("ID") ? " and `requisition`.`ID`='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("IDs") ? " and `requisition`.`ID` in (" + criteria.get("IDs") + ")" : "")
                + (criteria != null && criteria.containsKey("Status") ? " and `requisition`.`Status`='" + criteria.get("Status") + "'" : "")
                + (criteria != null && criteria.containsKey("Priority") ? " and `requisition`.`Priority`='" + criteria.get("Priority") + "'" : "")
                + (criteria != null && criteria.containsKey("UserID") ? " and `requisition`.`UserID`='" + criteria.get("UserID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `requisition`.`LocationID`='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("DeptID") ? " and `requisition`.`DeptID`='" + criteria.get("DeptID") + "'" : "")
                + (criteria != null && criteria.containsKey("Requester") ? " and `requisition`.`Requester`  LIKE '%" + criteria.get("Requester") + "%'" : "")
                + (criteria != null && criteria.containsKey("Description") ? " and `requisition`.`Description`  LIKE '%" + criteria.get("Description") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `requisition`.`" + criteria.get("DateObject") + "` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `requisition`.`ID` asc" : "");
    }


    public static String buildSupplierInvoiceSelect(Map<String, String> criteria) {
        return "  `supplier_invoice`.*"
                + ",LEFT(`suppliers`.`CompanyName`,20) as `SupplierName` "
                + ",`off_locations`.`Name` as `OfficeLocation`"
                + " FROM `supplier_invoice` ,`off_locations`,`suppliers`" + " WHERE "
                + "`supplier_invoice`.`LocationID`=`off_locations`.`ID`"
                + " and `supplier_invoice`.`SupplierID`=`suppliers`.`ID`"
                + (criteria != null && criteria.containsKey("ID")
                        ? " and `supplier_invoice`.`ID`='" + criteria.get("ID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("IDs")
                        ? " and `supplier_invoice`.`ID` in (" + criteria.get("IDs") + ")"
                        : "")
                + (criteria != null && criteria.containsKey("PaymentStatus")
                        ? " and `supplier_invoice`.`PaymentStatus`='" + criteria.get("PaymentStatus") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("UserID")
                        ? " and `supplier_invoice`.`UserID`='" + criteria.get("UserID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `supplier_invoice`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("BatchRefNo")
                        ? " and `supplier_invoice`.`BatchRefNo`  LIKE '%" + criteria.get("BatchRefNo") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("Description")
                        ? " and `supplier_invoice`.`Description`  LIKE '%" + criteria.get("Description")
                                + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `supplier_invoice`.`" + criteria.get("DateObject") + "` BETWEEN '"
                                + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `supplier_invoice`.`ID` asc"
                        : "");
    }


    public static String buildStaffLeaveSelect(Map<String, String> criteria) {
        return "  `staffleave`.* "
                + ",concat(`staff`.`Title`,' ',`staff`.`FirstName`,' ',`staff`.`MiddleName`,' ',`staff`.`LastName`) as `StaffName` "
                + ",`staff`.`EmployeeID` " + ",`staff`.`Designation` " + ",`staff`.`LocationID` "
                + ", `depts`.`Name` as `Depts`"
                + " FROM `staffleave` ,`staff`,`depts`" + " WHERE " + "`staffleave`.`StaffID`=`staff`.`ID`"
                + " and `staff`.`DeptID`=`depts`.`ID`"
                + (criteria != null && criteria.containsKey("ID") ? " and `staffleave`.`ID`='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("IDs") ? " and `staffleave`.`ID` in (" + criteria.get("IDs") + ")" : "")
                + (criteria != null && criteria.containsKey("ApprovalStatus") ? " and `staffleave`.`ApprovalStatus`='" + criteria.get("ApprovalStatus") + "'" : "")
                + (criteria != null && criteria.containsKey("LeaveType") ? " and `staffleave`.`LeaveType`='" + criteria.get("LeaveType") + "'" : "")
                + (criteria != null && criteria.containsKey("StaffID") ? " and `staffleave`.`StaffID`='" + criteria.get("StaffID") + "'" : "")
                + (criteria != null && criteria.containsKey("DeptID") ? " and `staff`.`DeptID`='" + criteria.get("DeptID") + "'" : "")
                + (criteria != null && criteria.containsKey("ReasonForLeave") ? " and `staffleave`.`ReasonForLeave`  LIKE '%" + criteria.get("ReasonForLeave") + "%'" : "")
                + (criteria != null && criteria.containsKey("HOD_Supervisor_Remarks") ? " and `staffleave`.`HOD_Supervisor_Remarks`  LIKE '%" + criteria.get("HOD_Supervisor_Remarks") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `staffleave`.`" + criteria.get("DateObject") + "` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `staffleave`.`ID` asc" : "");
    }



    public static String buildAchievementSelect(Map<String, String> criteria) {
        return " `achievements`.*  FROM `achievements`" + " WHERE " + "1 "
                + (criteria != null && criteria.containsKey("ID") ? " and `achievements`.`ID` ='" + criteria.get("ID") + "'" : "")
                + (criteria != null && criteria.containsKey("LocationID") ? " and `achievements`.`LocationID` ='" + criteria.get("LocationID") + "'" : "")
                + (criteria != null && criteria.containsKey("UserID") ? " and `achievements`.`UserID` ='" + criteria.get("UserID") + "'" : "")
                + (criteria != null && criteria.containsKey("Achievements") ? " and `achievements`.`Achievements` LIKE '%" + criteria.get("Achievements") + "%'" : "")
                + (criteria != null && criteria.containsKey("Challenges") ? " and `achievements`.`Challenges` LIKE '%" + criteria.get("Challenges") + "%'" : "")
                + (criteria != null && criteria.containsKey("Comments") ? " and `achievements`.`Comments` LIKE '%" + criteria.get("Comments") + "%'" : "")
                + (criteria != null && criteria.containsKey("ProposedSolutions") ? " and `achievements`.`ProposedSolutions` LIKE '%" + criteria.get("ProposedSolutions") + "%'" : "")
                + (criteria != null && criteria.containsKey("startDate")
                        ? " and `achievements`.`Date` BETWEEN '" + criteria.get("startDate") + "' AND '" + criteria.get("stopDate") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("orderby") ? " order by `achievements`.`ID` asc" : "");
    }


    public static String buildCompanyBudgetItemSelect() {
        return "  `company_budgetitem`.*" + expenseSubcategoryColumns() + ",0 as `ActualSales`," + "0 as `ActualIncome`, 0 as `ActualExpense`"
                + " FROM `company_budgetitem`,"+ expenseTables() + " WHERE `expense_subcategory`.`ID`=`company_budgetitem`.`SubCategoryID`"
                + expenseJoinCondition();
    }

    public static String buildCompanyBudgetSelect() {
        return "   `company_budget`.* ," + " `off_locations`.`Name` as `Location` ,"+ "0 as `ActualIncome`," + " 0 as `ActualExpense`"
                + " FROM `company_budget`, `off_locations` where `company_budget`.`LocationID`=`off_locations`.`ID`";
    }

    public static String buildWarehouseSelect(Map<String, String> criteria) {
        return "  `warehouses`.*" + ", `off_locations`.`Name` as `OfficeLocation`" + " FROM " + warehouseTables()
                + " where 1" + warehouseFilters(criteria)
                + (criteria != null && criteria.containsKey("orderby") ? " order by `warehouses`.`ID` asc" : "");
    }

    public static String warehouseColumns() {
        return " ,`warehouses`.`ID` as `WareHouseID`,`warehouses`.`Name` as `WareHouse`"
                + ",`warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation` ";
    }

    public static String warehouseTables() {
        return " `warehouses`, `off_locations` ";
    }

    public static String warehouseFilters(Map<String, String> criteria) {
        return " and `warehouses`.`LocationID` = `off_locations`.`ID` "
                + (criteria != null && criteria.containsKey("WareHouseID")
                        ? " and `warehouses`.`ID`='" + criteria.get("WareHouseID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("WareHouseEnabled")
                        ? " and `warehouses`.`Enabled`='" + criteria.get("WareHouseEnabled") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("WareHouse")
                        ? " and `warehouses`.`Name` LIKE '%" + criteria.get("WareHouse") + "%'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `warehouses`.`LocationID`='" + criteria.get("LocationID") + "'"
                        : "")
                + (criteria != null && criteria.containsKey("LocationID")
                        ? " and `off_locations`.`ID` ='" + criteria.get("LocationID") + "'"
                        : "")
                // a NULL user list means every user may use the warehouse
                + (criteria != null && criteria.containsKey("AllowedUserID")
                        ? " and ( "
                                + "`warehouses`.`UserIDS` IS NULL OR "
                                + "concat(',',`warehouses`.`UserIDS`,',') like '%," + criteria.get("AllowedUserID")
                                + ",%' )"
                                : "");
    }
}
