import java.util.Map;

public class SqlQueries {

    public static String rawMaterialsUsedSelect(String UpdatingDays, Map<String, String> filters) {
        return buildRawMaterialsUsedQuery(true, UpdatingDays, filters);
    }

    public static String buildRawMaterialsUsedQuery(boolean withColumns, String UpdatingDays, Map<String, String> filters) {
        return new StringBuilder()
                .append(" ")
                .append(withColumns ? new StringBuilder()
                        .append(" `rawmaterialsused`.*,`rawmaterialsused_b`.*, `rawmaterialsused`.`Qty`*`rawmaterialsused`.`UnitCostPrice`  as `Amount` , DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL ").append(UpdatingDays).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                        .append(",`rawmaterials`.`Name` as `RawMaterial`")
                        .append(", `rawmaterials`.`Measure`")
                        .append(", `stocks_rawm`.`WID` as `WareHouseID`")
                        .append(", `stocks_rawm`.`RID` as `RawMaterialID`")
                        .append(warehouseColumns())
                        .toString() : "")
                .append(" FROM `rawmaterialsused_b`,`rawmaterialsused`,`stocks_rawm`,`rawmaterials`, ")
                .append(warehouseTables())
                .append(" WHERE   `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_`")
                .append(" and `rawmaterialsused`.`StockID` = `stocks_rawm`.`ID`")
                .append(" and `stocks_rawm`.`RID` = `rawmaterials`.`ID`")
                .append(" and `stocks_rawm`.`WID` = `warehouses`.`ID` ")
                .append(warehouseFilters(filters))
                .append(filters != null && filters.containsKey("StockUsageID") ? " and `rawmaterialsused`.`ID`='" + filters.get("StockUsageID") + "'" : "")
                .append(filters != null && filters.containsKey("StockID") ? " and `rawmaterialsused`.`StockID`='" + filters.get("StockID") + "'" : "")
                .append(filters != null && filters.containsKey("RID") ? " and `stocks_rawm`.`RID`='" + filters.get("RID") + "'" : "")
                .append(filters != null && filters.containsKey("RawMaterialID") ? " and `stocks_rawm`.`RID`='" + filters.get("RawMaterialID") + "'" : "")
                .append(filters != null && filters.containsKey("RawMaterialIDs") ? " and `stocks_rawm`.`RID` in (" + filters.get("RawMaterialIDs") + ")" : "")
                .append(filters != null && filters.containsKey("RawMaterial") ? " and `rawmaterials`.`Name` LIKE '%" + filters.get("RawMaterial") + "%'" : "")
                .append(filters != null && filters.containsKey("Currency") ? " and `rawmaterialsused`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append(filters != null && filters.containsKey("Note") ? " and `rawmaterialsused`.`Note` LIKE '%" + filters.get("Note") + "%'" : "")
                .append(filters != null && filters.containsKey("Qty") ? " and `rawmaterialsused`.`Qty` LIKE '%" + filters.get("Qty") + "%'" : "")
                .append(filters != null && filters.containsKey("UnitCostPrice") ? " and `rawmaterialsused`.`UnitCostPrice` LIKE '%" + filters.get("UnitCostPrice") + "%'" : "")
                .append(filters != null && filters.containsKey("BatchRefNo") ? " and `rawmaterialsused_b`.`BatchRefNo` LIKE '%" + filters.get("BatchRefNo") + "%'" : "")
                .append(filters != null && filters.containsKey("BatchID") ? " and `rawmaterialsused`.`BatchID` = '" + filters.get("BatchID") + "'" : "")
                .append(filters != null && filters.containsKey("startDate") ? " and `rawmaterialsused_b`.`DateTime` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append(filters != null && filters.containsKey("Editable") ? " and DATE_ADD(`rawmaterialsused_b`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append(filters != null && filters.containsKey("orderby") ? " order by `ID` asc" : "")
                .toString();
    }

    public static String suppliersQuery(Map<String, String> filters) {
        return " `suppliers` . * , `suppliers_cust`.* FROM `suppliers` , `suppliers_cust` WHERE `suppliers`.`ID` = `suppliers_cust`.`__ID` and `ID`>0 "
                + ((filters != null && filters.containsKey("CurrentBal")) ? " and `suppliers`.`SCurrentBal`" + filters.get("CurrentBal") + "" : "")
                + ((filters != null && filters.containsKey("ID")) ? " and `suppliers`.`ID`='" + filters.get("ID") + "'" : "")
                + ((filters != null && filters.containsKey("IDS")) ? " and `suppliers`.`ID` in (" + filters.get("IDS") + ")" : "")
                + ((filters != null && filters.containsKey("LocationID")) ? " and `suppliers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                + ((filters != null && filters.containsKey("Status")) ? " and `suppliers`.`Status`='" + filters.get("Status") + "'" : "")
                + ((filters != null && filters.containsKey("ContactName")) ? " and `suppliers`.`ContactName` LIKE '%" + filters.get("ContactName") + "%'" : "")
                + ((filters != null && filters.containsKey("CompanyName")) ? " and `suppliers`.`CompanyName` LIKE '%" + filters.get("CompanyName") + "%'" : "")
                + ((filters != null && filters.containsKey("Address")) ? " and `suppliers`.`Address` LIKE '%" + filters.get("Address") + "%'" : "")
                + ((filters != null && filters.containsKey("State_Region")) ? " and `suppliers`.`State_Region` LIKE '%" + filters.get("State_Region") + "%'" : "")
                + ((filters != null && filters.containsKey("Country")) ? " and `suppliers`.`Country` LIKE '%" + filters.get("Country") + "%'" : "")
                + ((filters != null && filters.containsKey("Email")) ? " and `suppliers`.`Email` LIKE '%" + filters.get("Email") + "%'" : "")
                + ((filters != null && filters.containsKey("Website")) ? " and `suppliers`.`Website` LIKE '%" + filters.get("Website") + "%'" : "")
                + ((filters != null && filters.containsKey("MobileNumber")) ? " and `suppliers`.`MobileNumber` LIKE '%" + filters.get("MobileNumber") + "%'" : "")
                + ((filters != null && filters.containsKey("startDate")) ? " and `suppliers`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + ((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "");
    }

    public static String customersQuery(Map<String, String> filters) {
        return " `customers` . * ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `CustName`,(`DateOfBirth` is NOT NULL and DAYOFMONTH(`DateOfBirth`)=DAYOFMONTH(UTC_TIMESTAMP())  and MONTH(`DateOfBirth`)=MONTH(UTC_TIMESTAMP())) as `TodayIsBirthDay`, `customers_cust`.* FROM `customers` , `customers_cust` WHERE `customers`.`ID` = `customers_cust`.`__ID` and `ID`>0 "
                + ((filters != null && filters.containsKey("CurrentBal")) ? " and `customers`.`CurrentBal`" + filters.get("CurrentBal") + "" : "")
                + ((filters != null && filters.containsKey("ID")) ? " and `customers`.`ID`='" + filters.get("ID") + "'" : "")
                + ((filters != null && filters.containsKey("IDS")) ? " and `customers`.`ID` in (" + filters.get("IDS") + ")" : "")
                + ((filters != null && filters.containsKey("PriceDiscountLevel")) ? " and `customers`.`PriceDiscountLevel`='" + filters.get("PriceDiscountLevel") + "'" : "")
                + ((filters != null && filters.containsKey("UserID")) ? " and `customers`.`UserID`='" + filters.get("UserID") + "'" : "")
                + ((filters != null && filters.containsKey("LocationID")) ? " and `customers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                + ((filters != null && filters.containsKey("Status")) ? " and `customers`.`Status`='" + filters.get("Status") + "'" : "")
                + ((filters != null && filters.containsKey("CustName")) ? (" and ( `customers`.`Title` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`FirstName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`MiddleName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`LastName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  `customers`.`CompanyName` LIKE '%" + filters.get("CustName") + "%'"
                        + " OR  "
                        + " TRIM(concat(" + "`customers`.`Title`"
                        + ",`customers`.`FirstName`,`customers`.`MiddleName`,`customers`.`LastName`" + ")) LIKE '%" + filters.get("CustName").replace(" ", "") + "%'"
                        + ")") : "")
                + ((filters != null && filters.containsKey("CompanyName")) ? " and `customers`.`CompanyName` LIKE '%" + filters.get("CompanyName") + "%'" : "")
                + ((filters != null && filters.containsKey("Address")) ? " and `customers`.`Address` LIKE '%" + filters.get("Address") + "%'" : "")
                + ((filters != null && filters.containsKey("State_Region")) ? " and `customers`.`State_Region` LIKE '%" + filters.get("State_Region") + "%'" : "")
                + ((filters != null && filters.containsKey("Country")) ? " and `customers`.`Country` LIKE '%" + filters.get("Country") + "%'" : "")
                + ((filters != null && filters.containsKey("Sex")) ? " and `customers`.`Sex` = '" + filters.get("Sex") + "'" : "")
                + ((filters != null && filters.containsKey("Email")) ? " and `customers`.`Email` LIKE '%" + filters.get("Email") + "%'" : "")
                + ((filters != null && filters.containsKey("Website")) ? " and `customers`.`Website` LIKE '%" + filters.get("Website") + "%'" : "")
                + ((filters != null && filters.containsKey("MobileNumber")) ? " and `customers`.`MobileNumber` LIKE '%" + filters.get("MobileNumber") + "%'" : "")
                + ((filters != null && filters.containsKey("startDate")) ? " and `customers`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                + ((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "");
    }

    public static String customerBirthdaysInMonth(Map<String, String> params) {
        return new StringBuilder()
                .append(" `ID` ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName`,`CompanyName` as `ClassName`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` from `customers` where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-").append(params.get("Month")).append("-%'")
                .append(" and `DateOfBirth` not like  '%-").append(params.get("MonthDay")).append("%'")
                .append((params != null && params.containsKey("ID")) ? " and `customers`.`ID`='" + params.get("ID") + "'" : "")
                .append((params != null && params.containsKey("UserID")) ? " and `customers`.`UserID`='" + params.get("UserID") + "'" : "")
                .append((params != null && params.containsKey("Status")) ? " and `customers`.`Status`='" + params.get("Status") + "'" : "")
                .append(" order by `Day` asc")
                .toString();
    }

    public static String customerBirthdaysByMonthDay(Map<String, String> params) {
        return " `ID`  ,`customers`.`Title` ,`customers`.`FirstName` ,`customers`.`MiddleName` ,`customers`.`LastName` ,`customers`.`CompanyName` ,`customers`.`MobileNumber` ,`customers`.`Email` ,TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `FullName` ,`CompanyName` as `ClassName`,DATE_FORMAT(`DateOfBirth`,'%D %b') as `DayOfBirth`,DAYOFMONTH(`DateOfBirth`) as `Day` from `customers` where `DateOfBirth` is NOT NULL and `DateOfBirth` like  '%-" +
                params.get("MonthDay") + "'" +
                ((params != null && params.containsKey("ID")) ? " and `customers`.`ID`='" + params.get("ID") + "'" : "") +
                ((params != null && params.containsKey("UserID")) ? " and `customers`.`UserID`='" + params.get("UserID") + "'" : "") +
                ((params != null && params.containsKey("Status")) ? " and `customers`.`Status`='" + params.get("Status") + "'" : "") +
                " order by `Day` asc";
    }

    public static String bankTransfersQuery(String UpdatingDays, Map<String, String> filters) {
        return new StringBuilder()
                .append(" `banktransfers` . * ,DATE_ADD(`banktransfers`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `banktransfers` , `bankacc`")
                .append(" WHERE `banktransfers`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `banktransfers`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `banktransfers`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `banktransfers`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `banktransfers`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `banktransfers`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `banktransfers`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `banktransfers`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `banktransfers`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `banktransfers`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`banktransfers`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }

    public static String bankWithdrawsQuery(String UpdatingDays, Map<String, String> filters) {
        return new StringBuilder()
                .append(" `bankwithdraws` . * ,DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `bankwithdraws` , `bankacc`")
                .append(" WHERE `bankwithdraws`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `bankwithdraws`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `bankwithdraws`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `bankwithdraws`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `bankwithdraws`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `bankwithdraws`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `bankwithdraws`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `bankwithdraws`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `bankwithdraws`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("Beneficiary")) ? " and `bankwithdraws`.`Beneficiary`  LIKE '%" + filters.get("Beneficiary") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `bankwithdraws`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankwithdraws`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }

    public static String bankedCashQuery(String UpdatingDays, Map<String, String> filters) {
        return new StringBuilder()
                .append(" `bankedcash` . * , DATE_ADD(`bankedcash`.`DateTime`,INTERVAL ").append(UpdatingDays)
                .append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(", `bankacc`.`BankName`, `bankacc`.`AccName`, `bankacc`.`AccNumber`,`bankacc`.`AccType`")
                .append(" FROM `bankedcash` , `bankacc`")
                .append(" WHERE `bankedcash`.`BankAccID` = `bankacc`.`ID`")
                .append((filters != null && filters.containsKey("ID")) ? " and `bankedcash`.`ID`='" + filters.get("ID") + "'" : "")
                .append((filters != null && filters.containsKey("IDs")) ? " and `bankedcash`.`ID` in (" + filters.get("IDs") + ")" : "")
                .append((filters != null && filters.containsKey("BankAccID")) ? " and `bankedcash`.`BankAccID`='" + filters.get("BankAccID") + "'" : "")
                .append((filters != null && filters.containsKey("UserID")) ? " and `bankedcash`.`UserID`='" + filters.get("UserID") + "'" : "")
                .append((filters != null && filters.containsKey("RegBy")) ? " and `bankedcash`.`RegBy`='" + filters.get("RegBy") + "'" : "")
                .append((filters != null && filters.containsKey("LocationID")) ? " and `bankedcash`.`LocationID`='" + filters.get("LocationID") + "'" : "")
                .append((filters != null && filters.containsKey("Currency")) ? " and `bankedcash`.`Currency`='" + filters.get("Currency") + "'" : "")
                .append((filters != null && filters.containsKey("startDate")) ? " and `bankedcash`.`" + filters.get("DateObject") + "` BETWEEN '" + filters.get("startDate") + "' AND '" + filters.get("stopDate") + "'" : "")
                .append((filters != null && filters.containsKey("Amount")) ? " and `bankedcash`.`Amount`  LIKE '%" + filters.get("Amount") + "%'" : "")
                .append((filters != null && filters.containsKey("Notes")) ? " and `bankedcash`.`Notes`  LIKE '%" + filters.get("Notes") + "%'" : "")
                .append((filters != null && filters.containsKey("RefNo")) ? " and `bankedcash`.`RefNo`  LIKE '%" + filters.get("RefNo") + "%'" : "")
                .append((filters != null && filters.containsKey("Approved")) ? " and `bankedcash`.`Approved`='" + filters.get("Approved") + "'" : "")
                .append((filters != null && filters.containsKey("BankBranch")) ? " and `bankedcash`.`BankBranch`  LIKE '%" + filters.get("BankBranch") + "%'" : "")
                .append((filters != null && filters.containsKey("Depositor")) ? " and `bankedcash`.`Depositor`  LIKE '%" + filters.get("Depositor") + "%'" : "")
                .append((filters != null && filters.containsKey("Editable")) ? " and DATE_ADD(`bankedcash`.`DateTime`,INTERVAL " + UpdatingDays + " DAY)>=UTC_TIMESTAMP()" : "")
                .append((filters != null && filters.containsKey("orderby")) ? " order by `ID` asc" : "")
                .toString();
    }
}
