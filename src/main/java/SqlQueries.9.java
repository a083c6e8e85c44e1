import java.util.Map;

// Builders for the SQL query strings of the lists and reports, which add filter clauses from a map.
public class SqlQueries {

private static final String PRODUCT_FIELDS = " `products` . * , `products_cust`.*,`categories`.`Name` as `Category`,`class`.`Name` as `Class`,IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG`";
    private static final String PRODUCT_FROM = " FROM `products`,`products_cust`, `categories`,`class`";
    private static final String PRODUCT_JOIN = " WHERE `products`.`ID` = `products_cust`.`__ID` and `products`.`CategoryID` = `categories`.`CategoryID` and `products`.`ClassID` = `class`.`ClassID`";

    public static String buildProductQuery(Map<String, String> map) {
        String query = PRODUCT_FIELDS + PRODUCT_FROM + PRODUCT_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `products`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `products`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `products`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("ClassID")) ? " and `products`.`ClassID`='" + map.get("ClassID") + "'" : "") +
                ((map != null && map.containsKey("ProductIDs")) ? " and `products`.`ID` in(" + map.get("ProductIDs") + ")" : "") +
                ((map != null && map.containsKey("Status")) ? " and `products`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("Price")) ? " and `products`.`Price` LIKE '%" + map.get("Price") + "%'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `products`.`Name` LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("Barcode")) ? " and  (`products`.`Barcode` = '" + map.get("Barcode") + "'" + " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + map.get("Barcode") + "' )" + " OR `products`.`BarcodeVaried` like '%" + map.get("Barcode") + "%' " + " )" : "") +
                ((map != null && map.containsKey("BarcodePID")) ? " and  ( `products`.`ID`='" + map.get("BarcodePID") + "'" + " OR  `products`.`Barcode` = '" + map.get("BarcodePID") + "'" + " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + map.get("BarcodePID") + "' )" + " OR `products`.`BarcodeVaried` like '%" + map.get("BarcodePID") + "%' " + " )" : "") +
                ((map != null && map.containsKey("LocationIDOpt")) ? " and (`products`.`LocationID`='" + map.get("LocationIDOpt") + "' OR `products`.`LocationID`=0 )" : "") +
                ((map != null && map.containsKey("Description")) ? " and `products`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String FIXED_ASSET_FIELDS = "  `fixedassets`.*,(YEAR(UTC_DATE())-YEAR(`DatePurchased`)) as `YearsSpent`,DATEDIFF(UTC_DATE(),`DatePurchased`) as `DaysSpent`,PERIOD_DIFF(DATE_FORMAT(UTC_DATE(),'%Y%m'),DATE_FORMAT(`DatePurchased`,'%Y%m')) as `MonthsSpent`,`off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts` ";
    private static final String FIXED_ASSET_FROM = " FROM `fixedassets`, `off_locations` ,`depts`";
    private static final String FIXED_ASSET_JOIN = " where `fixedassets`.`LocationID` = `off_locations`.`ID` and `fixedassets`.`DeptID`=`depts`.`ID` ";

    public static String buildFixedAssetQuery(Map<String, String> map) {
        String query = FIXED_ASSET_FIELDS + FIXED_ASSET_FROM + FIXED_ASSET_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `fixedassets`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("IDs")) ? " and `fixedassets`.`ID` in (" + map.get("IDs") + ")" : "") +
                ((map != null && map.containsKey("Status")) ? " and `fixedassets`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("DeptID")) ? " and `fixedassets`.`DeptID`='" + map.get("DeptID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `fixedassets`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MakeModel")) ? " and `fixedassets`.`MakeModel`  LIKE '%" + map.get("MakeModel") + "%'" : "") +
                ((map != null && map.containsKey("DatePurchased")) ? " and `fixedassets`.`DatePurchased`  LIKE '%" + map.get("DatePurchased") + "%'" : "") +
                ((map != null && map.containsKey("UsefullLIfeSpanYears")) ? " and `fixedassets`.`UsefullLIfeSpanYears`  LIKE '%" + map.get("UsefullLIfeSpanYears") + "%'" : "") +
                ((map != null && map.containsKey("CatalogNo")) ? " and `fixedassets`.`CatalogNo`  LIKE '%" + map.get("CatalogNo") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String SERVICE_FIELDS = "  `services`.*, `services_cust`.*,`categories`.`Name` as `Category`";
    private static final String SERVICE_FROM = " FROM `services`,`services_cust`, `categories`";
    private static final String SERVICE_JOIN = " WHERE `services`.`ID` = `services_cust`.`__ID` and `services`.`CategoryID` = `categories`.`CategoryID`";

    public static String buildServiceQuery(Map<String, String> map) {
        String query = SERVICE_FIELDS + SERVICE_FROM + SERVICE_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `services`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `services`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `services`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("Status")) ? " and `services`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("Price")) ? " and `services`.`Price` LIKE '%" + map.get("Price") + "%'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `services`.`Name` LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("Description")) ? " and `services`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("LocationIDOpt")) ? " and (`services`.`LocationID`='" + map.get("LocationIDOpt") + "' OR `services`.`LocationID`=0 )" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String PETTY_CASH_FIELDS = " `pettycash`.*, `off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts` ";
    private static final String PETTY_CASH_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` FROM `pettycash`,`users`,`staff`, `off_locations` ,`depts`";
    private static final String PETTY_CASH_JOIN = " WHERe `pettycash`.`UserID`=`users`.`UID` and `users`.`StaffID`=`staff`.`ID` and `staff`.`LocationID` = `off_locations`.`ID` and `staff`.`DeptID`=`depts`.`ID` ";

    public static String buildPettyCashQuery(Map<String, String> map) {
        String query = PETTY_CASH_FIELDS + PETTY_CASH_FROM + PETTY_CASH_JOIN +
                ((map != null && map.containsKey("Enabled")) ? " and `users`.`Enabled`='" + map.get("Enabled") + "'" : "") +
                ((map != null && map.containsKey("UID")) ? " and `users`.`UID`='" + map.get("UID") + "'" : "") +
                ((map != null && map.containsKey("UIDs")) ? " and `users`.`UID` in (" + map.get("UIDs") + ")" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `users`.`StaffID` ='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("DeptID")) ? " and `staff`.`DeptID`='" + map.get("DeptID") + "'" : "") +
                ((map != null && map.containsKey("Level")) ? " and `staff`.`Level`='" + map.get("Level") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `staff`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MobileNumber")) ? " and `staff`.`MobileNumber`  LIKE '%" + map.get("MobileNumber") + "%'" : "") +
                ((map != null && map.containsKey("FirstName")) ? " and `staff`.`FirstName`  LIKE '%" + map.get("FirstName") + "%'" : "") +
                ((map != null && map.containsKey("LastName")) ? " and `staff`.`LastName`  LIKE '%" + map.get("LastName") + "%'" : "") +
                ((map != null && map.containsKey("ExMail")) ? " and `staff`.`ExMail`  LIKE '%" + map.get("ExMail") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `pettycash`.`UserID` asc" : "");
        return query;
    }

    public static String buildPettyCashItemQueryForDays(String maxDays, Map<String, String> map) {
        return buildPettyCashItemQuery(true, maxDays, map);
    }

    public static String buildPettyCashItemQuery(boolean needsSpecifics, String maxDays, Map<String, String> map) {
        String query = " " +
                ((needsSpecifics) ? " `pettycashitem`.*, DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL " + maxDays + " DAY)>=UTC_TIMESTAMP() as `Editable`" + expenseSubcategoryColumns() + " ," +
                        "`off_locations`.`Name` as `OfficeLocation`" : ""
        ) +
                " FROM `pettycashitem`, " + expenseTables() + " ,`off_locations`" +
                " WHERE " +
                " `expense_subcategory`.`ID`=`pettycashitem`.`SubCategoryID`" + " and `pettycashitem`.`LocationID`=`off_locations`.`ID`" +
                expenseJoinCondition() +
                ((map != null && map.containsKey("ID")) ? " and `pettycashitem`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("CategoryID")) ? " and `pettycashitem`.`CategoryID`='" + map.get("CategoryID") + "'" : "") +
                ((map != null && map.containsKey("SubCategoryID")) ? " and `pettycashitem`.`SubCategoryID`='" + map.get("SubCategoryID") + "'" : "") +
                ((map != null && map.containsKey("Type")) ? " and `pettycashitem`.`Type`='" + map.get("Type") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `pettycashitem`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `pettycashitem`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `off_locations`.`ID` ='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("Currency")) ? " and `pettycashitem`.`Currency`='" + map.get("Currency") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `pettycashitem`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("Purpose")) ? " and `pettycashitem`.`Purpose`  LIKE '%" + map.get("Purpose") + "%'" : "") +
                ((map != null && map.containsKey("Editable")) ? " and DATE_ADD(`pettycashitem`.`DateTime`,INTERVAL " + maxDays + " DAY)>=UTC_TIMESTAMP()" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String PAYROLL_SCHEDULED_ITEMS_FIELDS = "  `payrollscheduleditems`.*,`payrollitems`.`Name` ";
    private static final String PAYROLL_SCHEDULED_ITEMS_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollscheduleditems`,`payrollitems`,`staff` ";
    private static final String PAYROLL_SCHEDULED_ITEMS_JOIN = " WHERE  " +
            " `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`";

    public static String buildPayrollScheduledItemQuery(Map<String, String> map) {
        String query = PAYROLL_SCHEDULED_ITEMS_FIELDS + PAYROLL_SCHEDULED_ITEMS_FROM + PAYROLL_SCHEDULED_ITEMS_JOIN +
                ((map != null && map.containsKey("Status")) ? " and `payrollscheduleditems`.`Status`='" + map.get("Status") + "'" : "") +
                ((map != null && map.containsKey("ItemID")) ? " and `payrollscheduleditems`.`ItemID`='" + map.get("ItemID") + "'" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `payrollscheduleditems`.`StaffID`='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `payrollscheduleditems`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `payrollscheduleditems`.`" + map.get("DateObject") + "` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("Remark")) ? " and `payrollscheduleditems`.`Remark`  LIKE '%" + map.get("Remark") + "%'" : "") +
                ((map != null && map.containsKey("Level")) ? " and `staff`.`Level`='" + map.get("Level") + "'" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `staff`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("MobileNumber")) ? " and `staff`.`MobileNumber`  LIKE '%" + map.get("MobileNumber") + "%'" : "") +
                ((map != null && map.containsKey("FirstName")) ? " and `staff`.`FirstName`  LIKE '%" + map.get("FirstName") + "%'" : "") +
                ((map != null && map.containsKey("LastName")) ? " and `staff`.`LastName`  LIKE '%" + map.get("LastName") + "%'" : "") +
                ((map != null && map.containsKey("ExMail")) ? " and `staff`.`ExMail`  LIKE '%" + map.get("ExMail") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String PAYROLL_SCHEDULES_FIELDS = "  `payrollschedules`.* ";
    private static final String PAYROLL_SCHEDULES_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`,`staff`.`PFA`,`staff`.`PSA`,`staff`.`BankName`,`staff`.`BankAccount`,`staff`.`SortCode` FROM `payrollschedules`,`staff` ";
    private static final String PAYROLL_SCHEDULES_JOIN = " WHERE  " +
            " `payrollschedules`.`StaffID`=`staff`.`ID`";

    public static String buildPayrollScheduleQuery(Map<String, String> map) {
        String query = PAYROLL_SCHEDULES_FIELDS + PAYROLL_SCHEDULES_FROM + PAYROLL_SCHEDULES_JOIN +
                ((map != null && map.containsKey("UserID")) ? " and `payrollschedules`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("StaffID")) ? " and `payrollschedules`.`StaffID`='" + map.get("StaffID") + "'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `payrollschedules`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String API_HITS_FIELDS = " `api_hits`.*,`api_access`.`uid`,`api_access`.`desc`";
    private static final String API_HITS_FROM = " FROM `api_hits`,`api_access`";
    private static final String API_HITS_JOIN = " where `api_hits`.`apiaccess_id`=`api_access`.`id`";

    public static String buildApiHitQuery(Map<String, String> map) {
        String query = API_HITS_FIELDS + API_HITS_FROM + API_HITS_JOIN +
                ((map != null && map.containsKey("uid")) ? " and `api_access`.`uid`='" + map.get("uid") + "'" : "") +
                ((map != null && map.containsKey("apiaccess_id")) ? " and `api_access`.`id`='" + map.get("apiaccess_id") + "'" : "") +
                ((map != null && map.containsKey("IP")) ? " and `api_hits`.`IP`  LIKE '%" + map.get("IP") + "%'" : "") +
                ((map != null && map.containsKey("payload")) ? " and `api_hits`.`payload`  LIKE '%" + map.get("payload") + "%'" : "") +
                ((map != null && map.containsKey("service")) ? " and `api_hits`.`service`  LIKE '%" + map.get("service") + "%'" : "") +
                ((map != null && map.containsKey("agent")) ? " and `api_hits`.`agent`  LIKE '%" + map.get("agent") + "%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `api_hits`.`hittime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "  23:59:59'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `sn` asc" : "");
        return query;
    }

    private static final String ACTIVITY_LOG_FIELDS = " `act_log`.*, TIME_TO_SEC(TIMEDIFF(`act_log`.`FinishTime`,`act_log`.`StartTime`)) as `Duration` ";
    private static final String ACTIVITY_LOG_FROM = " ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`";
    private static final String ACTIVITY_LOG_FROM2 = " FROM `act_log`,`users`,`staff` ";
    private static final String ACTIVITY_LOG_JOIN = " where `act_log`.`UserID`=`users`.`UID` and " +
            " `users`.`StaffID`=`staff`.`ID`";

    public static String buildActivityLogQuery(Map<String, String> map) {
        String query = ACTIVITY_LOG_FIELDS + ACTIVITY_LOG_FROM + ((map != null && map.containsKey("getgeo")) ? ",concat(`l`.`streetno`,', ',`l`.`area`,', ',`l`.`region`,' (',`l`.`lat`/10000 , ',' ,`l`.`lon`/10000,')') as `AreaCity`" : "") + ACTIVITY_LOG_FROM2 + ((map != null && map.containsKey("getgeo")) ? ",`erprev_geoloc`.`location` as `l`" : "") + ACTIVITY_LOG_JOIN + ((map != null && map.containsKey("getgeo")) ? " and `act_log`.`GeoLocID`=`l`.`id`" : "") +
                ((map != null && map.containsKey("LocationID")) ? " and `act_log`.`LocationID`='" + map.get("LocationID") + "'" : "") +
                ((map != null && map.containsKey("UserID")) ? " and `act_log`.`UserID`='" + map.get("UserID") + "'" : "") +
                ((map != null && map.containsKey("Event")) ? " and `act_log`.`Event`  LIKE '%" + map.get("Event") + "%'" : "") +
                ((map != null && map.containsKey("IP")) ? " and `act_log`.`IP`  LIKE '%" + map.get("IP") + "%'" : "") +
                ((map != null && map.containsKey("SystemName")) ? " and `act_log`.`SystemName`  LIKE '%" + map.get("SystemName") + "%'" : "") +
                ((map != null && map.containsKey("nolg")) ? " and   `act_log`.`Event` NOT LIKE '%Logged In%' and   `act_log`.`Event` NOT LIKE '%Logged Out%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `act_log`.`DateTime` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + "'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ID` asc" : "");
        return query;
    }

    private static final String PRODUCT_REQUIREMENT_FIELDS = " `prodrequirements`.*,`products`.`Name`,`products`.`Measure` ";
    private static final String PRODUCT_REQUIREMENT_FROM = " FROM `prodrequirements`,`products`";
    private static final String PRODUCT_REQUIREMENT_JOIN = " where  " +
            " `products`.`ID`=`prodrequirements`.`ProductID`";

    public static String buildProductRequirementQuery(Map<String, String> map) {
        String query = PRODUCT_REQUIREMENT_FIELDS + PRODUCT_REQUIREMENT_FROM + PRODUCT_REQUIREMENT_JOIN +
                ((map != null && map.containsKey("ProductID")) ? " and `prodrequirements`.`ProductID`='" + map.get("ProductID") + "'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `products`.`Name`  LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ProductID` asc" : "");
        return query;
    }

    private static final String SERVICE_REQUIREMENT_FIELDS = " `servicerequirements`.*,`services`.`Name`";
    private static final String SERVICE_REQUIREMENT_FROM = " FROM `servicerequirements`,`services`";
    private static final String SERVICE_REQUIREMENT_JOIN = " where  " +
            " `services`.`ID`=`servicerequirements`.`ServiceID`";

    public static String buildServiceRequirementQuery(Map<String, String> map) {
        String query = SERVICE_REQUIREMENT_FIELDS + SERVICE_REQUIREMENT_FROM + SERVICE_REQUIREMENT_JOIN +
                ((map != null && map.containsKey("ServiceID")) ? " and `servicerequirements`.`ServiceID`='" + map.get("ServiceID") + "'" : "") +
                ((map != null && map.containsKey("Name")) ? " and `services`.`Name`  LIKE '%" + map.get("Name") + "%'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ServiceID` asc" : "");
        return query;
    }

    private static final String ACCOUNT_JOURNAL_FIELDS = "  `account_journal`.*";
    private static final String ACCOUNT_JOURNAL_FROM = " FROM `account_journal`";
    private static final String ACCOUNT_JOURNAL_JOIN = " WHERE 1";

    public static String buildAccountJournalQuery(Map<String, String> map) {
        String query = ACCOUNT_JOURNAL_FIELDS + ACCOUNT_JOURNAL_FROM + ACCOUNT_JOURNAL_JOIN +
                ((map != null && map.containsKey("ID")) ? " and `account_journal`.`ID`='" + map.get("ID") + "'" : "") +
                ((map != null && map.containsKey("JournalType")) ? " and `account_journal`.`JournalType`='" + map.get("JournalType") + "'" : "") +
                ((map != null && map.containsKey("Description")) ? " and `account_journal`.`Description` LIKE '%" + map.get("Description") + "%'" : "") +
                ((map != null && map.containsKey("startDate")) ? " and `account_journal`.`" + map.get("DateObject") + "` BETWEEN '" + map.get("startDate") + "' AND '" + map.get("stopDate") + " 23:59:59'" : "") +
                ((map != null && map.containsKey("orderby")) ? " order by `ValueDate` asc,`ID` asc " : "");
        return query;
    }
}
