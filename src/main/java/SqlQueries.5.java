import java.util.Map;

public class SqlQueries {

    public static String returnedStockIntakeQuery(String days, Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append("  `stockintakes`.*,`stockintakes_b`.*, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL ")
                .append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                .append(",`products`.`Name` as `Product`").append(",`products`.`Measure`")
                .append(warehouseColumns())
                .append(",`customers`.`ID` as `CustomerID`  ")
                .append(",`customers`.`CompanyName` as `Customer`  ")
                .append(", LEFT(`customers`.`CompanyName`,20) as `CustomerName`")
                .append(" ,IF(trim(`customers`.`CompanyName`)=trim(concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")
                .append(",`customers`.`CompanyName`")
                .append(",trim(concat(`customers`.`CompanyName`,' /',`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`))")
                .append(") as `CustomerNameMerged`")
                .append(" FROM `stockintakes_b`,`stockintakes`,`customers`,`products`, ")
                .append(warehouseTables()).append("")
                .append(" where `stockintakes_b`.`Isreturned`=1 ")
                .append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID`")
                .append(" and `stockintakes_b`.`SupplierID` = `customers`.`ID` ").append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `stockintakes`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockID") ? " and `stockintakes`.`StockID`='" + param.get("StockID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("CustomerID") ? " and `stockintakes_b`.`SupplierID`='" + param.get("CustomerID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in (" + param.get("ProductIDs") + ")" : "") : "")
                .append(param != null ? (param.containsKey("Customer") ? " and `customers`.`CompanyName` LIKE '%" + param.get("Customer") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `stockintakes_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("BatchRefNo") ? " and `stockintakes_b`.`BatchRefNo` LIKE '%" + param.get("BatchRefNo") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("BatchID") ? " and `stockintakes`.`BatchID` = '" + param.get("BatchID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `stockintakes`.`ID` asc" : "") : "");
        return query.toString();
    }

    public static String prodParticipantsQuery(String days, Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append("  `prodparticipans`.*, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL ").append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable` ")
                .append(",`products`.`Name` as `Product`,`products`.`Measure`").append(warehouseColumns()).append(",`stockintakes_b`.`DatePurchased`")
                .append(",`stockintakes_b`.`DateRegistered`").append(",`stockintakes_b`.`DateRegistered_`").append(",`stockintakes`.`ProductID`")
                .append(",`stockintakes`.`Qty`").append(",`stockintakes`.`Notes`").append(",concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `StaffName`")
                .append(" FROM `prodparticipans`,`stockintakes_b`,`stockintakes`,`products`,`staff`, ").append(warehouseTables()).append("")
                .append(" where `stockintakes`.`ID`= `prodparticipans`.`StockIntakeID`").append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `staff`.`ID`= `prodparticipans`.`StaffID` ")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID`  ").append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `prodparticipans`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockIntakeID") ? " and `prodparticipans`.`StockIntakeID`='" + param.get("StockIntakeID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StaffID") ? " and `prodparticipans`.`StaffID`='" + param.get("StaffID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StaffIDs") ? " and `prodparticipans`.`StaffID` in (" + param.get("StaffIDs") + ")" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in (" + param.get("ProductIDs") + ")" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `prodparticipans`.`ID` asc" : "") : "");
        return query.toString();
    }

    public static String purchaseOrderQuery(String days, Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append("  `porder_b`.*, DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL ").append(days).append(" DAY)>=UTC_TIMESTAMP() as `Editable`")
                .append(",`suppliers`.`ContactName` ").append(",concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`")
                .append(",`suppliers`.`PhoneNumber` ").append(", `suppliers`.`CompanyName`").append(", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`")
                .append(", `off_locations`.`Name` as `OfficeLocation` ").append(" ,`porder_b_cust`.*")
                .append(" FROM `porder_b`,`porder_b_cust`,`suppliers`, `off_locations`").append(" where ").append(" `porder_b`.`ID` = `porder_b_cust`.`__ID`").append(" and `porder_b`.`SupplierID` = `suppliers`.`ID` ")
                .append(" and  `porder_b`.`LocationID` = `off_locations`.`ID` ")
                .append(param != null ? (param.containsKey("ID") ? " and `porder_b`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `porder_b`.`ANotes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `porder_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `porder_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`porder_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "") : "");
        return query.toString();
    }

    public static String purchaseOrderItemsQuery(Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append("  `porder_b`.*,`porder_items`.*,`suppliers`.`ContactName` ").append(",concat(`suppliers`.`Address`,' ',`suppliers`.`State_Region`,' ',`suppliers`.`Country`)  as `Address`")
                .append(",`suppliers`.`PhoneNumber` ").append(", `suppliers`.`CompanyName`").append(", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`")
                .append(", `off_locations`.`Name` as `OfficeLocation`  FROM `porder_b`,`porder_items`,`suppliers`, `off_locations`").append(" where ")
                .append(" `porder_items`.`POrderID` = `porder_b`.`ID` ").append(" and `porder_b`.`SupplierID` = `suppliers`.`ID` ").append(" and  `porder_b`.`LocationID` = `off_locations`.`ID` ")
                .append(param != null ? (param.containsKey("ID") ? " and `porder_b`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `porder_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Item") ? " and `porder_items`.`Item` LIKE '%" + param.get("Item") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `porder_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `porder_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `porder_b`.`ID` asc" : "") : "");
        return query.toString();
    }

    public static String pVoucherQuery(String days, Map<String, String> param) {
        return buildPVoucherQuery(true, days, param);
    }

    // Without the column list only the FROM/WHERE part of the query is built.
    public static String buildPVoucherQuery(boolean includeColumns, String days, Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append(" ").append(includeColumns ? (" `pvoucher`.*, DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + expenseSubcategoryColumns() + ", `off_locations`.`Name` as `OfficeLocation` ") : "")
                .append(" FROM `pvoucher`, ").append(expenseTables()).append(", `off_locations`")
                .append(" where `expense_subcategory`.`ID`=`pvoucher`.`SubCategoryID`")
                .append(" and `pvoucher`.`LocationID` = `off_locations`.`ID` ")
                .append(expenseJoinCondition())
                .append(param != null ? (param.containsKey("ID") ? " and `pvoucher`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("IDs") ? " and `pvoucher`.`ID` in (" + param.get("IDs") + ")" : "") : "")
                .append(param != null ? (param.containsKey("LocationID") ? " and `off_locations`.`ID` ='" + param.get("LocationID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Mode") ? " and `pvoucher`.`Mode`='" + param.get("Mode") + "'" : "") : "")
                .append(param != null ? (param.containsKey("PMode") ? " and `pvoucher`.`Mode`" + param.get("PMode") + "" : "") : "")
                .append(param != null ? (param.containsKey("CategoryID") ? " and `pvoucher`.`CategoryID`='" + param.get("CategoryID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SubCategoryID") ? " and `pvoucher`.`SubCategoryID`='" + param.get("SubCategoryID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Approved") ? " and `pvoucher`.`Approved`='" + param.get("Approved") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `pvoucher`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("CustomerID") ? " and `pvoucher`.`CustomerID`='" + param.get("CustomerID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Purpose") ? " and `pvoucher`.`Purpose` LIKE '%" + param.get("Purpose") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Receiver") ? " and `pvoucher`.`Receiver` LIKE '%" + param.get("Receiver") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("PaymentMadeBy") ? " and `pvoucher`.`PaymentMadeBy` LIKE '%" + param.get("PaymentMadeBy") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("PaymentApprovedBy") ? " and `pvoucher`.`PaymentApprovedBy` LIKE '%" + param.get("PaymentApprovedBy") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `pvoucher`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `pvoucher`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`pvoucher`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `pvoucher`.`ID` asc" : "") : "");
        return query.toString();
    }

    public static String stockIntakeQuery(String days, Map<String, String> param) {
        return buildStockIntakeQuery(true, days, param);
    }

    // Without the column list only the FROM/WHERE part of the query is built.
    public static String buildStockIntakeQuery(boolean includeColumns, String days, Map<String, String> param) {

        StringBuilder query = new StringBuilder();
        query.append(" ").append(includeColumns ? (" `stockintakes`.*,`stockintakes_b`.*,`Qty`*`UnitCostPrice` as`Amount`, DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " ,`products`.`Name` as `Product`" + ",`products`.`Measure`" + ",`products`.`Barcode`" + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier`  " + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`") : "")
                .append(" FROM `stockintakes_b`,`stockintakes`,`suppliers`,`products`, ")
                .append(warehouseTables()).append("").append(" where `stockintakes_b`.`Isreturned`=0 ")
                .append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_`")
                .append(" and `stockintakes`.`ProductID` = `products`.`ID`")
                .append(" and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` ")
                .append(" and `stockintakes_b`.`SupplierID` = `suppliers`.`ID` ")
                .append(warehouseFilters(param))
                .append(param != null ? (param.containsKey("ID") ? " and `stockintakes`.`ID`='" + param.get("ID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("StockID") ? " and `stockintakes`.`StockID`='" + param.get("StockID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("SupplierID") ? " and `stockintakes_b`.`SupplierID`='" + param.get("SupplierID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductID") ? " and `stockintakes`.`ProductID`='" + param.get("ProductID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("ProductIDs") ? " and `stockintakes`.`ProductID` in (" + param.get("ProductIDs") + ")" : "") : "")
                .append(param != null ? (param.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + param.get("Supplier") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Notes") ? " and `stockintakes`.`Notes` LIKE '%" + param.get("Notes") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Product") ? " and `products`.`Name` LIKE '%" + param.get("Product") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("Currency") ? " and `stockintakes_b`.`Currency`='" + param.get("Currency") + "'" : "") : "")
                .append(param != null ? (param.containsKey("BatchRefNo") ? " and `stockintakes_b`.`BatchRefNo` LIKE '%" + param.get("BatchRefNo") + "%'" : "") : "")
                .append(param != null ? (param.containsKey("BatchID") ? " and `stockintakes`.`BatchID` = '" + param.get("BatchID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("UserID") ? " and `stockintakes_b`.`UserID`='" + param.get("UserID") + "'" : "") : "")
                .append(param != null ? (param.containsKey("startDate") ? " and `stockintakes_b`.`" + param.get("DateObject") + "` BETWEEN '" + param.get("startDate") + "' AND '" + param.get("stopDate") + "'" : "") : "")
                .append(param != null ? (param.containsKey("Editable") ? " and DATE_ADD(`stockintakes_b`.`DateRegistered`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") : "")
                .append(param != null ? (param.containsKey("orderby") ? " order by `stockintakes`.`ID` asc" : "") : "");
        return query.toString();
    }

}
