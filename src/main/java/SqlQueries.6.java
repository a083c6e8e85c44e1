import java.util.Map;

public class SqlQueries {

    public static String buildStockQuery(Map<String, String> m) {
        return "  `stocks`.*," +
                "`products`.`Name` as `Product`," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `BarcodeG`," +
                "`products`.`Measure`,`products`.`NXgetNFree`,`products`.`Taxable`," +
                "`products`.`Status`,`products`.`CategoryID`,`products`.`ClassID`,`products`.`ThumbImage`," +
                "`categories`.`Name` as `Category`," +
                "`class`.`Name` as `Class`" +
                warehouseColumns() +
                "" +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" +
                ",ifnull(`stocks`.`ExpireDate_`,'N/A') as `ExpireDate`" +
                ",if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1) as `DaysToExpire`" +
                ",if(`stocks`.`LastSoldDate`,DATEDIFF(UTC_DATE(),`stocks`.`LastSoldDate`),'') as `LastSoldDays`" +
                " FROM `stocks`, " + warehouseTables() +
                ", `suppliers`," +
                "`products`," +
                "`categories`," +
                "`class`" +
                " where `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`SupplierID` = `suppliers`.`ID` " +
                " and  `products`.`CategoryID` = `categories`.`CategoryID`" +
                " and `products`.`ClassID` = `class`.`ClassID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("StockID") ? " and `stocks`.`ID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("StockIDs") ? " and `stocks`.`ID` in (" + m.get("StockIDs") + ")" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME(" + m.get("LastUpdate") + ")" : "") +
                (m != null && m.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "") +

                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("1") ? " and `stocks`.`UnitsInStock`>0" : "") +
                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("2") ? " and `stocks`.`UnitsInStock`=0" : "") +
                (m != null && m.containsKey("StockAvailable") && m.get("StockAvailable").equals("3") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`" : "") +

                (m != null && m.containsKey("Reorder") ? " and `stocks`.`UnitsInStock`<`stocks`.`ReOderLevel`" : "") +
                (m != null && m.containsKey("LastSID") ? " and `stocks`.`LastSID`='" + m.get("LastSID") + "'" : "") +
                (m != null && m.containsKey("DaysToExpire") ? " and (if(`stocks`.`ExpireDate_`,DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()),-1))='" + m.get("DaysToExpire") + "'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("CategoryID") ? " and `products`.`CategoryID`='" + m.get("CategoryID") + "'" : "") +
                (m != null && m.containsKey("ClassID") ? " and `products`.`ClassID`='" + m.get("ClassID") + "'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("Barcode") ? " and  (`products`.`Barcode` = '" + m.get("Barcode") + "'" +
                        " OR ( `products`.`Barcode` = '' AND concat('P',LPAD(`products`.`ID`,6,'0')) = '" + m.get("Barcode") + "' )" +
                        " OR `products`.`BarcodeVaried` like '%" + m.get("Barcode") + "%' " +
                        " )" : "") +
                (m != null && m.containsKey("BarcodeStockID") ? " and  (`stocks`.`ID`='" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`Barcode` = '" + m.get("BarcodeStockID") + "'" +
                        " )" : "") +

                (m != null && m.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "");
    }

    public static String buildStockSummaryQuery(Map<String, String> m) {
        return " `stocks`.`ID`,1 as `Type`,concat('p',`stocks`.`PID`) as `PSID`,`products`.`Name`,`products`.`Measure`,`UnitsInStock`,`products`.`Description`,`stocks`.`SDiscount`,`stocks`.`PriceVariations`," +
                "`stocks`.`WID`,`warehouses`.`Name` as `WareHouse`, `off_locations`.`Name` as `OfficeLocation` ," +
                "IF(`products`.`Barcode` IS NULL or `products`.`Barcode` = '', concat('P',LPAD(`products`.`ID`,6,'0')), `products`.`Barcode`)  as `Barcode`," +
                "`products`.`BarcodeVaried`," +
                "`products`.`Taxable`,`products`.`ThumbImage`,`categories`.`Name` as `Category`,`products`.`CategoryID`,`stocks`.`SellingPrice`*`stocks`.`ToGCRate` as `SellingPriceGlobal`," +
                "`stocks`.`SupplierID` " +
                "FROM `stocks`, " + warehouseTables() +
                ", `products`,`categories`" +
                " where `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`" +
                " and  `products`.`CategoryID` = `categories`.`CategoryID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("StockID") ? " and `stocks`.`ID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("StockIDs") ? " and `stocks`.`ID` in (" + m.get("StockIDs") + ")" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `stocks`.`LastUpdate`>=FROM_UNIXTIME(" + m.get("LastUpdate") + ")" : "") +
                (m != null && m.containsKey("UnitsInStock") ? " and `stocks`.`UnitsInStock`>0" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("BarcodeStockID") ? " and (`stocks`.`ID`='" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`Barcode` = '" + m.get("BarcodeStockID") + "'" +
                        " OR concat('P',LPAD(`products`.`ID`,6,'0')) = '" + m.get("BarcodeStockID") + "'" +
                        " OR `products`.`BarcodeVaried` like '%" + m.get("BarcodeStockID") + "%' )" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks`.`ID` asc" : "");
    }

    public static String buildServicesQuery(Map<String, String> m) {
        return " `ID`,0 as `Type`,concat('s',`ID`) as `PSID`,`services`.`Name`,'' as `Measure`,0 as `UnitsInStock`,`Description`," +
                "`SDiscount`,`PriceVariations`,'' as `WID`,'' as `WareHouse`,'' as `OfficeLocation`," +
                "'' as `Barcode`,'' as `BarcodeVaried`," +
                "`Taxable`,`ThumbImage`,`categories`.`Name` as `Category`,`services`.`CategoryID`,`Price` as `SellingPriceGlobal`," +
                "0 as `SupplierID` " +
                "FROM `services`,`categories` where `services`.`Status`=1 and  `services`.`CategoryID` = `categories`.`CategoryID`" +
                (m != null && m.containsKey("ID") ? " and `ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("LastUpdate") ? " and `services`.`LastUpdate`>=FROM_UNIXTIME(" + m.get("LastUpdate") + ")" : "") +
                (m != null && m.containsKey("LocationID") ? " and (`LocationID`='" + m.get("LocationID") + "' or `LocationID`=0)" : "") +
                (m != null && m.containsKey("Name") ? " and `Name` LIKE '%" + m.get("Name") + "%'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `Name` asc" : "");
    }

    public static String buildStockBinQuery(Map<String, String> m) {
        return "  `stocks_bin`.*," +
                "`products`.`Name` as `Product` " +
                " ,`stocks`.`PID`" +
                warehouseColumns() +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                "  ,`stocks`.`SupplierID` " +
                " FROM `stocks_bin`,`stocks`,`products`,`suppliers`, " + warehouseTables() +
                " where `stocks_bin`.`StockID` = `stocks`.`ID` " +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` and `stocks`.`SupplierID` = `suppliers`.`ID` " +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_bin`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_bin`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("Remarks") ? " and `stocks_bin`.`Remarks` LIKE '%" + m.get("Remarks") + "%'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_bin`.`" + m.get("DateObject") + "` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_bin`.`ID` asc" : "");
    }

    public static String buildStockReturnedQuery(Map<String, String> m) {
        return "   `stocks_returned`.*," +
                "`stocks`.`PID`," +
                "`stocks`.`PID` as `ProductID`," +
                "`products`.`Name` as `Product`," +
                "`products`.`Measure`" +
                warehouseColumns() +
                "" +
                ",`suppliers`.`CompanyName` as `Supplier` " +
                ", LEFT(`suppliers`.`CompanyName`,20) as `SupplierName`" +
                " FROM `stocks_returned`,`stocks`, " + warehouseTables() +
                ",`suppliers`,`products`" +
                " where `stocks_returned`.`StockID` = `stocks`.`ID`" +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID` " +
                " and `stocks_returned`.`SupplierID` = `suppliers`.`ID` " +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_returned`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_returned`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("SupplierID") ? " and `stocks_returned`.`SupplierID`='" + m.get("SupplierID") + "'" : "") +
                (m != null && m.containsKey("Supplier") ? " and `suppliers`.`CompanyName` LIKE '%" + m.get("Supplier") + "%'" : "") +
                (m != null && m.containsKey("PID") ? " and `products`.`ID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `products`.`ID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Currency") ? " and `stocks_returned`.`Currency`='" + m.get("Currency") + "'" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_returned`.`DateTime` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_returned`.`ID` asc" : "");
    }

    // days: number of days after which an adjustment is no longer editable
    public static String buildStockAdjQuery(String days, Map<String, String> m) {
        return "  `stocks_adj`.*, DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ",`products`.`Name` as `Product`" +
                ",`stocks`.`PID`" +
                warehouseColumns() +
                " FROM `stocks_adj`,`stocks`,`products`," + warehouseTables() +
                " where `stocks_adj`.`StockID` = `stocks`.`ID` " +
                " and `stocks`.`PID` = `products`.`ID` and `stocks`.`WID` = `warehouses`.`ID`" +
                warehouseFilters(m) +
                (m != null && m.containsKey("ID") ? " and `stocks_adj`.`ID`='" + m.get("ID") + "'" : "") +
                (m != null && m.containsKey("StockID") ? " and `stocks_adj`.`StockID`='" + m.get("StockID") + "'" : "") +
                (m != null && m.containsKey("UserID") ? " and `stocks_adj`.`UserID`='" + m.get("UserID") + "'" : "") +
                (m != null && m.containsKey("PID") ? " and `stocks`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `stocks`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `stocks`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Editable") ? " and DATE_ADD(`stocks_adj`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocks_adj`.`DateTime` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocks_adj`.`ID` asc" : "");
    }

    // days: number of days after which a transfer is no longer editable
    public static String buildStockTransferQuery(String days, Map<String, String> m) {
        return " `stocktransfer`.*, DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                ",`products`.`Name` as `Product`" +
                ",`products`.`Measure`" +
                ",`s`.`PID`" +
                ",`s`.`WID` as `SourceWareHouseID`" +
                ",`sw`.`Name` as `SourceWareHouse`" +
                ",`sw`.`LocationID` as `SourceLocationID`" +
                ",`so`.`Name` as `SourceOfficeLocation`" +
                ",`d`.`WID` as `DestWareHouseID`" +
                ",`dw`.`Name` as `DestWareHouse`" +
                ",`dw`.`LocationID` as `DestLocationID`" +
                ",`do`.`Name` as `DestOfficeLocation`" +
                " FROM `stocktransfer`" +
                ",`stocks` as `s`" +
                ",`stocks` as `d`" +
                ",`warehouses` as `sw`" +
                ", `off_locations` as `so`" +
                ",`warehouses` as `dw`" +
                ", `off_locations` as `do`" +
                ",`products`" +
                " where        `stocktransfer`.`SSID` = `s`.`ID` " +
                " and  `stocktransfer`.`DSID` = `d`.`ID`" +
                " and `s`.`WID` = `sw`.`ID`" +
                " and `d`.`WID` = `dw`.`ID`" +
                " and `sw`.`LocationID` = `so`.`ID`" +
                " and `dw`.`LocationID` = `do`.`ID`" +
                " and `s`.`PID` = `products`.`ID`" +
                (m != null && m.containsKey("TransferID") ? " and `stocktransfer`.`ID`='" + m.get("TransferID") + "'" : "") +
                (m != null && m.containsKey("SSID") ? " and `stocktransfer`.`SSID`='" + m.get("SSID") + "'" : "") +
                (m != null && m.containsKey("DSID") ? " and `stocktransfer`.`DSID`='" + m.get("DSID") + "'" : "") +
                (m != null && m.containsKey("SourceWareHouseID") ? " and `s`.`WID`='" + m.get("SourceWareHouseID") + "'" : "") +
                (m != null && m.containsKey("SourceLocationID") ? " and `sw`.`LocationID`='" + m.get("SourceLocationID") + "'" : "") +
                (m != null && m.containsKey("DestWareHouseID") ? " and `d`.`WID`='" + m.get("DestWareHouseID") + "'" : "") +
                (m != null && m.containsKey("DestLocationID") ? " and `dw`.`LocationID`='" + m.get("DestLocationID") + "'" : "") +
                (m != null && m.containsKey("UserID") ? " and `stocktransfer`.`UserID`='" + m.get("UserID") + "'" : "") +
                (m != null && m.containsKey("PID") ? " and `s`.`PID`='" + m.get("PID") + "'" : "") +
                (m != null && m.containsKey("ProductID") ? " and `s`.`PID`='" + m.get("ProductID") + "'" : "") +
                (m != null && m.containsKey("ProductIDs") ? " and `s`.`PID` in (" + m.get("ProductIDs") + ")" : "") +
                (m != null && m.containsKey("Product") ? " and `products`.`Name` LIKE '%" + m.get("Product") + "%'" : "") +
                (m != null && m.containsKey("Status") ? " and `products`.`Status`='" + m.get("Status") + "'" : "") +
                (m != null && m.containsKey("Editable") ? " and DATE_ADD(`stocktransfer`.`DateTime`,INTERVAL " + days + " DAY)>=UTC_TIMESTAMP()" : "") +
                (m != null && m.containsKey("startDate") ? " and `stocktransfer`.`" + m.get("DateObject") + "` BETWEEN '" + m.get("startDate") + "' AND '" + m.get("stopDate") + "'" : "") +
                (m != null && m.containsKey("orderby") ? " order by `stocktransfer`.`ID` asc" : "");
    }
}
