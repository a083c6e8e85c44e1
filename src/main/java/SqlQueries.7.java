import java.util.Map;

/**
 * Builds MySQL query fragments (select columns, tables and filter conditions).
 */
public class SqlQueries {
    // *************************************Stocks Items*********************************************************************************
    // Query Product Items
    public static String buildProductItemsQuery(String postfix, Map<String, String> filterMap) {
        return "  `productsitems" + postfix + "`.*"
                + ",`warehouses`.`Name` as `WareHouse` "
                + ",`stocks`.`PID` as `ProductID`"
                + ",`stocks`.`UnitsInStock`"
                + ",`stocks`.`SellingPrice`"
                + ",`products`.`Taxable`"
                + ",`products`.`Barcode`"
                + ",`products`.`Name` as `Product`"
                + ",`stocks`.`SDiscount`"
                + ",`products`.`Measure`"
                + ",`products`.`Description`"
                + ",`products`.`ThumbImage`"
                + ",`products_cust`.*"
                + " FROM `productsitems" + postfix + "`,`stocks`,`warehouses`,`products`,`products_cust`"
                + " where  `productsitems" + postfix + "`.`StockID` = `stocks`.`ID`"
                + " and `stocks`.`WID` = `warehouses`.`ID`"
                + " and `stocks`.`PID` = `products`.`ID` "
                + " and `products`.`ID` = `products_cust`.`__ID` "
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `productsitems" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `productsitems" + postfix + "`.`InvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `productsitems" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

// Query Service Items of the servicesitemsp tables
    public static String buildServiceItemsPQuery(String postfix, Map<String, String> filterMap) {
        return "  `servicesitemsp" + postfix + "`.*"
                + ",`services`.`Name` as `Service`"
                + ",`services`.`Description`"
                + ",`services`.`ThumbImage`"
                + ",`services_cust`.*"
                + " FROM `servicesitemsp" + postfix + "`,`services`,`services_cust`"
                + " where `servicesitemsp" + postfix + "`.`ServiceID` = `services`.`ID`"
                + " and `services`.`ID`=`services_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `servicesitemsp" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("PInvoiceID")) ? (" and `servicesitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("PInvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `servicesitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `servicesitemsp" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

// Query Service Items
    public static String buildServiceItemsQuery(String postfix, Map<String, String> filterMap) {
        return "  `servicesitems" + postfix + "`.*"
                + ",`services`.`Name` as `Service`"
                + ",`services`.`Description`"
                + ",`services`.`Taxable`"
                + ",`services`.`ThumbImage`"
                + ",`services_cust`.*"
                + " FROM `servicesitems" + postfix + "`,`services`,`services_cust`"
                + " where `servicesitems" + postfix + "`.`ServiceID` = `services`.`ID`"
                + " and `services`.`ID`=`services_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `servicesitems" + postfix + "`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `servicesitems" + postfix + "`.`InvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `servicesitems" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query Product Items of the productsitemsp tables
    public static String buildProductItemsPQuery(String postfix, Map<String, String> filterMap) {
        return "  `productsitemsp" + postfix + "`.*"
                + ",`warehouses`.`Name` as `WareHouse` "
                + ",`stocks`.`PID` as `ProductID`"
                + ",`stocks`.`SellingPrice`"
                + ",`products`.`Taxable`"
                + ",`products`.`Barcode`"
                + ",`products`.`Name` as `Product`"
                + ",`stocks`.`SDiscount`"
                + ",`products`.`Measure`"
                + ",`products`.`Description`"
                + ",`products`.`ThumbImage`"
                + ",0 as `Supplied`"
                + ",`products_cust`.*"
                + " FROM `productsitemsp" + postfix + "`,`stocks`,`warehouses`,`products`,`products_cust`"
                + " where "
                + "`stocks`.`PID` = `products`.`ID`"
                + " and `productsitemsp" + postfix + "`.`StockID` = `stocks`.`ID`"
                + " and `stocks`.`WID` = `warehouses`.`ID`"
                + " and `products`.`ID` = `products_cust`.`__ID`"
                + ((filterMap != null) && (filterMap.containsKey("PInvoiceID")) ? (" and `productsitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("PInvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("InvoiceID")) ? (" and `productsitemsp" + postfix + "`.`PInvoiceID`='" + filterMap.get("InvoiceID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("EditSN")) ? (" and `productsitemsp" + postfix + "`.`EditSN`='" + filterMap.get("EditSN") + "'") : "");
    }

    // Query stock intake rawmaterial
    public static String buildStockIntakeListQuery(String postfix, Map<String, String> filterMap) {
        return buildStockIntakeQuery2(true, postfix, filterMap);
    }

    // When doSelectColumns is false only the FROM and WHERE part is built; postfix is the editable period in days
    public static String buildStockIntakeQuery2(boolean doSelectColumns, String postfix, Map<String, String> filterMap) {
        return " "
                + (doSelectColumns
                ? (" `stockintakes_rawm`.*,`stockintakes_rawm_b`.*, (abs(`Qty`)*`UnitCostPrice`) as`Amount`, DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL " + postfix + " DAY)>=UTC_TIMESTAMP() as `Editable` "
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier`  "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + ",`rawmaterials`.`Measure`") : "")
                + " FROM `stockintakes_rawm_b`,`stockintakes_rawm`, " + warehouseTables() + ",`rawmaterials`,`suppliers` "
                + " where "
                + "`stockintakes_rawm`.`RawMaterialID` = `rawmaterials`.`ID`"
                + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
                + " and `stockintakes_rawm_b`.`WareHouseID` = `warehouses`.`ID`"
                + " and `stockintakes_rawm_b`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stockintakes_rawm`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stockintakes_rawm`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stockintakes_rawm_b`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `stockintakes_rawm`.`RawMaterialID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `stockintakes_rawm`.`RawMaterialID` in (" + filterMap.get("RawMaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stockintakes_rawm_b`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("BatchRefNo")) ? (" and `stockintakes_rawm_b`.`BatchRefNo` LIKE '%" + filterMap.get("BatchRefNo") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("BatchID")) ? (" and `stockintakes_rawm`.`BatchID` = '" + filterMap.get("BatchID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stockintakes_rawm_b`.`" + filterMap.get("DateObject") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Editable")) ? (" and DATE_ADD(`stockintakes_rawm_b`.`DateRegistered`,INTERVAL " + postfix + " DAY)>=UTC_TIMESTAMP()") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query raw material stocks
    public static String buildRawMaterialStockQuery(Map<String, String> filterMap) {
        return "  `stocks_rawm`.*,"
                + " (`UnitCostPrice`*`UnitsInStock`) as `StockValue`, (`UnitCostPrice`*`ToGCRate`) as `CostPriceGlobal`,"
                + "`rawmaterials`.`Name` as `RawMaterial`,"
                + "`rawmaterials`.`ReOderLevel`, `rawmaterials`.`Measure`, `rawmaterials`.`Status`"
                + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + " FROM `stocks_rawm`, " + warehouseTables() + ",`rawmaterials`,`suppliers`"
                + " where `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("1")) ? (" and `stocks_rawm`.`UnitsInStock`>0") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("2")) ? (" and `stocks_rawm`.`UnitsInStock`=0") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockAvailable") && filterMap.get("StockAvailable").equals("3")) ? (" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`") : "")
                + ((filterMap != null) && (filterMap.containsKey("Reorder")) ? (" and `stocks_rawm`.`UnitsInStock`<`rawmaterials`.`ReOderLevel`") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm`.`ID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("LastUpdate")) ? (" and `stocks_rawm`.`LastUpdate`>=FROM_UNIXTIME(" + filterMap.get("LastUpdate") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("UnitsInStock")) ? (" and `stocks_rawm`.`UnitsInStock`>0") : "")
                + ((filterMap != null) && (filterMap.containsKey("LastSID")) ? (" and `stocks_rawm`.`LastSID`='" + filterMap.get("LastSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `stocks_rawm`.`RID` in (" + filterMap.get("RawMaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }

    // Query raw material bin
    public static String buildRawMaterialBinQuery(Map<String, String> filterMap) {
        return "  `stocks_rawm_bin`.*"
                + ",`rawmaterials`.`Name` as `Material`  "
                + ",`stocks_rawm`.`RID`"
                + warehouseColumns()
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + "  ,`stocks_rawm`.`SupplierID` "
                + " FROM `stocks_rawm_bin`,`stocks_rawm`,`rawmaterials`,`suppliers`, " + warehouseTables()
                + " where `stocks_rawm_bin`.`StockID` = `stocks_rawm`.`ID` "
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` and `stocks_rawm`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stocks_rawm_bin`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm_bin`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Remarks")) ? (" and `stocks_rawm_bin`.`Remarks` LIKE '%" + filterMap.get("Remarks") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialID")) ? (" and `stocks_rawm`.`RID`='" + filterMap.get("MaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialIDs")) ? (" and `stocks_rawm`.`RID` in (" + filterMap.get("MaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("Material")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("Material") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocks_rawm_bin`.`" + filterMap.get("DateObject") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `stocks_rawm_bin`.`ID` asc") : "");
    }

    // Query Returned
    public static String buildRawMaterialReturnQuery(Map<String, String> filterMap) {
        return "   `stocks_rawm_returned`.*"
                + ",`stocks_rawm`.`RID`"
                + ",`stocks_rawm`.`RID` as `MaterialID`"
                + ",`rawmaterials`.`Name` as `Material`"
                + ",`rawmaterials`.`Measure`"
                + warehouseColumns()
                + ""
                + ",`suppliers`.`CompanyName` as `Supplier` "
                + ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`"
                + " FROM `stocks_rawm_returned`,`stocks_rawm`, "
                + warehouseTables()
                + ",`suppliers`,`rawmaterials`"
                + " where `stocks_rawm_returned`.`StockID` = `stocks_rawm`.`ID`"
                + " and `stocks_rawm`.`RID` = `rawmaterials`.`ID` and `stocks_rawm`.`WID` = `warehouses`.`ID` "
                + " and `stocks_rawm_returned`.`SupplierID` = `suppliers`.`ID` "
                + warehouseFilters(filterMap)
                + ((filterMap != null) && (filterMap.containsKey("ID")) ? (" and `stocks_rawm_returned`.`ID`='" + filterMap.get("ID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("StockID")) ? (" and `stocks_rawm_returned`.`StockID`='" + filterMap.get("StockID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SupplierID")) ? (" and `stocks_rawm_returned`.`SupplierID`='" + filterMap.get("SupplierID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Supplier")) ? (" and `suppliers`.`CompanyName` LIKE '%" + filterMap.get("Supplier") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `rawmaterials`.`ID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("MaterialIDs")) ? (" and `rawmaterials`.`ID` in (" + filterMap.get("MaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("Material")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("Material") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Currency")) ? (" and `stocks_rawm_returned`.`Currency`='" + filterMap.get("Currency") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocks_rawm_returned`.`DateTime` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `stocks_rawm_returned`.`ID` asc") : "");
    }

    // Query Transfers
    public static String buildRawMaterialTransferQuery(Map<String, String> filterMap) {
        return " `stocktransfer_rawm`.*"
                + ",`rawmaterials`.`Name` as `RawMaterial`"
                + ",`rawmaterials`.`Measure`"
                //From Stocks
                + ",`s`.`RID`"
                + ",`s`.`WID` as `SourceWareHouseID`"
                + ",`sw`.`Name` as `SourceWareHouse`"
                + ",`so`.`Name` as `SourceOfficeLocation`"
                //To Stocks
                + ",`d`.`WID` as `DestWareHouseID`"
                + ",`dw`.`Name` as `DestWareHouse`"
                + ",`do`.`Name` as `DestOfficeLocation`"
                + " FROM `stocktransfer_rawm`"
                + ",`stocks_rawm` as `s`"
                + ",`stocks_rawm` as `d`"
                + ",`warehouses` as `sw`,"
                + " `off_locations` as `so`,"
                + "`warehouses` as `dw`,"
                + " `off_locations` as `do`,"
                + "`rawmaterials`"
                + " where "
                + "       `stocktransfer_rawm`.`SSID` = `s`.`ID` "
                + " and  `stocktransfer_rawm`.`DSID` = `d`.`ID` and `s`.`WID` = `sw`.`ID` and `d`.`WID` = `dw`.`ID` and `sw`.`LocationID` = `so`.`ID` and `dw`.`LocationID` = `do`.`ID`"
                + " and `s`.`RID` = `rawmaterials`.`ID`"
                + ((filterMap != null) && (filterMap.containsKey("TransferID")) ? (" and `stocktransfer_rawm`.`ID`='" + filterMap.get("TransferID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SSID")) ? (" and `stocktransfer_rawm`.`SSID`='" + filterMap.get("SSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("DSID")) ? (" and `stocktransfer_rawm`.`DSID`='" + filterMap.get("DSID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("SourceWareHouseID")) ? (" and `s`.`WID`='" + filterMap.get("SourceWareHouseID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("DestWareHouseID")) ? (" and `d`.`WID`='" + filterMap.get("DestWareHouseID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RID")) ? (" and `s`.`RID`='" + filterMap.get("RID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialID")) ? (" and `s`.`RID`='" + filterMap.get("RawMaterialID") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterialIDs")) ? (" and `s`.`RID` in (" + filterMap.get("RawMaterialIDs") + ")") : "")
                + ((filterMap != null) && (filterMap.containsKey("RawMaterial")) ? (" and `rawmaterials`.`Name` LIKE '%" + filterMap.get("RawMaterial") + "%'") : "")
                + ((filterMap != null) && (filterMap.containsKey("Status")) ? (" and `rawmaterials`.`Status`='" + filterMap.get("Status") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("startDate")) ? (" and `stocktransfer_rawm`.`" + filterMap.get("DateObject") + "` BETWEEN '" + filterMap.get("startDate") + "' AND '" + filterMap.get("stopDate") + "'") : "")
                + ((filterMap != null) && (filterMap.containsKey("orderby")) ? (" order by `ID` asc") : "");
    }
}
